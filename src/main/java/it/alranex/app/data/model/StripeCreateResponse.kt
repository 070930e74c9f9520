/*
 * Pairs a created Stripe session's id with its url; neither can be null.
 */
package it.alranex.app.data.model

data class StripeCreateResponse(
    val session_id: String,
    val url: String
)
