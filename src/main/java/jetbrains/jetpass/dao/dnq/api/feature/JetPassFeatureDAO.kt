/*
 * Answers whether a feature is on. It is on only when some stored feature with that key has
 * enabled equal to true, so a null or false flag, or no feature at all, counts as off.
 */
package jetbrains.jetpass.dao.dnq.api.feature

import jetbrains.jetpass.api.feature.HubFeature
import jetbrains.jetpass.dao.api.feature.HubFeatureDAO
import jetbrains.jetpass.dao.dnq.api.JetPassEntityDAO
import jetbrains.jetpass.userManagement.persistence.dnq.XdHubFeature

class JetPassFeatureDAO : JetPassEntityDAO<HubFeature>(XdHubFeature::class.java), HubFeatureDAO {
    fun isEnabled(key: String): Boolean = allItems.any { it.key == key && it.enabled == true }
}
