/*
 * The DAO contract for certificates, adding a listing filtered by the disabled flag.
 */
package jetbrains.jetpass.dao.api.ssl

import jetbrains.jetpass.api.ssl.Certificate
import jetbrains.jetpass.dao.api.DAO
import jetbrains.jetpass.sequence.Sequence

interface CertificateDAO : DAO<Certificate> {
    fun getAllItems(disabled: Boolean?): Sequence<Certificate>
}
