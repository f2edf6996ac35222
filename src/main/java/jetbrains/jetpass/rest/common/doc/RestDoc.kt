/*
 * Runtime-visible marker naming the operation a REST method documents.
 */
package jetbrains.jetpass.rest.common.doc

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class RestDoc(val operationName: String)
