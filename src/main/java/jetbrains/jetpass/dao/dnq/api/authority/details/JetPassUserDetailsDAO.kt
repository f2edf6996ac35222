package jetbrains.jetpass.dao.dnq.api.authority.details

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.dao.api.authority.UserDetailsDAO
import jetbrains.jetpass.dao.dnq.api.JetPassEntityDAO
import jetbrains.jetpass.dao.dnq.api.find
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserDetails

/** A user who gets details in a module joins the module's auto-join groups. */
fun XdUserDetails.autoJoin() = authModule.autoJoinGroups.filter { user !in it.ownUsers }.forEach { it.ownUsers += user }

class JetPassUserDetailsDAO : JetPassEntityDAO<UserDetails>(XdUserDetails::class.java), UserDetailsDAO {
    override fun create(item: UserDetails): UserDetails = (super.create(item) as XdUserDetails).apply { autoJoin() }

    /** The details no longer authenticate. */
    fun revoke(details: UserDetails) {
        find<XdUserDetails>(details).revoked = true
    }
}
