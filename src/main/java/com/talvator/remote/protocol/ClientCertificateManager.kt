/*
 * The app's client identity: an RSA key pair and a self-signed X.509 certificate, made on first
 * use and kept in the app's private files, so a TV paired once stays paired after a restart. Its
 * socket factory presents that certificate and accepts the TV's self-signed one.
 */
package com.talvator.remote.protocol

import android.content.Context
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
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * The identity lives in two DER files under filesDir; each instance builds it at most once, and
 * both certificate and socketFactory reuse it.
 */
class ClientCertificateManager(context: Context) {
    private val keyFile = File(context.filesDir, "client_key.der")
    private val certificateFile = File(context.filesDir, "client_certificate.der")

    /**
     * Runs on first access. If either file is missing, create writes a new pair over both, so a
     * key is never paired with a certificate it did not sign. The key is read back as PKCS#8,
     * which is the encoding an RSA PrivateKey gives, and the certificate is read as DER X.509.
     */
    private val identity: Pair<PrivateKey, X509Certificate> by lazy {
        if (!keyFile.exists() || !certificateFile.exists()) create()
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
        val certificate = certificateFile.inputStream().use {
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
        }
        key to certificate
    }

    /** The certificate that the TV sees; pairing hashes its public key. */
    val certificate: X509Certificate get() = identity.second

    /**
     * Each call builds a new in-memory key store holding only this identity under ALIAS with an
     * empty password. The TLS handshake can then present the client certificate when the TV asks
     * for one.
     */
    fun socketFactory(): SSLSocketFactory {
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // A KeyStore must be loaded before setKeyEntry, or it throws. Loading from null makes
            // it empty.
            load(null, null)
            setKeyEntry(ALIAS, identity.first, PASSWORD, arrayOf(identity.second))
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD) }
            .keyManagers
        // A null SecureRandom lets the provider use its default source.
        return SSLContext.getInstance("TLS")
            .apply { init(keyManagers, arrayOf(AcceptTvCertificate), null) }
            .socketFactory
    }

    /**
     * Both the subject and the issuer are CN=talvator-remote, and the certificate is signed with
     * its own private key.
     */
    private fun create() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=$ALIAS")
        val now = System.currentTimeMillis()
        // The serial is the creation time in ms. Validity runs from one day before now, so a peer
        // clock up to a day behind still accepts it. It ends after 3650 × 86,400,000 ms, about ten
        // years.
        val holder = JcaX509v3CertificateBuilder(
            name,
            BigInteger.valueOf(now),
            Date(now - DAY_MS),
            Date(now + VALIDITY_DAYS * DAY_MS),
            name,
            keys.public,
        ).build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private))
        val certificate = JcaX509CertificateConverter().getCertificate(holder)
        // The key is written first. If the app stops between the two writes, the certificate file
        // is missing, and the next lazy load regenerates both.
        keyFile.writeBytes(keys.private.encoded)
        certificateFile.writeBytes(certificate.encoded)
    }

    /** TVs present a self-signed certificate, which TvRemoteConnection keeps for pairing. */
    private object AcceptTvCertificate : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    private companion object {
        const val ALIAS = "talvator-remote"
        val PASSWORD = CharArray(0)
        const val DAY_MS = 86_400_000L
        const val VALIDITY_DAYS = 3650L
    }
}
