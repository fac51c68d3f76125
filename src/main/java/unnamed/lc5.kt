package unnamed

/**
 * Posted on the main thread by saveVideoToGallery: the one reply to Dart.
 */
class lc5(private val result: rs5, private val variant: Int) : Runnable {
    override fun run() {
        result.success(null)
    }
}
