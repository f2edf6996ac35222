package jetbrains.jetpass.rest.api.serialization.impl

import kotlin.reflect.KCallable
import kotlin.reflect.KFunction2

import jetbrains.jetpass.rest.api.serialization.JSONSerializerManager
import jetbrains.jetpass.sequence.impl.fieldName
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

/**
 * Copies the selected fields of a source value into a new target JSON object. A field is named
 * after the member that maps it: setFieldName, getFieldName, isFieldName and fieldName all give
 * "fieldName".
 */
open class JSONSerializer<I, J>(val sourceType: Class<I>, val targetType: Class<J>) {
    val fieldMapping = LinkedHashMap<String, (I, J, FieldQuery) -> Unit>()
    val fieldsSelectedByDefault = HashSet<String>()
    protected lateinit var serializerManager: JSONSerializerManager

    fun setManager(manager: JSONSerializerManager) {
        serializerManager = manager
    }

    open fun collectFields() {}

    fun selectByDefault(member: KCallable<*>) {
        fieldsSelectedByDefault += fieldName(member.name)
    }

    /** A plain value, copied as it is. */
    fun <V> map(setter: KFunction2<J, V, Unit>, value: I.() -> V) {
        fieldMapping[fieldName(setter.name)] = { source, target, _ -> setter(target, source.value()) }
    }

    /** One value serialized through the manager with the field's sub-query. */
    fun <V> mapScalar(setter: KFunction2<J, V, Unit>, value: I.() -> Any?) {
        fieldMapping[fieldName(setter.name)] = { source, target, fieldQuery ->
            source.value()?.let { setter(target, serializerManager.serialize<Any, Any>(it, fieldQuery) as V) }
        }
    }

    /** Each element serialized through the manager with the field's sub-query. */
    fun <V> mapVector(setter: KFunction2<J, V, Unit>, value: I.() -> Iterable<Any>?) {
        fieldMapping[fieldName(setter.name)] = { source, target, fieldQuery ->
            source.value()?.let { setter(target, it.map { item -> serializerManager.serialize<Any, Any>(item, fieldQuery) } as V) }
        }
    }
}
