/*
 * Runs every repository call once against a configurable server and prints each result, with no
 * assertions. newsSiteQueue builds one Volley queue whose network stack rewrites the news site's
 * prefix to the chosen server. All three repositories share that queue, and the suspending calls
 * run one after another in the order written. The notification calls form a sequence: the token
 * registered and subscribed as token-1 is refreshed to token-2, and its topics are read again.
 */
package com.callavia.android

import com.android.volley.ExecutorDelivery
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache
import com.callavia.android.mainactivity.repository.MainRepositoryImpl
import com.callavia.android.mainactivity.repository.NotificationRepositoryImpl
import com.callavia.android.mainactivity.repository.WeatherRepositoryImpl
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A started queue whose requests to https://news-site.example go to [site] instead. It delivers on
 * a thread of its own, since Robolectric's main looper doesn't run while runBlocking waits.
 */
fun newsSiteQueue(site: String): RequestQueue {
    val stack = HurlStack({ url -> url.replace("https://news-site.example", site) }, null)
    // NoCache makes every call reach the server, and a single network thread keeps requests in the
    // order they were queued.
    return RequestQueue(NoCache(), BasicNetwork(stack), 1, ExecutorDelivery(Executors.newSingleThreadExecutor()))
        .apply { start() }
}

/** Calls every job against the news site's stand-in: mvn -B test -Dtest=Example [-Dsite=URL]. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking {
        val queue = newsSiteQueue(System.getProperty("site") ?: "http://127.0.0.1:8080")
        val main = MainRepositoryImpl(queue)
        val notifications = NotificationRepositoryImpl(queue)
        val weather = WeatherRepositoryImpl(queue)
        // Full URLs are built on the same prefix so that the stack rewrites them too.
        val site = "https://news-site.example"
        println("profile, newest: " + main.getProfile(0))
        println("profile, version 1: " + main.getProfile(1))
        println("main config: " + main.getMainConfig("news"))
        println("sections config: " + main.getSectionsConfig("$site/news"))
        println("section feed: " + main.getSectionFeed("$site/news/feed.json"))
        println("recent markers: " + main.getRecentMarkers("reader-token"))
        println("live schedule: " + main.getLiveVideoSchedule("$site/video/live.json"))
        println("register: " + notifications.registerFirebaseToken("token-1"))
        println("follow local: " + notifications.subscribe("token-1", "local"))
        println("follow sports: " + notifications.subscribe("token-1", "sports"))
        println("topics: " + notifications.getSubscribedTopics("token-1"))
        println("unfollow local: " + notifications.unsubscribe("token-1", "local"))
        println("refresh token: " + notifications.updateFirebaseToken("token-1", "token-2"))
        println("topics: " + notifications.getSubscribedTopics("token-2"))
        println("hourly weather: " + weather.getHourlyWeather("10001"))
        println("daily weather: " + weather.getDailyWeather("10001"))
        queue.stop()
    }
}
