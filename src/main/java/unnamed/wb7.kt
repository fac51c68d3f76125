package unnamed

/**
 * A value that the thread holding it may set, read by another.
 */
class wb7<T> {
    var b: T? = null
}
