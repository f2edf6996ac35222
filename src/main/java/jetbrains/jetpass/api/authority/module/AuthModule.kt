/*
 * An auth module's shape: id, name, URL and a list of autoJoinGroups.
 */
package jetbrains.jetpass.api.authority.module

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.authority.UserGroup

interface AuthModule : IdItem {
    val name: String?
    val url: String?
    val autoJoinGroups: Iterable<UserGroup>
}
