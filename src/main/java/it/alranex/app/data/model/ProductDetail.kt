/*
 * Repeats Product's fields and adds a nullable description and an image list, as a separate class
 * rather than a subtype of Product.
 */
package it.alranex.app.data.model

data class ProductDetail(
    val id: Int,
    val titolo: String,
    val prezzo_vendita: Double,
    val prezzo_originale: Double?,
    val immagine_principale: String,
    val categoria: String?,
    val marca: String?,
    val in_sconto: Boolean,
    val sconto_percentuale: Int?,
    val disponibile: Boolean,
    val descrizione: String?,
    val immagini: List<String>
)
