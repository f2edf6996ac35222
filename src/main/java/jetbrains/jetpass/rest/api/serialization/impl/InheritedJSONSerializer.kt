package jetbrains.jetpass.rest.api.serialization.impl

import kotlin.reflect.KProperty1

import jetbrains.jetpass.sequence.impl.fieldName
import jetbrains.jetpass.sequence.impl.getters
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

/**
 * Maps every property of the source type that the target has a setter for. A value that has a
 * serializer is serialized with the field's sub-query, an iterable element by element, anything
 * else is copied. map(SourceType::property) { source, fieldQuery -> value } replaces one mapping.
 */
open class InheritedJSONSerializer<I, J>(sourceType: Class<I>, targetType: Class<J>) : JSONSerializer<I, J>(sourceType, targetType) {
    private val replaced = HashMap<String, (I, FieldQuery) -> Any?>()

    fun map(property: KProperty1<I, *>, value: (I, FieldQuery) -> Any?) {
        replaced[fieldName(property.name)] = value
    }

    override fun collectFields() {
        val setters = targetType.methods.filter { it.name.startsWith("set") && it.parameterCount == 1 }.associateBy { fieldName(it.name) }
        for ((name, getter) in getters(sourceType)) {
            val setter = setters[name] ?: continue
            if (name in fieldMapping) continue
            val value = replaced[name] ?: { source: I, _: FieldQuery -> getter.invoke(source) }
            fieldMapping[name] = { source, target, fieldQuery -> convert(value(source, fieldQuery), fieldQuery)?.let { setter.invoke(target, it) } }
        }
    }

    private fun convert(value: Any?, fieldQuery: FieldQuery): Any? = when {
        value == null -> null
        serializerManager.findSerializer<Any, Any>(value.javaClass) != null -> serializerManager.serialize<Any, Any>(value, fieldQuery)
        value is Iterable<*> -> value.map { convert(it, fieldQuery) }
        else -> value
    }
}
