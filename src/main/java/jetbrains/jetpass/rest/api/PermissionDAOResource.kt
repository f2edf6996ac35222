/*
 * Serves GET /permissions/cache, which returns the cached permissions of the calling principal or,
 * for a trusted service, of another user or service named by the principal parameter. The caller
 * is read from the OAuth security context, and the target principal is settled before any lookup.
 * A RequestFieldQuery built from the servlet request then feeds both the permission lookup and the
 * JSON conversion. Each call builds a fresh CachedPermissionManager over the shared
 * permissionCache bean and the permission DAO, inside daoAction and legacyTransactional.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.dao.access.cache.CachedPermissionManager
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.api.security.PermissionDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassPermissionDAO
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.oauth2.rest.security.OAuthResourceFilter
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.api.resource.daoAction
import jetbrains.jetpass.rest.api.serialization.impl.asJSONList
import jetbrains.jetpass.rest.dto.CachedPermissionJSON
import jetbrains.jetpass.rest.dto.PermissionJSON
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.RequestFieldQuery

import mu.KLogging

@OAuth
@Path("/permissions")
class PermissionDAOResource : MutableDAOResource<Permission, PermissionJSON, PermissionDAO>() {

  /**
   * Obtained through the SpringUtils bean delegate. getCache hands it, together with dao, to every
   * CachedPermissionManager it creates.
   */
  val permissionCache: PermissionCache by SpringUtils.bean<PermissionCache>()

  override val dao: JetPassPermissionDAO get() = api.permissionDAO

  @GET
  @Path("/cache")
  @Produces("application/json;charset=UTF-8")
  fun getCache(@QueryParam("query") query: String?, @QueryParam("principal") runAsPrincipal:String?, @Context request: HttpServletRequest): List<CachedPermissionJSON> {
    // A request with no security context, or one without an authority holder, is rejected with 403
    // before any parameter is looked at.
    val principal: AuthorityHolder = OAuthResourceFilter.getSecurityContext()?.authorityHolder ?: throw ForbiddenException()

    // find out the principal we will request permissions on behalf of
    val forPrincipal: AuthorityHolder
    if (runAsPrincipal != null) {
      // The trust check comes before the lookup. A user or an untrusted service therefore gets 403
      // whether or not the requested id exists.
      if (principal !is Service || !principal.isTrusted) {
        throw ForbiddenException("Only trusted service is allowed to request permission cache on behalf of others")
      }
      // Users are searched before services, so an id found in both resolves to the user. An id
      // found in neither gives 404.
      forPrincipal = (api.userDAO[runAsPrincipal] ?: api.serviceDAO[runAsPrincipal])
          ?: throw NotFoundException("Principal with id ${runAsPrincipal} wasn't found")
    } else {
      forPrincipal = principal
    }

    // Holds the query, skip and top values taken from the request. The same object is used for the
    // cache lookup and for the JSON list conversion below.
    val fq = RequestFieldQuery(request)
    logger.debug { "Permission cache request query: ${fq.query} skip: ${fq.skip} top: ${fq.top}" }
    // The logging lambdas are evaluated only when debug logging is enabled, so building these
    // strings costs nothing otherwise.
    logger.debug { "Given principal: ${forPrincipal.id}-${forPrincipal.name}" + (if (forPrincipal is User && forPrincipal.isBanned) "-banned" else "" )}
    logger.debug { OAuthResourceFilter.getSecurityContext()?.clientService?.let { "The requester is: ${it.id}-${it.name}" + if (it.isTrusted) "trusted" else "untrusted" } ?: "The requester is undefined service" }
    return daoAction {
      legacyTransactional {
        CachedPermissionManager(permissionCache, dao).getCachedPermissions(forPrincipal, fq.query).asJSONList(fq)
      }
    }
  }

  /**
   * The KLogging companion supplies the logger used by the debug calls in getCache.
   */
  companion object: KLogging()
}
