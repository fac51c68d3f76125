package unnamed

import io.flutter.plugin.common.MethodChannel

/**
 * Posted on the main thread by saveVideoToGallery: the one reply to Dart.
 */
class lc5(private val result: MethodChannel.Result, private val variant: Int) : Runnable {
    override fun run() {
        result.success(null)
    }
}
