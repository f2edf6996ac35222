/*
 * Exposes migrations under /migrations as a mutable DAO resource whose DAO comes from the
 * bean-provided container. Creating a migration and fetching a single one through its subresource
 * are both answered by UNSUPPORTED, while the other inherited operations stay as the base classes
 * define them.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.Path
import javax.ws.rs.core.UriInfo

import jetbrains.jetpass.api.settings.Migration
import jetbrains.jetpass.dao.api.settings.MigrationDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.dto.MigrationsJSON

@Path("/migrations")
@OAuth
class MigrationDAOResource : MutableDAOResource<Migration, MigrationsJSON, MigrationDAO>() {
    val daoContainer: JetPassDAOContainer by bean()

    override val dao: MigrationDAO
        get() = daoContainer.jetPassMigrationDAO

    /**
     * The key is ignored; the subresource works only through the resolver, which it hands to the
     * inherited base class.
     */
    public override fun createEntitySubResource(key: String, resolve: () -> Migration): MigrationDAOEntitySubresource {
        return MigrationDAOEntitySubresource(resolve)
    }

    override fun create(request: HttpServletRequest, info: UriInfo, body: MigrationsJSON) = UNSUPPORTED()

    @OAuth
    inner class MigrationDAOEntitySubresource(resolve: () -> Migration) : MutableDAOEntitySubresource(resolve) {
        override fun getOne(request: HttpServletRequest) = UNSUPPORTED()
    }

}
