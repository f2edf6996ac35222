/*
 * Ties a user to a login under one auth module; either link may be null.
 */
package jetbrains.jetpass.api.authority.details

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.module.AuthModule

interface UserDetails : IdItem {
    val user: User?
    val authModule: AuthModule?
    val login: String?
}
