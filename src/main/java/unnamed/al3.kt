package unnamed

/**
 * Posted on the main thread by saveVideoToGallery (file path before Android Q): the one reply to
 * Dart.
 */
class al3(private val result: rs5, private val variant: Int) : Runnable {
    override fun run() {
        result.success(null)
    }
}
