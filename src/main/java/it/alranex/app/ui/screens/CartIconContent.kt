package it.alranex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Actions slot of the product list top app bar: a single button that opens the cart.
internal fun productListTopBarActions(onCartClick: () -> Unit): @Composable RowScope.() -> Unit = {
    IconButton(onClick = onCartClick) {
        // With a null contentDescription, accessibility services treat the icon as decorative, so
        // any spoken label has to come from the enclosing IconButton.
        Icon(Icons.Filled.ShoppingCart, contentDescription = null)
    }
}
