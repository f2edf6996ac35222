/*
 * A user-owned dashboard whose content is one string, with entries pairing an authority holder
 * with a permission name.
 */
package jetbrains.jetpass.api.dashboard

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.User

interface Dashboard : IdItem {
    val name: String?
    val owner: User?
    val data: String?
    val permissions: Iterable<DashboardPermission>
}

interface DashboardPermission : IdItem {
    val holder: AuthorityHolder?
    val permission: String?
}
