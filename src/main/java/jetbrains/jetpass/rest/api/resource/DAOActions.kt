package jetbrains.jetpass.rest.api.resource

import javax.servlet.http.HttpServletRequest

import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.rest.api.serialization.impl.asJSON
import jetbrains.jetpass.rest.common.wrapWithRestException
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.RequestFieldQuery

/**
 * Runs the action in a transaction; a data access error becomes its REST error.
 */
fun <R> daoAction(action: () -> R): R = try {
    legacyTransactional(action)
} catch (e: DataAccessException) {
    throw e.wrapWithRestException()
}

/**
 * Runs the action as daoAction does and serializes its result with the request's field query.
 */
fun <J> restDAOAction(request: HttpServletRequest, action: () -> Any?): J = daoAction {
    action()?.let { asJSON<J>(it, RequestFieldQuery(request)) } as J
}
