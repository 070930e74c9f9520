/*
 * Carries an order's id, state, total, message and payment_token; its ordine_id and payment_token
 * have the same types as the two fields of PaymentCreateRequest.
 */
package it.alranex.app.data.model

data class CheckoutResponse(
    val ordine_id: Int,
    val stato: String,
    val totale: Double,
    val messaggio: String,
    val payment_token: String
)
