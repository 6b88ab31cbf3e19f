package app.ssldecryptor

import org.spongycastle.asn1.x509.Extension
import org.spongycastle.asn1.x509.GeneralName
import org.spongycastle.asn1.x509.GeneralNames
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder
import java.math.BigInteger
import java.net.Socket
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Principal
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager
import javax.security.auth.x500.X500Principal

/**
 * The server side of a decrypted connection: presents a certificate for host, the name that the
 * client asked for, signed by the app's CA.
 */
class HostKeyManager(private val ca: CertKeyStore, private val host: String) : X509ExtendedKeyManager() {

    override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?) =
            if (keyType == "RSA") host else null

    override fun chooseEngineServerAlias(keyType: String?, issuers: Array<out Principal>?, engine: SSLEngine?) =
            if (keyType == "RSA") host else null

    override fun getCertificateChain(alias: String): Array<X509Certificate> = arrayOf(certFor(alias), ca.cert)

    override fun getPrivateKey(alias: String): PrivateKey = hostKeys.private

    override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null
    override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null
    override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?): String? = null

    private fun certFor(host: String): X509Certificate {
        return certs.getOrPut(ca.cert.serialNumber.toString() + "/" + host) {
            val now = System.currentTimeMillis()
            val builder = JcaX509v3CertificateBuilder(ca.cert, BigInteger(64, SecureRandom()), Date(now - DAY),
                    Date(now + 365 * DAY), X500Principal("CN=$host"), hostKeys.public)
            val isIp = host.matches(Regex("[0-9.]+")) || host.contains(':')
            builder.addExtension(Extension.subjectAlternativeName, false,
                    GeneralNames(GeneralName(if (isIp) GeneralName.iPAddress else GeneralName.dNSName, host)))
            CACertGenerator.sign(builder, ca.key)
        }
    }

    companion object {
        private const val DAY = 86400000L
        private val certs = ConcurrentHashMap<String, X509Certificate>()
        // one key for every host certificate: an RSA key takes long to make
        private val hostKeys: KeyPair by lazy {
            val gen = KeyPairGenerator.getInstance("RSA")
            gen.initialize(2048)
            gen.generateKeyPair()
        }

        /**
         * The server name (SNI) in a TLS record that holds a ClientHello, or null.
         */
        fun serverName(record: ByteArray): String? {
            try {
                val b = ByteBuffer.wrap(record)
                if (b.get().toInt() != 22 || b.get(5).toInt() != 1) return null
                b.position(5 + 4 + 2 + 32)
                b.position(b.position() + 1 + (b.get().toInt() and 0xff))
                b.position(b.position() + 2 + (b.getShort().toInt() and 0xffff))
                b.position(b.position() + 1 + (b.get().toInt() and 0xff))
                val end = b.position() + 2 + (b.getShort().toInt() and 0xffff)
                while (b.position() < end) {
                    val type = b.getShort().toInt()
                    val len = b.getShort().toInt() and 0xffff
                    if (type == 0) {
                        b.position(b.position() + 3)
                        val name = ByteArray(b.getShort().toInt() and 0xffff)
                        b.get(name)
                        return String(name, Charsets.US_ASCII)
                    }
                    b.position(b.position() + len)
                }
            } catch (e: RuntimeException) {
            }
            return null
        }
    }
}
