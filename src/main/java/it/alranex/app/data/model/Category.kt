/*
 * Holds one category's slug, name, icon, colour and product count.
 */
package it.alranex.app.data.model

data class Category(
    val slug: String,
    val nome: String,
    val icona: String,
    val colore: String,
    val prodotti_count: Int
)
