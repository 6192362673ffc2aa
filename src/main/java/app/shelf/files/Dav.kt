package app.shelf.files

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.UnknownHostException
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.SNIHostName
import javax.net.ssl.SNIServerName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

// Клиент WebDAV на голом сокете.
class Dav(
    url: String,
    private val user: String,
    password: String,
    internal val pin: String = "",
) {
    // Отпечаток сертификата, не прошедшего проверку при последнем рукопожатии.
    @Volatile
    internal var untrusted: String? = null

    // Листинг папки одним PROPFIND; второе значение — свободное место на сервере.
    fun list(path: String): Pair<List<RemoteEntry>, Long?> {
        val href = hrefOf(path, directory = true)
        val headers = mapOf("Depth" to "1", "Content-Type" to "application/xml")
        val body = ("""<?xml version="1.0"?><d:propfind xmlns:d="DAV:"><d:prop>""" +
            "<d:resourcetype/><d:getcontentlength/><d:getlastmodified/>" +
            "<d:quota-available-bytes/>" +
            "</d:prop></d:propfind>").toByteArray()
        val xml = send("PROPFIND", href, headers, body)

        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = true
        runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        val doc = factory.newDocumentBuilder().parse(ByteArrayInputStream(xml))

        // В ответе есть и сама папка: из её записи берём свободное место.
        val out = arrayListOf<RemoteEntry>()
        val prefix = URLDecoder.decode(base.rawPath.trimEnd('/') + "/", "UTF-8")
        val self = decodePath(href)
        var free: Long? = null
        val list = doc.getElementsByTagNameNS("DAV:", "response")

        for (i in 0 until list.length) {
            val n = list.item(i) as Element
            val r = text(n, "href") ?: continue
            val p = decodePath(URI(r.replace(" ", "%20")).rawPath)
            if (p.trimEnd('/') == self.trimEnd('/')) {
                text(n, "quota-available-bytes")?.toLongOrNull()?.let { free = it }
                continue
            }
            if (!p.startsWith(prefix)) continue
            val name = p.removePrefix(prefix).trim('/')
            if (name.isEmpty()) continue // это сам каталог
            var modified = 0L
            text(n, "getlastmodified")?.let {
                runCatching {
                    // Дата не разобралась — остаётся 0, листинг не падает.
                    val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                        .apply { timeZone = TimeZone.getTimeZone("GMT") }
                    modified = format.parse(it).time / 1000
                }
            }
            out += RemoteEntry(
                name.substringAfterLast('/'), name,
                n.getElementsByTagNameNS("DAV:", "collection").length > 0,
                text(n, "getcontentlength")?.toLongOrNull() ?: 0L, modified,
            )
        }
        return out to free
    }

    private fun text(n: Element, tag: String) =
        n.getElementsByTagNameNS("DAV:", tag).item(0)?.textContent?.trim()

    private fun decodePath(raw: String) =
        URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8")

    // Один элемент по пути или null, если его нет.
    fun stat(path: String): RemoteEntry? =
        try { list(path.substringBeforeLast('/', "")).first.firstOrNull { it.path == path } }
        catch (e: DavException) { if (e.message == "Не найдено на сервере") null else throw e }

    // Качает во временный файл и после проверки длины переименовывает его в dest.
    fun download(path: String, dest: File, progress: (Long) -> Unit = {}) {
        val r = request("GET", hrefOf(path))
        expect(r, 200)
        val tmp = File(dest.path + ".shelf-part")
        try {
            dest.parentFile?.mkdirs()
            try {
                r.body.use { input ->
                    tmp.outputStream().use { out ->
                        val buf = ByteArray(1 shl 18)
                        var got = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            got += n
                            progress(got)
                        }
                    }
                }
                val want = r.headers["content-length"]?.toLongOrNull()
                if (want != null && tmp.length() != want) throw DavException("Загрузка оборвалась")
                if (dest.exists()) dest.delete()
                if (!tmp.renameTo(dest)) throw DavException("Не удалось сохранить файл")
            } catch (e: IOException) {
                throw if (e is DavException) e else DavException("Нет связи с сервером")
            }
        } finally { tmp.delete(); r.close() }
    }

    fun mkdir(path: String) {
        send("MKCOL", hrefOf(path, directory = true))
    }

    // Создаёт все недостающие сегменты пути; уже существующие пропускает.
    fun mkdirs(path: String) {
        var cur = ""
        for (seg in path.split('/').filter { it.isNotEmpty() }) {
            cur += if (cur.isEmpty()) seg else "/$seg"
            try { mkdir(cur) } catch (e: DavException) {
                if (e.message?.startsWith("Папка уже есть") != true) throw e
            }
        }
    }

    fun delete(path: String) {
        send("DELETE", hrefOf(path), ok = intArrayOf(200, 204, 404))
    }

    fun move(from: String, to: String) {
        // Destination — полный URL на том же хосте.
        val dst = URI(base.scheme, null, base.host, base.port, null, null, null)
            .toString().trimEnd('/') + hrefOf(to)
        send("MOVE", hrefOf(from), mapOf("Destination" to dst, "Overwrite" to "T"))
    }

    // Сначала во временное имя, затем MOVE на место.
    fun upload(file: File, path: String, mtime: Long, progress: (Long) -> Unit = {}) {
        val tmp = "$path.shelf-part"
        val r = request("PUT", hrefOf(tmp), mapOf("X-OC-Mtime" to mtime.toString()), file = file, progress = progress)
        // Тело ответа дочитываем до проверки статуса.
        try { r.body.readBytes(); expect(r, 200, 201, 204) } finally { r.close() }

        try { move(tmp, path) } catch (e: Exception) {
            // Перенос не удался — пробуем убрать временный файл.
            runCatching { delete(tmp) }
            throw e
        }
    }

    fun check(): Long? = list("").second

    // Доверие по пину (SHA-256 сертификата) или по обычной цепочке.
    private val sslContext by lazy {
        val tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tm.init(null as KeyStore?)
        val base = tm.trustManagers.filterIsInstance<X509TrustManager>().first()
        SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(object : X509TrustManager {
                override fun getAcceptedIssuers(): Array<X509Certificate> = base.acceptedIssuers

                override fun checkClientTrusted(c: Array<X509Certificate>, a: String) {
                    base.checkClientTrusted(c, a)
                }
                override fun checkServerTrusted(c: Array<X509Certificate>, a: String) {
                    // Отпечаток отказанного сертификата уходит в исключение.
                    val fp = fingerprint(c[0])
                    if (pin.isNotEmpty()) {
                        if (fp != pin.lowercase()) {
                            untrusted = fp
                            throw CertificateException("pin")
                        }
                        return // отпечаток сошёлся — цепочку по CA не проверяем
                    }
                    try {
                        base.checkServerTrusted(c, a) // иначе обычная проверка по цепочке
                    } catch (e: CertificateException) {
                        untrusted = fp
                        throw e
                    }
                }
            }), null)
        }
    }

    private fun fingerprint(c: X509Certificate) =
        MessageDigest.getInstance("SHA-256").digest(c.encoded)
            .joinToString("") { "%02x".format(it) }


    // ---------- Транспорт ----------

    private val base = URI(if (url.endsWith("/")) url else "$url/")
    private val auth = "Basic " + Base64.getEncoder()
        .encodeToString("$user:$password".toByteArray())
    private val secure = base.scheme == "https"
    private val port = if (base.port > 0) base.port else if (secure) 443 else 80

    // Путь на сервере: базовый путь и закодированные сегменты.
    fun hrefOf(path: String, directory: Boolean = false): String {
        val joined = path.split('/').filter { it.isNotEmpty() }.joinToString("/") { encode(it) }
        val out = base.rawPath.trimEnd('/') + "/" + joined
        return out + if (directory && joined.isNotEmpty()) "/" else ""
    }

    // Кодирует сегмент пути; пробел — как %20, а не +.
    private fun encode(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private fun connect(): Socket {
        val s = try {
            if (secure) (sslContext.socketFactory.createSocket() as SSLSocket).also {
                // При пине достаточно совпадения отпечатка, имя хоста не проверяем.
                if (pin.isEmpty()) {
                    val sp = it.sslParameters
                    sp.endpointIdentificationAlgorithm = "HTTPS"
                    it.sslParameters = sp // геттер отдаёт копию
                }
            } else Socket()
        } catch (e: Exception) { throw DavException("Нет связи с сервером") }
        try {
            s.connect(InetSocketAddress(base.host, port), 10_000)
            s.soTimeout = 60_000
            s.tcpNoDelay = true
            if (s is SSLSocket) {
                val sp = s.sslParameters
                sp.serverNames = listOf<SNIServerName>(SNIHostName(base.host))
                s.sslParameters = sp
                s.startHandshake()
            }
            return s
        } catch (e: Exception) {
            runCatching { s.close() }
            // Отпечаток запомнен — рукопожатие сорвалось на непроверенном сертификате.
            val fp = untrusted
            if (fp != null) {
                untrusted = null
                throw DavException("Сертификат сервера не подтверждён", fp)
            }
            throw when (e) {
                is UnknownHostException -> DavException("Сервер с таким адресом не найден")
                is java.net.SocketTimeoutException,
                is java.net.ConnectException -> DavException("Сервер не отвечает")
                else -> DavException("Нет связи с сервером")
            }
        }
    }

    private fun request(
        method: String, href: String,
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null, file: File? = null, from: Long = 0L,
        progress: (Long) -> Unit = {},
    ): Response {
        val s = connect()
        try {
            val len = file?.let { it.length() - from } ?: (body?.size ?: 0).toLong()
            val o = BufferedOutputStream(s.getOutputStream(), 1 shl 16)
            val port = if (base.port > 0) ":${base.port}" else ""
            val req = StringBuilder("$method $href HTTP/1.1\r\n")
                .append("Host: ${base.host}$port\r\n")
                .append("Authorization: $auth\r\n")
                .append("Connection: close\r\n")
                .append("User-Agent: Shelf\r\n")
            headers.forEach { (k, v) -> req.append("$k: $v\r\n") }
            if (body != null || file != null || method == "PUT") // пустой файл — это тоже PUT
                req.append("Content-Length: $len\r\n")
            req.append("\r\n")
            o.write(req.toString().toByteArray())
            // Файл шлём с позиции from, сообщая о прогрессе.
            body?.let { o.write(it) }
            if (file != null) file.inputStream().use { i ->
                i.channel.position(from)
                val b = ByteArray(1 shl 18)
                var done = 0L
                while (true) {
                    val n = i.read(b)
                    if (n < 0) break
                    o.write(b, 0, n)
                    done += n
                    progress(done)
                }
            }
            o.flush()

            val i = BufferedInputStream(s.getInputStream(), 1 shl 16)
            val status = line(i).split(' ').getOrNull(1)?.toIntOrNull()
                ?: throw DavException("Странный ответ сервера")
            val got = HashMap<String, String>()
            while (true) {
                val h = line(i); if (h.isEmpty()) break
                val c = h.indexOf(':'); if (c > 0) got[h.substring(0, c).lowercase()] = h.substring(c + 1).trim()
            }
            val raw = when {
                method == "HEAD" || status == 204 || status == 304 -> ByteArrayInputStream(ByteArray(0))
                got["transfer-encoding"]?.contains("chunked") == true -> Chunked(i)
                got["content-length"] != null -> Limited(i, got["content-length"]!!.toLong())
                else -> i // длина неизвестна: тянем до конца соединения
            }
            return Response(status, got, raw) { runCatching { s.close() } }
        } catch (e: Exception) {
            runCatching { s.close() }
            throw when (e) {
                is DavException -> e
                is java.net.SocketTimeoutException -> DavException("Сервер не отвечает")
                else -> DavException("Нет связи с сервером")
            }
        }
    }

    private fun line(i: BufferedInputStream): String {
        val b = StringBuilder()
        while (true) {
            val c = i.read()
            if (c < 0) throw DavException("Нет связи с сервером")
            if (c == '\n'.code) break
            b.append(c.toChar())
        }
        return b.toString().trimEnd('\r')
    }

    private fun send(
        method: String, href: String,
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null, ok: IntArray = intArrayOf(200, 201, 204, 207),
    ): ByteArray {
        var path = href
        repeat(3) {
            val r = request(method, path, headers, body)
            // Переходим по перенаправлению, не больше трёх раз.
            val loc = r.headers["location"]
            if (r.status in listOf(301, 302, 307, 308) && loc != null) {
                path = URI(loc).rawPath
                r.close()
                return@repeat
            }
            try { return expect(r, *ok).body.readBytes() } finally { r.close() }
        }
        throw DavException("Сервер перенаправляет слишком много раз")
    }

    private fun expect(r: Response, vararg ok: Int): Response {
        if (r.status in ok) return r
        val e = explain(r.status); r.close(); throw e
    }

    private fun explain(code: Int) = DavException(when (code) {
        401 -> "Неверный логин или пароль"
        403 -> "Сервер не разрешил это действие"
        404 -> "Не найдено на сервере"
        405, 409 -> "Папка уже есть или нет родительской папки"
        423 -> "Файл на сервере занят"
        413, 507 -> "На сервере не хватает места"
        else -> "Сервер ответил $code"
    })
}

private class Limited(private val input: InputStream, private var left: Long) : InputStream() {
    override fun read(): Int {
        if (left <= 0) return -1
        val n = input.read()
        if (n >= 0) left--
        return n
    }
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (left <= 0) return -1
        val n = input.read(b, off, minOf(len.toLong(), left).toInt())
        if (n > 0) left -= n
        return n
    }
}

private class Chunked(private val input: InputStream) : InputStream() {
    private var left = 0L
    private var done = false

    private fun next() {
        val b = StringBuilder()
        while (true) {
            val c = input.read()
            // The stream ending before the last, empty chunk means the connection dropped.
            if (c < 0) throw DavException("Нет связи с сервером")
            if (c == '\n'.code) break
            if (c != '\r'.code) b.append(c.toChar())
        }
        // Размер куска шестнадцатеричный; расширения после ';' отбрасываем.
        left = b.toString().substringBefore(';').trim().toLongOrNull(16) ?: 0
        if (left == 0L) done = true
    }

    override fun read(): Int {
        val b = ByteArray(1); return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xFF
    }
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (done) return -1
        if (left == 0L) { next(); if (done) return -1 }
        val n = input.read(b, off, minOf(len.toLong(), left).toInt())
        if (n < 0) throw DavException("Нет связи с сервером")
        if (n > 0) {
            left -= n
            if (left == 0L) { input.read(); input.read() } // хвостовой \r\n
        }
        return n
    }
}
