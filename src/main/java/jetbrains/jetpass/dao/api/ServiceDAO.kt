/*
 * The DAO contract for services, adding nothing to DAO.
 */
package jetbrains.jetpass.dao.api

import jetbrains.jetpass.api.Service

interface ServiceDAO : DAO<Service>
