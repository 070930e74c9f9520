// Stand-in for the shop's server, which can't be had here: serves every endpoint of ApiService on 127.0.0.1
// from stubs/data.json, in the app's data/model shapes. Its payments stand in for Stripe and PayPal: nothing is charged.
package it.alranex.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import it.alranex.app.data.model.*
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

object ShopBackend {

    private class Data(val spedizione: Double, val app_version: AppVersion, val categories: List<Category>, val products: List<ProductDetail>)

    private val gson = Gson()
    private val data = gson.fromJson(File("stubs/data.json").readText(), Data::class.java)
    private val carts = mutableMapOf<String, MutableList<CartItemOut>>()
    private val orders = mutableMapOf<Int, CheckoutResponse>()
    private var server: HttpServer? = null
    private var port = 0

    /** What app-version answers; a test may set another. */
    var appVersion: AppVersion = data.app_version

    /** Starts on a free port, or on the same one after [stop]; returns the base URL. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                createContext("/") { handle(it) }
                start()
            }
            port = server!!.address.port
        }
        return "http://127.0.0.1:$port/"
    }

    /** Leaves the backend unreachable until the next [start]. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    fun reset() {
        carts.clear()
        orders.clear()
        appVersion = data.app_version
    }

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = exchange.requestBody.reader().readText()
        val (code, answer) = try {
            200 to synchronized(this) { route(exchange.requestMethod + " " + exchange.requestURI.path, query, body) }
        } catch (e: Exception) {
            (if (e is NoSuchElementException) 404 else if (e is SecurityException) 403 else 400) to mapOf("detail" to e.message)
        }
        val bytes = gson.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(call: String, query: Map<String, String>, body: String): Any {
        val token by lazy { query.getValue("session_token") }
        val detail = call.startsWith("GET /api/mobile/products/")
        return when (if (detail) "GET /api/mobile/products/{id}" else call) {
            "GET /api/mobile/categories" -> data.categories.map { c -> c.copy(prodotti_count = data.products.count { it.categoria == c.slug }) }
            "GET /api/mobile/products" -> {
                var list = data.products.filter { query["categoria"] in listOf(null, it.categoria) }
                if (query["sort"] == "novita") list = list.sortedByDescending { it.id }
                list.drop(query["offset"]?.toInt() ?: 0).take(query["limit"]?.toInt() ?: 20).map { product(it.id) }
            }
            "GET /api/mobile/products/{id}" -> product(call.substringAfterLast("/").toInt())
            "GET /api/mobile/cart" -> cart(token)
            "POST /api/mobile/cart/add" -> {
                // The same product adds to its line's quantity.
                val item = gson.fromJson(body, CartItemIn::class.java)
                val p = product(item.prodotto_id)
                val lines = carts.getOrPut(token) { mutableListOf() }
                val i = lines.indexOfFirst { it.prodotto_id == p.id }
                val quantita = item.quantita + (lines.getOrNull(i)?.quantita ?: 0)
                val line = CartItemOut(p.id, quantita, item.vid, item.taglia, item.colore, p.titolo, p.prezzo_vendita)
                if (i < 0) lines += line else lines[i] = line
                Unit
            }
            "POST /api/mobile/cart/remove" -> Unit.also { carts[token]?.removeAll { it.prodotto_id.toString() == query["prodotto_id"] } }
            "POST /api/mobile/checkout" -> checkout(gson.fromJson(body, CheckoutRequest::class.java))
            "POST /api/payments/stripe/create", "POST /api/payments/paypal/create" -> {
                val request = gson.fromJson(body, PaymentCreateRequest::class.java)
                val order = orders[request.ordine_id]
                if (order == null || order.payment_token != request.payment_token) throw SecurityException("Pagamento non autorizzato")
                val metodo = call.split("/")[3]
                val url = "http://127.0.0.1:$port/pay/$metodo/${order.ordine_id}"
                if (metodo == "paypal") PayPalCreateResponse(url, "PAYPAL-${order.ordine_id}")
                else StripeCreateResponse("STRIPE-${order.ordine_id}", url)
            }
            "GET /api/mobile/app-version" -> appVersion
            else -> throw NoSuchElementException("Not Found")
        }
    }

    /** The first image is the main one. */
    private fun product(id: Int): ProductDetail {
        val p = data.products.firstOrNull { it.id == id } ?: throw NoSuchElementException("Prodotto non trovato")
        return p.copy(immagine_principale = p.immagini[0])
    }

    private fun cart(token: String): Cart {
        val items = carts[token].orEmpty()
        val subtotale = items.sumOf { it.prezzo_unitario * it.quantita }
        return Cart(items, subtotale, data.spedizione, subtotale + data.spedizione, null)
    }

    /** Turns the session's cart into an order that waits for its payment. */
    private fun checkout(r: CheckoutRequest): CheckoutResponse {
        val required = listOf(r.cliente_email, r.cliente_nome, r.indirizzo?.nome, r.indirizzo?.via, r.indirizzo?.cap, r.indirizzo?.citta)
        require(required.none { it.isNullOrBlank() }) { "Dati di spedizione incompleti" }
        require(!carts[r.session_token].isNullOrEmpty()) { "Il carrello è vuoto" }
        val id = orders.size + 1
        val order = CheckoutResponse(id, "in_attesa_pagamento", cart(r.session_token).totale, "Ordine #$id creato", UUID.randomUUID().toString())
        orders[id] = order
        carts.remove(r.session_token)
        return order
    }
}
