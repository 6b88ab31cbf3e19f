package app.ssldecryptor

import java.security.PrivateKey
import java.security.cert.X509Certificate

/**
 * The app's CA: its private key and its certificate.
 */
class CertKeyStore(val key: PrivateKey, val cert: X509Certificate) {
    /**
     * The certificate's DER bytes, as the KeyChain install intent takes them.
     */
    val certAsDer: ByteArray
        get() = cert.encoded
}
