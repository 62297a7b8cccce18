// STAND-IN (stubs/): a small HTTP/1.1 server on 127.0.0.1 standing for the container registry
// (registry-1.docker.io blobs, auth.docker.io tokens) that the runtime installer downloads from.
// It serves only files the run itself made; a run points RuntimeManager.spec at it.
package app.zendanix.stubs

import app.zendanix.runtime.RuntimeChecksum
import app.zendanix.runtime.RuntimeInstaller
import app.zendanix.runtime.RuntimePin
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class LocalRegistryServer : Closeable {
    private val server = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
    private val files = ConcurrentHashMap<String, ByteArray>()

    /** Paths asked for, in order (query strings left out). */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val port: Int get() = server.localPort

    fun url(path: String): String = "http://127.0.0.1:$port$path"

    /** Serves [body] at [path] (the path part of the URL, no query). */
    fun put(path: String, body: ByteArray) {
        files[path] = body
    }

    /**
     * Serves [blob] the way the registry serves the pinned one (an anonymous token at `/token`,
     * the blob at `/v2/library/debian/blobs/sha256:<digest>`) and returns the pinned spec with this
     * server's URLs and the blob's own size and sha256.
     */
    fun serveRootfs(blob: ByteArray): RuntimeInstaller.RootfsSpec {
        val sha = RuntimeChecksum.sha256Hex(blob.inputStream())
        put("/token", """{"token":"stand-in-token","expires_in":300}""".toByteArray())
        put("/v2/library/debian/blobs/sha256:$sha", blob)
        return RuntimePin.spec.copy(
            url = url("/v2/library/debian/blobs/sha256:$sha"),
            sha256 = sha,
            sizeBytes = blob.size.toLong(),
            tokenUrl = url("/token?service=registry.docker.io&scope=repository:library/debian:pull"),
        )
    }

    private val acceptor = thread(isDaemon = true, name = "local-registry") {
        while (!server.isClosed) {
            val socket = runCatching { server.accept() }.getOrNull() ?: break
            thread(isDaemon = true) { socket.use { answer(it) } }
        }
    }

    private fun answer(socket: Socket) {
        val input = BufferedInputStream(socket.getInputStream())
        val requestLine = readLine(input) ?: return
        while (true) {
            val header = readLine(input) ?: return
            if (header.isEmpty()) break
        }
        val parts = requestLine.split(' ')
        val path = parts.getOrNull(1)?.substringBefore('?') ?: "/"
        requests += path
        val body = if (parts.firstOrNull() == "GET") files[path] else null
        val out = socket.getOutputStream()
        val head = if (body != null) {
            "HTTP/1.1 200 OK\r\nContent-Length: ${body.size}\r\nContent-Type: application/octet-stream\r\n"
        } else {
            "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n"
        }
        out.write((head + "Connection: close\r\n\r\n").toByteArray())
        if (body != null) out.write(body)
        out.flush()
    }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (line.isEmpty()) null else line.toString()
            if (c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }

    override fun close() {
        server.close()
    }
}
