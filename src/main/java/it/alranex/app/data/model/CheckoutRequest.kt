/*
 * Bundles session token, customer email and name, and an Indirizzo address; pagamento_metodo
 * defaults to "paypal" when omitted.
 */
package it.alranex.app.data.model

data class CheckoutRequest(
    val session_token: String,
    val cliente_email: String,
    val cliente_nome: String,
    val indirizzo: Indirizzo,
    val pagamento_metodo: String = "paypal"
)
