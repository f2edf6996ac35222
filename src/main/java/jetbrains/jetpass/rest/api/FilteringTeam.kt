/*
 * Wraps a Team so that its users and groups come back filtered, sorted and paged by request
 * parameters, while role and the two totals are read straight from the wrapped team. Two field
 * queries, one per collection, are built from the same request at construction and read again on
 * every access to users or groups. Each access runs applyFieldQuery inside legacyTransactional,
 * which applies the text query, then the ordering, then skip, then top.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.api.security.Team
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.rest.api.resource.sort
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.asHubSequence
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.BaseRequestFieldQuery
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

class FilteringTeam(private val wrappedTeam: Team, request: HttpServletRequest) : Team {
    private val userFieldQuery: FieldQuery
    private val groupFieldQuery: FieldQuery
    override val role: Role?
        get() = wrappedTeam.role
    override val users: Sequence<User>
        get() = applyFieldQuery(wrappedTeam.users, userFieldQuery)
    override val groups: Sequence<UserGroup>
        get() = applyFieldQuery(wrappedTeam.groups, groupFieldQuery)
    /**
     * Reports the wrapped team's count, not the size of the filtered users sequence.
     */
    override val usersTotal: Int?
        get() = wrappedTeam.usersTotal
    override val groupsTotal: Int?
        get() = wrappedTeam.groupsTotal

    // Filters, sorts and pages the items as requested by the field query.
    private fun <T> applyFieldQuery(`in`: Iterable<T>, query: FieldQuery): Sequence<T> {
        return legacyTransactional<Sequence<T>> {
            val queryValue = query.query
            val top = query.top
            // A negative top leaves the result unlimited; zero or more is later passed to take.
            val limit: Int? = if (top >= 0) top else null
            val skip = query.skip
            val orderBy = query.ordering
            val source = `in`.asHubSequence()

            // A null or empty query keeps the whole source, and ordering runs after the query so
            // paging works on the sorted result.
            val sorted = sort<T>(if (queryValue != null && queryValue.isNotEmpty()) source.query(queryValue) else source, orderBy)
            // Skip is applied before take, so skip 10 with top 5 yields the eleventh to fifteenth
            // sorted items.
            val skipped = if (skip > 0) sorted.drop(skip) else sorted
            if (limit != null) skipped.take(limit) else skipped
        }
    }

    /**
     * Reads the users' paging, ordering and search from request parameters named by its companion
     * constants, distinct from the group ones so both can be read from one request.
     */
    class UserFieldQuery(request: HttpServletRequest) : BaseRequestFieldQuery(request,
            -1,
            "ignored",
            ORDER_BY,
            SKIP,
            TOP,
            QUERY) {
        companion object {
            val ORDER_BY = "usersOrderBy"
            val SKIP = "\$skipUsers"
            val TOP = "\$topUsers"
            val QUERY = "usersQuery"
        }
    }

    class GroupFieldQuery(request: HttpServletRequest) : BaseRequestFieldQuery(request,
            -1,
            "ignored",
            ORDER_BY,
            SKIP,
            TOP,
            QUERY) {
        companion object {
            val ORDER_BY = "groupsOrderBy"
            val SKIP = "\$skipGroups"
            val TOP = "\$topGroups"
            val QUERY = "groupsQuery"
        }
    }

    init {
        this.userFieldQuery = UserFieldQuery(request)
        this.groupFieldQuery = GroupFieldQuery(request)
    }
}
