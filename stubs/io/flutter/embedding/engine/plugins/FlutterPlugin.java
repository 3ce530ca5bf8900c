// Stand-in for the Flutter embedding's FlutterPlugin: the engine attaches each plugin it is given.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {
    /**
     * Flutter's interface also requires onDetachedFromEngine, which this one lacks.
     */
    void onAttachedToEngine(FlutterPluginBinding binding);

    final class FlutterPluginBinding {
        public final Context applicationContext;
        public final BinaryMessenger binaryMessenger;

        public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger) {
            this.applicationContext = applicationContext;
            this.binaryMessenger = binaryMessenger;
        }
    }
}
