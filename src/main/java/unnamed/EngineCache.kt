package unnamed

import android.content.Context

import io.flutter.embedding.engine.FlutterEngine

/**
 * Provides the Flutter engine. It is created on the first call and kept, so every later call gets
 * the same engine.
 */
object EngineCache {
    private var engine: FlutterEngine? = null

    @JvmStatic
    fun get(context: Context): FlutterEngine {
        return engine ?: FlutterEngine().also { engine = it }
    }
}
