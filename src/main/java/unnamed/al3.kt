package unnamed

/**
 * Posted on the main thread by saveVideoToGallery (file path before Android Q): the same one reply
 * to Dart as lc5.
 */
typealias al3 = lc5
