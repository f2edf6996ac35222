/*
 * Declares the service entity. Its role grants, resources, permissions and default roles are not
 * stored in it but derived on each read by scanning Store for entities that refer to it.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.UntrustedRedirectURI
import jetbrains.jetpass.api.authority.AuthorityHolder

class XdService : XdEntity(), Service {
    override var key: String? = null
    override var name: String? = null
    override var homeUrl: String? = null
    override var isTrusted: Boolean = false
    override var secret: String? = null
    override val redirectUris: MutableList<String> = ArrayList()
    /**
     * Kept as plain strings and wrapped in UntrustedURI only when untrustedRedirectUris is read.
     */
    val untrustedUris: MutableList<String> = ArrayList()
    override val headerVisibleGroups: MutableList<XdUserGroup> = ArrayList()
    override val viewers: MutableList<AuthorityHolder> = ArrayList()

    override val untrustedRedirectUris: List<UntrustedRedirectURI> get() = untrustedUris.map { UntrustedURI(it) }
    /**
     * Grants whose owner is this very service.
     */
    override val projectRoles: List<XdProjectRole> get() = owned<XdProjectRole> { it.owner }
    override val resources: List<XdResource> get() = owned<XdResource> { it.service }
    override val permissions: List<XdPermission> get() = owned<XdPermission> { it.service }
    /**
     * Gives one role per XdDefaultRole record in Store order, so a role that has two records
     * appears twice.
     */
    override val defaultRoles: List<XdRole> get() = owned<XdDefaultRole> { it.service }.map { it.role }
}

/**
 * Wraps one redirect string for the api interface.
 */
class UntrustedURI(override val redirectURI: String) : UntrustedRedirectURI

/**
 * A default role of a service, with the permissions of that service the role had when it became one.
 */
class XdDefaultRole(val service: XdService, val role: XdRole, val permissions: List<XdPermission>) : XdEntity()
