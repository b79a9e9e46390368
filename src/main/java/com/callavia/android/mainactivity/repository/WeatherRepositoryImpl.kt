/*
 * Fetches hourly and daily weather forecasts for a zip code from one forecast endpoint. Each
 * method suspends via suspendCoroutine, queues a VolleyGetRequest that carries the continuation,
 * and resumes with the list the listener receives. The two calls differ only in their query
 * parameters: type, period and, for daily, an added vendor. They share only the request queue and
 * base URL.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class WeatherRepositoryImpl @Inject constructor(private val requestQueue: RequestQueue) :
    WeatherRepository {

    private val baseUrl = "https://news-site.example/tncms/webservice/v1"
    /**
     * The zip code is passed as given; appendQueryParameter encodes it but nothing here checks its
     * format or emptiness.
     */
    override suspend fun getHourlyWeather(zipcode: String): List<HourlyWeather> =
        suspendCoroutine { continuation ->

            val responseListener = object : Response.Listener<List<HourlyWeather>> {
                override fun onResponse(response: List<HourlyWeather>) {
                    continuation.resume(response)
                }
            }

            val path = "/weather/forecast"
            val uriBuilder = Uri.parse(baseUrl + path).buildUpon()
            uriBuilder.appendQueryParameter("type", "hourly")
            // The hourly request asks for period 48, while the daily one below asks for 7, each
            // paired with its own type value.
            uriBuilder.appendQueryParameter("period", "48")
            uriBuilder.appendQueryParameter("zipcode", zipcode)
            val uri = uriBuilder.build()
            val getRequest = VolleyGetRequest(uri, continuation, responseListener)

            requestQueue.add(getRequest)
        }

    override suspend fun getDailyWeather(zipcode: String): List<DailyWeather> =
        suspendCoroutine { continuation ->

            val responseListener = object : Response.Listener<List<DailyWeather>> {
                override fun onResponse(response: List<DailyWeather>) {
                    continuation.resume(response)
                }
            }

            val path = "/weather/forecast"
            val uriBuilder = Uri.parse(baseUrl + path).buildUpon()
            // Only the daily request names a vendor; the hourly request sends no vendor parameter.
            uriBuilder.appendQueryParameter("vendor", "noaa")
            uriBuilder.appendQueryParameter("type", "daily")
            uriBuilder.appendQueryParameter("period", "7")
            uriBuilder.appendQueryParameter("zipcode", zipcode)
            val uri = uriBuilder.build()
            val getRequest = VolleyGetRequest(uri, continuation, responseListener)

            requestQueue.add(getRequest)
        }
}
