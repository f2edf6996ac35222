/*
 * Read-only shapes for items known by a string id and for a service, which is itself an authority
 * holder carrying its URLs, redirect URIs and linked roles, resources, permissions, groups and
 * viewers.
 */
package jetbrains.jetpass.api

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.api.security.Role

interface IdItem {
    val id: String
}

interface Service : AuthorityHolder {
    val key: String?
    val isTrusted: Boolean
    val homeUrl: String?
    val secret: String?
    val redirectUris: List<String>?
    val projectRoles: Iterable<ProjectRole>
    val resources: Iterable<Resource>
    val permissions: Iterable<Permission>
    val defaultRoles: Iterable<Role>
    val headerVisibleGroups: Iterable<UserGroup>
    val viewers: Iterable<AuthorityHolder>
    /**
     * Kept apart from redirectUris until JetPassServiceDAO rejects a URI or moves it into that
     * list.
     */
    val untrustedRedirectUris: Iterable<UntrustedRedirectURI>
}

interface UntrustedRedirectURI {
    val redirectURI: String
}
