package jetbrains.jetpass.dao.dnq.api

import java.lang.reflect.InvocationTargetException
import javax.ws.rs.NotFoundException

import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.dao.api.DAO
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.QueryLanguage
import jetbrains.jetpass.sequence.impl.asHubSequence
import jetbrains.jetpass.sequence.impl.fieldName
import jetbrains.jetpass.sequence.impl.getters
import jetbrains.jetpass.sequence.impl.property
import jetbrains.jetpass.userManagement.persistence.dnq.Store
import jetbrains.jetpass.userManagement.persistence.dnq.XdEntity

/**
 * The stored entity with the id of the item, if it is of the given type.
 */
inline fun <reified E : XdEntity> find(item: IdItem?): E = find(item?.id.toString())

inline fun <reified E : XdEntity> find(id: String): E =
    Store[id] as? E ?: throw NotFoundException("${E::class.java.simpleName.removePrefix("Xd")} with id=$id was not found")

/**
 * Copies the non-null scalar properties of the patch onto the entity's properties of the same
 * name; a property holding an entity is set to the stored entity with the patch value's id. Lists
 * are left to the link operations.
 */
fun copyFields(patch: Any, entity: Any) {
    val setters = entity.javaClass.methods.filter { it.name.startsWith("set") && it.parameterCount == 1 }.associateBy { fieldName(it.name) }
    for ((name, getter) in getters(patch.javaClass)) {
        val setter = setters[name]?.takeIf { getter.name.startsWith("get") } ?: continue
        val type = setter.parameterTypes[0].kotlin.javaObjectType
        fun set(value: Any) = try { setter.invoke(entity, value) } catch (e: InvocationTargetException) { throw e.targetException }
        when (val value = property(patch, name)) {
            is IdItem -> set(Store[value.id]?.takeIf(type::isInstance) ?: throw NotFoundException("$name with id=${value.id} was not found"))
            is String, is Boolean, is Number, is Enum<*> -> if (type.isInstance(value)) set(value)
        }
    }
}

/**
 * Get, list, create, update and delete of one entity type, each in a transaction.
 */
open class JetPassEntityDAO<T>(val entityType: Class<out XdEntity>) : DAO<T> {
    protected open fun isVisible(entity: XdEntity): Boolean = true

    override fun get(id: String): T? = legacyTransactional { Store[id]?.takeIf { entityType.isInstance(it) && isVisible(it) } as T? }

    override val allItems: Sequence<T>
        get() = legacyTransactional { Store.entities.values.filter { entityType.isInstance(it) && isVisible(it) }.asHubSequence() as Sequence<T> }

    override fun create(item: T): T = legacyTransactional {
        val entity = entityType.getDeclaredConstructor().newInstance()
        try {
            copyFields(item as Any, entity)
            entity::class.memberProperties.firstOrNull { it.isLateinit && it.javaField?.apply { isAccessible = true }?.get(entity) == null }?.let {
                throw EmptyFieldException(entityType.simpleName.removePrefix("Xd"), it.name)
            }
        } catch (e: RuntimeException) {
            Store.delete(entity, null)
            throw e
        }
        entity as T
    }

    override fun update(item: T, patch: T): T = legacyTransactional {
        copyFields(patch as Any, resolve(item))
        item
    }

    override fun delete(item: T, successor: T?) = legacyTransactional { Store.delete(resolve(item), successor?.let(::resolve)) }

    override fun resolve(item: T): XdEntity = legacyTransactional { find<XdEntity>(item as IdItem) }

    /** The first item stays; each other one is deleted with the first as its successor. */
    protected inline fun <reified E : XdEntity> mergeInto(items: Iterable<IdItem>): E = find<E>(items.firstOrNull()).also { merged ->
        items.drop(1).map { find<E>(it) }.filter { it !== merged }.forEach { Store.delete(it, merged) }
    }

    /** Fields of the query language for items of type A, beside their own properties. */
    protected inline fun <reified A> queryFields(vararg fields: Pair<String, (A, String) -> Boolean>) {
        QueryLanguage.fields[A::class.java] = fields.associate { (name, matches) -> name to { item: Any, value: String -> matches(item as A, value) } }
    }
}
