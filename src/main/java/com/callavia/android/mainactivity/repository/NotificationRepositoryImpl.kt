/*
 * Registers and refreshes a Firebase messaging token with a notification web service, lists the
 * topics a token is subscribed to, and subscribes or unsubscribes it from topics. Every method
 * calls the same endpoint, and the action query parameter selects the operation. Each request also
 * carries the token values and the same fixed profile parameter. Each call builds its Uri, passes
 * it with the coroutine's continuation and a listener to a VolleyGetRequest on the injected
 * RequestQueue, and suspends until the listener resumes with a Boolean or a topic list.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.callavia.android.config.model.NotificationTopic
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class NotificationRepositoryImpl @Inject constructor(private val requestQueue: RequestQueue) : NotificationRepository {

    /**
     * All five operations share this single path and differ only in their query parameters.
     */
    private val baseUrl = "https://news-site.example/tncms/webservice/v1/app/notification"
    /**
     * Sends action=register with the new token; the Boolean the request yields is returned as is.
     */
    override suspend fun registerFirebaseToken(token: String): Boolean =
        suspendCoroutine { continuation ->
            val responseListener = object : Response.Listener<Boolean> {
                override fun onResponse(response: Boolean) {
                    continuation.resume(response)
                }
            }
            val uriBuilder = Uri.parse(baseUrl).buildUpon()
            uriBuilder.appendQueryParameter("action", "register")
            uriBuilder.appendQueryParameter("token", token)
            uriBuilder.appendQueryParameter("profile", "YOUR_PROFILE_ID")

            val uri = uriBuilder.build()
            val getRequest = VolleyGetRequest(uri, continuation, responseListener)

            requestQueue.add(getRequest)
        }

    /**
     * Both the old and the new token go into the query, so the service can match the earlier
     * registration and replace it.
     */
    override suspend fun updateFirebaseToken(oldToken: String, newToken: String): Boolean =
        suspendCoroutine { continuation ->
            val responseListener = object : Response.Listener<Boolean> {
                override fun onResponse(response: Boolean) {
                    continuation.resume(response)
                }
            }
            val uriBuilder = Uri.parse(baseUrl).buildUpon()
            uriBuilder.appendQueryParameter("action", "token_refresh")
            uriBuilder.appendQueryParameter("old_token", oldToken)
            uriBuilder.appendQueryParameter("new_token", newToken)
            uriBuilder.appendQueryParameter("profile", "YOUR_PROFILE_ID")

            val uri = uriBuilder.build()
            val getRequest = VolleyGetRequest(uri, continuation, responseListener)

            requestQueue.add(getRequest)
        }

    override suspend fun getSubscribedTopics(token: String): List<NotificationTopic> =
        suspendCoroutine { continuation ->
            val responseListener = object : Response.Listener<List<NotificationTopic>> {
                override fun onResponse(response: List<NotificationTopic>) {
                    continuation.resume(response)
                }
            }
            val uriBuilder = Uri.parse(baseUrl).buildUpon()
            uriBuilder.appendQueryParameter("action", "topics")
            uriBuilder.appendQueryParameter("token", token)
            // The current time in milliseconds changes between calls, so each topics request has a
            // distinct URL. A response that Volley cached under an earlier URL is therefore not
            // reused, and the subscription list is fetched fresh.
            uriBuilder.appendQueryParameter("timestamp", System.currentTimeMillis().toString())
            uriBuilder.appendQueryParameter("profile", "YOUR_PROFILE_ID")

            val uri = uriBuilder.build()
            val getRequest = VolleyGetRequest(uri, continuation, responseListener)

            requestQueue.add(getRequest)
        }

    /**
     * The query is identical to unsubscribe's except for the action value; topicId is
     * percent-encoded like the token.
     */
    override suspend fun subscribe(token: String, topicId: String): Boolean =
        suspendCoroutine { continuation ->
            val responseListener = object : Response.Listener<Boolean> {
                override fun onResponse(response: Boolean) {
                    continuation.resume(response)
                }
            }

            val uriBuilder = Uri.parse(baseUrl).buildUpon()
            uriBuilder.appendQueryParameter("action", "subscribe")

            uriBuilder.appendQueryParameter("token", token)
            uriBuilder.appendQueryParameter("topic", topicId)
            uriBuilder.appendQueryParameter("profile", "YOUR_PROFILE_ID")

            val uri = uriBuilder.build()
            val getRequest = VolleyGetRequest(uri, continuation, responseListener)

            requestQueue.add(getRequest)
        }

    /**
     * Mirrors subscribe, differing only in action=unsubscribe; the Boolean comes straight from the
     * request's listener.
     */
    override suspend fun unsubscribe(token: String, topicId: String): Boolean =
        suspendCoroutine { continuation ->

            val responseListener = object : Response.Listener<Boolean> {
                override fun onResponse(response: Boolean) {
                    continuation.resume(response)
                }
            }

            val uriBuilder = Uri.parse(baseUrl).buildUpon()

            uriBuilder.appendQueryParameter("action", "unsubscribe")
            uriBuilder.appendQueryParameter("token", token)
            uriBuilder.appendQueryParameter("topic", topicId)
            uriBuilder.appendQueryParameter("profile", "YOUR_PROFILE_ID")

            val uri = uriBuilder.build()
            val getRequest = VolleyGetRequest(uri, continuation, responseListener)

            requestQueue.add(getRequest)
        }
}
