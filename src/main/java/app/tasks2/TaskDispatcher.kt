/*
 * Runs one of several unrelated jobs, picked by taskKind, on three captured arguments that are
 * cast to whatever types the chosen branch needs. Kinds 0 to 12 each have their own branch, and
 * any other value falls to the audio-release branch. Branches 0, 3, 4, 11 and 12 do their work
 * inline: caching a response, opening a PDF for a Flutter channel, starting emoji font loading,
 * sending cached Sentry envelopes and refreshing a scope manager's items. The audio branch
 * releases a track and decrements a worker count shared through WorkerPool.lock. A cast throws
 * ClassCastException when the arguments do not match the kind.
 */
package app.tasks2

import android.app.Application
import android.graphics.pdf.PdfRenderer
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.fragment.app.H0_2
import androidx.fragment.app.f_2
import androidx.fragment.app.o_2
import androidx.fragment.app.v0_2
import com.adivery.sdk.G0_2
import com.adivery.sdk.R0_2
import com.adivery.sdk.l_2
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.ThreadPoolExecutor
import items.ItemArrayFactory
import items.ItemSource
import monitoring.DataCategory
import monitoring.SentryContext
import monitoring.SentryHub
import monitoring.SentryLevel
import tracking.ProfileTracker
import tracking.RunnableTask
import workers.WorkerPool
import listeners.ListenerRef
import frames.FrameItem
import manager.ScopeManager
import fontrequest.EmojiLoadCallback
import fontload.FontRequestLoader
import fontload.InitCallback
import emoji.EmojiCompatInitializer
import ratelimit.RateLimiter
import pdfviewer.PdfDocumentEntry
import pdfviewer.PdfRendererHolder

/**
 * Runs one of several captured tasks, chosen by [taskKind], on the three captured arguments.
 */
class TaskDispatcher(
    @JvmField val firstArg: Any?,
    @JvmField val secondArg: Any?,
    @JvmField val thirdArg: Any?,
    @JvmField val taskKind: Int
) : Runnable {

    /**
     * The arguments carry no type information of their own, so whoever builds this runnable must
     * pair each taskKind with arguments in the order that branch casts them.
     */
    override fun run() {
        when (taskKind) {
            0 -> {
                val currentRequest = firstArg as RequestHandle
                val label = secondArg as String?

                val record = currentRequest.session.record
                // The label may be null, and it is written before the cache update so that the
                // refresh at the end sees it.
                record.label = label

                val pending = thirdArg as PendingResponse
                val responseHandle = pending.response()
                val controller = record.controller

                // A missing response skips the cache write and leaves the changed flag untouched,
                // but the refresh below still runs.
                if (responseHandle != null) {
                    val cacheHandle = controller.cache
                    val requestIdHandle = pending.requestId()
                    val infoCache = cacheHandle.infoCache
                    val cacheMap = infoCache.entries
                    // Entries are keyed by request id, so a later response for the same id
                    // replaces the earlier one.
                    cacheMap[requestIdHandle] = responseHandle
                    controller.changed = true
                }

                controller.refresh()
            }
            1 -> {
                val container = firstArg as ViewGroup
                val listener = thirdArg as f_2
                // The transition is ended before the listener call that follows.
                container.endViewTransition(secondArg as View?)
                listener.c.a.c(listener)
            }
            2 -> {
                val m = thirdArg as o_2
                val inFragment = (firstArg as H0_2).c
                val outFragment = (secondArg as H0_2).c
                val transitionImpl = v0_2.a
                if (m.o) {
                    outFragment.enterTransitionCallback
                } else {
                    inFragment.enterTransitionCallback
                }
            }
            3 -> {
                val result = thirdArg as MethodChannel.Result
                val plugin = firstArg as PdfRendererHolder
                val call = secondArg as MethodCall
                // Any of these arguments may be null; a null byte array makes the write fail, and
                // that is reported as PDF_RENDERER_ERROR.
                val bytes = call.argument<ByteArray>("documentBytes")
                val documentId = call.argument<String>("documentID")
                val password = call.argument<String>("password")
                var tempFile: File? = null
                var pdfRendererInput: ParcelFileDescriptor? = null

                try {
                    // Create a temp file from documentBytes.
                    tempFile = File.createTempFile(".syncfusion", ".pdf", plugin.context.cacheDir)
                    FileOutputStream(tempFile).use {
                        it.write(bytes)
                    }
                    pdfRendererInput = ParcelFileDescriptor.open(
                        tempFile, ParcelFileDescriptor.MODE_READ_ONLY
                    )
                    // The password is used only on API 35 and later, and only when one is given;
                    // elsewhere an encrypted document makes the plain constructor throw
                    // SecurityException.
                    val pdfRenderer: PdfRenderer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && password != null) {
                        PdfRendererHolder.openWithPassword(pdfRendererInput, password)
                    } else {
                        PdfRenderer(pdfRendererInput)
                    }
                    val entry = PdfDocumentEntry()
                    entry.renderer = pdfRenderer
                    // The descriptor stays open inside the entry because the renderer keeps
                    // reading from it; it is closed here only on failure.
                    entry.descriptor = pdfRendererInput
                    plugin.documents[documentId] = entry
                    val pageCount = pdfRenderer.pageCount
                    // The file is deleted once it is open, and the open descriptor can still read
                    // the deleted file on Linux; for example, a 12-page document replies "12".
                    tempFile.delete()
                    result.success(pageCount.toString())
                } catch (e: SecurityException) {
                    pdfRendererInput?.close()
                    tempFile?.delete()
                    result.error("PASSWORD_ERROR", "Incorrect password or document is encrypted", null)
                } catch (e: Exception) {
                    pdfRendererInput?.close()
                    tempFile?.delete()
                    result.error("PDF_RENDERER_ERROR", e.message, null)
                }
            }
            4 -> {
                val initializer = firstArg as EmojiCompatInitializer
                val callback = secondArg as InitCallback
                val blockingExecutor = thirdArg as ThreadPoolExecutor

                try {
                    val fontProvider = FontRequestLoader.create(initializer.context)

                    // A null provider is turned into an exception so that it takes the same
                    // failure path as any other error.
                    if (fontProvider != null) {

                        val worker = fontProvider.loader

                        // The executor is set under the worker's lock so the load started next
                        // runs on the supplied executor.
                        synchronized(worker.lock) {
                            worker.executor = blockingExecutor
                        }

                        val emojiLoadCallback = EmojiLoadCallback(callback, blockingExecutor)

                        worker.load(emojiLoadCallback)
                    } else {
                        throw RuntimeException(
                            "EmojiCompat font provider not available on this device."
                        )
                    }
                } catch (e: Throwable) {
                    callback.onFailed(e)
                    blockingExecutor.shutdown()
                }

            }
            5 -> {
                // Kinds 5 to 10 only forward their arguments; the nullable casts let null through
                // but still throw on a wrong type.
                R0_2.a(firstArg as R0_2?, secondArg as View?, thirdArg as View?)
            }
            6 -> {
                l_2.a.a(
                    firstArg as l_2.a?,
                    secondArg as G0_2?,
                    thirdArg as CountDownLatch?
                )
            }
            7 -> {
                l_2.a.a(
                    firstArg as CountDownLatch?,
                    secondArg as ExecutorService?,
                    thirdArg as l_2.a?
                )
            }
            8 -> {
                com.adivery.sdk.v_2.a(
                    firstArg as Application?,
                    secondArg as String?,
                    thirdArg as com.adivery.sdk.v_2?
                )
            }
            9 -> {
                WebViewClientProxyApi.WebViewClientImpl.e(
                    firstArg as WebViewClientProxyApi.WebViewClientImpl?,
                    secondArg as WebView?,
                    thirdArg as WebResourceRequest?
                )
            }
            10 -> {
                WebViewClientProxyApi.WebViewClientImpl.s(
                    firstArg as WebViewClientProxyApi.WebViewClientImpl?,
                    secondArg as WebView?,
                    thirdArg as ClientCertRequest?
                )
            }
            11 -> {
                val config = secondArg as SentryContext
                val integration = firstArg as RateLimiter

                val closed = try {
                    // Reading the closed flag is guarded on its own, so a failure here is logged
                    // and nothing is sent.
                    integration.closed.get()
                } catch (e: Throwable) {
                    config.logger.logException(SentryLevel.ERROR, "Failed trying to send cached events.", e)
                    return
                }

                val wasStarted = try {
                    if (closed) {
                        config.logger.log(SentryLevel.INFO, "SendCachedEnvelopeFireAndForgetIntegration, not trying to send after closing.")
                        return
                    }

                    // getAndSet returns the old value, so only the first run sees false and builds
                    // the sender; later runs reuse it.
                    integration.started.getAndSet(true)
                } catch (e: Throwable) {
                    config.logger.logException(SentryLevel.ERROR, "Failed trying to send cached events.", e)
                    return
                }

                val hub = thirdArg as SentryHub

                try {
                    if (!wasStarted) {
                        integration.statusProvider = config.statusProvider
                        // A null factory throws here, and the catch below logs the error.
                        integration.sender = integration.factory!!.create(hub, config)
                    }

                    val limiter = hub.rateLimiter()

                    // Rate limiting on all categories skips only this run; the sender is kept for
                    // the next one.
                    if (limiter != null && limiter.isActiveFor(DataCategory.All)) {
                        config.logger.log(SentryLevel.INFO, "SendCachedEnvelopeFireAndForgetIntegration, rate limiting active.")
                        return
                    }

                    val sender = integration.sender

                    // The sender is null if creation returned null; that is logged and nothing is
                    // sent.
                    if (sender == null) {
                        config.logger.log(SentryLevel.ERROR, "SendFireAndForget factory is null.")
                        return
                    }

                    sender.send()
                } catch (e: Throwable) {
                    config.logger.logException(SentryLevel.ERROR, "Failed trying to send cached events.", e)
                    return
                }
            }

            12 -> {
                val tracker = firstArg as ProfileTracker
                // The manager keeps a copy made by ItemArrayFactory of the built items.
                val items = (secondArg as ItemSource).build()
                val configStore = tracker.scopeContext.configStore

                with(tracker.scopeContext.manager) {
                    this.itemList = ItemArrayFactory.copyOf(items)

                    // With an empty list, firstItem and selectedItem keep their earlier values and
                    // only itemList changes.
                    if (!items.isEmpty()) {
                        this.firstItem = items[0]
                        this.selectedItem = thirdArg as FrameItem
                    }

                    // The current item is looked up only while it is null, so an existing choice
                    // survives a new item list.
                    if (this.currentItem == null) {
                        this.currentItem = (ScopeManager.findCurrentItem(
                            configStore,
                            this.itemList, this.firstItem,
                            this.options
                        ))
                    }

                    // The manager is updated with the store's current state after all fields above
                    // are set.
                    update(configStore.currentState())
                }
            }
            else -> {
                val track = firstArg as AudioTrack
                val handler = secondArg as Handler
                val listener = thirdArg as ListenerRef?
                try {
                    // The try/finally ensures the listener post and the count decrement happen
                    // even if flush or release throws.
                    track.flush()
                    track.release()
                } finally {
                    val looperThread = handler.looper.thread

                    // The post happens only while the handler's looper thread is alive, because a
                    // stopped thread would never run the posted task.
                    if (looperThread.isAlive) {
                        handler.post(
                            RunnableTask(
                                3,
                                listener
                            )
                        )
                    }

                    // Each finished track lowers the shared count under its lock; going from 2 to
                    // 1 keeps the executor, but going from 1 to 0 shuts it down and clears it so
                    // the next user must create it again.
                    synchronized(WorkerPool.lock) {
                        WorkerPool.count -= 1
                        if (WorkerPool.count == 0) {
                            WorkerPool.executor!!.shutdown()
                            WorkerPool.executor = null
                        }
                    }
                }
            }
        }
    }
}
