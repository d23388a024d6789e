/*
 * Compresses request bodies in an OkHttp interceptor. Requests without a body, and those that
 * already declare a Content-Encoding, pass through unchanged.
 */
package com.elnezo.cuebiqsdk.utils

import okhttp3.Interceptor
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer
import okio.GzipSink
import okio.buffer

/**
 * Sends every request body gzip-compressed, with Content-Encoding: gzip.
 */
class GzipRequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body ?: return chain.proceed(request)
        if (request.header("Content-Encoding") != null) return chain.proceed(request)
        // use closes the GzipSink, which writes the gzip trailer into buffer; the bytes are read
        // only after that. The new body's length is the compressed length.
        val compressed = Buffer().also { buffer -> GzipSink(buffer).buffer().use { body.writeTo(it) } }
        return chain.proceed(
            request.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(request.method, compressed.readByteString().toRequestBody(body.contentType()))
                .build()
        )
    }
}
