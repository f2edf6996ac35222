package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.sequence.impl.QueryExecutor

/**
 * Suggestions for the word at the caret: the known fields that start with it.
 */
class QueryAssist(val query: String, val caret: Int, filterQuery: QueryExecutor) {
    val suggestions: List<String> = query.take(caret.coerceAtLeast(0)).takeLastWhile { it.isLetterOrDigit() }.let { word ->
        filterQuery.fieldNames.filter { it.startsWith(word, ignoreCase = true) }.sorted()
    }
}
