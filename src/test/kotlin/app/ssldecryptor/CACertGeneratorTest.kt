/*
 * Checks that a CA key and certificate survive saving to and loading from the app's storage,
 * whether CACertGenerator generated them or a PKCS#12 file supplied them. Before generation
 * loadCert returns null. Afterwards the loaded certificate must equal the generated one byte for
 * byte and pair with the loaded key. It must also be a self-signed CA valid for more than five
 * years, and not be reported as installed. The import test signs its own certificate with
 * CACertGenerator.sign and round-trips it through a password-protected PKCS#12 keystore before
 * calling save.
 */
package app.ssldecryptor

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CACertGeneratorTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Signs a fixed message with the private key and verifies it with the certificate's public
     * key. True only if the two form one RSA pair.
     */
    private fun verifies(key: PrivateKey, cert: X509Certificate): Boolean {
        val s = Signature.getInstance("SHA256withRSA")
        s.initSign(key)
        s.update("x".toByteArray())
        val sig = s.sign()
        s.initVerify(cert.publicKey)
        s.update("x".toByteArray())
        return s.verify(sig)
    }

    @Test
    fun generatedCaIsKeptAndLoaded() {
        assertNull(CACertGenerator.loadCert(ctx))
        val made = CACertGenerator.generateFsCertStore(ctx)!!
        val loaded = CACertGenerator.loadCert(ctx)!!
        assertArrayEquals(made.certAsDer, loaded.certAsDer)
        assertTrue(verifies(loaded.key, loaded.cert))
        // a CA that may sign certificates, self-signed, valid now and for years
        assertTrue(loaded.cert.basicConstraints >= 0)
        assertTrue(loaded.cert.keyUsage[5])
        // Both calls throw on failure: verify if the certificate isn't signed by its own key, and
        // checkValidity if the current time lies outside its dates.
        loaded.cert.verify(loaded.cert.publicKey)
        loaded.cert.checkValidity()
        // The threshold is 5 × 365 days in milliseconds from now.
        assertTrue(loaded.cert.notAfter.after(Date(System.currentTimeMillis() + 5 * 365L * 86400000L)))
        // the system's trust store can't be read here
        assertFalse(CACertGenerator.isCertInstalled(loaded))
    }

    @Test
    fun importedKeyAndCertificateAreLoaded() {
        val gen = KeyPairGenerator.getInstance("RSA")
        gen.initialize(2048)
        val pair = gen.generateKeyPair()
        val name = X500Name("CN=Imported")
        val cert = CACertGenerator.sign(JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86400000L),
                name, pair.public), pair.private)
        val p12 = File(ctx.filesDir, "in.p12")
        val ks = KeyStore.getInstance("PKCS12")
        // Loading with null input creates an empty keystore to fill.
        ks.load(null, null)
        ks.setKeyEntry("ca", pair.private, "pw".toCharArray(), arrayOf(cert))
        p12.outputStream().use { ks.store(it, "pw".toCharArray()) }

        val read = KeyStore.getInstance("PKCS12")
        p12.inputStream().use { read.load(it, "pw".toCharArray()) }
        // save gets the key and certificate read back from the file, not the in-memory pair.
        CACertGenerator.save(ctx, read.getKey("ca", "pw".toCharArray()) as PrivateKey, read.getCertificate("ca") as X509Certificate)

        val loaded = CACertGenerator.loadCert(ctx)!!
        // X509Certificate equality compares the encoded forms.
        assertEquals(cert, loaded.cert)
        assertTrue(verifies(loaded.key, loaded.cert))
    }
}
