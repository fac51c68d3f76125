package unnamed

/**
 * One frame of startEncoding: the image's path.
 */
class ImageFrame(val path: String)
