package io.flutter.embedding.engine;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Stand-in for Flutter's engine (a host, not rebuilt): only the members MainActivity uses.
 * The Dart executor's binary messenger carries method calls between the channels' handlers and
 * the Dart side; the plugin registry holds the plugins.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins = new PluginRegistry();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public static class DartExecutor {
        private final Messenger binaryMessenger = new Messenger();

        public Messenger getBinaryMessenger() {
            return binaryMessenger;
        }
    }

    /** Holds the plugins added to the engine, by class; as in Flutter, a second one of a class is ignored. */
    public static class PluginRegistry {
        private final Map<Class<?>, Object> plugins = new HashMap<>();

        public void add(Object plugin) {
            plugins.putIfAbsent(plugin.getClass(), plugin);
        }

        public Object get(Class<?> pluginClass) {
            return plugins.get(pluginClass);
        }
    }

    /** What the Dart side hears when Android calls it. */
    public interface DartSide {
        void onMethodCall(String channel, String method, Object arguments);
    }

    /**
     * Routes a call from Dart to the handler of its channel on the main thread, and calls from
     * Android to the Dart side.
     */
    public static class Messenger {
        private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
        private final Handler main = new Handler(Looper.getMainLooper());
        public DartSide dart;

        public void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
            handlers.put(channel, handler);
        }

        /** Dart calls Android: the reply goes to {@code reply}. */
        public void send(final String channel, final String method, final Object arguments, final MethodChannel.Result reply) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    MethodChannel.MethodCallHandler handler = handlers.get(channel);
                    if (handler == null) {
                        reply.notImplemented();
                    } else {
                        handler.onMethodCall(new MethodCall(method, arguments), reply);
                    }
                }
            });
        }

        /** Android calls Dart. */
        public void toDart(String channel, String method, Object arguments) {
            if (dart != null) {
                dart.onMethodCall(channel, method, arguments);
            }
        }
    }
}
