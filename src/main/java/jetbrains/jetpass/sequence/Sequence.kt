package jetbrains.jetpass.sequence

/**
 * Items that can be queried with the query language (see jetbrains.jetpass.sequence.impl.QueryLanguage).
 */
interface Sequence<out T> : Iterable<T> {
    /** True when a query was applied and matched exactly one item. */
    val isQueriedSingleton: Boolean

    fun query(query: String): Sequence<T>

    fun drop(n: Int): Sequence<T>

    fun take(n: Int): Sequence<T>

    fun <R> map(transform: (T) -> R): Sequence<R>
}
