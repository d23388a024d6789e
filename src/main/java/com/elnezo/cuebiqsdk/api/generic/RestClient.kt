/*
 * Wraps OkHttp behind small request and response types, so callers send an HttpRequest and get
 * back a QTry. Both clients convert the request with toOkHttp and the response with toResult.
 * toResult closes the response and turns codes from 400 on into httpStatus errors. The sync client
 * also turns thrown exceptions into failures, and the async one reports IOExceptions from
 * onFailure. apiUrl builds URLs against current.apiBaseUrl, and postJson serializes with
 * current.jsonParser before posting.
 */
package com.elnezo.cuebiqsdk.api.generic

import com.elnezo.cuebiqsdk.current
import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.net.URL
import java.net.URLEncoder

enum class StandardMediaType(val value: String) { APPLICATION_JSON("application/json") }

sealed class HttpHeader(val name: String, val value: String) {
    class Accept(mediaType: StandardMediaType) : HttpHeader("Accept", mediaType.value)
    class ContentType(mediaType: StandardMediaType) : HttpHeader("Content-Type", mediaType.value)
    class IfNoneMatch(eTag: String) : HttpHeader("If-None-Match", eTag)
}

/**
 * headers defaults to current.defaultHeaders(), evaluated each time a request is built without
 * them. Passing headers replaces that set instead of adding to it.
 */
data class HttpRequest(
    val url: URL,
    val method: String = "GET",
    val body: String? = null,
    val headers: Set<HttpHeader> = current.defaultHeaders()
)

/**
 * body is an empty string when the response had none.
 */
data class HttpResponse(val code: Int, val body: String)

/**
 * A URL on the SDK server: path and query parameters (null values left out).
 */
fun apiUrl(path: String, vararg query: Pair<String, String?>): URL = URL(
    current.apiBaseUrl(),
    path + query.filter { it.second != null }
        .joinToString("&", prefix = "?") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
)

/**
 * Answers from 400 on are failures; so are requests that get no answer.
 */
interface SyncRestClient {
    fun execute(request: HttpRequest): QTry<HttpResponse, ElnezoError>
}

interface AsyncRestClient {
    /**
     * OkHttp calls the callback on its own dispatcher thread, not on the caller's.
     */
    fun execute(request: HttpRequest, callback: (QTry<HttpResponse, ElnezoError>) -> Unit)
}

/**
 * method and body pass through unchanged. The body is encoded with no media type, so a
 * Content-Type must come from headers. OkHttp throws here for a GET with a body or a POST without
 * one.
 */
private fun HttpRequest.toOkHttp(): Request = Request.Builder()
    .url(url)
    .apply { headers.forEach { header(it.name, it.value) } }
    .method(method, body?.toRequestBody())
    .build()

/**
 * use closes the response and its body once the result is built, so the body must be read inside
 * this block.
 */
private fun Response.toResult(): QTry<HttpResponse, ElnezoError> = use {
    // A failure keeps only the status code; the error body is dropped. Codes below 400, 304
    // included, count as success.
    if (code >= 400) QTry.failure(ElnezoError.httpStatus(code)) else QTry.success(HttpResponse(code, body?.string() ?: ""))
}

/**
 * execute blocks the calling thread. QTry.catching turns exceptions from the call, IOException
 * included, into ElnezoError.generic failures.
 */
class SyncRestClientStandard(private val okHttpClient: OkHttpClient) : SyncRestClient {
    override fun execute(request: HttpRequest) =
        QTry.catching { okHttpClient.newCall(request.toOkHttp()).execute() }.flatMap { it.toResult() }
}

class AsyncRestClientStandard(private val okHttpClient: OkHttpClient) : AsyncRestClient {
    override fun execute(request: HttpRequest, callback: (QTry<HttpResponse, ElnezoError>) -> Unit) {
        okHttpClient.newCall(request.toOkHttp()).enqueue(object : Callback {
            // Only IOExceptions arrive here, wrapped with ElnezoError.generic.
            override fun onFailure(call: Call, e: IOException) = callback(QTry.failure(ElnezoError.generic(e)))
            override fun onResponse(call: Call, response: Response) = callback(response.toResult())
        })
    }
}

/**
 * POSTs value as JSON through the client.
 */
fun <T> SyncRestClient.postJson(url: URL, value: T, classType: Class<T>): QTry<HttpResponse, ElnezoError> =
    current.jsonParser().fromObjectToJson(value, classType).flatMap { execute(HttpRequest(url, "POST", it)) }
