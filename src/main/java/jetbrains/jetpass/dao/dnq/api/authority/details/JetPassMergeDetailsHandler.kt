/*
 * Finds other accounts that the given credentials unlock and folds them into one user. Each method
 * runs in a legacyTransactional block. authenticate scans every stored details record. merge
 * deletes the found users with the kept user as successor. It can also add password-module details
 * for the kept user and put that user into the module's auto-join groups.
 */
package jetbrains.jetpass.dao.dnq.api.authority.details

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.dao.api.userDetails.AuthResults
import jetbrains.jetpass.dao.api.userDetails.MergeDetailsHandler
import jetbrains.jetpass.dao.dnq.api.find
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.Store
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserDetails

import org.springframework.stereotype.Component

@Component
class JetPassMergeDetailsHandler : MergeDetailsHandler {
    /** Every module's details hold their user, so no attempt is without a user. */
    override fun authenticate(currentUser: User, userId: String, username: String, password: String): AuthResults = legacyTransactional {
        // A details record matches only when its login equals the username and it authenticates
        // the password. Each match is mapped to the user who owns it.
        val found = Store.all<XdUserDetails>().filter { it.login == username && it.authenticates(password) }.map { it.user }
        // Drops the target user and repeats, so a user with two matching details appears once. The
        // second list is always empty.
        AuthResults(found.filter { it.id != userId }.distinct(), emptyList())
    }

    /** The found users' details, groups and role grants move to the user, and the found users go. */
    override fun merge(currentUser: User, userId: String, foundUsers: List<User>, noUserAttempts: List<AuthModule>, createHubDetails: Boolean): User = legacyTransactional {
        val user = find<XdUser>(userId)
        // Skips the target by identity, so a user listed among the found users is not deleted into
        // itself.
        foundUsers.map { find<XdUser>(it) }.filter { it !== user }.forEach { Store.delete(it, user) }
        // New details are made only when asked and only if the user has no password-module details
        // yet.
        if (createHubDetails && user.details.none { it.authModule is XdPasswordAuthModule }) {
            XdUserDetails().apply {
                this.user = user
                // first() throws NoSuchElementException when no password module is stored.
                authModule = Store.all<XdPasswordAuthModule>().first()
                login = user.login
                // Adds the user to the password module's auto-join groups, as the extension in the
                // user details DAO does.
                autoJoin()
            }
        }
        user
    }
}
