/*
 * DAO contracts for projects, roles, permissions, resources and project roles; only the project
 * DAO adds a listing filtered by archived state.
 */
package jetbrains.jetpass.dao.api.security

import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.dao.api.DAO
import jetbrains.jetpass.sequence.Sequence

interface ProjectDAO : DAO<Project> {
    fun getAllItems(archived: Boolean?): Sequence<Project>
}

interface RoleDAO : DAO<Role>

interface PermissionDAO : DAO<Permission>

interface ResourceDAO : DAO<Resource>

interface ProjectRoleDAO : DAO<ProjectRole>
