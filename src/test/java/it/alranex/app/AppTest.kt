/*
 * Drives MainActivity under Robolectric through AppDriver against ShopBackend, which
 * AppDriver.Session resets before each test and whose server a test can stop to make it
 * unreachable. The tests cover the category filter, paging, adding and removing cart lines, the
 * checkout form, the payment and download links, and the session token kept in DataStore. Expected
 * texts and counts, such as two Tech products or 25 products in all, come from ShopBackend's data.
 */
package it.alranex.app

import android.content.Intent
import androidx.datastore.preferences.core.edit
import it.alranex.app.data.SessionManager
import it.alranex.app.data.dataStore
import it.alranex.app.data.model.AppVersion
import it.alranex.app.data.repository.ProductRepository
import it.alranex.stubs.ShopBackend
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @get:Rule
    val session = AppDriver.Session()

    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * On the list screen every product row shows one price starting with €, so this counts rows.
     */
    private fun AppDriver.prices() = texts().count { it.startsWith("€") }

    /**
     * Waits for the next activity the app starts, asserts that it is a VIEW intent and returns its
     * URI.
     */
    private fun AppDriver.opened(what: String) = await(what) {
        shadowOf(context).nextStartedActivity?.also { assertEquals(Intent.ACTION_VIEW, it.action) }?.dataString
    }

    /**
     * The finally restarts the server, on its earlier port, even when the wait for the error
     * fails, so later tests can still reach it.
     */
    private fun whileUnreachable(action: () -> AppDriver) {
        ShopBackend.stop()
        try {
            val app = action()
            app.await("l'errore") { app.texts().firstOrNull { it.startsWith("Errore: Failed to connect") } }
        } finally {
            ShopBackend.start()
        }
    }

    @Test
    fun aCategoryNarrowsTheListAndATapOnItAgainWidensIt() {
        val app = AppDriver()
        app.find("AlraNex")
        app.click("Tech")
        // Waits for exactly two prices, both Tech items among them, because the filtered list
        // arrives only with its reply.
        app.await("Tech sola") { app.texts().takeIf { app.prices() == 2 && "Cuffie" in it && "Caricatore" in it } }
        app.click("Tech")
        app.find("Gonna")
    }

    @Test
    fun loadMoreAppendsTheLastPage() {
        val app = AppDriver()
        app.find("Carica altri")
        // The first page holds PAGE_SIZE products; 25 after the tap means a short last page of 5,
        // which also hides the button.
        assertEquals(20, app.prices())
        app.click("Carica altri")
        app.find("T-shirt bianca")
        assertEquals(25, app.prices())
        assertFalse("Carica altri" in app.texts())
    }

    @Test
    fun theDetailAddsToTheCartAndTwiceMakesQuantityTwo() {
        val app = AppDriver()
        repeat(2) {
            app.click("Cuffie")
            app.find("Cuffie AlraNex.")
            app.click("Aggiungi al carrello")
            app.find("Aggiunto al carrello")
            app.click("←")
        }
        app.click("")
        // Both adds used the same session token, so the two adds show as one line of quantity 2.
        app.find("Quantità: 2 — €59.90 cad.")
    }

    @Test
    fun theListShowsTheErrorWhenTheBackendIsUnreachable() = whileUnreachable { AppDriver() }

    /** The cart screen with a T-shirt bianca (14.90) and Cuffie (59.90). */
    private fun cartOfTwo() = AppDriver().apply {
        runBlocking {
            val token = SessionManager.getOrCreateSessionToken(context)
            ProductRepository().addToCart(token, 1)
            ProductRepository().addToCart(token, 22)
        }
        click("")
        // 14.90 + 59.90 = 74.80, plus 4.90 shipping gives 79.70; seeing it means the cart has
        // loaded.
        find("Totale: €79.70")
    }

    private fun AppDriver.checkout(vararg skip: String) {
        click("Procedi al checkout")
        mapOf("Email" to "anna@example.it", "Nome" to "Anna Rossi", "Via" to "Via Roma 1", "CAP" to "00100", "Città" to "Roma")
            .filterKeys { it !in skip }.forEach { (label, value) -> type(label, value) }
    }

    @Test
    fun removingLinesUpdatesTheTotalsUntilTheCartIsEmpty() {
        val app = cartOfTwo()
        assertTrue(app.texts().containsAll(listOf("T-shirt bianca", "Subtotale: €74.80", "Spedizione: €4.90")))
        app.click("✕")
        // The first ✕ belongs to the T-shirt, added first: 59.90 + 4.90 = 64.80.
        app.find("Totale: €64.80")
        assertFalse("T-shirt bianca" in app.texts())
        app.click("✕")
        app.find("Il carrello è vuoto")
    }

    @Test
    fun aRemoveWithTheBackendUnreachableShowsTheError() {
        val app = cartOfTwo()
        whileUnreachable { app.apply { click("✕") } }
    }

    /**
     * ShopBackend numbers orders by how many it holds, so they count up from 1 after each reset.
     */
    private fun pay(button: String, ordine: Int) = cartOfTwo().run {
        checkout()
        click(button)
        find("Ordine #$ordine creato")
        opened(button)
    }

    @Test
    fun payPalAndCardOpenTheirPaymentPages() {
        assertEquals(AppDriver.backend + "pay/paypal/1", pay("Paga con PayPal", 1))
        // Closes the first activity but resets nothing, since only before() resets ShopBackend, so
        // the next order is #2.
        session.after()
        assertEquals(AppDriver.backend + "pay/stripe/2", pay("Paga con carta", 2))
    }

    @Test
    fun thePayButtonsWaitForEveryField() {
        val app = cartOfTwo()
        app.checkout(skip = arrayOf("CAP"))
        assertFalse(app.isEnabled("Paga con PayPal") || app.isEnabled("Paga con carta"))
        app.type("CAP", "00100")
        assertTrue(app.isEnabled("Paga con PayPal") && app.isEnabled("Paga con carta"))
    }

    @Test
    fun onlyANewerVersionOffersItsDownloadAndLaterClosesIt() {
        var app = AppDriver()
        app.find("Gonna")
        // Gives the version check time to answer before asserting that no download was offered.
        app.settle()
        assertFalse("Scarica" in app.texts())
        session.after()
        ShopBackend.appVersion = AppVersion(4, "1.1.0", "https://alranex.example/1.1.0.apk", null)
        app = AppDriver()
        app.find("È disponibile la versione 1.1.0.")
        app.click("Scarica")
        assertEquals("https://alranex.example/1.1.0.apk", app.opened("il download"))
        assertFalse("Scarica" in app.texts())
        session.after()
        // appVersion is still the newer one, as after() does not reset it, so this start offers it
        // again.
        app = AppDriver()
        app.click("Più tardi")
        assertFalse("Scarica" in app.texts())
    }

    @Test
    fun concurrentFirstCallsGetOneTokenAndARestartKeepsItsCart() {
        val tokens = runBlocking {
            context.dataStore.edit { it.clear() }
            // Two calls run at once on IO threads after the clear, and both must get the same
            // token.
            List(2) { async(Dispatchers.IO) { SessionManager.getOrCreateSessionToken(context) } }.awaitAll()
        }
        assertEquals(tokens[0], tokens[1])
        runBlocking { ProductRepository().addToCart(tokens[0], 22) }
        // The line shows on both starts: the token kept in DataStore outlives the closed activity.
        repeat(2) {
            AppDriver().apply { click("") }.find("Quantità: 1 — €59.90 cad.")
            session.after()
        }
    }
}
