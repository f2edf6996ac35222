/*
 * Exposes two OAuth-protected POST endpoints that let the signed-in user check another account's
 * credentials and then merge accounts into a target user. Each endpoint first null-checks the
 * request body by reflection and requires the caller to be a User. It then delegates to a
 * MergeDetailsHandler bean resolved from Spring and serializes the result inside a legacy
 * transaction. A DataAccessException raised on that path is logged and rethrown as a REST
 * exception.
 */
package jetbrains.jetpass.rest.api.mergeDetails

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.userDetails.MergeDetailsHandler
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.oauth2.rest.security.OAuthResourceFilter
import jetbrains.jetpass.rest.common.wrapWithRestException
import jetbrains.jetpass.rest.api.serialization.impl.asJSON
import jetbrains.jetpass.rest.dto.AuthRequestJSON
import jetbrains.jetpass.rest.dto.AuthResultsJSON
import jetbrains.jetpass.rest.dto.CredentialsJSON
import jetbrains.jetpass.rest.dto.MergeTokensJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.RequestFieldQuery

import kotlin.reflect.KCallable

import mu.KLogging

@Path("/mergedetails")
@Produces("application/json;charset=UTF-8")
@OAuth
public class MergeDetailsResource {

  /**
   * Supplies the logger used by both endpoints' catch blocks.
   */
  companion object: KLogging()

  @POST
  @Path("/authenticate")
  @Produces("application/json;charset=UTF-8")
  public fun authenticate(requestBody: AuthRequestJSON, @Context request: HttpServletRequest): AuthResultsJSON {
    try {
      // Validation must run first, because the non-null assertions below rely on it having
      // rejected missing userId, credentials, username and password.
      assertAuthRequestIsValid(requestBody)
      val currentUser = getAuthHolderChecked()
      val credentials = requestBody.credentials!!

      val authResults = SpringUtils.resolveBean(
              MergeDetailsHandler::class.java, null
      ).authenticate(
              currentUser,
              requestBody.userId!!,
              credentials.username!!,
              credentials.password!!
      )

      // Serialization runs inside the transaction wrapper, with a field query built from the same
      // servlet request.
      return legacyTransactional {
        asJSON(authResults, RequestFieldQuery(request))
      }
    } catch (ex: DataAccessException) {
      // Uses safe calls and the unchecked holder lookup so that building the message does not
      // itself throw when credentials or the User caller are missing.
      logger.error(ex) {
        "Authentication error while authenticating user [" +
                (requestBody.credentials?.username ?: "no credentials were provided") + "] " +
                "in context of user [" + getAuthHolder()?.login + "]"
      }
      throw ex.wrapWithRestException()
    }
  }

  @POST
  @Path("/merge")
  @Produces("application/json;charset=UTF-8")
  public fun merge(requestBody: MergeTokensJSON, @Context request: HttpServletRequest): UserJSON {
    try {
      assertMergeTokensValid(requestBody)
      val currentUser = getAuthHolderChecked()

      // Only userId is validated, so absent lists default to empty and the create-details flag
      // defaults to false.
      val merged = SpringUtils.resolveBean(
              MergeDetailsHandler::class.java, null
      ).merge(currentUser,
              requestBody.userId!!,
              requestBody.foundUsers ?: emptyList(),
              requestBody.noUserAttempts ?: emptyList(),
              requestBody.isCreateHubDetails ?: false
      )

      return legacyTransactional {
        asJSON(merged, RequestFieldQuery(request))
      }
    } catch (ex: DataAccessException) {
      logger.error(ex) { "Merge auth results error for user [" + getAuthHolder()?.login + "]" }
      throw ex.wrapWithRestException()
    }
  }

  private fun assertAuthRequestIsValid(authRequest: AuthRequestJSON) {
    checkFieldNotNull(authRequest, AuthRequestJSON::userId)
    checkFieldNotNull(authRequest, AuthRequestJSON::credentials)
    authRequest.credentials?.let { checkFieldNotNull(it, CredentialsJSON::username) }
    authRequest.credentials?.let { checkFieldNotNull(it, CredentialsJSON::password) }
  }

  private fun assertMergeTokensValid(mergeTokens: MergeTokensJSON) {
    checkFieldNotNull(mergeTokens, MergeTokensJSON::userId)
  }

  /**
   * T is reified so its simple class name can go into the exception; for example, a null userId on
   * AuthRequestJSON yields EmptyFieldException("AuthRequestJSON", "userId").
   */
  private inline fun <reified T: Any, R> checkFieldNotNull(receiver: T, prop: KCallable<R?>) {
    // Invokes the property getter reflectively on the receiver.
    if (prop.call(receiver) == null) {
      throw EmptyFieldException(
              T::class.java.simpleName,
              prop.kotlinName()
      )
    }
  }

  private fun getAuthHolderChecked(): User {
    // A missing security context or a non-User authority holder becomes a DataAccessException,
    // which the endpoints catch, log and wrap.
    return getAuthHolder() ?: throw DataAccessException("Operation is supported only for users")
  }

  private fun getAuthHolder(): User? {
    // The safe cast yields null instead of throwing when the holder is some other kind of
    // authority.
    return OAuthResourceFilter.getSecurityContext()?.authorityHolder as? User
  }

  // Property name derived from the getter name, e.g. "getUserId" -> "userId"
  private fun <V> KCallable<V?>.kotlinName() = name.removePrefix("get").decapitalize()

}
