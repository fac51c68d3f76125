package unnamed;

/**
 * Stand-in for Flutter's method channel reply (a host, not rebuilt): one answer to a call from
 * Dart.
 */
public interface rs5 {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
