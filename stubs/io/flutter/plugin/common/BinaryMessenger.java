// Stand-in for the Flutter embedding's BinaryMessenger: it keeps each channel's handler, and send()
// plays the Dart side, delivering a call on a channel and its reply to the given Result. Calls are
// passed as objects; no message codec runs.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        // A channel with no handler answers as Flutter does when no plugin listens.
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        // As in Flutter, an exception thrown by the handler reaches the Dart side as an error reply.
        try {
            handler.onMethodCall(call, reply);
        } catch (RuntimeException e) {
            // Flutter sends e.getMessage() with the stack trace as details; here the message is
            // toString() and the details are null.
            reply.error("error", e.toString(), null);
        }
    }
}
