/*
 * Stores certificates. On create, and on update when new data is given, the data is parsed as an
 * X.509 certificate first, so invalid data fails before anything is stored. The parsed subject and
 * expiry are then copied onto the stored entity.
 */
package jetbrains.jetpass.dao.dnq.api.ssl

import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import jetbrains.jetpass.api.ssl.Certificate
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.ssl.CertificateDAO
import jetbrains.jetpass.dao.dnq.api.JetPassEntityDAO
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.asHubSequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate

class JetPassCertificateDAO : JetPassEntityDAO<Certificate>(XdCertificate::class.java), CertificateDAO {
    /**
     * A null filter returns all certificates; otherwise a null disabled flag counts as false.
     */
    override fun getAllItems(disabled: Boolean?): Sequence<Certificate> =
        allItems.filter { disabled == null || (it.disabled == true) == disabled }.asHubSequence()

    /** The PEM is read as an X.509 certificate, whose subject and expiry are kept. */
    override fun create(item: Certificate): Certificate {
        // Parsing comes first, so invalid data throws before super.create stores anything.
        val certificate = read(item.data)
        return (super.create(item) as XdCertificate).also { keep(certificate, it) }
    }

    /** New data is read the same way. */
    override fun update(item: Certificate, patch: Certificate): Certificate {
        // A patch without data skips parsing and leaves subject and expiry unchanged.
        val certificate = patch.data?.let(::read)
        return super.update(item, patch).also { updated -> certificate?.let { keep(it, resolve(updated) as XdCertificate) } }
    }

    private fun read(data: String?): X509Certificate = try {
        // Null data is read as empty input. A CertificateException becomes a DataAccessException.
        CertificateFactory.getInstance("X.509").generateCertificate(data.orEmpty().byteInputStream()) as X509Certificate
    } catch (e: CertificateException) {
        throw DataAccessException("Certificate data is not a PEM encoded X.509 certificate")
    }

    private fun keep(certificate: X509Certificate, stored: XdCertificate) {
        // The subject is the principal's RFC 2253 string form.
        stored.subject = certificate.subjectX500Principal.name
        // The expiry is the notAfter date in epoch milliseconds.
        stored.expires = certificate.notAfter.time
    }
}
