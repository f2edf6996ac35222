package jetbrains.jetpass.rest.api.serialization.impl

import jetbrains.jetpass.rest.api.serialization.JSONSerializerManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

private val manager: JSONSerializerManager by SpringUtils.bean()

fun <J> asJSON(source: Any, fieldQuery: FieldQuery): J = manager.serialize<Any, Any>(source, fieldQuery) as J

@JvmName("asJSONOf")
fun <J> Any.asJSON(fieldQuery: FieldQuery): J = asJSON(this, fieldQuery)

/** Honours the query's skip and top, as the manager does. */
fun <J> Iterable<Any>.asJSONList(fieldQuery: FieldQuery): List<J> = manager.serialize<Any, Any>(this, fieldQuery).toList() as List<J>

/**
 * Orders the items so that for every pair where pred(a, b) holds, b comes before a.
 */
fun <T> Iterable<T>.topologicalSort(pred: (T, T) -> Boolean): List<T> {
    val items = toList()
    val sorted = ArrayList<T>()
    val visited = HashSet<Int>()
    fun visit(index: Int) {
        if (!visited.add(index)) return
        items.indices.filter { it != index && pred(items[index], items[it]) }.forEach(::visit)
        sorted += items[index]
    }
    items.indices.forEach(::visit)
    return sorted
}
