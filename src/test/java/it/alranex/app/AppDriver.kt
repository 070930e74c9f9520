package it.alranex.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import it.alranex.stubs.ShopBackend
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Runs MainActivity against the stand-in of stubs/, reading and tapping its semantics. */
class AppDriver {

    /**
     * Test rule: before each test it starts and empties the backend, and after it ends every
     * activity the test built.
     */
    class Session : ExternalResource() {
        override fun before() {
            backend
            // Clears carts, orders and the offered version, so no test sees another's.
            ShopBackend.reset()
        }

        // Compose keeps the main Choreographer across tests: one left waiting for a frame stalls the next.
        public override fun after() {
            open.forEach { it.controller.pause().stop().destroy() }
            open.clear()
            // Lets callbacks posted by the teardown run before the next test.
            idle(1000)
        }
    }

    companion object {
        /** Started once per sandbox: RetrofitClient keeps the first base URL it reads. */
        val backend: String by lazy {
            // The property must be set before RetrofitClient first reads it.
            ShopBackend.start().also { System.setProperty("alranex.api.url", it) }
        }
        private val open = mutableListOf<AppDriver>()

        private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /**
     * Touching backend before setup() makes the URL available to onCreate.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java).also { backend }.setup()
        .also { open += this }
    val activity: MainActivity get() = controller.get()

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        // A shown dialog has its own window, so its compose roots are searched too.
        val windows = listOf(activity.window.decorView) +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        // Lays out what changed since the last frame, as Compose's own test rules do before they read.
        return windows.flatMap(::composeRoots).onEach { it.measureAndLayoutForTest() }
            .flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** Waits, boundedly, until [probe] gives a value: replies come on OkHttp's threads. */
    fun <T> await(what: String, probe: () -> T?): T {
        // Gives up after 15 s, naming what was shown.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // Running the main looper applies results that OkHttp threads posted there.
            idle(20)
            probe()?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("$what non appare; lo schermo mostra ${texts()}")
            Thread.sleep(10)
        }
    }

    /** The first node showing [text] (all of it, with [text] empty) that has [key]. */
    fun find(text: String, key: SemanticsPropertyKey<*> = SemanticsProperties.Text) = await(text) {
        // With text empty, only nodes with no text match, e.g. "" with OnClick finds the first
        // clickable node without text.
        nodes().firstOrNull { (if (text.isEmpty()) it.texts().isEmpty() else text in it.texts()) && key in it.config }
    }

    /** Lets the app run, for checks that something does not appear. */
    fun settle() = repeat(30) {
        idle(20)
        Thread.sleep(10)
    }

    fun isEnabled(text: String) = SemanticsProperties.Disabled !in find(text).config

    /** "" taps the cart icon, the product list's only control with no text. */
    fun click(text: String) {
        find(text, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!()
        // Runs what the tap posted without advancing the clock.
        idle(0)
    }

    fun type(label: String, value: String) {
        find(label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle(0)
    }
}
