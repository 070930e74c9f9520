/*
 * Hosts the whole app in one Compose tree: a remembered screen name picks which of four screens to
 * show, and each screen's callbacks change that name, while productId carries the tapped product
 * from the list to the detail screen. Any name not matched falls back to the product list.
 */
package it.alranex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import it.alranex.app.ui.UpdateChecker
import it.alranex.app.ui.screens.CartScreen
import it.alranex.app.ui.screens.CheckoutScreen
import it.alranex.app.ui.screens.ProductDetailScreen
import it.alranex.app.ui.screens.ProductListScreen

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // Each back arrow returns to the screen that opened this one.
                var screen by remember { mutableStateOf("lista") }
                var productId by remember { mutableStateOf(0) }
                when (screen) {
                    "prodotto" -> ProductDetailScreen(productId, onBack = { screen = "lista" })
                    "carrello" -> CartScreen(onBack = { screen = "lista" }, onCheckout = { screen = "checkout" })
                    "checkout" -> CheckoutScreen(onBack = { screen = "carrello" })
                    else -> ProductListScreen({ productId = it; screen = "prodotto" }, onCartClick = { screen = "carrello" })
                }
                // Composed after the when, so UpdateChecker stays in the tree whichever screen is
                // shown and through every switch.
                UpdateChecker()
            }
        }
    }
}
