package unnamed

/**
 * A value that the thread holding it may set, read by another.
 */
class ValueHolder<T> {
    var value: T? = null
}
