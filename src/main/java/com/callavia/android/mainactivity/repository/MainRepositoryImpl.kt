/*
 * Fetches the app profile, the main and sections config files, recent markers, the live video
 * schedule and section feeds over HTTP GET, turning each callback-based Volley request into a
 * suspend call. Every method builds a Uri, wraps it in a VolleyGetRequest together with the
 * coroutine's continuation and a listener, and adds it to the injected RequestQueue. The coroutine
 * then stays suspended until the listener resumes it with the typed response. Calls share no
 * mutable state beyond the queue and the fixed base URL, so they can be made in any order or
 * concurrently.
 */
package com.callavia.android.mainactivity.repository

import android.annotation.SuppressLint
import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.callavia.android.config.model.LiveSchedule
import com.callavia.android.feed.model.Marker
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class MainRepositoryImpl @Inject constructor(private val requestQueue: RequestQueue) : MainRepository {

    /**
     * Has no trailing slash because every path appended to it begins with one.
     */
    private val baseUrl = "https://news-site.example/tncms/webservice/v1"

    /**
     * Suppresses the lint check that flags the extra indent on the id parameter line below; that
     * call runs unconditionally.
     */
    @SuppressLint("SuspiciousIndentation")
    override suspend fun getProfile(versionSelected: Int): String =
        suspendCoroutine { continuation ->

            val responseListener = object : Response.Listener<String> {
                override fun onResponse(response: String) {
                    continuation.resume(response)
                }
            }

            val uriBuilder = Uri.parse(baseUrl + "/app/profile").buildUpon()
                uriBuilder.appendQueryParameter("id", "YOUR_PROFILE_ID")

            // Zero means no version is requested and the parameter is left out; for example, 3
            // adds version=3 after the id parameter.
            if (versionSelected != 0)
                uriBuilder.appendQueryParameter("version", "$versionSelected")

            val uri = uriBuilder.build()
            // The continuation is handed to the request as well as being captured by the listener,
            // which resumes the suspended caller with the response body on success.
            val getRequest = VolleyGetRequest(uri, continuation, responseListener)

            requestQueue.add(getRequest)
        }

    override suspend fun getMainConfig(suffix: String): String =
        suspendCoroutine { continuation ->

            val responseListener = object : Response.Listener<String> {
                override fun onResponse(response: String) {
                    continuation.resume(response)
                }
            }

            // A suffix of abc gives the default host followed by abc/index.json; a full URL suffix
            // keeps its own scheme and host and gains /index.json.
            val configSuffix = "index.json"
            // A suffix that already holds a full URL is used without the default host
            val uriBuilder = Uri.parse(
                (if (suffix.contains("http")) "" else "https://news-site.example/") +
                        suffix + "/" + configSuffix
            ).buildUpon()
            val uri = uriBuilder.build()
            val getRequest = VolleyGetRequest(uri, continuation, responseListener)

            requestQueue.add(getRequest)
        }

    override suspend fun getSectionsConfig(suffix: String): String =
        suspendCoroutine { continuation ->

            val responseListener = object : Response.Listener<String> {
                override fun onResponse(response: String) {
                    continuation.resume(response)
                }
            }

            // Follows the same host rule as getMainConfig but appends sections/index.json, so
            // suffix abc ends in abc/sections/index.json.
            val configSuffix = "sections/index.json"
            val uriBuilder = Uri.parse(
                (if (suffix.contains("http")) "" else "https://news-site.example/") +
                        suffix + "/" + configSuffix
            ).buildUpon()
            val uri = uriBuilder.build()
            val getRequest = VolleyGetRequest(uri, continuation, responseListener)

            requestQueue.add(getRequest)
        }


    override suspend fun getRecentMarkers(authToken: String): List<Marker> =
        suspendCoroutine { continuation ->

            val responseListener = object : Response.Listener<List<Marker>> {
                override fun onResponse(response: List<Marker>) {
                    continuation.resume(response)
                }
            }

            val path = "/video/get_recent_markers"
            val uriBuilder = Uri.parse(baseUrl + path).buildUpon()
            // appendQueryParameter percent-encodes the token, so characters such as & or = in it
            // cannot break the query string.
            uriBuilder.appendQueryParameter("authtoken", authToken)
            val uri = uriBuilder.build()
            val getRequest = VolleyGetRequest(uri, continuation, responseListener)

            requestQueue.add(getRequest)
        }

    /**
     * The URL is used exactly as the caller passes it, with no base URL or parameters added;
     * parsing and rebuilding only converts it to a Uri for VolleyGetRequest.
     */
    override suspend fun getLiveVideoSchedule(url: String): List<LiveSchedule> =
        suspendCoroutine { continuation ->
            val responseListener = object : Response.Listener<List<LiveSchedule>> {
                override fun onResponse(response: List<LiveSchedule>) {
                    continuation.resume(response)
                }
            }

            val uriBuilder = Uri.parse(url).buildUpon()
            val uri = uriBuilder.build()
            val getRequest = VolleyGetRequest(uri, continuation, responseListener)

            requestQueue.add(getRequest)
        }

    /**
     * Like getLiveVideoSchedule, it takes a complete URL, but the listener resumes with the raw
     * String body instead of a parsed list.
     */
    override suspend fun getSectionFeed(url: String): String =
        suspendCoroutine { continuation ->

            val responseListener = object : Response.Listener<String> {
                override fun onResponse(response: String) {
                    continuation.resume(response)
                }
            }

            val uriBuilder = Uri.parse(url).buildUpon()
            val uri = uriBuilder.build()
            val getRequest = VolleyGetRequest(uri, continuation, responseListener)

            requestQueue.add(getRequest)
        }

}
