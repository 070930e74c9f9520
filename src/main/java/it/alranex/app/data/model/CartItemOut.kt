/*
 * Cart line decoded from the server: the CartItemIn fields plus titolo and prezzo_unitario.
 */
package it.alranex.app.data.model

data class CartItemOut(
    val prodotto_id: Int,
    val quantita: Int,
    val vid: Int?,
    val taglia: String?,
    val colore: String?,
    val titolo: String,
    val prezzo_unitario: Double
)
