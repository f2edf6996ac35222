package jetbrains.jetpass.userManagement.persistence.dnq

import java.util.UUID

import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField

import jetbrains.jetpass.api.IdItem

/**
 * A stored entity. It joins the store when it is made; its id is a random UUID.
 */
abstract class XdEntity : IdItem {
    val xdId: String = UUID.randomUUID().toString()
    override val id: String get() = xdId

    init {
        Store.entities[xdId] = this
    }
}

/**
 * The in-memory registry of entities, kept by id in the order they were made. State lives for the
 * process; every read and write runs inside legacyTransactional.
 */
object Store {
    val entities = LinkedHashMap<String, XdEntity>()

    operator fun get(id: String): XdEntity? = entities[id]

    inline fun <reified E : XdEntity> all(): List<E> = entities.values.filterIsInstance<E>()

    /**
     * Removes the entity and every reference to it, or puts the successor in its place; the
     * successor then also takes the entities in the entity's lists, and its own reference that
     * leads to the entity, directly or through others of its kind (a parent's parent), takes the
     * entity's value, so that it never refers to itself. An entity that holds it in a non-null
     * field cannot live without it and goes too, unless there is a successor.
     */
    fun delete(victim: XdEntity, successor: XdEntity?) {
        if (successor != null) {
            for ((_, field) in fields(victim)) {
                val items = field.get(victim) as? MutableList<*> ?: continue
                (field.get(successor) as MutableList<Any?>).apply { items.filter { it is XdEntity && it !in this }.forEach { add(it) } }
            }
            for ((_, field) in fields(successor)) {
                if (generateSequence(field.get(successor)) { if (field.declaringClass.isInstance(it)) field.get(it) else null }.any { it === victim }) field.set(successor, field.get(victim))
            }
        }
        val queue = ArrayDeque(listOf(victim))
        while (queue.isNotEmpty()) {
            val gone = queue.removeFirst()
            if (entities.remove(gone.xdId) == null) continue
            val heir = successor.takeIf { gone === victim }
            for (holder in entities.values.toList()) {
                for ((property, field) in fields(holder)) {
                    val value = field.get(holder)
                    if (value === gone) {
                        when {
                            heir != null -> field.set(holder, heir)
                            property.returnType.isMarkedNullable -> field.set(holder, null)
                            else -> queue.add(holder)
                        }
                    } else if (value is MutableList<*> && value.remove(gone) && heir != null && heir !in value) {
                        (value as MutableList<Any>).add(heir)
                    }
                }
            }
        }
    }

    private fun fields(entity: XdEntity) =
        entity::class.memberProperties.mapNotNull { property -> property.javaField?.apply { isAccessible = true }?.let { property to it } }
}

/**
 * The entities of one type that hold this one as their owner.
 */
inline fun <reified E : XdEntity> XdEntity.owned(owner: (E) -> Any?): List<E> = Store.all<E>().filter { owner(it) === this }
