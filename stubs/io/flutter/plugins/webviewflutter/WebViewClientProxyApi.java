// Stand-in for the webview plugin's WebViewClientProxyApi: its client hands a view and a request to
// the listener it was made with (the Dart side, not modelled here).
package io.flutter.plugins.webviewflutter;

import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import java.util.function.BiConsumer;

public final class WebViewClientProxyApi {
    public static final class WebViewClientImpl {
        private final BiConsumer<WebView, Object> listener;

        public WebViewClientImpl(BiConsumer<WebView, Object> listener) {
            this.listener = listener;
        }

        public static void e(WebViewClientImpl client, WebView view, WebResourceRequest request) {
            client.listener.accept(view, request);
        }

        public static void s(WebViewClientImpl client, WebView view, ClientCertRequest request) {
            client.listener.accept(view, request);
        }
    }
}
