package unnamed

/**
 * One sound interval of startEncoding: the clip [start, end) in ms of the sound file at path.
 */
class SoundInterval(val path: String, val start: Long, val end: Long)
