package jetbrains.jetpass.dao.api.userDetails

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.module.AuthModule

/**
 * The users whose details the credentials authenticate, and the modules where they authenticate
 * but no user owns them.
 */
class AuthResults(val foundUsers: List<User>, val noUserAttempts: List<AuthModule>)

interface MergeDetailsHandler {
    fun authenticate(currentUser: User, userId: String, username: String, password: String): AuthResults

    fun merge(currentUser: User, userId: String, foundUsers: List<User>, noUserAttempts: List<AuthModule>, createHubDetails: Boolean): User
}
