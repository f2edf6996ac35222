/*
 * Describes REST resources by reflection for the /metadata endpoint. operationsOf scans a class
 * and its superclasses for JAX-RS methods. Its results fill the operation lists of
 * RootResourceMetaData for a root resource and of LinkSubresourceMetaData for each link.
 */
package jetbrains.jetpass.rest.api.metadata

import javax.ws.rs.HttpMethod
import javax.ws.rs.Path
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Response

import jetbrains.jetpass.rest.common.doc.RestDoc

class OperationMetaData(val name: String, val httpMethod: String, val path: String, var responseBodyType: String?) {
    val queryParams = ArrayList<String>()
}

class RootResourceMetaData(var entityName: String, val operations: List<OperationMetaData>, val links: List<LinkSubresourceMetaData>) {
    /**
     * first throws NoSuchElementException when no operation is named getAll.
     */
    val getAllMethod: OperationMetaData get() = operations.first { it.name == "getAll" }
}

class LinkSubresourceMetaData(val path: String, val operations: List<OperationMetaData>) {
    /**
     * Throws the same way when no operation is named deleteElement.
     */
    val deleteMethod: OperationMetaData get() = operations.first { it.name == "deleteElement" }
}

/**
 * The JAX-RS methods of a resource class and its superclasses. An operation is named by its
 * RestDoc, else by the last literal segment of its path, else by its method.
 */
fun operationsOf(type: Class<*>): List<OperationMetaData> {
    val seen = HashSet<String>()
    // Subclasses come first, so an overriding method is taken and the superclass copy is skipped
    // by the name-plus-parameter-types key.
    return generateSequence(type) { it.superclass }.flatMap { it.declaredMethods.asSequence() }.mapNotNull { method ->
        val httpMethod = method.annotations.firstNotNullOfOrNull { it.annotationClass.java.getAnnotation(HttpMethod::class.java)?.value }
        if (httpMethod == null || !seen.add(method.name + method.parameterTypes.toList())) return@mapNotNull null
        val path = method.getAnnotation(Path::class.java)?.value ?: ""
        val name = method.getAnnotation(RestDoc::class.java)?.operationName
            ?: path.split('/').lastOrNull { it.isNotEmpty() && !it.startsWith("{") } ?: method.name
        // responseBodyType is null for void and Response returns, because those say nothing about
        // the body.
        OperationMetaData(name, httpMethod, path, method.returnType.takeUnless { it == Void.TYPE || it == Response::class.java }?.simpleName).apply {
            method.parameterAnnotations.flatMap { it.toList() }.filterIsInstance<QueryParam>().mapTo(queryParams) { it.value }
        }
    }.toList()
}
