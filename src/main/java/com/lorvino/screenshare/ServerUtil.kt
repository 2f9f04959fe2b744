/*
 * Normalizes a typed server address into a WebSocket URL, an HTTP URL or a display label, all
 * built from one parse into an SSL flag, a host and a path. Any of the three returns null when no
 * host remains after the scheme and slashes are stripped.
 */
package com.lorvino.screenshare

object ServerUtil {
    private val IPV4 = Regex("""\d{1,3}(\.\d{1,3}){3}""")

    private data class Parts(val ssl: Boolean, val host: String, val path: String)

    /**
     * 解析并规整用户输入，拆分出 ssl、host 与 path。
     *
     * 返回 null 表示输入格式不合法。
     */
    private fun parse(input: String): Parts? {
        var s = input.trim().trim('/').trim()
        if (s.isEmpty()) return null

        var ssl = false
        val lower = s.lowercase()
        if (lower.startsWith("wss://")) {
            ssl = true
            s = s.substring(6)
        } else if (lower.startsWith("https://")) {
            ssl = true
            s = s.substring(8)
        } else if (lower.startsWith("ws://")) {
            s = s.substring(5)
        } else if (lower.startsWith("http://")) {
            s = s.substring(7)
        }

        s = s.trim().trim('/').trim()
        if (s.isEmpty()) return null
        val slash = s.indexOf('/')
        val host: String
        val path: String
        if (slash < 0) {
            host = s
            path = "/"
        } else {
            host = s.substring(0, slash)
            val rest = s.substring(slash + 1)
            path = "/" + rest.trim('/') + "/"
        }
        if (host.isEmpty()) return null

        val effectiveHost = if (!host.contains(':') && IPV4.matches(host) && path == "/") {
            "$host:8080"
        } else {
            host
        }
        return Parts(ssl, effectiveHost, path)
    }

    fun wsUrl(input: String): String? {
        val p = parse(input) ?: return null
        val scheme = if (p.ssl) "wss://" else "ws://"
        val wsPath = if (p.path == "/") "/" else p.path + ""
        return scheme + p.host + wsPath
    }

    fun httpUrl(input: String): String? {
        val p = parse(input) ?: return null
        val scheme = if (p.ssl) "https://" else "http://"
        return scheme + p.host + p.path
    }

    fun display(input: String): String? {
        val p = parse(input) ?: return null
        return p.host + (if (p.path == "/") "" else p.path)
    }
}
