/*
 * Models user groups as a tree under All Users, plus the team each project has. The parent getter
 * supplies the fallback root, and the cycle check, subgroups and inherited roles all walk that
 * same getter.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.dao.api.DataAccessException

/**
 * A group without a parent sits under All Users.
 */
class XdUserGroup(override val isAllUsers: Boolean = false) : XdEntity(), UserGroup {
    override var name: String? = null
    override var description: String? = null
    override var autoJoin: Boolean? = false
    /**
     * An unset parent reads as XdRoots.allUsers, while the all-users group itself reads null.
     */
    override var parent: XdUserGroup? = null
        get() = field ?: XdRoots.allUsers.takeUnless { isAllUsers }
        set(value) {
            // Climbs from the proposed parent until a parent is null and refuses the move if this
            // group is met. With A above B, setting A.parent = B visits B, then A, and throws.
            // Null passes.
            if (generateSequence(value) { it.parent }.any { it === this }) throw DataAccessException("A group cannot be moved under itself or its subgroup")
            field = value
        }
    override var project: XdProject? = null
    val ownUsers: MutableList<XdUser> = ArrayList()

    override val subgroups: List<XdUserGroup> get() = Store.all<XdUserGroup>().filter { it.parent === this }
    override val users: List<XdUser> get() = if (isAllUsers) Store.all() else ownUsers
    override val projectRoles: List<XdProjectRole> get() = owned<XdProjectRole> { it.owner }
    /**
     * Own grants first, then those of each ancestor, recursively.
     */
    override val transitiveProjectRoles: List<XdProjectRole> get() = projectRoles + parent?.transitiveProjectRoles.orEmpty()
}

/**
 * A project's team: its own users, the groups it includes, and the roles granted to it.
 */
class XdProjectTeam(override val project: XdProject) : XdEntity(), ProjectTeam {
    override val name: String get() = "${project.name} Team"
    override val ownUsers: MutableList<XdUser> = ArrayList()
    override val groups: MutableList<XdUserGroup> = ArrayList()

    /**
     * Own users come first, then each group's users in group order. distinct keeps the first
     * occurrence, so a member of both appears once.
     */
    override val users: List<XdUser> get() = (ownUsers + groups.flatMap { it.users }).distinct()
    override val projectRoles: List<XdProjectRole> get() = owned<XdProjectRole> { it.owner }
}
