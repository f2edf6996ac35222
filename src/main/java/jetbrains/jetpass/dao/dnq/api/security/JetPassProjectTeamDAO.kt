/*
 * Edits project team membership and grants. Groups and users are added only when absent, and
 * removing a group can keep its users as the team's own users. Role grants are created in the
 * team's own project. absorbGroups reuses the single include methods for each group or user.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.dao.api.authority.ProjectTeamDAO
import jetbrains.jetpass.dao.dnq.api.JetPassEntityDAO
import jetbrains.jetpass.dao.dnq.api.find
import jetbrains.jetpass.userManagement.persistence.dnq.Store
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup

class JetPassProjectTeamDAO : JetPassEntityDAO<ProjectTeam>(XdProjectTeam::class.java), ProjectTeamDAO {
    /**
     * Resolves a team id to the stored team for every method below.
     */
    private fun team(teamId: String) = find<XdProjectTeam>(teamId)

    fun includeGroup(teamId: String, groupId: String): UserGroup = find<XdUserGroup>(groupId).also {
        // Returns the group. It is added only if the team does not already include it.
        team(teamId).groups.apply { if (it !in this) add(it) }
    }

    /** With keepUsers the group's users stay in the team as its own users. */
    fun removeGroup(teamId: String, groupId: String, keepUsers: Boolean?) {
        val team = team(teamId)
        val group = find<XdUserGroup>(groupId)
        team.groups.remove(group)
        // A null or false keepUsers lets the users leave with the group. With true, users already
        // owned directly are skipped, so none is added twice.
        if (keepUsers == true) group.users.filter { it !in team.ownUsers }.forEach { team.ownUsers += it }
    }

    fun includeUser(teamId: String, userId: String): User = find<XdUser>(userId).also {
        team(teamId).ownUsers.apply { if (it !in this) add(it) }
    }

    fun removeUser(teamId: String, userId: String) {
        // Takes the user from Store by id rather than through find.
        team(teamId).ownUsers.remove(Store[userId])
    }

    /** The role is granted to the team in its project. */
    fun addRole(teamId: String, projectRole: ProjectRole): ProjectRole = team(teamId).let { grantRole(it, projectRole, it.project) }

    /**
     * Deletes the grant only if this team owns it.
     */
    fun removeRole(teamId: String, projectRoleId: String) = revokeRole(team(teamId), projectRoleId)

    /** Each group's users become own users of the team, or each group is included. */
    fun absorbGroups(team: ProjectTeam, absorbMembers: Boolean, groups: Iterable<UserGroup>): ProjectTeam {
        // With absorbMembers, each user goes through includeUser, so users already in the team are
        // not duplicated.
        groups.forEach { group ->
            if (absorbMembers) find<XdUserGroup>(group).users.forEach { includeUser(team.id, it.id) } else includeGroup(team.id, group.id)
        }
        // Returns the team argument as given, not a reloaded entity.
        return team
    }
}
