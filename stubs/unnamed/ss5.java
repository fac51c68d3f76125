package unnamed;

import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Stand-in for Flutter's method channel (a host, not rebuilt): a named channel on the engine's
 * messenger. {@code b} sets the handler of calls from Dart; {@code invokeMethod} calls Dart.
 */
public class ss5 {
    private final FlutterEngine.Messenger messenger;
    private final String name;

    public ss5(FlutterEngine.Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void b(Handler handler) {
        messenger.setHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.toDart(name, method, arguments);
    }

    /** Handles the calls that Dart sends on a channel. */
    public interface Handler {
        void onMethodCall(Call call, rs5 result);
    }

    /** A call from Dart: the method's name and its arguments (a map keyed by parameter names). */
    public static class Call {
        public final String method;
        public final Object arguments;

        public Call(String method, Object arguments) {
            this.method = method;
            this.arguments = arguments;
        }

        @SuppressWarnings("unchecked")
        public <T> T argument(String key) {
            return arguments == null ? null : (T) ((Map<String, Object>) arguments).get(key);
        }
    }
}
