/*
 * Pairs an approval URL with a PayPal order id, both required strings.
 */
package it.alranex.app.data.model

data class PayPalCreateResponse(
    val approve_url: String,
    val paypal_order_id: String
)
