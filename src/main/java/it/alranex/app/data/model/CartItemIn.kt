/*
 * Body for addToCart; the defaults add one unit, and Gson omits null fields.
 */
package it.alranex.app.data.model

data class CartItemIn(
    val prodotto_id: Int,
    val quantita: Int = 1,
    val vid: Int? = null,
    val taglia: String? = null,
    val colore: String? = null
)
