/*
 * Pins the exact request each repository method sends and the value it returns, against a
 * MockWebServer reached through the same rewriting queue that Example uses. Each test enqueues a
 * canned body, runs the suspending call inside runBlocking, and then takes the recorded request to
 * compare its path and query. The last test checks that an error status and an undecodable body
 * both come back as thrown Volley errors.
 */
package com.callavia.android

import com.android.volley.ParseError
import com.android.volley.ServerError
import com.callavia.android.config.model.LiveSchedule
import com.callavia.android.config.model.NotificationTopic
import com.callavia.android.feed.model.Marker
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import com.callavia.android.mainactivity.repository.MainRepositoryImpl
import com.callavia.android.mainactivity.repository.NotificationRepositoryImpl
import com.callavia.android.mainactivity.repository.WeatherRepositoryImpl
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    /**
     * JUnit builds a new instance for every test, so each test gets a fresh server, queue and
     * repositories, which stop tears down.
     */
    private val server = MockWebServer().apply { start() }
    private val queue = newsSiteQueue(server.url("").toString().trimEnd('/'))
    private val main = MainRepositoryImpl(queue)
    private val notifications = NotificationRepositoryImpl(queue)
    private val weather = WeatherRepositoryImpl(queue)
    private val v1 = "/tncms/webservice/v1"
    /**
     * Every notification action is a query on this one path, so each test appends its action name
     * after action=.
     */
    private val notification = "$v1/app/notification?action="

    @After
    fun stop() {
        queue.stop()
        server.shutdown()
    }

    /** Serves [body] to [call], asserts the path and query that the server got, returns the result. */
    private fun <T> served(path: String, body: String, call: suspend () -> T): T {
        server.enqueue(MockResponse().setBody(body))
        // takeRequest blocks until a request has arrived. The path it reports includes the query
        // string, so the comparison also checks the parameters and their encoding.
        return runBlocking { call() }.also { assertEquals(path, server.takeRequest().path) }
    }

    @Test
    fun profileSendsAVersionOnlyWhenOneIsChosen() {
        // A version of 0 leaves the version parameter out, while 3 adds version=3.
        assertEquals("{}", served("$v1/app/profile?id=YOUR_PROFILE_ID", "{}") { main.getProfile(0) })
        served("$v1/app/profile?id=YOUR_PROFILE_ID&version=3", "{}") { main.getProfile(3) }
    }

    @Test
    fun configsOfASitePathOrAFullUrl() {
        assertEquals("main", served("/news/index.json", "main") { main.getMainConfig("news") })
        // A full URL is used as given, whereas a bare name such as news is placed on the site and
        // ends in /news/index.json.
        served("/local/index.json", "{}") { main.getMainConfig(server.url("/local").toString()) }
        assertEquals("sections", served("/news/sections/index.json", "sections") { main.getSectionsConfig("news") })
    }

    @Test
    fun sectionFeed() {
        assertEquals("feed", served("/news/feed.json", "feed") {
            main.getSectionFeed("https://news-site.example/news/feed.json")
        })
    }

    @Test
    fun recentMarkers() {
        val body = """[{"id":"a","title":"A","time":5},{"id":"b","title":"B","time":9}]"""
        // The token's + arrives as %2B, so it is encoded as a query value.
        assertEquals(listOf(Marker("a", "A", 5), Marker("b", "B", 9)),
            served("$v1/video/get_recent_markers?authtoken=t%2B1", body) { main.getRecentMarkers("t+1") })
    }

    @Test
    fun liveSchedule() {
        val body = """[{"title":"A","start":"1","end":"2"},{"title":"B","start":"3","end":"4"}]"""
        assertEquals(listOf(LiveSchedule("A", "1", "2"), LiveSchedule("B", "3", "4")),
            served("/video/live.json", body) { main.getLiveVideoSchedule("https://news-site.example/video/live.json") })
    }

    @Test
    fun registerThenReplaceAToken() {
        assertTrue(served("${notification}register&token=t1&profile=YOUR_PROFILE_ID", "true") {
            notifications.registerFirebaseToken("t1")
        })
        // The Boolean comes from the body, so the body false yields false rather than an
        // exception.
        assertEquals(false, served("${notification}token_refresh&old_token=t1&new_token=t2&profile=YOUR_PROFILE_ID",
            "false") { notifications.updateFirebaseToken("t1", "t2") })
    }

    @Test
    fun subscribedTopics() {
        // Checked parameter by parameter because the request also carries a timestamp that changes
        // on every run, so no fixed path could match.
        server.enqueue(MockResponse().setBody("""[{"id":"a","title":"A"},{"id":"b","title":"B"}]"""))
        val topics = runBlocking { notifications.getSubscribedTopics("t1") }
        assertEquals(listOf(NotificationTopic("a", "A"), NotificationTopic("b", "B")), topics)
        val url = server.takeRequest().requestUrl!!
        assertEquals("topics t1 YOUR_PROFILE_ID", listOf("action", "token", "profile").joinToString(" ") {
            url.queryParameter(it)!!
        })
        assertTrue(url.queryParameter("timestamp")!!.toLong() > 0)
    }

    @Test
    fun followAndUnfollowATopic() {
        assertTrue(served("${notification}subscribe&token=t1&topic=a&profile=YOUR_PROFILE_ID", "true") {
            notifications.subscribe("t1", "a")
        })
        assertTrue(served("${notification}unsubscribe&token=t1&topic=a&profile=YOUR_PROFILE_ID", "true") {
            notifications.unsubscribe("t1", "a")
        })
    }

    @Test
    fun hourlyWeather() {
        val body = """[{"time":"1","temperature":50,"condition":"sun"},{"time":"2","temperature":48,"condition":"rain"}]"""
        assertEquals(listOf(HourlyWeather("1", 50, "sun"), HourlyWeather("2", 48, "rain")),
            served("$v1/weather/forecast?type=hourly&period=48&zipcode=10%20001", body) {
                weather.getHourlyWeather("10 001")
            })
    }

    @Test
    fun dailyWeather() {
        val body = """[{"date":"1","high":50,"low":40,"condition":"sun"},{"date":"2","high":45,"low":30,"condition":"snow"}]"""
        assertEquals(listOf(DailyWeather("1", 50, 40, "sun"), DailyWeather("2", 45, 30, "snow")),
            served("$v1/weather/forecast?vendor=noaa&type=daily&period=7&zipcode=10001", body) {
                weather.getDailyWeather("10001")
            })
    }

    @Test
    fun anErrorStatusOrABodyThatIsNoTEndsInAnException() {
        // Volley turns a 500 status into ServerError, which resumes the continuation with it, so
        // runBlocking rethrows it.
        server.enqueue(MockResponse().setResponseCode(500).setBody("down"))
        assertThrows(ServerError::class.java) { runBlocking { main.getProfile(0) } }
        // Malformed JSON makes Gson throw inside parseNetworkResponse, which wraps the exception
        // in a ParseError.
        server.enqueue(MockResponse().setBody("{not a list"))
        assertThrows(ParseError::class.java) { runBlocking { weather.getDailyWeather("10001") } }
    }
}
