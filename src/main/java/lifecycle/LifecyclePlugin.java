/*
 * Engine plugin with no state or attach work; the test only checks that the engine has it.
 */
package lifecycle;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * Registered on the engine so that plugins which need the Android lifecycle find it attached.
 * Attaching needs no work of its own.
 */
public final class LifecyclePlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }
}
