/*
 * Lets code outside Spring reach beans through a shared context, which must be assigned before any
 * lookup; delegated properties look the bean up again on every read.
 */
package jetbrains.jetpass.spring

import kotlin.properties.ReadOnlyProperty

import org.springframework.context.ApplicationContext

object SpringUtils {
    lateinit var context: ApplicationContext

    inline fun <reified T : Any> bean(): ReadOnlyProperty<Any?, T> = ReadOnlyProperty { _, _ -> context.getBean(T::class.java) }

    inline fun <reified T : Any> beansOfType(includeNonSingletons: Boolean, allowEagerInit: Boolean): ReadOnlyProperty<Any?, Iterable<T>> =
        ReadOnlyProperty { _, _ -> context.getBeansOfType(T::class.java, includeNonSingletons, allowEagerInit).values }

    /**
     * A null name looks the bean up by type alone.
     */
    fun <T> resolveBean(type: Class<T>, name: String?): T = if (name == null) context.getBean(type) else context.getBean(name, type)
}
