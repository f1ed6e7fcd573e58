/*
 * Runs each backoffice sync call against queued mock HTTP answers and checks what reaches the
 * listener, the local database and the preferences. Each test queues JSON pages with enqueue and
 * starts one backOffice call with an Answer. It waits on answer.await(), where a null result is
 * what the tests expect on success. It then reads the recorded requests in the order they were
 * sent through request(). Database checks go through await because the rows are written after the
 * listener has answered. The tests cover info paging and deletes, calendar end times, the
 * publicity count upload, interest points, event parameters, the countries to teams to
 * participants chain, and error delivery.
 */
package pt.aldalor.backend

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pt.aldalor.backend.database.DBHelper.NO_LIMIT
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SyncTest : BackOfficeTestBase() {

    /**
     * Reads the stored News items with no row limit, sorted on orderValue. The tests rely on that
     * order to get First (ORDER_VALUE 1) before Second (ORDER_VALUE 2).
     */
    private fun news() = database.getInfoItemsFiltered("category", "News", NO_LIMIT, "orderValue", true)

    @Test
    fun infoSyncPagesStoresOptionsAndImagesThenDeletes() {
        // First page: two News items, so the page is full for a request of 2 records. Item 1 has
        // one option and lists its images out of order, 9 (ORDER 2) before 8 (ORDER 1), so the
        // later check for ids [8, 9] shows that images come back sorted by ORDER.
        enqueue("""{"date":"2019-06-02T00:00:00","deletes":[],"updates":[
            {"ID":1,"TITLE":"First","CATEGORY":"News","ORDER_VALUE":1,"CREATED_ON":"2019-06-01T09:30:00","LAST_UPDATE_ON":"2019-06-01T12:00:00","OPTIONS":[{"ID":5,"NAME":"Subtitle","VALUE":"Sub"}],
             "Images_many":[{"ID":9,"SOURCE_LINK":"http://img/9.png","ORDER":2},{"ID":8,"SOURCE_LINK":"http://img/8.png","ORDER":1}]},
            {"ID":2,"TITLE":"Second","CATEGORY":"News","ORDER_VALUE":2,"CREATED_ON":"2019-06-01T10:00:00","LAST_UPDATE_ON":"2019-06-01T12:00:00","OPTIONS":[],"Images_many":[]}]}""")
        // Second page: a Hotels item, which news() leaves out. Its date, 2019-06-03, is the one
        // later saved as LastInfoNews, so the date of the last page is the one kept.
        enqueue("""{"date":"2019-06-03T00:00:00","deletes":[],"updates":[
            {"ID":3,"TITLE":"Third","CATEGORY":"Hotels","CREATED_ON":"2019-06-01T11:00:00","LAST_UPDATE_ON":"2019-06-01T12:00:00","OPTIONS":[],"Images_many":[]}]}""")
        val answer = Answer()
        // The arguments are the theme, the page (0) and the number of records (2), which line up
        // with the theme, page and records query parameters checked below.
        backOffice.getInfos(answer, "News", 0, 2)
        assertNull(answer.await())

        val firstPage = request().requestUrl
        // With no earlier sync stored, the date parameter falls back to 2004-02-11T00:00:00.000Z.
        assertEquals("2004-02-11T00:00:00.000Z", firstPage.queryParameter("date"))
        assertEquals(listOf("News", "0", "2", "pt"), listOf("theme", "page", "records", "lang").map { firstPage.queryParameter(it) })
        // A second request asks for page 1 after page 0 came back full.
        assertEquals("1", request().requestUrl.queryParameter("page"))
        // Polls until both News rows are stored, because they are written after the answer
        // arrives.
        val items = await { news().takeIf { it.size == 2 } }
        assertEquals(listOf("First", "Second"), items.map { it.title })
        val first = items[0]
        assertEquals("Sub", first.optionsStored.first().value)
        // CREATED_ON 2019-06-01T09:30:00 comes out as the day-month-year text "01 Jun 2019".
        assertEquals("01 Jun 2019", first.startDate)
        assertEquals(listOf(8, 9), await { database.lookupImagesFor(first).takeIf { it.size == 2 } }.map { it.id })
        // The key is "LastInfo" followed by the theme, and it holds the date of the second page
        // rather than the first.
        assertEquals("2019-06-03T00:00:00", preferences.getString("LastInfoNews", null))

        enqueue("""{"date":"2019-06-04T00:00:00","deletes":[{"DELETED_ID":1}],"updates":[]}""")
        backOffice.getInfos(answer, "News", 0, 2)
        // Clears the earlier result so that await waits for this call's own answer.
        answer.result = NONE
        answer.await()
        // The second sync sends the saved LastInfoNews date instead of the 2004 default.
        assertEquals("2019-06-03T00:00:00", request().requestUrl.queryParameter("date"))
        // DELETED_ID 1 removes First and leaves only Second.
        assertEquals(listOf("Second"), news().map { it.title })
    }

    @Test
    fun calendarSyncGivesUpcomingEventsWithTheirEnd() {
        // Race is in 2099 and has TIME 01:30:00. Past is in 2001, so only Race counts as upcoming.
        enqueue("""{"date":"d","deletes":[],"updates":[
            {"ID":4,"TITLE":"Race","DATE":"2099-07-01T10:00:00","TIME":"01:30:00","LOCATION":"Track","Images_many":[]},
            {"ID":5,"TITLE":"Past","DATE":"2001-07-01T10:00:00","Images_many":[]}]}""")
        val answer = Answer()
        backOffice.getCalendar(answer, 0, 100)
        assertNull(answer.await())
        // The calendar endpoint path is fixed; only the query string follows the "?".
        assertTrue(request().path.startsWith("/api/Agenda/GetUpdatesAndDeletes/11?"))
        // Polls until the upcoming events are stored. Past (2001) never appears in this result.
        val events = await { database.getCurrentCalendarEvents(5L, true).takeIf { it.isNotEmpty() } }
        assertEquals(listOf("Race"), events.map { it.title })
        // TIME 01:30:00 becomes the event's length: 90 × 60000 = 5,400,000 ms between begin and
        // end.
        assertEquals(90 * 60000L, events[0].endTimeInMillis - events[0].beginTimeInMillis)
    }

    @Test
    fun publicitySyncPostsCountsThenShowsActiveBanners() {
        // Creates a local banner row with the default id, which the upload body shows as ID 0.
        database.publicityDao.create(pt.aldalor.backend.database.tables.Publicity())
        // Sets the counts that the sync must post to the server before it fetches.
        val old = database.publicityDao.queryForAll()[0].apply { numberOfPrints = 3; numberOfClicks = 1 }
        database.publicityDao.update(old)
        // Banner 7 is active with a window from 2001 to 2099. Banner 8 is inactive. Banner 9 is
        // active and ends at 00:00 today. DELETED_ID 0 removes the local row whose counts were
        // just posted.
        val banners = """{"date":"d","deletes":[{"DELETED_ID":0}],"updates":[
            {"ID":7,"SOURCE_LINK":"http://img/7.png","URL":"http://site","TYPE":1,"ACTIVE":true,"WEIGHT":3,"IS_AUTO_CLOSE_TIME":5,"START_DATE":"2001-01-01 00:00:00","END_DATE":"2099-01-01 00:00:00"},
            {"ID":8,"SOURCE_LINK":"http://img/8.png","TYPE":1,"ACTIVE":false},
            {"ID":9,"SOURCE_LINK":"http://img/9.png","TYPE":1,"ACTIVE":true,"END_DATE":"${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())} 00:00:00"}]}"""
        // The upload and the fetch run side by side, so each is answered by its path.
        server.setDispatcher(object : Dispatcher() {
            // A POST gets an empty body; every other request gets the banner page.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(if (request.method == "POST") "" else banners)
        })
        val answer = Answer()
        backOffice.getPublicity(answer, 0, 100)
        assertNull(answer.await())

        // Sorting on method != "POST" puts the POST (false) before the fetch (true), whatever
        // order they arrived in.
        val (upload, fetch) = listOf(request(), request()).sortedBy { it.method != "POST" }
        assertEquals("/api/Publicity/PostClicksAndImpressions", upload.path)
        // The upload carries the local row's counts: ID 0, 3 prints and 1 click.
        assertTrue(upload.body.readUtf8().contains(""""ADS":[{"ID":0,"PRINTS":3,"CLICKS":1}]"""))
        assertTrue(fetch.path.contains("width=1080"))
        // Type 1 is the type used by all three banners above. Banner 8 is left out because it is
        // inactive.
        val active = await { database.queryForActivePublicityWithType(1, -1).takeIf { it.isNotEmpty() } }
        // 9 ends today, and shows all of its last day
        assertEquals(listOf(7, 9), active.map { it.id }.sorted())
        // The URL field of the banner is kept as sent.
        assertEquals("http://site", active.first { it.id == 7 }.url)
    }

    @Test
    fun interestPointsSyncKeepsCoordinatesAndImages() {
        // LATITUDE and LONGITUDE arrive as JSON strings.
        enqueue("""{"date":"d","deletes":[],"updates":[
            {"ID":6,"TITLE":"Stand","LATITUDE":"38.7","LONGITUDE":"-9.1","LOCATION":"Gate","CREATED_ON":"2019-06-01T09:30:00","LAST_UPDATE_ON":"2019-06-01T12:00:00","Images_many":[{"ID":11,"SOURCE_LINK":"http://img/11.png"}]}]}""")
        val answer = Answer()
        backOffice.getInterestPoints(answer, 0, 100)
        assertNull(answer.await())
        val point = await { database.getPOIs(-1).firstOrNull() }
        // The latitude is kept as the same string, "38.7", with no number conversion.
        assertEquals("38.7", point.latitude)
        assertEquals("Gate", point.location)
        // The single image in Images_many is linked to the point.
        assertEquals(11, await { database.lookupFirstImageFor(point) }.id)
    }

    @Test
    fun eventParametersReplaceTheStoredOnes() {
        // A leftover parameter that the sync must remove.
        preferences.edit().putString("PARAMS_OLD", "x").commit()
        // The event parameters arrive as a plain list of THEME_NAME and VALUE pairs, not as an
        // updates-and-deletes page.
        enqueue("""[{"THEME_NAME":"twitterId","VALUE":"event"},{"THEME_NAME":"spotifyLink","VALUE":"http://music"}]""")
        val answer = Answer()
        backOffice.getParamsItem(answer)
        answer.await()
        // Each key is "PARAMS_" followed by the upper-cased THEME_NAME, so twitterId becomes
        // PARAMS_TWITTERID.
        assertEquals("event", preferences.getString("PARAMS_TWITTERID", null))
        assertEquals("http://music", preferences.getString("PARAMS_SPOTIFYLINK", null))
        // PARAMS_OLD is gone, so the sync replaces the whole stored set instead of merging into
        // it.
        assertNull(preferences.getString("PARAMS_OLD", null))
    }

    @Test
    fun countriesTeamsAndParticipantsChainLinksThem() {
        // Three pages, taken in turn by the chained calls: countries, then teams, then
        // participants.
        enqueue("""{"date":"d","deletes":[],"updates":[{"ID":1,"NAME":"Portugal","Images_many":[]}]}""")
        enqueue("""{"date":"d","deletes":[],"updates":[{"ID":2,"NAME":"Lisbon Riders","COUNTRY_ID":1,"Images_many":[{"ID":21,"SOURCE_LINK":"http://img/21.png"}]}]}""")
        enqueue("""{"date":"d","deletes":[],"updates":[{"ID":3,"NAME":"Ana","COUNTRY_ID":1,"TEAM_ID":2,"DORSAL":"12","Images_many":[]}]}""")
        val answer = Answer()
        backOffice.getCountries(answer, 0, 100, false)
        assertNull(answer.await())
        // The request order shows that each step starts only after the one before it.
        assertTrue(request().path.contains("GetUpdatesAndDeletesCountries"))
        assertTrue(request().path.contains("GetUpdatesAndDeletesTeams"))
        assertTrue(request().path.contains("GetUpdatesAndDeletesParticipants"))
        val team = await { database.getTeams(-1).firstOrNull() }
        // The team's country is resolved from COUNTRY_ID 1 to the stored Portugal row.
        assertEquals("Portugal", team.country.name)
        // Waits until the participant's TEAM_ID 2 has been resolved to a stored team, not only
        // until the row exists.
        val rider = await { database.getParticipants(-1).firstOrNull()?.takeIf { it.team != null } }
        assertEquals("Lisbon Riders", rider.team.name)
        assertEquals(21, await { database.lookupFirstImageFor(team) }.id)
    }

    @Test
    fun httpErrorAndNetworkFailureReachTheListener() {
        // A 400 answer with a JSON body.
        enqueue("""{"message":"bad theme"}""", 400)
        val answer = Answer()
        backOffice.getInfos(answer, "News", 0, 10)
        // On an HTTP error the listener receives the raw response body as a string.
        assertEquals("""{"message":"bad theme"}""", answer.await())

        // With the server stopped, the connection fails instead of returning a status.
        server.shutdown()
        answer.result = NONE
        backOffice.getInfos(answer, "News", 0, 10)
        // A network failure reaches the listener as the string "error".
        assertEquals("error", answer.await())
    }
}
