/*
 * Engine plugin with no state and nothing to do on attach; the test checks only that it is
 * registered.
 */
package plugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * The app's own plugin, registered on the engine beside the channel handler. Attaching needs no
 * work of its own.
 */
public final class AppPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }
}
