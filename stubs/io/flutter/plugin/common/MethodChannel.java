package io.flutter.plugin.common;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Stand-in for Flutter's method channel (a host, not rebuilt): a named channel on the engine's
 * messenger. {@code setMethodCallHandler} sets the handler of calls from Dart; {@code invokeMethod}
 * calls Dart.
 */
public class MethodChannel {
    private final FlutterEngine.Messenger messenger;
    private final String name;

    public MethodChannel(FlutterEngine.Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.toDart(name, method, arguments);
    }

    /** Handles the calls that Dart sends on a channel. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** One answer to a call from Dart. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
