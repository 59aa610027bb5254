package com.gallania.app

import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** JSON over HTTP to the site and its mobile API. */
object Api {
    /**
     * The site's base address: its pages, its /api/... calls, the mobile API below [PREFIX] and the
     * web login. The one setting for the backend; tests and the start point it at the stand-in.
     */
    var site: String = System.getProperty("gallania.site") ?: "https://brickvale.example"

    const val PREFIX = "/api/mobile/v1"

    /** An unauthenticated call to the mobile API. */
    fun request(method: String, path: String, body: JSONObject? = null): JSONObject =
        send(method, site + PREFIX + path, body, null)

    /** Sends a JSON body (or none); non-2xx answers become [ApiError]. */
    fun send(method: String, url: String, body: JSONObject?, token: String?): JSONObject {
        val c = open(method, url, token)
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return answer(c)
    }

    /** Sends multipart/form-data: text fields, then one file part. */
    fun multipart(url: String, token: String?, fields: Map<String, String>, field: String, file: File, mime: String): JSONObject {
        val boundary = "----ls" + System.nanoTime()
        val c = open("POST", url, token)
        c.doOutput = true
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        c.outputStream.use { out ->
            fun line(s: String) = out.write((s + "\r\n").toByteArray())
            for ((k, v) in fields) {
                line("--$boundary"); line("Content-Disposition: form-data; name=\"$k\""); line(""); line(v)
            }
            line("--$boundary")
            line("Content-Disposition: form-data; name=\"$field\"; filename=\"${file.name}\"")
            line("Content-Type: $mime"); line("")
            file.inputStream().use { it.copyTo(out) }
            line(""); line("--$boundary--")
        }
        return answer(c)
    }

    private fun open(method: String, url: String, token: String?): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 15000
        c.readTimeout = 30000
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("User-Agent", "Android ${Build.MODEL ?: ""}".trim())
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        return c
    }

    private fun answer(c: HttpURLConnection): JSONObject {
        try {
            val code = c.responseCode
            val stream = if (code >= 400) c.errorStream else c.inputStream
            val text = stream?.use { s -> ByteArrayOutputStream().also { s.copyTo(it) }.toString("UTF-8") }.orEmpty()
            val j = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            if (code !in 200..299) {
                val msg = j.optString("message").ifEmpty { j.optString("error") }
                throw ApiError(code, msg.ifEmpty { "Something went wrong (error $code). Please try again." })
            }
            return j
        } finally {
            c.disconnect()
        }
    }
}
