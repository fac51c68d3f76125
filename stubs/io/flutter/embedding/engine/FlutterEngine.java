package io.flutter.embedding.engine;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import unnamed.rs5;
import unnamed.ss5;

/**
 * Stand-in for Flutter's engine (a host, not rebuilt): only the members MainActivity uses.
 * {@code c} is the Dart executor, whose messenger {@code e} carries method calls between the
 * channels' handlers and the Dart side; {@code d} is the plugin registry.
 */
public class FlutterEngine {
    public final DartExecutor c = new DartExecutor();
    public final PluginRegistry d = new PluginRegistry();

    public static class DartExecutor {
        public final Messenger e = new Messenger();
    }

    /** Holds the plugins added to the engine, by class; as in Flutter, a second one of a class is ignored. */
    public static class PluginRegistry {
        public final Map<Class<?>, Object> a = new HashMap<>();

        public void a(Object plugin) {
            a.putIfAbsent(plugin.getClass(), plugin);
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
        private final Map<String, ss5.Handler> handlers = new HashMap<>();
        private final Handler main = new Handler(Looper.getMainLooper());
        public DartSide dart;

        public void setHandler(String channel, ss5.Handler handler) {
            handlers.put(channel, handler);
        }

        /** Dart calls Android: the reply goes to {@code reply}. */
        public void send(final String channel, final String method, final Object arguments, final rs5 reply) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    ss5.Handler handler = handlers.get(channel);
                    if (handler == null) {
                        reply.notImplemented();
                    } else {
                        handler.onMethodCall(new ss5.Call(method, arguments), reply);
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
