/*
 * Stand-in for an Android TV, for the tests and the start command. It is not a TV: it only serves
 * what the app talks to, on this machine's loopback address. Pairing on TLS port 6467 accepts any
 * client certificate and shows a code; the remote on TLS port 6466 accepts only a certificate that
 * paired; UDP port 9 listens for Wake-on-LAN. It prints one line for each thing that it receives
 * and keeps those lines in [received], so a run shows what the app sent. Messages are read and
 * written with the app's own protobuf codec (ProtoMessage, ProtoWriter).
 */
package stubs

import com.talvator.remote.protocol.ProtoMessage
import com.talvator.remote.protocol.ProtoWriter
import java.io.Closeable
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class TvStandIn(
    val name: String = "TV de pruebas",
    val model: String = "Stand-in 4K",
    val vendor: String = "TalvaTor Labs",
) : Closeable {
    /** Every line printed, in order. */
    val received = CopyOnWriteArrayList<String>()

    /** The code shown by the last pairing, as a TV shows it. */
    @Volatile
    var pairingCode: String? = null
        private set

    @Volatile
    var isOn = true
        private set

    /** When set, the TV closes each remote session right after the handshake, before its start message. */
    @Volatile
    var dropsSessions = false

    @Volatile
    var currentApp = "com.android.tv.launcher"
        private set

    private val loopback = InetAddress.getByName("127.0.0.1")
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val certificate: X509Certificate = run {
        val subject = X500Name("CN=$name")
        val holder = JcaX509v3CertificateBuilder(
            subject, BigInteger.ONE, Date(0), Date(System.currentTimeMillis() + 86_400_000L), subject, keys.public,
        ).build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private))
        JcaX509CertificateConverter().getCertificate(holder)
    }
    private val keyManagers = run {
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setKeyEntry("tv", keys.private, CharArray(0), arrayOf(certificate))
        }
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }.keyManagers
    }
    private val paired = ConcurrentHashMap.newKeySet<String>()
    private val open = CopyOnWriteArrayList<Closeable>()
    private var voiceSessions = 0

    fun start(): TvStandIn {
        serve(PAIRING_PORT, trust { }, ::pairing)
        serve(REMOTE_PORT, trust { if (id(it) !in paired) throw CertificateException("certificado no emparejado") }, ::remote)
        val wake = DatagramSocket(InetSocketAddress(loopback, WOL_PORT)).also { open += it }
        thread(isDaemon = true, name = "tv-wol") {
            val buffer = ByteArray(256)
            while (!wake.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                runCatching { wake.receive(packet) }.onFailure { return@thread }
                val mac = buffer.copyOfRange(6, 12).joinToString(":") { "%02X".format(it) }
                log("wake-on-lan $mac (${packet.length} bytes)")
            }
        }
        log("escuchando en 127.0.0.1: emparejamiento $PAIRING_PORT, mando $REMOTE_PORT, wake-on-lan udp $WOL_PORT")
        return this
    }

    override fun close() {
        open.forEach { runCatching { it.close() } }
    }

    private fun log(line: String) {
        received += line
        println("[TV] $line")
    }

    private fun trust(check: (X509Certificate) -> Unit) = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = check(chain[0])

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    private fun serve(port: Int, trust: X509TrustManager, session: (SSLSocket) -> Unit) {
        val context = SSLContext.getInstance("TLS").apply { init(keyManagers, arrayOf(trust), null) }
        val server = (context.serverSocketFactory.createServerSocket() as SSLServerSocket).apply {
            reuseAddress = true
            bind(InetSocketAddress(loopback, port))
            needClientAuth = true
            // TLS 1.2, so that a refused client certificate fails the client's handshake itself.
            enabledProtocols = arrayOf("TLSv1.2")
        }
        open += server
        thread(isDaemon = true, name = "tv-$port") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() as SSLSocket }.getOrNull() ?: break
                open += socket
                thread(isDaemon = true, name = "tv-$port-session") {
                    try {
                        socket.use {
                            it.startHandshake()
                            session(it)
                        }
                    } catch (e: Exception) {
                        log("puerto $port: conexión terminada (${e.message})")
                    }
                }
            }
        }
    }

    private fun pairing(socket: SSLSocket) {
        val client = socket.session.peerCertificates[0] as X509Certificate
        val input = socket.inputStream
        val out = socket.outputStream
        var nonce = ByteArray(0)
        while (true) {
            val message = ProtoMessage.parse(readFrame(input) ?: break)
            when {
                message.has(10) -> {
                    log("emparejamiento: solicitud de ${message.message(10)?.string(2)}")
                    answer(out, 11, ProtoWriter.create().string(1, name).toByteArray())
                }
                message.has(20) -> {
                    log("emparejamiento: opciones")
                    answer(out, 20, message.bytes(20)!!)
                }
                message.has(30) -> {
                    log("emparejamiento: configuración")
                    nonce = ByteArray(2).also { SecureRandom().nextBytes(it) }
                    val code = (byteArrayOf(secret(client, nonce)[0]) + nonce).joinToString("") { "%02X".format(it) }
                    pairingCode = code
                    log("código en pantalla: $code")
                    answer(out, 31, ByteArray(0))
                }
                message.has(40) -> {
                    val sent = message.message(40)?.bytes(1)
                    if (nonce.isNotEmpty() && sent.contentEquals(secret(client, nonce))) {
                        paired += id(client)
                        log("emparejamiento: secreto correcto, emparejado")
                        answer(out, 41, ByteArray(0))
                    } else {
                        log("emparejamiento: secreto incorrecto")
                        writeFrame(out, ProtoWriter.create().int(1, 2).int(2, STATUS_BAD_SECRET).toByteArray())
                    }
                }
            }
        }
    }

    private fun remote(socket: SSLSocket) {
        val input = socket.inputStream
        val out = socket.outputStream
        log("mando: sesión abierta")
        if (dropsSessions) return
        send(out, 1, ProtoWriter.create().int(1, FEATURES).message(2, ProtoWriter.create().string(1, model).string(2, vendor)))
        val pinger = thread(isDaemon = true, name = "tv-ping") {
            var ping = 1
            try {
                while (true) {
                    send(out, 8, ProtoWriter.create().int(1, ping++))
                    Thread.sleep(PING_INTERVAL_MS)
                }
            } catch (_: Exception) {
            }
        }
        try {
            while (true) {
                val message = ProtoMessage.parse(readFrame(input) ?: break)
                when {
                    message.has(1) -> {
                        val phone = message.message(1)?.message(2)
                        log("configuración: ${message.message(1)?.int(1)} ${phone?.string(1)} ${phone?.string(2)} ${phone?.string(5)}")
                        send(out, 2, ProtoWriter.create())
                        sendPower(out)
                        // The volume is always reported once, as 12 of 30 and not muted, and
                        // volume keys change nothing here, unlike a real TV, which reports its
                        // actual level as it changes.
                        send(out, 50, ProtoWriter.create().int(6, VOLUME_MAX).int(7, VOLUME_LEVEL).bool(8, false))
                        sendApp(out)
                    }
                    message.has(2) -> log("activación: ${message.message(2)?.int(1)}")
                    message.has(9) -> log("ping contestado: ${message.message(9)?.int(1)}")
                    message.has(10) -> onKey(out, message.message(10)!!)
                    message.has(21) -> log("texto: ${message.message(21)?.message(3)?.message(2)?.string(3)}")
                    message.has(30) -> log("voz: inicio ${message.message(30)?.int(1)}")
                    message.has(31) -> log("voz: audio ${message.message(31)?.int(1)}, ${message.message(31)?.bytes(2)?.size} bytes")
                    message.has(32) -> log("voz: fin ${message.message(32)?.int(1)}")
                    message.has(90) -> {
                        currentApp = message.message(90)?.string(1).orEmpty()
                        log("app: $currentApp")
                        sendApp(out)
                    }
                }
            }
        } finally {
            pinger.interrupt()
            log("mando: sesión cerrada")
        }
    }

    private fun onKey(out: OutputStream, key: ProtoMessage) {
        val code = key.int(1)
        val direction = key.int(2)
        log("tecla $code $direction")
        if (direction == DIRECTION_RELEASE) return
        when (code) {
            KEY_POWER -> isOn = !isOn
            KEY_WAKEUP -> isOn = true
            KEY_SEARCH -> send(out, 30, ProtoWriter.create().int(1, ++voiceSessions))
            else -> return
        }
        if (code != KEY_SEARCH) sendPower(out)
    }

    private fun sendPower(out: OutputStream) = send(out, 40, ProtoWriter.create().bool(1, isOn))

    /** The current app with the text counters, as field 20. */
    private fun sendApp(out: OutputStream) =
        send(out, 20, ProtoWriter.create().message(1, ProtoWriter.create().int(1, IME_COUNTER).string(12, currentApp)).message(2, ProtoWriter.create().int(1, FIELD_COUNTER)))

    private fun send(out: OutputStream, field: Int, body: ProtoWriter) =
        writeFrame(out, ProtoWriter.create().message(field, body).toByteArray())

    private fun answer(out: OutputStream, field: Int, body: ByteArray) =
        writeFrame(out, ProtoWriter.create().int(1, 2).int(2, STATUS_OK).bytes(field, body).toByteArray())

    /** SHA-256 over both public keys, the client's first, and the nonce. */
    private fun secret(client: X509Certificate, nonce: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        for (key in listOf(client.publicKey, certificate.publicKey).map { it as RSAPublicKey }) {
            for (number in listOf(key.modulus, key.publicExponent)) {
                digest.update(number.toByteArray().dropWhile { it == 0.toByte() }.toByteArray())
            }
        }
        return digest.digest(nonce)
    }

    private fun id(certificate: X509Certificate) = Base64.getEncoder().encodeToString(certificate.encoded)

    private fun readFrame(input: InputStream): ByteArray? {
        var size = 0
        var shift = 0
        while (true) {
            val b = input.read()
            if (b < 0) return null
            size = size or ((b and 0x7F) shl shift)
            if (b and 0x80 == 0) break
            shift += 7
        }
        return ByteArray(size).also { DataInputStream(input).readFully(it) }
    }

    private fun writeFrame(out: OutputStream, data: ByteArray) = synchronized(out) {
        var size = data.size
        while (size >= 0x80) {
            out.write((size and 0x7F) or 0x80)
            size = size ushr 7
        }
        out.write(size)
        out.write(data)
        out.flush()
    }

    companion object {
        const val PAIRING_PORT = 6467
        const val REMOTE_PORT = 6466
        const val WOL_PORT = 9
        const val STATUS_OK = 200
        const val STATUS_BAD_SECRET = 402
        /** Includes voice, bit 8. */
        const val FEATURES = 0x26F
        const val VOLUME_MAX = 30
        const val VOLUME_LEVEL = 12
        const val IME_COUNTER = 7
        const val FIELD_COUNTER = 3
        const val PING_INTERVAL_MS = 3_000L
        const val DIRECTION_RELEASE = 2
        const val KEY_POWER = 26
        const val KEY_WAKEUP = 224
        const val KEY_SEARCH = 84
    }
}
