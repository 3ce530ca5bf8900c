/*
 * One Reply is filled per call. It starts as "no reply", and toString adds the value only after
 * success or error, since notImplemented carries none.
 */
package ir.hojra.app;

import io.flutter.plugin.common.MethodChannel;

/**
 * Records the reply that a channel call sends back, as the Dart side would receive it.
 */
public final class Reply implements MethodChannel.Result {
    public String kind = "no reply";
    public Object value;

    @Override
    public void success(Object result) {
        kind = "success";
        value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        kind = "error";
        // The error details are dropped; only the code and message are kept.
        value = errorCode + ": " + errorMessage;
    }

    @Override
    public void notImplemented() {
        kind = "notImplemented";
    }

    @Override
    public String toString() {
        return kind.equals("success") || kind.equals("error") ? kind + " " + value : kind;
    }
}
