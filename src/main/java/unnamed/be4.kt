package unnamed

/**
 * One frame of startEncoding: b is the image's path.
 */
class be4(val b: String)
