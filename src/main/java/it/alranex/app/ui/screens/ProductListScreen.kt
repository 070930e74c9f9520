/*
 * Shows the product list and a single product's detail. Both screens load through one shared
 * ProductRepository in coroutines and keep the results in remembered state. That state picks what
 * is drawn: an error text first, then a spinner while nothing has loaded, then the content. The
 * list fetches product pages by offset, restarting from offset 0 whenever the chosen category
 * changes, and appends further pages on "Carica altri". The detail screen loads by id and adds
 * that id to the cart under SessionManager's session token.
 */
package it.alranex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import it.alranex.app.R
import it.alranex.app.data.SessionManager
import it.alranex.app.data.model.Category
import it.alranex.app.data.model.Product
import it.alranex.app.data.model.ProductDetail
import it.alranex.app.data.repository.ProductRepository
import kotlinx.coroutines.launch

/**
 * Created once at file level, so both screens and every recomposition share this one repository.
 */
private val repository = ProductRepository()

// The page size of ApiService.getProducts: a shorter page is the last one.
private const val PAGE_SIZE = 20

@Composable
fun ProductListScreen(onProductClick: (Int) -> Unit, onCartClick: () -> Unit) {
    val categories = remember { mutableStateOf<List<Category>>(emptyList()) }
    // null means nothing has loaded yet, which shows the spinner; an empty list is a loaded, empty
    // result.
    val products = remember { mutableStateOf<List<Product>?>(null) }
    // Slug of the chosen category, or null for all products; it is also the key of the
    // LaunchedEffect below.
    val categoria = remember { mutableStateOf<String?>(null) }
    val hasMore = remember { mutableStateOf(false) }
    // Never reset in this screen: once set, the error text replaces the list for as long as the
    // screen stays composed.
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Offset 0 replaces the list, another appends; "Carica altri" hides meanwhile.
    suspend fun load(offset: Int) {
        hasMore.value = false
        try {
            // Categories are requested only while the list is still empty, so later loads skip the
            // call; if it throws, the products are not requested either.
            if (categories.value.isEmpty()) categories.value = repository.getCategories()
            val page = repository.getProducts(categoria.value, offset)
            // Example: with 20 products shown, load(20) makes the list those 20 plus the new page;
            // load(0) after a chip tap replaces the whole list.
            products.value = if (offset == 0) page else products.value.orEmpty() + page
            // A full page may have more behind it. With exactly 40 products, the second page is
            // full too, so a third, empty page is what finally hides the button.
            hasMore.value = page.size == PAGE_SIZE
        } catch (e: Exception) {
            // Falls back to a fixed text when the exception has no message; products keeps its old
            // value, but the error branch hides it.
            error.value = e.message ?: "Errore di rete"
        }
    }

    // Runs on first composition and again whenever the chosen category changes, each time loading
    // from offset 0.
    LaunchedEffect(categoria.value) { load(0) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = productListTopBarActions(onCartClick),
            )
        },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
            // Order matters: an error wins over a loaded list, and the spinner shows only with no
            // error and no list.
            when {
                error.value != null -> Text("Errore: ${error.value}")
                products.value == null -> CircularProgressIndicator()
                else -> Column(Modifier.fillMaxSize()) {
                    // A tap on a category shows only its products, a tap on the chosen one all again.
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        categories.value.forEach { c ->
                            FilterChip(
                                selected = categoria.value == c.slug,
                                onClick = { categoria.value = if (categoria.value == c.slug) null else c.slug },
                                label = { Text(c.nome) },
                            )
                        }
                    }
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The !! holds because this branch runs only when products is not null.
                        // Ids must be unique across all loaded pages, as LazyColumn rejects a
                        // repeated key.
                        items(products.value!!, key = { it.id }) { p ->
                            Row(
                                Modifier.fillMaxWidth().clickable { onProductClick(p.id) },
                                horizontalArrangement = Arrangement.SpaceBetween,
                            ) {
                                Text(p.titolo, Modifier.weight(1f), maxLines = 2)
                                // String.format uses the default locale, so the decimal separator
                                // follows it; 59.9 shows as €59.90 where that separator is a dot.
                                Text("€${"%.2f".format(p.prezzo_vendita)}")
                            }
                            HorizontalDivider()
                        }
                        // Shown only after a full page, and hidden again as soon as load starts.
                        if (hasMore.value) {
                            item {
                                Button(
                                    onClick = { scope.launch { load(products.value!!.size) } },
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text("Carica altri") }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun ProductDetailScreen(id: Int, onBack: () -> Unit) {
    val product = remember { mutableStateOf<ProductDetail?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // What the last "Aggiungi al carrello" gave: added, or its error.
    val message = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Keyed by id, so another id reloads; product stays null, with the spinner showing, until the
    // reply or the error arrives.
    LaunchedEffect(id) {
        try {
            product.value = repository.getProductDetail(id)
        } catch (e: Exception) {
            error.value = e.message ?: "Errore di rete"
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Prodotto") },
                navigationIcon = { IconButton(onClick = onBack) { Text("←") } },
            )
        },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
            // Read into a local so that it is smart-cast to non-null in the else branch, which a
            // state's value cannot be.
            val p = product.value
            when {
                error.value != null -> Text("Errore: ${error.value}")
                p == null -> CircularProgressIndicator()
                else -> Column(Modifier.fillMaxSize().padding(16.dp)) {
                    Text(p.titolo, style = MaterialTheme.typography.titleLarge)
                    Text("€${"%.2f".format(p.prezzo_vendita)}")
                    Text(p.descrizione ?: "", Modifier.padding(top = 12.dp))
                    Button(
                        onClick = {
                            scope.launch {
                                // Each tap overwrites message with the outcome of its own request;
                                // further taps are not blocked while one runs.
                                message.value = try {
                                    // The token comes from SessionManager, which creates one if
                                    // none is stored yet.
                                    repository.addToCart(SessionManager.getOrCreateSessionToken(context), id)
                                    "Aggiunto al carrello"
                                } catch (e: Exception) {
                                    "Errore: ${e.message ?: "Errore di rete"}"
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    ) { Text("Aggiungi al carrello") }
                    message.value?.let { Text(it) }
                }
            }
        }
    }
}
