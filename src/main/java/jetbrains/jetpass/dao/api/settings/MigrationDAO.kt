/*
 * The DAO contract for migrations, adding nothing to DAO.
 */
package jetbrains.jetpass.dao.api.settings

import jetbrains.jetpass.api.settings.Migration
import jetbrains.jetpass.dao.api.DAO

interface MigrationDAO : DAO<Migration>
