/*
 * Immutable product record; original price, category, brand and discount percentage may be null,
 * while every other field is required.
 */
package it.alranex.app.data.model

data class Product(
    val id: Int,
    val titolo: String,
    val prezzo_vendita: Double,
    val prezzo_originale: Double?,
    val immagine_principale: String,
    val categoria: String?,
    val marca: String?,
    val in_sconto: Boolean,
    val sconto_percentuale: Int?,
    val disponibile: Boolean
)
