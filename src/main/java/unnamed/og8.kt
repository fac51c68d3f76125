package unnamed

/**
 * One sound interval of startEncoding: the clip [b, c) in ms of the sound file at a.
 */
class og8(val a: String, val b: Long, val c: Long)
