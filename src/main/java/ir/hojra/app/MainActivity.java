/*
 * Flutter entry activity. When the engine is configured, it builds the channel handler from this
 * activity and the engine and keeps no reference to it.
 */
package ir.hojra.app;

import app.api.AppApiChannelHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's start. The handler registers itself on the engine's "me.appeditor.libs/api" channel.
 */
public final class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        new AppApiChannelHandler(this, flutterEngine);
    }
}
