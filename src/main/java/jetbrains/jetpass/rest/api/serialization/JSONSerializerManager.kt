/*
 * Turns domain objects into JSON DTOs by finding a registered serializer for each source object's
 * runtime class and copying only the fields that a FieldQuery selects. initSerializers must run
 * before any lookup. It hands each serializer this manager, builds the ordered list that
 * findSerializer scans, and then lets each serializer collect its fields. A resolved serializer is
 * stored in a concurrent map keyed by the exact runtime class. The collection overload applies the
 * query's paging and serializes each element lazily.
 */
package jetbrains.jetpass.rest.api.serialization

import java.util.concurrent.ConcurrentHashMap

import javax.annotation.PostConstruct
import javax.inject.Inject

import jetbrains.jetpass.rest.api.serialization.impl.JSONSerializer
import jetbrains.jetpass.rest.api.serialization.impl.topologicalSort
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

import org.springframework.stereotype.Component

@Component("jsonSerializerManager")
open class JSONSerializerManager @Inject constructor (val jsonSerializers: List<JSONSerializer<*, *>> ) {
    /**
     * Read by findSerializer, so any lookup made before initSerializers has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var orderedSerializers : List<JSONSerializer<*, *>>
    private val class2serializerCache = ConcurrentHashMap<Class<*>, JSONSerializer<*, *>>()
    @PostConstruct
    fun initSerializers() {
        // set manager for every registered serializer
        jsonSerializers.forEach {
            it.setManager(this)
        }

        // order serializers by source type so that serializers with less abstract source types go first
        this.orderedSerializers = jsonSerializers.topologicalSort { a, b -> a.sourceType.isAssignableFrom(b.sourceType) }

        // collect all fields
        jsonSerializers.forEach {
            it.collectFields()
        }
    }


    // the first ordered serializer accepting the type is cached per source type
    public fun <I, J> findSerializer(sourceType: Class<I>) : JSONSerializer<I, J>? =
        (class2serializerCache.get(sourceType) ?:
                orderedSerializers.firstOrNull { it.sourceType.isAssignableFrom(sourceType) }?.apply {
                    class2serializerCache.putIfAbsent(sourceType, this)
                })
                as JSONSerializer<I, J>?


    public fun <I: Any, J: Any> serialize(source: I, fieldQuery: FieldQuery) : J {
        val serializer = findSerializer<I, J>(source.javaClass)
        if (serializer != null) {
            // Class.newInstance needs an accessible no-argument constructor on the target type,
            // and any exception it raises propagates to the caller.
            val target = serializer.targetType.newInstance()
            serializer.fieldMapping
                        .asSequence()
                        .filter {
                            fieldQuery.isSelected(it.key, it.key in serializer.fieldsSelectedByDefault)
                        }
                        .forEach {
                            val (name, mapField) = it
                            mapField.invoke(source, target, fieldQuery.getSubFieldQuery(name))
                        }
            return target
        }
        throw UnsupportedOperationException("No serializer found for type ${source.javaClass.getName()}")
    }

    public fun <I: Any, J: Any> serialize(source: Iterable<I>, fieldQuery: FieldQuery) : Iterable<J> {
        var seq = source.asSequence()
        // A negative top means no limit. With skip 2 and top 3 over ten elements, only the third
        // to fifth elements are serialized, and that happens only when the returned Iterable is
        // iterated.
        if (fieldQuery.skip > 0) {
            seq = seq.drop(fieldQuery.skip)
        }
        if (fieldQuery.top >= 0) {
            seq = seq.take(fieldQuery.top)
        }
        return seq.map({ serialize<I, J>(it, fieldQuery) }).asIterable()
    }

}
