/*
 * Turns a Volley GET into a result for a coroutine. Volley runs parseNetworkResponse on its
 * network thread, which decodes the body into T or produces a ParseError. A success then goes to
 * deliverResponse on the queue's delivery thread and on to the listener. Any error, the ParseError
 * included, goes to the error listener, which resumes the continuation with it.
 */
package com.callavia.android.utilities.network

import android.net.Uri
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.nio.charset.Charset
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/**
 * A GET on [uri] whose body reaches [listener] as T: the text itself when T is String, else T read
 * from JSON. T is the type argument of the listener's Response.Listener interface. A failure
 * resumes [continuation] with the error; a success goes through the listener alone.
 */
class VolleyGetRequest<T>(
    uri: Uri,
    continuation: Continuation<T>,
    private val listener: Response.Listener<T>
) : Request<T>(Method.GET, uri.toString(), Response.ErrorListener { continuation.resumeWithException(it) }) {

    // Type erasure hides T at runtime, so it is read from the listener's class. The first call
    // throws NoSuchElementException unless that class directly implements Response.Listener with
    // its type argument written out.
    private val type: Type = listener.javaClass.genericInterfaces.filterIsInstance<ParameterizedType>()
        .first { it.rawType == Response.Listener::class.java }.actualTypeArguments[0]

    override fun parseNetworkResponse(response: NetworkResponse): Response<T> {
        val text = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")))
        return try {
            @Suppress("UNCHECKED_CAST")
            val result = if (type == String::class.java) text as T
            else gson.fromJson<T>(text, type) ?: throw JsonParseException("empty body")
            Response.success(result, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: RuntimeException) {
            Response.error(ParseError(e))
        }
    }

    override fun deliverResponse(response: T) = listener.onResponse(response)

    private companion object {
        /** Gson is thread-safe, so every request shares one. */
        val gson = Gson()
    }
}
