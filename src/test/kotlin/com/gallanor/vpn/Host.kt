package com.gallanor.vpn

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidkeystore.AndroidKeyStoreProvider
import java.lang.reflect.Method
import java.security.Security
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.junit.runners.model.FrameworkMethod
import org.robolectric.DefaultTestLifecycle
import org.robolectric.RobolectricTestRunner
import org.robolectric.TestLifecycle
import org.robolectric.Shadows.shadowOf

/** Robolectric with the host's AndroidKeyStore stand-in installed before any app starts. */
class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
    }

    override fun getTestLifecycleClass(): Class<out TestLifecycle> = HostLifecycle::class.java
}

/**
 * Compose's UI dispatcher outlives a test, but Robolectric empties the main looper after each one:
 * a callback the dispatcher had posted is then lost and it waits for it forever (no recomposition,
 * no effect resumes). Each test posts it anew; an extra run of it does nothing.
 */
class HostLifecycle : DefaultTestLifecycle() {
    override fun beforeTest(method: Method) {
        super.beforeTest(method)
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(ui)
        val callback = field("dispatchCallback")
        if (field("scheduledTrampolineDispatch") == true) Handler(Looper.getMainLooper()).post(callback as Runnable)
        if (field("scheduledFrameDispatch") == true) ui.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
    }
}

/**
 * Lets the main looper, Compose frames and background work run for about [ms] milliseconds. Layout
 * is run here as Compose's own test rule runs it, since Robolectric draws no frames that would.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun idle(ms: Long = 200) {
    val looper = shadowOf(Looper.getMainLooper())
    repeat((ms / 20).toInt().coerceAtLeast(1)) {
        looper.idleFor(Duration.ofMillis(20))
        WindowManagerGlobal.getInstance().windowViews.flatMap(::composeRoots).forEach { it.measureAndLayoutForTest() }
        Thread.sleep(5)
    }
}

/** Waits (in host time) until [condition] holds, failing after [seconds]. */
fun waitUntil(seconds: Int = 10, what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        idle(100)
    }
}

private fun composeRoots(view: View): List<ViewRootForTest> = when {
    view is ViewRootForTest -> listOf(view)
    view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
    else -> emptyList()
}

/** Every merged semantics node of the activity's Compose content, its dialogs and sheets included. */
fun Activity.nodes(): List<SemanticsNode> {
    fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
    return WindowManagerGlobal.getInstance().windowViews.flatMap(::composeRoots).flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
}

fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

/** The texts on screen, in tree order. */
fun Activity.screenTexts(): List<String> = nodes().flatMap { it.texts() }

fun Activity.node(text: String): SemanticsNode =
    nodes().lastOrNull { n -> n.texts().any { it.contains(text) } } ?: error("no node with «$text» in ${screenTexts()}")

fun Activity.hasText(text: String) = screenTexts().any { it.contains(text) }

fun SemanticsNode.enabled() = !config.contains(SemanticsProperties.Disabled)

fun Activity.click(text: String) {
    val n = node(text)
    checkNotNull(n.config.getOrNull(SemanticsActions.OnClick)?.action) { "«$text» is not clickable" }.invoke()
    idle()
}

fun Activity.type(label: String, value: String) {
    checkNotNull(node(label).config.getOrNull(SemanticsActions.SetText)?.action) { "«$label» takes no text" }
        .invoke(AnnotatedString(value))
    idle()
}
