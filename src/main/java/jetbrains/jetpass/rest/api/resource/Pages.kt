package jetbrains.jetpass.rest.api.resource

import java.net.URI
import javax.servlet.http.HttpServletRequest

import jetbrains.jetpass.rest.api.metadata.OperationMetaData
import jetbrains.jetpass.rest.api.serialization.impl.asJSONList
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.HubSequence
import jetbrains.jetpass.sequence.impl.property
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

/**
 * A value of a page computed over all the matching items, before paging.
 */
class DynamicServerPage(val name: String, val value: (List<Any?>) -> Any?) {
    companion object {
        fun calculate(name: String, value: (List<Any?>) -> Any?) = DynamicServerPage(name, value)
    }
}

/**
 * A page of the items that match the query, in the requested order, after skip and top.
 */
fun Sequence<*>.asJSONPage(name: String, uri: URI, fieldQuery: FieldQuery, vararg pages: DynamicServerPage): Map<String, Any?> {
    val query = fieldQuery.query
    val all = sort(if (query.isNullOrBlank()) this else query(query), fieldQuery.ordering).toList()
    return linkedMapOf("href" to uri.toString(), "skip" to fieldQuery.skip, "top" to fieldQuery.top, "total" to all.size,
        name to (all as List<Any>).asJSONList<Any>(fieldQuery)) + pages.map { it.name to it.value(all) }
}

/**
 * Orders by "field [asc|desc], ...".
 */
fun <T> sort(items: Sequence<T>, ordering: String?): Sequence<T> {
    val comparator = ordering.orEmpty().split(',').map { it.trim().split(Regex("\\s+")) }.filter { it[0].isNotEmpty() }.map { clause ->
        val key = { item: T -> property(item as Any, clause[0])?.let { (if (it is String) it.lowercase() else it) as? Comparable<*> } }
        val ascending = Comparator<T> { a, b -> compareValues(key(a), key(b)) }
        if (clause.getOrNull(1).equals("desc", ignoreCase = true)) ascending.reversed() else ascending
    }.reduceOrNull { first, next -> first.then(next) } ?: return items
    return HubSequence(items.sortedWith(comparator))
}

/**
 * A boolean query parameter that a getAll or delete reads and its metadata names.
 */
class BooleanQueryParam(val name: String)

operator fun HttpServletRequest.get(param: BooleanQueryParam): Boolean? = getParameter(param.name)?.toBoolean()

fun OperationMetaData.addQueryParam(param: BooleanQueryParam) {
    queryParams += param.name
}
