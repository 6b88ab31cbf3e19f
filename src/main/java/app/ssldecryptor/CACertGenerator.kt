package app.ssldecryptor

import android.content.Context
import android.util.Log
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.asn1.x509.BasicConstraints
import org.spongycastle.asn1.x509.Extension
import org.spongycastle.asn1.x509.KeyUsage
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.ByteArrayInputStream
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date

/**
 * Makes, keeps and loads the app's CA. The key (PKCS#8) and the certificate (DER) are kept in the
 * app's private files.
 */
object CACertGenerator {
    private const val TAG = "CACertGenerator"
    private const val KEY_FILE = "ca_key.der"
    private const val CERT_FILE = "ca_cert.der"
    private const val VALID_YEARS = 10

    fun generateFsCertStore(ctx: Context): CertKeyStore? {
        return try {
            val gen = KeyPairGenerator.getInstance("RSA")
            gen.initialize(2048)
            val pair = gen.generateKeyPair()
            val name = X500Name("CN=SSL Capture CA, O=SSL Capture")
            val now = System.currentTimeMillis()
            val builder = JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 86400000L),
                    Date(now + VALID_YEARS * 365L * 86400000L), name, pair.public)
            builder.addExtension(Extension.basicConstraints, true, BasicConstraints(true))
            builder.addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.keyCertSign or KeyUsage.cRLSign or KeyUsage.digitalSignature))
            val cert = sign(builder, pair.private)
            save(ctx, pair.private, cert)
            CertKeyStore(pair.private, cert)
        } catch (e: Exception) {
            Log.e(TAG, "cannot generate the CA", e)
            null
        }
    }

    fun sign(builder: JcaX509v3CertificateBuilder, caKey: PrivateKey): X509Certificate {
        val signer = JcaContentSignerBuilder("SHA256WithRSA").build(caKey)
        return JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }

    fun save(ctx: Context, key: PrivateKey, cert: X509Certificate) {
        File(ctx.filesDir, KEY_FILE).writeBytes(key.encoded)
        File(ctx.filesDir, CERT_FILE).writeBytes(cert.encoded)
    }

    /**
     * The kept CA, or null when there is none.
     */
    fun loadCert(ctx: Context): CertKeyStore? {
        val keyFile = File(ctx.filesDir, KEY_FILE)
        val certFile = File(ctx.filesDir, CERT_FILE)
        if (!keyFile.exists() || !certFile.exists()) return null
        return try {
            val cert = CertificateFactory.getInstance("X.509")
                    .generateCertificate(ByteArrayInputStream(certFile.readBytes())) as X509Certificate
            val key = KeyFactory.getInstance(cert.publicKey.algorithm)
                    .generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
            CertKeyStore(key, cert)
        } catch (e: Exception) {
            Log.e(TAG, "cannot load the CA", e)
            null
        }
    }

    /**
     * Whether the system's store of trusted certificates holds this CA; false where that store
     * can't be read.
     */
    fun isCertInstalled(store: CertKeyStore): Boolean {
        return try {
            val ks = KeyStore.getInstance("AndroidCAStore")
            ks.load(null, null)
            ks.getCertificateAlias(store.cert) != null
        } catch (e: Exception) {
            false
        }
    }
}
