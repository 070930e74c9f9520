/*
 * Exposes the backend's catalog, cart, checkout and payment calls as suspend functions, so callers
 * must run them from a coroutine. Each method forwards its arguments to one api call and returns
 * its result unchanged. Cart calls pass the caller's session token straight through. Payment
 * methods wrap an order id and a payment token in a request body. Nothing here catches errors, so
 * any exception from an api call reaches the caller.
 */
package it.alranex.app.data.repository

import it.alranex.app.data.api.ApiService
import it.alranex.app.data.api.RetrofitClient
import it.alranex.app.data.model.Cart
import it.alranex.app.data.model.CartItemIn
import it.alranex.app.data.model.Category
import it.alranex.app.data.model.CheckoutRequest
import it.alranex.app.data.model.CheckoutResponse
import it.alranex.app.data.model.PayPalCreateResponse
import it.alranex.app.data.model.PaymentCreateRequest
import it.alranex.app.data.model.Product
import it.alranex.app.data.model.ProductDetail
import it.alranex.app.data.model.StripeCreateResponse

class ProductRepository {
    /**
     * Read from RetrofitClient once, when the repository is built, and shared by every method
     * below.
     */
    private val api: ApiService = RetrofitClient.api

    /**
     * Arguments are passed by name, so a caller that omits them sends categoria null and offset 0.
     */
    suspend fun getProducts(categoria: String? = null, offset: Int = 0): List<Product> =
        api.getProducts(categoria = categoria, offset = offset)

    suspend fun getProductDetail(id: Int): ProductDetail =
        api.getProductDetail(id)

    suspend fun getCategories(): List<Category> =
        api.getCategories()

    suspend fun getCart(sessionToken: String): Cart =
        api.getCart(sessionToken)

    /**
     * The product id and quantity go in a CartItemIn body, and quantity defaults to 1; any value
     * the call returns is discarded.
     */
    suspend fun addToCart(sessionToken: String, prodottoId: Int, quantita: Int = 1) {
        api.addToCart(sessionToken, CartItemIn(prodottoId, quantita))
    }

    suspend fun removeFromCart(sessionToken: String, prodottoId: Int) {
        api.removeFromCart(sessionToken, prodottoId)
    }

    suspend fun checkout(request: CheckoutRequest): CheckoutResponse =
        api.checkout(request)

    /**
     * Uses the same PaymentCreateRequest as createStripeSession; only the endpoint and the
     * response type differ.
     */
    suspend fun createPayPalSession(ordineId: Int, paymentToken: String): PayPalCreateResponse =
        api.createPayPalSession(PaymentCreateRequest(ordineId, paymentToken))

    suspend fun createStripeSession(ordineId: Int, paymentToken: String): StripeCreateResponse =
        api.createStripeSession(PaymentCreateRequest(ordineId, paymentToken))
}
