/*
 * DAO contracts for users, user groups, project teams, user details and auth modules, none adding
 * to the generic DAO.
 */
package jetbrains.jetpass.dao.api.authority

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.dao.api.DAO

interface UserDAO : DAO<User>

interface UserGroupDAO : DAO<UserGroup>

interface ProjectTeamDAO : DAO<ProjectTeam>

interface UserDetailsDAO : DAO<UserDetails>

interface AuthModuleDAO : DAO<AuthModule>
