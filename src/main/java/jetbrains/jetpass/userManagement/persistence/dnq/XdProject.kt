/*
 * Declares the project and role entities. A project does not store its team, resources or roles;
 * they are found on each read by scanning Store for entities that point back to it.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import java.io.InputStream
import java.util.UUID

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.api.security.Role

open class XdProject : XdEntity(), Project {
    override var key: String? = null
    override var name: String? = null
    override var description: String? = null
    override var archived: Boolean? = false
    override var owner: XdUser? = null
    /**
     * An XdProjectIcon is not an XdEntity, so it never joins Store.
     */
    var icon: XdProjectIcon? = null

    /**
     * first throws NoSuchElementException when no stored team points at this project.
     */
    override val team: XdProjectTeam get() = Store.all<XdProjectTeam>().first { it.project === this }
    override val resources: List<XdResource> get() = Store.all<XdResource>().filter { it.project === this }
    /**
     * Adds every role granted in the global project to this project's own; with roles present,
     * reading it before the seed sets XdRoots.globalProject throws.
     */
    override val transitiveProjectRoles: List<XdProjectRole>
        get() = Store.all<XdProjectRole>().filter { it.project === this || it.project === XdRoots.globalProject }
}

class XdGlobalProject : XdProject() {
    val iconURI = "data:image/svg+xml;base64,PHN2ZyB4bWxucz0iaHR0cDovL3d3dy53My5vcmcvMjAwMC9zdmciIHZpZXdCb3g9IjAgMCA0OCA0OCI+" +
            "PGNpcmNsZSBjeD0iMjQiIGN5PSIyNCIgcj0iMjIiIGZpbGw9IiM0YTkwZTIiLz48L3N2Zz4="
}

/**
 * content opens a new stream over the same bytes on each read, so every reader starts at the
 * beginning.
 */
class XdProjectIcon(val mimeType: String, private val bytes: ByteArray) {
    val xdId: String = UUID.randomUUID().toString()
    val content: InputStream get() = bytes.inputStream()
}

/**
 * A role granted to a user, group, team or service in a project.
 */
class XdProjectRole(override val role: XdRole, override val project: XdProject, override val owner: AuthorityHolder) : XdEntity(), ProjectRole

class XdRole : XdEntity(), Role {
    override var key: String? = null
    override var name: String? = null
    override var description: String? = null
    /**
     * When a permission is deleted, Store.delete removes it from this list, or puts the successor
     * in its place if the successor is not already listed.
     */
    override val permissions: MutableList<XdPermission> = ArrayList()
}

class XdPermission : XdEntity(), Permission {
    override var key: String? = null
    override var name: String? = null
    /**
     * Nullable, so deleting the service without a successor sets this to null instead of removing
     * the permission.
     */
    override var service: XdService? = null
}

class XdResource : XdEntity(), Resource {
    override var key: String? = null
    override var name: String? = null
    /**
     * Both are nullable, so deleting the project or service without a successor clears the
     * reference and keeps the resource.
     */
    override var project: XdProject? = null
    override var service: XdService? = null
}
