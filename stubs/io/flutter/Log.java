package io.flutter;

/** Stand-in for Flutter's log (a host, not rebuilt). */
public final class Log {
    private Log() {
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
