/*
 * Runs the TaskDispatcher kinds that work on the app's own types: request labels and responses,
 * PDF opening, emoji font loading, cached event sending, scope items and audio track release. Each
 * test builds the object graph a kind expects, runs the dispatcher on the test thread and checks
 * the state left behind. Edge cases follow: null responses, encrypted or invalid PDFs, missing
 * providers, rate limits, empty item lists and dead handler threads. Results from other threads
 * are gathered in blocking queues and polled with a timeout.
 */
package app.tasks2

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.media.AudioTrack
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import androidx.emoji2.text.MetadataRepo
import emoji.EmojiCompatInitializer
import fontload.InitCallback
import frames.FrameItem
import items.ItemSource
import io.flutter.plugin.common.MethodCall
import ir.hojra.app.Reply
import listeners.ListenerRef
import manager.ScopeManager
import monitoring.DataCategory
import monitoring.SentryContext
import monitoring.SentryHub
import options.OptionsHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import pdfviewer.PdfRendererHolder
import ratelimit.RateLimiter
import tracking.ConfigStore
import tracking.ProfileTracker
import tracking.ScopeContext
import transport.TransportFactory
import workers.WorkerPool
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class TaskDispatcherTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun labelAndResponseReachTheControllerWhichRefreshesEitherWay() {
        val controller = ResponseController(ResponseCache(InfoCache()))
        val record = SessionRecord(controller)
        val request = RequestHandle(Session(record))
        // Kind 0 sets the record's label and caches the response under its request id. Caching
        // marks the controller changed, so the refresh copies the cache and responses become
        // {r1=body}.
        TaskDispatcher(request, "first", PendingResponse("r1", "body"), 0).run()
        assertEquals("first", record.label)
        assertEquals(mapOf("r1" to "body"), controller.responses)
        assertFalse(controller.changed)
        // No response: nothing is cached, but an earlier change is still brought up to date.
        controller.cache.infoCache.entries["r2"] = "late"
        controller.changed = true
        // The null label overwrites "first", and r3 is left out because its response is null. The
        // refresh then shows r1 and the hand-added r2.
        TaskDispatcher(request, null, PendingResponse("r3", null), 0).run()
        assertNull(record.label)
        assertEquals(mapOf("r1" to "body", "r2" to "late"), controller.responses)
        assertFalse(controller.changed)
    }

    @Test
    fun pdfPageCountIsRepliedAndFailuresAreNamed() {
        val holder = PdfRendererHolder(app)
        fun open(text: String, password: String?): Any? {
            val reply = Reply()
            val args = mapOf("documentBytes" to text.toByteArray(), "documentID" to "d", "password" to password)
            // Kind 3 takes the holder, an "open" method call with the bytes, the document id "d"
            // and the password, and the reply.
            TaskDispatcher(holder, MethodCall("open", args), reply, 3).run()
            // An error reply is named by its code alone.
            return reply.value.toString().substringBefore(":")
        }
        // A minimal PDF whose page tree declares two pages.
        val pdf = "%PDF-1.4\n1 0 obj <</Type /Pages /Count 2>> endobj\n" +
            "2 0 obj <</Type /Page>> endobj\n3 0 obj <</Type/Page>> endobj\n%%EOF"
        assertEquals("2", open(pdf, null))
        // The renderer stays in the holder under the document id, and the cache directory is left
        // with no files.
        assertEquals(2, holder.documents["d"]!!.renderer!!.pageCount)
        assertEquals(0, app.cacheDir.list()!!.size)
        // An Encrypt entry in the trailer makes the document need a password. Without one the
        // reply is PASSWORD_ERROR; with one it opens with two pages.
        val encrypted = pdf.replace("%%EOF", "trailer <</Encrypt 4 0 R>>")
        assertEquals("PASSWORD_ERROR", open(encrypted, null))
        assertEquals("2", open(encrypted, "secret"))
        // Bytes that are not a PDF reply PDF_RENDERER_ERROR.
        assertEquals("PDF_RENDERER_ERROR", open("plain text", null))
    }

    @Test
    fun emojiLoadHandsOnToEmoji2OnTheGivenExecutor() {
        val failures = LinkedBlockingQueue<Pair<Throwable?, Thread>>()
        val callback = object : InitCallback() {
            override fun onLoaded(metadataRepo: MetadataRepo) {}
            // Each failure is queued with the thread that reported it, so the test can tell where
            // the load ran.
            override fun onFailed(throwable: Throwable?) = failures.put(throwable to Thread.currentThread())
        }
        val initializer = EmojiCompatInitializer(app)
        // No emoji font provider: the failure is reported at once.
        val none = executor()
        // Kind 4 takes the initializer, the callback and the executor the load should run on.
        TaskDispatcher(initializer, callback, none, 4).run()
        assertEquals("EmojiCompat font provider not available on this device.", failures.poll()!!.first!!.message)
        // The executor is shut down even though no load ran on it.
        assertTrue(none.isShutdown)
        // A system provider is found; it serves no font here, so emoji2 reports a failed fetch.
        val providerApp = ApplicationInfo().apply { packageName = "fonts.app"; flags = ApplicationInfo.FLAG_SYSTEM }
        val provider = ProviderInfo().apply { authority = "fonts"; packageName = "fonts.app"; applicationInfo = providerApp }
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = "fonts.app"; signatures = arrayOf(Signature("00")) })
            addResolveInfoForIntent(Intent("androidx.content.action.LOAD_EMOJI_FONT"), ResolveInfo().apply { providerInfo = provider })
        }
        val pool = executor()
        // With a provider found, the load runs on the pool. The failure reaches the callback on
        // its emoji-load thread, and the pool then terminates.
        TaskDispatcher(initializer, callback, pool, 4).run()
        val (error, thread) = failures.poll(5, SECONDS)!!
        assertEquals("emoji-load", thread.name)
        assertEquals("provider not found", error!!.message)
        assertTrue(pool.awaitTermination(5, SECONDS))
    }

    /**
     * One thread named emoji-load, so a callback on that thread shows the load ran on this pool.
     */
    private fun executor() = ThreadPoolExecutor(1, 1, 0, SECONDS, LinkedBlockingQueue()) { Thread(it, "emoji-load") }

    @Test
    fun cachedEventsAreSentUnlessClosedOrAllLimited() {
        val cache = mutableListOf<Any>("e1", "e2")
        val limiter = RateLimiter(TransportFactory())
        val hub = SentryHub()
        val context = SentryContext(cache, "online")
        // Kind 11 makes a sender from the limiter's factory and the context's cache, copies the
        // context's status provider onto the limiter and sends. e1 and e2 move to the hub, and the
        // cache empties.
        TaskDispatcher(limiter, context, hub, 11).run()
        assertEquals(listOf("e1", "e2"), hub.events)
        assertTrue(cache.isEmpty())
        assertEquals("online", limiter.statusProvider)
        // The sender is kept, and a narrower limit does not stop the send.
        val sender = limiter.sender
        cache.add("e3")
        // The hub's own rate limiter decides whether to send, and limiting only Error lets the
        // send go ahead.
        TaskDispatcher(limiter, context, SentryHub(RateLimiter().apply { limited += DataCategory.Error }), 11).run()
        assertSame(sender, limiter.sender)
        assertTrue(cache.isEmpty())
        // Nothing is sent while all categories are limited, nor after closing.
        cache.add("e4")
        // Limiting All stops this send, and closing the limiter stops the next one, so e4 stays
        // cached.
        TaskDispatcher(limiter, context, SentryHub(RateLimiter().apply { limited += DataCategory.All }), 11).run()
        limiter.closed.set(true)
        TaskDispatcher(limiter, context, hub, 11).run()
        assertEquals(listOf("e4"), cache)
        // Without a cache no sender is made.
        TaskDispatcher(RateLimiter(TransportFactory()), SentryContext(null, null), hub, 11).run()
        // Successful sends log nothing, so the log holds exactly one line per skipped send: rate
        // limited, closed, then no sender for lack of a cache.
        assertEquals(
            listOf(
                "SendCachedEnvelopeFireAndForgetIntegration, rate limiting active.",
                "SendCachedEnvelopeFireAndForgetIntegration, not trying to send after closing.",
                "SendFireAndForget factory is null."
            ),
            ShadowLog.getLogsForTag("Sentry").map { it.msg }
        )
    }

    @Test
    fun managerKeepsItemsAndResolvesTheCurrentItemOnce() {
        val first = FrameItem()
        val second = FrameItem()
        // The options prefer second, so second becomes current once the list holds it.
        val manager = ScopeManager().apply { options = OptionsHolder(second) }
        val store = ConfigStore("s1")
        val tracker = ProfileTracker(ScopeContext(store, manager))
        // Kind 12 builds the item array from the source and records the given item as first and
        // selected. It resolves the current item through findCurrentItem and copies the store's
        // state into the manager.
        TaskDispatcher(tracker, ItemSource { listOf(first, second) }, first, 12).run()
        assertEquals(listOf(first, second), manager.itemList!!.items.toList())
        assertSame(first, manager.firstItem)
        assertSame(first, manager.selectedItem)
        assertSame(second, manager.currentItem)
        assertEquals("s1", manager.state)
        // An empty list keeps the earlier items and the current item; the state is still updated.
        store.state = "s2"
        // With an empty source and a null item, the array is replaced by an empty one, while the
        // selected and current items stay and the state moves to s2.
        TaskDispatcher(tracker, ItemSource { emptyList() }, null, 12).run()
        assertEquals(0, manager.itemList!!.items.size)
        assertSame(first, manager.selectedItem)
        assertSame(second, manager.currentItem)
        assertEquals("s2", manager.state)
    }

    @Test
    fun releasedTrackTellsTheListenerAndTheLastUserShutsThePoolDown() {
        val thread = HandlerThread("listener").apply { start() }
        val told = LinkedBlockingQueue<Pair<Int, Thread>>()
        val pool = Executors.newSingleThreadExecutor()
        // Two users share the pool: the first release leaves it running, and the second shuts it
        // down and clears it.
        WorkerPool.count = 2
        WorkerPool.executor = pool
        // A dead handler thread is not posted to, and a user that is not the last leaves the pool.
        var dead: Looper? = null
        // The looper is prepared on a thread that ends without looping, so this handler's thread
        // is already dead.
        Thread { Looper.prepare(); dead = Looper.myLooper() }.apply { start(); join() }
        TaskDispatcher(AudioTrack.Builder().build(), Handler(dead!!), null, 13).run()
        assertTrue(dead!!.queue.isIdle)
        assertFalse(pool.isShutdown)
        val track = AudioTrack.Builder().build()
        // The listener is told kind 3 on the handler's thread, and the released track reports
        // STATE_UNINITIALIZED.
        TaskDispatcher(track, Handler(thread.looper), ListenerRef { told.put(it to Thread.currentThread()) }, 13).run()
        assertEquals(3 to thread, told.poll(5, SECONDS))
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.state)
        assertTrue(pool.isShutdown)
        assertNull(WorkerPool.executor)
    }
}
