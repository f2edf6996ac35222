package jetbrains.jetpass.sequence.impl

import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

import jetbrains.jetpass.api.IdItem

/**
 * The name a getter or setter stands for: getLogin, setLogin, isLogin and login all give "login".
 */
fun fieldName(memberName: String): String {
    val prefix = listOf("get", "set", "is").firstOrNull { memberName.length > it.length && memberName.startsWith(it) && memberName[it.length].isUpperCase() }
    return if (prefix == null) memberName else memberName.substring(prefix.length).replaceFirstChar { it.lowercase() }
}

private val gettersCache = ConcurrentHashMap<Class<*>, Map<String, Method>>()

/**
 * The public getters of a type by field name; a get-getter wins over an is-getter of the same name.
 */
fun getters(type: Class<*>): Map<String, Method> = gettersCache.getOrPut(type) {
    type.methods.filter { it.parameterCount == 0 && it.name != "getClass" && fieldName(it.name) != it.name && it.returnType != Void.TYPE }
        .sortedBy { it.name.startsWith("get") }
        .associateBy { fieldName(it.name) }
}

fun property(item: Any, name: String): Any? = getters(item.javaClass)[name]?.let {
    try {
        it.invoke(item)
    } catch (e: Exception) {
        null
    }
}

/**
 * Query terms are `field: {value}` or `field: value`, joined by `and`; a bare word matches a login,
 * name or key that contains it, ignoring case. A field is one that a DAO names for the item's type,
 * else the item's own property; an item without the field does not match.
 */
object QueryLanguage {
    val fields = ConcurrentHashMap<Class<*>, Map<String, (Any, String) -> Boolean>>()
    private val term = Regex("""\s*(\w+)\s*:\s*(?:\{(.*)}|(\S+))\s*""")

    fun names(type: Class<*>): Set<String> = getters(type).keys + fields[type]?.keys.orEmpty()

    fun filter(query: String): (Any?) -> Boolean {
        val terms = query.split(Regex("\\s+and\\s+(?![^{]*})", RegexOption.IGNORE_CASE)).filter { it.isNotBlank() }
        return { item -> item != null && terms.all { matches(item, it) } }
    }

    private fun matches(item: Any, text: String): Boolean {
        val match = term.matchEntire(text)
            ?: return listOf("login", "name", "key").any { property(item, it)?.toString()?.contains(text.trim(), true) == true }
        val (field, braced, plain) = match.destructured
        val value = if (plain.isEmpty()) braced else plain
        val custom = fields.entries.firstOrNull { it.key.isInstance(item) }?.value?.get(field)
        return if (custom != null) custom(item, value) else valueMatches(property(item, field), value)
    }

    fun valueMatches(value: Any?, text: String): Boolean = when (value) {
        null -> false
        is IdItem -> value.id == text
        is Iterable<*> -> value.any { valueMatches(it, text) }
        else -> value.toString().equals(text, ignoreCase = true)
    }
}

/**
 * Evaluates queries over the fields it knows, and offers those fields as suggestions.
 */
class QueryExecutor(val fieldNames: Collection<String>) {
    fun <R> evalWithQueryAssist(query: String, block: (QueryExecutor) -> R): R = block(this)
}
