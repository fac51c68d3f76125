package unnamed

/**
 * The type of MainActivity.encoderHolder, which nothing sets or reads.
 */
class EncoderHolder
