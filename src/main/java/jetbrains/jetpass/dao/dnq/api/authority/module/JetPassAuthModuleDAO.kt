/*
 * Adds auth-module operations to the generic entity DAO. It keeps each module's auto-join group
 * list free of duplicates, maps credentials to the matching details, and finds a module by URL. It
 * also gives a rough password score.
 */
package jetbrains.jetpass.dao.dnq.api.authority.module

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.dao.api.authority.AuthModuleDAO
import jetbrains.jetpass.dao.dnq.api.JetPassEntityDAO
import jetbrains.jetpass.dao.dnq.api.find
import jetbrains.jetpass.userManagement.persistence.dnq.Store
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup

/** From 0 (weak) to 4 (strong). */
class PasswordStrength(val score: Int)

class JetPassAuthModuleDAO : JetPassEntityDAO<AuthModule>(XdAuthModule::class.java), AuthModuleDAO {
    fun addAutoJoinGroup(module: AuthModule, group: UserGroup) {
        // The group is resolved to its stored entity and added only when absent.
        find<XdAuthModule>(module).autoJoinGroups.apply { find<XdUserGroup>(group).let { if (it !in this) add(it) } }
    }

    fun removeAutoJoinGroup(module: AuthModule, group: UserGroup) {
        // Removal matches by id, so any group object carrying the stored group's id removes it.
        find<XdAuthModule>(module).autoJoinGroups.removeIf { it.id == group.id }
    }

    /** The details in the module that these credentials authenticate. */
    fun resolve(module: AuthModule, username: String?, password: String?): UserDetails? =
        Store.all<XdUserDetails>().firstOrNull { it.authModule.id == module.id && it.login == username && it.authenticates(password) }

    /**
     * Returns null when no module has that URL, and the first match when several do.
     */
    fun getByUrl(url: String): AuthModule? = allItems.firstOrNull { it.url == url }

    /**
     * Length and character classes raise the score; holding the user's login or name, or a given
     * username, lowers it.
     */
    fun estimatePassword(password: String, user: User?, usernames: List<String>): PasswordStrength {
        // A user not found as an XdUser contributes no login or name, so only the given usernames
        // are checked.
        val stored = user?.let { Store[it.id] as? XdUser }
        // Counts how many of lowercase, uppercase, digit and other character classes occur, from 0
        // to 4.
        val classes = listOf(Regex("[a-z]"), Regex("[A-Z]"), Regex("[0-9]"), Regex("[^a-zA-Z0-9]")).count { it.containsMatchIn(password) }
        // Strings shorter than 3 characters are ignored. Matching ignores case.
        val personal = (listOfNotNull(stored?.login, stored?.name) + usernames).any { it.length >= 3 && password.contains(it, ignoreCase = true) }
        // Example: "Blue-sky-77x" has 12 characters for 2 points and 4 classes for min(3, 2) = 2
        // points, so it scores 4. If it contained the user's login, it would score 2.
        val score = (if (password.length >= 12) 2 else if (password.length >= 8) 1 else 0) + (classes - 1).coerceIn(0, 2) - (if (personal) 2 else 0)
        // Clamping keeps the result in 0..4, e.g. "abc" holding a username gives 0 + 0 - 2, which
        // becomes 0.
        return PasswordStrength(score.coerceIn(0, 4))
    }
}
