/*
 * Adds merging to the generic role DAO. Non-null key, name and description are written onto the
 * surviving role after mergeInto; nulls keep its values.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.dao.api.security.RoleDAO
import jetbrains.jetpass.dao.dnq.api.JetPassEntityDAO
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole

class JetPassRoleDAO : JetPassEntityDAO<Role>(XdRole::class.java), RoleDAO {
    /** The first role stays and takes the others' permissions and grants. */
    fun merge(roles: Iterable<Role>, key: String?, name: String?, description: String?): Role {
        val merged = mergeInto<XdRole>(roles)
        key?.let { merged.key = it }
        name?.let { merged.name = it }
        description?.let { merged.description = it }
        return merged
    }
}
