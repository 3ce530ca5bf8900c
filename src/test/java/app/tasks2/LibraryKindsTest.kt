/*
 * Runs TaskDispatcher, whose fourth argument selects what it does with the other three, over view,
 * fragment, web view and other library types. Each test builds one argument set, runs the
 * dispatcher on the test thread and checks the effect. The last test shows that a kind given
 * arguments of the wrong types throws ClassCastException rather than skipping the work.
 */
package app.tasks2

import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.H0_2
import androidx.fragment.app.f_2
import androidx.fragment.app.o_2
import com.adivery.sdk.G0_2
import com.adivery.sdk.R0_2
import com.adivery.sdk.l_2
import com.adivery.sdk.v_2
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi.WebViewClientImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class LibraryKindsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun endedTransitionDetachesTheViewAndCompletesTheEffect() {
        val group = FrameLayout(app)
        val view = View(app)
        group.addView(view)
        // A view removed during a transition stays attached until the transition ends.
        group.startViewTransition(view)
        group.removeView(view)
        val controller = f_2.Controller()
        val effect = f_2.Effect(controller)
        controller.awaited.add(effect)
        // Kind 1 ends the group's transition on the view and completes the wrapped effect, so the
        // view loses its parent and the effect leaves the awaited list.
        TaskDispatcher(group, view, f_2(effect), 1).run()
        assertNull(view.parent)
        assertTrue(controller.awaited.isEmpty())
    }

    @Test
    fun newViewTakesTheOldOnesPlace() {
        val container = R0_2(app)
        val old = View(app)
        val new = View(app)
        listOf(View(app), old, View(app)).forEach(container::addView)
        // Kind 5 puts the third view where the second one was: old sits at index 1 of three, so
        // new must end up at index 1.
        TaskDispatcher(container, old, new, 5).run()
        assertSame(new, container.getChildAt(1))
        assertNull(old.parent)
    }

    @Test
    fun taskTakesTheValueThenTheLatchReleasesTheExecutorShutdown() {
        val task = l_2.a()
        val value = G0_2()
        val latch = CountDownLatch(1)
        val executor = Executors.newSingleThreadExecutor()
        // Kind 6 hands the value to the task and counts the latch from 1 down to 0, so kind 7 runs
        // with the latch already open.
        TaskDispatcher(task, value, latch, 6).run()
        assertSame(value, task.value)
        assertEquals(0, latch.count)
        TaskDispatcher(latch, executor, task, 7).run()
        assertTrue(executor.isShutdown)
    }

    @Test
    fun sdkIsConfiguredWithTheApplicationAndAppId() {
        val sdk = v_2()
        // Kind 8 passes the application and the app id string to its third argument.
        TaskDispatcher(app, "app-id", sdk, 8).run()
        assertSame(app, sdk.application)
        assertEquals("app-id", sdk.appId)
    }

    @Test
    fun webViewClientHandsViewAndRequestToItsListener() {
        val seen = mutableListOf<Any?>()
        // The listener records every argument it gets, so the order of calls shows in seen.
        val client = WebViewClientImpl { view, request -> seen += view; seen += request }
        val view = WebView(app)
        val request = Proxy.newProxyInstance(
            javaClass.classLoader, arrayOf(WebResourceRequest::class.java)
        ) { _, _, _ -> null } as WebResourceRequest
        val certRequest = object : ClientCertRequest() {
            override fun getKeyTypes() = null
            override fun getPrincipals() = null
            override fun getHost() = "host"
            override fun getPort() = 443
            override fun proceed(privateKey: PrivateKey?, chain: Array<X509Certificate>?) {}
            override fun ignore() {}
            override fun cancel() {}
        }
        // Kind 9 forwards a resource request and kind 10 a client certificate request, each with
        // the view first. That gives four entries, checked by identity.
        TaskDispatcher(client, view, request, 9).run()
        TaskDispatcher(client, view, certRequest, 10).run()
        assertEquals(4, seen.size)
        assertSame(view, seen[0])
        assertSame(request, seen[1])
        assertSame(view, seen[2])
        assertSame(certRequest, seen[3])
    }

    @Test
    fun mismatchedKindAndArgumentsFailWithClassCastException() {
        val entry = H0_2()
        // Kind 2 only reads the picked fragment's callback: the matching set runs through.
        TaskDispatcher(entry, entry, o_2().apply { o = true }, 2).run()
        // Swapping the first and third arguments of kind 2 fails on a cast, as do a wrong third
        // argument for kind 8 and a String in place of the request handle for kind 0.
        assertThrows(ClassCastException::class.java) { TaskDispatcher(o_2(), entry, entry, 2).run() }
        assertThrows(ClassCastException::class.java) { TaskDispatcher(app, "app-id", G0_2(), 8).run() }
        assertThrows(ClassCastException::class.java) { TaskDispatcher("request", null, null, 0).run() }
    }
}
