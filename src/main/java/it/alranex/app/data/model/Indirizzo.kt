/*
 * Holds a postal address where only nome, via, cap and citta must be given; cognome, provincia and
 * telefono default to empty, and paese to "IT".
 */
package it.alranex.app.data.model

data class Indirizzo(
    val nome: String,
    val cognome: String = "",
    val via: String,
    val cap: String,
    val citta: String,
    val provincia: String = "",
    val telefono: String = "",
    val paese: String = "IT"
)
