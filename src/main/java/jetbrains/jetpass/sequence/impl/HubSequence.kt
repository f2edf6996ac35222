/*
 * Backs Sequence with a list, and each operation builds a new HubSequence over a new list.
 */
package jetbrains.jetpass.sequence.impl

import jetbrains.jetpass.sequence.Sequence

open class HubSequence<T>(private val items: List<T>, override val isQueriedSingleton: Boolean = false) : Sequence<T> {
    override fun iterator(): Iterator<T> = items.iterator()

    /**
     * Marks the result a singleton only when exactly one item matched; drop, take and map reset
     * the flag to false.
     */
    override fun query(query: String): Sequence<T> = items.filter(QueryLanguage.filter(query)).let { HubSequence(it, it.size == 1) }

    override fun drop(n: Int): Sequence<T> = HubSequence(items.drop(n))

    override fun take(n: Int): Sequence<T> = HubSequence(items.take(n))

    override fun <R> map(transform: (T) -> R): Sequence<R> = HubSequence(items.map(transform))
}

object EmptySequence : HubSequence<Nothing>(emptyList())

/**
 * Returns a Sequence as it is, and copies anything else into a list.
 */
fun <T> Iterable<T>.asHubSequence(): Sequence<T> = this as? Sequence<T> ?: HubSequence(toList())
