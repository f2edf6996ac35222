/*
 * The DAO contract for features, adding nothing to DAO.
 */
package jetbrains.jetpass.dao.api.feature

import jetbrains.jetpass.api.feature.HubFeature
import jetbrains.jetpass.dao.api.DAO

interface HubFeatureDAO : DAO<HubFeature>
