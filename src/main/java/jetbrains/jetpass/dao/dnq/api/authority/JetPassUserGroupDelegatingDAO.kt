/*
 * Manages user groups on top of the generic entity DAO. It registers two query filters, edits a
 * group's own users and role grants, and sets or clears the parent link that makes a group a
 * subgroup. It also merges groups. Membership is changed through ownUsers, while the "user" filter
 * reads users. A group's subgroups are simply the groups whose parent points at it, so subgroup
 * edits touch only the child. The mixed sequence and query executor let user groups and project
 * teams be listed and queried together.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.dao.api.authority.UserGroupDAO
import jetbrains.jetpass.dao.dnq.api.JetPassEntityDAO
import jetbrains.jetpass.dao.dnq.api.find
import jetbrains.jetpass.dao.dnq.api.security.grantRole
import jetbrains.jetpass.dao.dnq.api.security.revokeRole
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.QueryExecutor
import jetbrains.jetpass.sequence.impl.QueryLanguage
import jetbrains.jetpass.sequence.impl.asHubSequence
import jetbrains.jetpass.userManagement.persistence.dnq.Store
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup

class JetPassUserGroupDelegatingDAO : JetPassEntityDAO<UserGroup>(XdUserGroup::class.java), UserGroupDAO {
    init {
        // "user" keeps groups whose users include that id. "team" treats the value as a project
        // id: a missing entity or a non-project gives null through the safe cast, and "== true"
        // turns that null into no match.
        queryFields<UserGroup>(
            "user" to { group, userId -> group.users.any { it.id == userId } },
            "team" to { group, projectId -> (Store[projectId] as? XdProject)?.team?.groups?.contains(group) == true })
    }

    /**
     * Returns the user, not the group. The user is added only when absent, so calling this twice
     * leaves one membership.
     */
    fun addUser(groupId: String, userId: String): User = find<XdUser>(userId).also {
        find<XdUserGroup>(groupId).ownUsers.apply { if (it !in this) add(it) }
    }

    fun removeUser(groupId: String, userId: String) {
        find<XdUserGroup>(groupId).ownUsers.remove(Store[userId])
    }

    /**
     * Creates a grant owned by the group in the project role's own project (grantRole gets no
     * project argument here).
     */
    fun addRole(groupId: String, projectRole: ProjectRole): ProjectRole = grantRole(find<XdUserGroup>(groupId), projectRole)

    fun removeRole(groupId: String, projectRoleId: String) = revokeRole(find<XdUserGroup>(groupId), projectRoleId)

    /** The child moves under this group. */
    fun addSubgroup(groupId: String, childId: String): UserGroup = find<XdUserGroup>(childId).apply { parent = find(groupId) }

    /** The child goes back under All Users. */
    fun removeSubgroup(groupId: String, childId: String) {
        // Does nothing unless the child's current parent is groupId, so a child under another
        // group is left alone.
        find<XdUserGroup>(childId).takeIf { it.parent?.id == groupId }?.parent = null
    }

    /**
     * Groups and project teams are joined into one sequence of authority holders.
     */
    val allItemsMixed: Sequence<AuthorityHolder> get() = (Store.all<XdUserGroup>() + Store.all<XdProjectTeam>()).asHubSequence()

    /**
     * The query language knows the field names of both UserGroup and ProjectTeam, matching
     * allItemsMixed.
     */
    val mixedQueryExecutor: QueryExecutor get() = QueryExecutor(QueryLanguage.names(UserGroup::class.java) + QueryLanguage.names(ProjectTeam::class.java))

    val rootUserGroup: UserGroup get() = XdRoots.allUsers

    /** The first group stays and takes the others' users, subgroups and project roles. */
    fun merge(groups: Iterable<UserGroup>, name: String?, description: String?, autoJoin: Boolean?, project: String?, parentGroup: String?): UserGroup {
        // Field overrides run after the merge, so a non-null argument replaces the surviving
        // group's value and a null keeps it.
        val merged = mergeInto<XdUserGroup>(groups)
        name?.let { merged.name = it }
        description?.let { merged.description = it }
        autoJoin?.let { merged.autoJoin = it }
        // The project and parent arguments are ids and are resolved to stored entities before
        // assignment.
        project?.let { merged.project = find(it) }
        parentGroup?.let { merged.parent = find(it) }
        return merged
    }
}
