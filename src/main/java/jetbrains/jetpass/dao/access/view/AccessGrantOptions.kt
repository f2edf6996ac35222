/*
 * Ways to grant access: a role in a project, joining an existing group, or a new named group with
 * a project and role, gathered in an OptionList beside a hasAccessAlready flag.
 */
package jetbrains.jetpass.dao.access.view

import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.Role

open class AccessGrantOption

class GrantRoleOption(val project: Project?, val role: Role?) : AccessGrantOption()

class AddGroupOption(val group: UserGroup?) : AccessGrantOption()

class AddNewGroupOption(val groupName: String?, val project: Project?, val role: Role?) : AccessGrantOption()

class AccessGranter {
    class OptionList(val hasAccessAlready: Boolean?, val options: List<AccessGrantOption>?)
}
