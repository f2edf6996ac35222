/*
 * The generic data-access contract: get by id, all items, create, update from a patch, delete with
 * an optional successor and resolve to the stored entity, plus the access errors.
 */
package jetbrains.jetpass.dao.api

import jetbrains.jetpass.sequence.Sequence

interface DAO<T> {
    operator fun get(id: String): T?

    val allItems: Sequence<T>

    fun create(item: T): T

    fun update(item: T, patch: T): T

    fun delete(item: T, successor: T?)

    /** The stored entity behind the item. */
    fun resolve(item: T): Any
}

open class DataAccessException(message: String) : RuntimeException(message)

class EmptyFieldException(type: String, field: String) : DataAccessException("$type.$field must not be empty")
