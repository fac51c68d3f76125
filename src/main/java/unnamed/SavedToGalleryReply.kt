package unnamed

import io.flutter.plugin.common.MethodChannel

/**
 * Posted on the main thread by saveVideoToGallery: the one reply to Dart.
 */
class SavedToGalleryReply(private val result: MethodChannel.Result) : Runnable {
    override fun run() {
        result.success(null)
    }
}
