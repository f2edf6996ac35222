/*
 * Serves user groups over REST under /usergroups, building on the shared mutable DAO resource
 * base. Each single group gets four named link collections: direct project roles, transitive
 * project roles (read-only), subgroups and users. Adding or removing a link becomes a DAO call
 * keyed by the group's id. The collection-level endpoints list groups and teams together with
 * counts, give query assist for that mixed query, build a forest of group trees, return the root
 * group and merge groups. To build the forest, asForest calls getTreeNode for each matching group;
 * getTreeNode shares one map of nodes keyed by group id and walks up through each group's parents.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriInfo

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.dao.api.authority.UserGroupDAO
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserGroupDelegatingDAO
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.resource.DynamicServerPage
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.api.resource.asJSONPage
import jetbrains.jetpass.rest.api.resource.daoAction
import jetbrains.jetpass.rest.api.resource.restDAOAction
import jetbrains.jetpass.rest.api.serialization.bean.QueryAssist
import jetbrains.jetpass.rest.api.serialization.impl.asJSON
import jetbrains.jetpass.rest.common.doc.RestDoc
import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.jetpass.rest.dto.QueryAssistJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.jetpass.sequence.Sequence
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.RequestFieldQuery

@Path("/usergroups")
@OAuth
class UserGroupDAOResource : MutableDAOResource<UserGroup, UserGroupJSON, UserGroupDAO>() {

    /**
     * The getter reads api.userGroupDAO on every access. It has the narrower
     * JetPassUserGroupDelegatingDAO type, which provides the mixed items, root group and merge
     * used by the endpoints below.
     */
    override val dao: JetPassUserGroupDelegatingDAO get() = api.userGroupDAO

    /**
     * The key is ignored; the subresource only receives the lazy resolver for the group.
     */
    override fun createEntitySubResource(key: String, resolve: () -> UserGroup) = UserGroupDAOEntitySubresource(resolve)

    @OAuth
    inner class UserGroupDAOEntitySubresource(resolve: () -> UserGroup) : MutableDAOEntitySubresource(resolve) {

        // Each entry is a link subresource named by the string passed to its constructor, with its
        // own LinkDAO for reading and changing that relation.
        override val links: List<LinkDAOSubresource<out IdItem, *>> = listOf(
            object : LinkDAOSubresource<ProjectRole, ProjectRoleJSON>("ProjectRole") {
                override val linkDAO = object : LinkDAO<UserGroup, ProjectRole, ProjectRoleJSON> {
                    override fun UserGroup.getChildren(request: HttpServletRequest) = this.projectRoles
                    override fun ProjectRole.getChildKey() = this.id
                    // The outer resource's dao is qualified explicitly because this code runs
                    // inside nested anonymous objects. Adding passes the whole role, while
                    // removing passes only the role's id.
                    override fun UserGroup.addChild(child: ProjectRole, request: HttpServletRequest) = this@UserGroupDAOResource.dao.addRole(this.id, child)
                    override fun UserGroup.removeChild(child: ProjectRole, request: HttpServletRequest) = this@UserGroupDAOResource.dao.removeRole(this.id, child.id)
                }
            },

            object : LinkDAOSubresource<ProjectRole, ProjectRoleJSON>("TransitiveProjectRole") {
                override val linkDAO = object : LinkDAO<UserGroup, ProjectRole, ProjectRoleJSON> {
                    override fun UserGroup.getChildren(request: HttpServletRequest) = this.transitiveProjectRoles
                    override fun ProjectRole.getChildKey() = this.id

                    // Both add and remove go to UNSUPPORTED(), so this link can only list roles.
                    override fun UserGroup.addChild(child: ProjectRole, request: HttpServletRequest) = UNSUPPORTED()
                    override fun UserGroup.removeChild(child: ProjectRole, request: HttpServletRequest) = UNSUPPORTED()
                }
            },

            object : LinkDAOSubresource<UserGroup, UserGroupJSON>("Subgroup") {
                override val linkDAO = object : LinkDAO<UserGroup, UserGroup, UserGroupJSON> {
                    override fun UserGroup.getChildren(request: HttpServletRequest) = this.subgroups
                    // The child is found by querying all groups with this group's id as parent and
                    // childKey as id. The first match is returned, or null if nothing matches.
                    override fun UserGroup.findChild(childKey: String, request: HttpServletRequest): UserGroup? = this@UserGroupDAOResource.api.userGroupDAO.allItems.query("parent: {${this.id}} and id: {$childKey}").firstOrNull()
                    override fun UserGroup.getChildKey() = this.id
                    override fun UserGroup.addChild(child: UserGroup, request: HttpServletRequest) = this@UserGroupDAOResource.dao.addSubgroup(this.id, child.id)
                    override fun UserGroup.removeChild(child: UserGroup, request: HttpServletRequest) = this@UserGroupDAOResource.dao.removeSubgroup(this.id, child.id)
                }
            },

            object : LinkDAOSubresource<User, UserJSON>("User") {
                override val linkDAO = object : LinkDAO<UserGroup, User, UserJSON> {
                    override fun UserGroup.getChildren(request: HttpServletRequest) = this.users
                    // Works like the subgroup lookup, but over all users and with this group's id
                    // in an "in:" clause.
                    override fun UserGroup.findChild(childKey: String, request: HttpServletRequest) = this@UserGroupDAOResource.api.userDAO.allItems.query("in: {${this.id}} and id: {$childKey}").firstOrNull()
                    override fun User.getChildKey() = this.id
                    override fun UserGroup.addChild(child: User, request: HttpServletRequest) = this@UserGroupDAOResource.dao.addUser(this.id, child.id)
                    override fun UserGroup.removeChild(child: User, request: HttpServletRequest) = this@UserGroupDAOResource.dao.removeUser(this.id, child.id)
                }
            }
        )
    }

    @GET
    @Path("/mixed")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    fun getMixed(@Context request: HttpServletRequest, @Context info: UriInfo): Response {
        return daoAction {
            // jetPass.defaultTop is passed to the field query along with the request.
            val fieldQuery: FieldQuery = RequestFieldQuery(request, jetPass.defaultTop)
            val resourceURI = info.absolutePath
            // The page puts the items under "items" and adds two computed values. Each one counts,
            // among the items handed to its lambda, those of one type. For example, three groups
            // and two teams give totalGroups 3 and totalTeams 2.
            return@daoAction Response
                    .ok(dao.allItemsMixed.asJSONPage("items", resourceURI, fieldQuery, DynamicServerPage.calculate("totalGroups") { it.filterIsInstance<UserGroup>().size },
                            DynamicServerPage.calculate("totalTeams") { it.filterIsInstance<ProjectTeam>().size }))
                    .build()
        }
    }

    @GET
    @Path("/mixed/queryAssist")
    @RestDoc(operationName = "Mixed QueryAssist")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    fun mixedQueryAssist(@QueryParam("query") query: String?,
                         @QueryParam("caret") caret: Int?,
                         @Context request: HttpServletRequest): QueryAssistJSON {
        // A missing query is treated as empty.
        val querySafe = query ?: ""
        // A missing caret is placed at the end of the query. For example, "name: a" with no caret
        // gives a caret of 7.
        val caretSafe = caret ?: querySafe.length
        val fieldQuery = RequestFieldQuery(request, jetPass.defaultTop, setOf("suggestions"))
        // The executor evaluates the query and hands the resulting filter query to the lambda,
        // which serializes a QueryAssist holding the raw query and caret.
        return dao.mixedQueryExecutor.evalWithQueryAssist(querySafe) { filterQuery ->
            asJSON(QueryAssist(querySafe, caretSafe, filterQuery), fieldQuery)
        }
    }

    @GET
    @Path("/forest")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    fun getForest(@Context request: HttpServletRequest): MutableList<UserGroupJSON> {
        return daoAction {
            val items = dao.allItems
            // The forest is built inside legacyTransactional, so all reads of groups and parents,
            // and all serialization, happen within that block.
            return@daoAction legacyTransactional { items.asForest(request) }
        }
    }

    /**
     * Builds the group trees containing the (optionally queried) groups; ancestors pulled in
     * only to complete a tree stay marked as implicit.
     */
    fun Sequence<out UserGroup>.asForest(request: HttpServletRequest): MutableList<UserGroupJSON>{
        val fieldQuery = RequestFieldQuery(request)
        // Only a non-empty query filters the groups; a null or empty one keeps every group in the
        // receiver.
        val groupsSeq = if (fieldQuery.getQuery()?.isNotEmpty() ?: false) query(fieldQuery.getQuery()) else this
        // Both collections are shared by every getTreeNode call. The map lets each group id be
        // serialized once, and roots collects the nodes of groups that have no parent.
        val visitedGroups = HashMap<String, UserGroupJSON>()
        val roots = ArrayList<UserGroupJSON>(1)
        // getTreeNode marks every new node implicit, and the nodes returned for matched groups are
        // then cleared. For example, if only C matches and its ancestors are B and then A, the
        // result is the tree A→B→C, with A and B implicit and C not.
        groupsSeq.map { it.getTreeNode(visitedGroups, roots, fieldQuery) }.forEach { it.implicit = false }
        // Only the first root is flagged, and only when there is at least one root.
        if (groupsSeq.isQueriedSingleton && roots.isNotEmpty()) {
            roots.first().queriedSingleton = true
        }
        return roots
    }

    // Serializes each group once and attaches it to its parent's node, or to the roots if it has no parent.
    private fun UserGroup.getTreeNode(visitedGroups: MutableMap<String, UserGroupJSON>, roots: MutableList<UserGroupJSON>, fieldQuery: FieldQuery) : UserGroupJSON {
        // A group already in the map returns its existing node, which keeps the shared ancestors
        // of several matches as single nodes.
        return visitedGroups[this.id] ?: run {
            val groupJSON = asJSON(this@getTreeNode, fieldQuery) as UserGroupJSON
            // Replacing subgroups with an empty list means a node's children are only the groups
            // reached by this walk. It also keeps the later cast to MutableList valid for every
            // node created here.
            groupJSON.subgroups = ArrayList()
            groupJSON.implicit = true
            // The node is recorded before the walk up to the parent, so repeat lookups of this id
            // reuse it.
            visitedGroups[this.id] = groupJSON
            // The recursion creates the parent's node, and in turn its ancestors' nodes, before
            // this node is attached to the parent; a group without a parent is added to roots
            // instead.
            parent?.let {
                val parentJSON = it.getTreeNode(visitedGroups, roots, fieldQuery)
                (parentJSON.subgroups as MutableList<UserGroupJSON>).add(groupJSON)
            } ?: roots.add(groupJSON)
            groupJSON
        }
    }

    @GET
    @Path("/root")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    fun getRoot(@Context request: HttpServletRequest): UserGroupJSON = restDAOAction(request) { dao.rootUserGroup }

    @POST
    @Path("/merge")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    fun merge(@Context request: HttpServletRequest,
              @QueryParam("name") name: String?,
              @QueryParam("description") description: String?,
              @QueryParam("autoJoin") autoJoin: Boolean?,
              @QueryParam("project") project: String?,
              @QueryParam("parentGroup") parentGroup: String?,
              groups: Array<UserGroupJSON>) : UserGroupJSON {
        // The groups from the request body and every optional query parameter are passed to
        // dao.merge unchanged, including any nulls.
        return restDAOAction(request) { dao.merge(groups.asIterable(), name, description, autoJoin, project, parentGroup) }
    }

}
