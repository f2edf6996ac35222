/*
 * Handles projects. Visibility is checked through the settings Security, and each new project gets
 * a team and an optional icon. Deleting with a successor merges the project into it. Role "teams"
 * are not stored: they are built on demand from the project role grants by grouping them by role
 * and expanding team owners into their users and groups.
 */
package jetbrains.jetpass.dao.dnq.api.security

import javax.ws.rs.NotFoundException

import com.intellij.hub.core.data.uri.DataURI

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.api.security.Team
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.security.ProjectDAO
import jetbrains.jetpass.dao.dnq.api.JetPassEntityDAO
import jetbrains.jetpass.dao.dnq.api.find
import jetbrains.jetpass.dao.dnq.api.settings.JetPassSettingsDAO
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.asHubSequence
import jetbrains.jetpass.userManagement.persistence.dnq.Store
import jetbrains.jetpass.userManagement.persistence.dnq.XdEntity
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectIcon
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup

/**
 * The holders of a role in a project (the whole team when the role is null).
 */
class ProjectTeamOfRole(override val role: Role?, override val users: List<User>, override val groups: List<UserGroup>) : Team {
    /**
     * Totals are the sizes of the lists passed in, which teamOf has already made distinct.
     */
    override val usersTotal: Int get() = users.size
    override val groupsTotal: Int get() = groups.size
}

/**
 * Projects are seen only by callers who may read them.
 */
class JetPassProjectDAO : JetPassEntityDAO<Project>(XdProject::class.java), ProjectDAO {
    private val security = JetPassSettingsDAO.Security()

    /**
     * Root sees every project; other callers need a role in this project or in the global project.
     */
    override fun isVisible(entity: XdEntity): Boolean = security.canRead(entity)

    /**
     * Null when the caller cannot read the global project.
     */
    val global: Project? get() = XdRoots.globalProject.takeIf { isVisible(it) }

    /**
     * A null filter returns all visible projects; otherwise a null archived flag counts as false.
     */
    override fun getAllItems(archived: Boolean?): Sequence<Project> =
        allItems.filter { archived == null || (it.archived == true) == archived }.asHubSequence()

    /** A new project gets its team; an iconUrl data URI becomes its icon. */
    override fun create(item: Project): Project {
        // The icon is parsed before anything is stored, so a bad iconUrl fails before the project
        // is created.
        val icon = icon(item)
        return (super.create(item) as XdProject).also {
            // The team is created for the new project right after it is stored.
            XdProjectTeam(it)
            it.icon = icon
        }
    }

    override fun update(item: Project, patch: Project): Project {
        // A patch without iconUrl gives null here and leaves the current icon in place.
        val icon = icon(patch)
        return super.update(item, patch).also { project -> icon?.let { (resolve(project) as XdProject).icon = it } }
    }

    /** A successor is merged with the project, so it keeps one team holding both teams' members. */
    override fun delete(item: Project, successor: Project?) {
        // The successor is listed first, so it is the project that survives the merge.
        if (successor == null) super.delete(item, null) else legacyTransactional { merge(listOf(successor, item), null, null, null, null, null) }
    }

    /**
     * Only a ProjectJSON carries iconUrl. A DataURI parse failure becomes a DataAccessException.
     */
    private fun icon(json: Project): XdProjectIcon? = (json as? ProjectJSON)?.iconUrl?.let {
        try {
            DataURI(it).run { XdProjectIcon(mimeType, content) }
        } catch (e: IllegalArgumentException) {
            throw DataAccessException("iconUrl is not a data URI")
        }
    }

    /** The first project stays and takes the others' resources, role grants and team members. */
    fun merge(projects: Iterable<Project>, key: String?, name: String?, description: String?, archived: Boolean?, owner: User?): Project {
        // The first project's team is the one that survives.
        val team = find<XdProject>(projects.firstOrNull()).team
        // Every other team is deleted with the surviving team as successor, and this happens
        // before the projects themselves are merged.
        projects.map { find<XdProject>(it).team }.filter { it !== team }.forEach { Store.delete(it, team) }
        val merged = mergeInto<XdProject>(projects)
        // Non-null arguments override the merged project's values; nulls keep them.
        key?.let { merged.key = it }
        name?.let { merged.name = it }
        description?.let { merged.description = it }
        archived?.let { merged.archived = it }
        owner?.let { merged.owner = find(it) }
        return merged
    }

    fun addResource(projectId: String, resourceId: String) {
        // The resource is moved even if it belonged to another project.
        find<XdResource>(resourceId).project = find(projectId)
    }

    fun removeResource(projectId: String, resourceId: String) {
        // The link is cleared only if the resource is in this project.
        find<XdResource>(resourceId).takeIf { it.project?.id == projectId }?.project = null
    }

    /**
     * Scans all grants and keeps those whose project is this project, by identity.
     */
    private fun grants(projectId: String) = find<XdProject>(projectId).let { project -> Store.all<XdProjectRole>().filter { it.project === project } }

    /**
     * Example: a role granted to user A and to a team with users A and B gives users [A, B],
     * because the team's members are added and duplicates are removed.
     */
    private fun teamOf(role: Role?, grants: List<XdProjectRole>): Team {
        val owners = grants.map { it.owner }
        val users = owners.filterIsInstance<XdUser>() + owners.filterIsInstance<XdProjectTeam>().flatMap { it.users }
        val groups = owners.filterIsInstance<XdUserGroup>() + owners.filterIsInstance<XdProjectTeam>().flatMap { it.groups }
        return ProjectTeamOfRole(role, users.distinct(), groups.distinct())
    }

    /** One team per role held in the project. */
    fun getTeams(projectId: String): Sequence<Team> = grants(projectId).groupBy { it.role }.map { (role, grants) -> teamOf(role, grants) }.asHubSequence()

    /**
     * Throws the JAX-RS NotFoundException when no grant in the project has that role.
     */
    fun getTeam(projectId: String, roleId: String): Team =
        grants(projectId).filter { it.role.id == roleId }.takeIf { it.isNotEmpty() }?.let { teamOf(it[0].role, it) }
            ?: throw NotFoundException("No team with role id=$roleId in the project")

    /** Grants the team's role to its users and groups in the project. */
    fun addTeam(projectId: String, team: Team): Team {
        val project = find<XdProject>(projectId)
        // Each listed user and group gets a new grant of the role, without looking for an existing
        // one.
        val role = find<XdRole>(team.role)
        (team.users.map { find<XdUser>(it) } + team.groups.map { find<XdUserGroup>(it) }).forEach { XdProjectRole(role, project, it) }
        // Returns every holder of the role in the project, including earlier grants.
        return getTeam(projectId, role.id)
    }

    /**
     * A null role marks the team built from every grant in the project.
     */
    fun getWholeTeam(projectId: String): Team = teamOf(null, grants(projectId))
}
