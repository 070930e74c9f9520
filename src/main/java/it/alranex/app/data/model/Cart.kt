/*
 * Cart returned by getCart, with amounts as Double; coupon_code may be null.
 */
package it.alranex.app.data.model

data class Cart(
    val items: List<CartItemOut>,
    val subtotale: Double,
    val spedizione: Double,
    val totale: Double,
    val coupon_code: String?
)
