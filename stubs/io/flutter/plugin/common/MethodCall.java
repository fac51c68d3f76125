package io.flutter.plugin.common;

import java.util.Map;

/**
 * Stand-in for Flutter's method call (a host, not rebuilt): a call from Dart, the method's name
 * and its arguments (a map keyed by parameter names).
 */
public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) ((Map<String, Object>) arguments).get(key);
    }
}
