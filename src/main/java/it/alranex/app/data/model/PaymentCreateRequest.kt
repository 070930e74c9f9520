/*
 * Pairs an order id with a payment token, the same two values CheckoutResponse carries.
 */
package it.alranex.app.data.model

data class PaymentCreateRequest(
    val ordine_id: Int,
    val payment_token: String
)
