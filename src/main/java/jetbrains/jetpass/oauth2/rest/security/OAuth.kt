package jetbrains.jetpass.oauth2.rest.security

import javax.ws.rs.NameBinding

/**
 * Binds OAuthResourceFilter to a resource class or method. The end-user agreement is not asked for
 * where the method or its class says ignoreEUConsent = true.
 */
@NameBinding
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
annotation class OAuth(val ignoreEUConsent: Boolean = false)
