/*
 * Two Compose screens for a shopping cart and its checkout, both keyed by the session token from
 * SessionManager.getOrCreateSessionToken and served by one file-level ProductRepository.
 * CartScreen loads the cart once on entry through reload. It then shows a spinner, an error, an
 * empty message or the item list with totals, and fetches the cart again after each removal.
 * CheckoutScreen collects five text fields, and its pay creates the order through checkout. It
 * then asks for a PayPal or Stripe session using the returned ordine_id and payment_token and
 * opens that session's URL in the browser.
 */
package it.alranex.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import it.alranex.app.data.SessionManager
import it.alranex.app.data.model.Cart
import it.alranex.app.data.model.CartItemOut
import it.alranex.app.data.model.CheckoutRequest
import it.alranex.app.data.model.Indirizzo
import it.alranex.app.data.repository.ProductRepository
import kotlinx.coroutines.launch

/**
 * A single repository instance, created once at file level and not per composition, shared by both
 * screens and by reload.
 */
private val repository = ProductRepository()

@Composable
fun CartScreen(onBack: () -> Unit, onCheckout: () -> Unit) {
    // Stays null until the first load succeeds. A null cart and an empty items list both show the
    // empty-cart message.
    val cart = remember { mutableStateOf<Cart?>(null) }
    // Starts true so the spinner shows before the effect first runs. It is cleared in finally
    // whether the load succeeded or threw.
    val loading = remember { mutableStateOf(true) }
    // A non-null error takes the place of the whole cart view, items and totals included, whether
    // it came from the first load or from a remove.
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Keyed on Unit, so the load runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            reload(context, cart)
        } catch (e: Exception) {
            error.value = e.message ?: "Errore di rete"
        } finally {
            loading.value = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Carrello") },
                navigationIcon = { IconButton(onClick = onBack) { Text("←") } },
            )
        },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
            // The branch order matters: loading is tested first and error second, so an error
            // hides a cart that was loaded earlier.
            when {
                loading.value -> CircularProgressIndicator()
                error.value != null -> Text("Errore: ${error.value}")
                cart.value == null || cart.value!!.items.isEmpty() -> Text("Il carrello è vuoto")
                else -> {
                    val c = cart.value!!
                    Column(Modifier.fillMaxSize()) {
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Keying rows by prodotto_id keeps their identity across reloads.
                            // LazyColumn rejects duplicate keys, so each product may appear only
                            // once in items.
                            items(c.items, key = { it.prodotto_id }) { item ->
                                CartRow(
                                    item = item,
                                    onRemove = {
                                        scope.launch {
                                            try {
                                                // Runs in the screen's coroutine scope, so it is
                                                // cancelled if the screen leaves composition.
                                                // loading is not set here, so the list stays visible
                                                // during the removal.
                                                repository.removeFromCart(
                                                    SessionManager.getOrCreateSessionToken(context),
                                                    item.prodotto_id,
                                                )
                                                // Re-fetches the whole cart so the subtotal, shipping
                                                // and total shown come from the repository's cart and
                                                // not from a local recount. A failed remove or reload
                                                // shows its error, as the first load does.
                                                reload(context, cart)
                                            } catch (e: Exception) {
                                                error.value = e.message ?: "Errore di rete"
                                            }
                                        }
                                    },
                                )
                                HorizontalDivider()
                            }
                        }
                        Column(Modifier.padding(16.dp)) {
                            // The format uses the default locale, so 12.5 is shown as "12.50" or
                            // "12,50" depending on the device.
                            Text("Subtotale: €${"%.2f".format(c.subtotale)}")
                            Text("Spedizione: €${"%.2f".format(c.spedizione)}")
                            Text("Totale: €${"%.2f".format(c.totale)}", style = MaterialTheme.typography.titleLarge)
                            Button(
                                onClick = onCheckout,
                                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                            ) { Text("Procedi al checkout") }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CartRow(item: CartItemOut, onRemove: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            Text(item.titolo, maxLines = 2)
            Text("Quantità: ${item.quantita} — €${"%.2f".format(item.prezzo_unitario)} cad.")
        }
        IconButton(onClick = onRemove) { Text("✕") }
    }
}

/**
 * Gets or creates the session token, then replaces the state with the repository's cart. Any
 * exception is passed up to the caller, which sets error.
 */
private suspend fun reload(context: Context, state: MutableState<Cart?>) {
    state.value = repository.getCart(SessionManager.getOrCreateSessionToken(context))
}

@Composable
fun CheckoutScreen(onBack: () -> Unit) {
    // Every field is required: Indirizzo needs nome, via, cap and citta, the order an email.
    val fields = remember { listOf("Email", "Nome", "Via", "CAP", "Città").map { it to mutableStateOf("") } }
    // Reads the five values by position in label order on each recomposition, so reordering the
    // labels would swap email, nome, via, cap and citta.
    val (email, nome, via, cap, citta) = fields.map { it.second.value }
    // Disables both pay buttons while a request is running, so a second tap cannot start another
    // order.
    val paying = remember { mutableStateOf(false) }
    // The order's messaggio, or the error.
    val message = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // The order, then its payment session, whose page opens in the browser.
    fun pay(metodo: String) {
        // pay is recreated on each recomposition, so it captures the field values typed at the
        // latest one.
        scope.launch {
            paying.value = true
            try {
                val token = SessionManager.getOrCreateSessionToken(context)
                // nome is sent twice, as the order's name and as the address's nome.
                val ordine = repository.checkout(
                    CheckoutRequest(token, email, nome, Indirizzo(nome = nome, via = via, cap = cap, citta = citta), metodo)
                )
                // Set before the session is created. If the session call fails, the error text
                // below overwrites it.
                message.value = ordine.messaggio
                // Any metodo other than "paypal" goes to Stripe. The two session types expose
                // their URL under different property names.
                val url = if (metodo == "paypal") {
                    repository.createPayPalSession(ordine.ordine_id, ordine.payment_token).approve_url
                } else {
                    repository.createStripeSession(ordine.ordine_id, ordine.payment_token).url
                }
                // If no app can open the URL, startActivity throws, and the catch below shows that
                // as the message.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                message.value = "Errore: ${e.message ?: "Errore di rete"}"
            } finally {
                // Clears paying even after the browser has opened, which enables the buttons
                // again.
                paying.value = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Checkout") },
                navigationIcon = { IconButton(onClick = onBack) { Text("←") } },
            )
        },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            fields.forEach { (label, state) ->
                OutlinedTextField(
                    value = state.value,
                    onValueChange = { state.value = it },
                    label = { Text(label) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Blank includes whitespace-only text, so a CAP of "  " keeps both buttons disabled.
            // Non-blank values are sent untrimmed.
            val enabled = fields.all { it.second.value.isNotBlank() } && !paying.value
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { pay("paypal") }, enabled = enabled) { Text("Paga con PayPal") }
                Button(onClick = { pay("stripe") }, enabled = enabled) { Text("Paga con carta") }
            }
            // Shows the latest order message or error, and nothing while it is null.
            message.value?.let { Text(it) }
        }
    }
}
