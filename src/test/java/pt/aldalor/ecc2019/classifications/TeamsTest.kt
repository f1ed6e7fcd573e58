/*
 * Runs the classification screens end to end against served sync answers. Countries, teams and
 * riders are served as JSON and the app is started. More's team button then opens the team list,
 * which a refresh fired through SwipeRefreshLayout's listener fills. From that list the tests open
 * a team's detail, its riders tab and a rider's detail, checking titles, flags, tab sets and the
 * full-screen image intent. Rows are built with no view to reuse, so each check sees freshly bound
 * views unless a test passes a recycled one on purpose.
 */
package pt.aldalor.ecc2019.classifications

import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pt.aldalor.backend.database.tables.classification.Team
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.AppTestBase
import pt.aldalor.ecc2019.FullScreenImage
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.classifications.details.ParticipantDetailFrag
import pt.aldalor.ecc2019.classifications.details.TeamDetailFrag

class TeamsTest : AppTestBase() {

    /**
     * Builds one sync answer: the rows, already serialised JSON objects, are joined with commas
     * under "updates", and "deletes" is always empty.
     */
    private fun updates(vararg rows: String) = """{"date":"2019-06-01T00:00:00","updates":[${rows.joinToString(",")}],"deletes":[]}"""

    /**
     * A one-image array whose ID also names the image path, so a test can tell which record's
     * picture a full-screen intent carries, for example 111 for team 11.
     */
    private fun img(id: Int) = """[{"ID":$id,"SOURCE_LINK":"http://img/$id.png","ORDER":1}]"""

    /**
     * Team 11 has an image and a handle in OPT2, while team 12 has an empty OPT2 and no images.
     * Riders 21 and 22 belong to team 11 and rider 23 to team 12, and only rider 22 has an OPT2
     * handle, which is what the Twitter tab checks depend on.
     */
    private fun serveClassification() {
        serve("GetUpdatesAndDeletesCountries", updates(
                """{"ID":1,"NAME":"Portugal","Images_many":${img(101)}}""",
                """{"ID":2,"NAME":"Spain","Images_many":${img(102)}}"""))
        serve("GetUpdatesAndDeletesTeams", updates(
                """{"ID":11,"NAME":"Lisbon Riders","COUNTRY_ID":1,"ORDER_VALUE":1,"DESCRIPTION":"Champions 2018","OPT2":"lisbonriders","Images_many":${img(111)}}""",
                """{"ID":12,"NAME":"Madrid Wheels","COUNTRY_ID":2,"ORDER_VALUE":2,"DESCRIPTION":"Runners-up","OPT2":"","Images_many":[]}"""))
        serve("GetUpdatesAndDeletesParticipants", updates(
                """{"ID":21,"NAME":"Rita Sousa","COUNTRY_ID":1,"TEAM_ID":11,"DORSAL":2,"DESCRIPTION":"Sprinter","Images_many":${img(121)}}""",
                """{"ID":22,"NAME":"joao Silva","COUNTRY_ID":2,"TEAM_ID":11,"DORSAL":7,"DESCRIPTION":"Captain","OPT2":"joaosilva","Images_many":[]}""",
                """{"ID":23,"NAME":"Carlos Ruiz","COUNTRY_ID":2,"TEAM_ID":12,"DORSAL":11,"DESCRIPTION":"Climber","Images_many":[]}"""))
    }

    /** More's team_bt, then a pull on the list, waited for until the teams show. */
    private fun openSyncedTeams(): TeamsParticipantsListFragment {
        // The answers must be registered before startApp so that the sync started by the pull
        // finds them.
        serveClassification()
        startApp()
        activity.findViewById<View>(R.id.action_more).performClick()
        await { activity.findViewById<View>(R.id.team_bt) }.performClick()
        val list = await { top() as? TeamsParticipantsListFragment }
        // Nothing has synced yet, so the list is empty until the pull below.
        assertEquals(0, list.listView.count)
        // SwipeRefreshLayout exposes no public way to fire its refresh, so its private mListener
        // field is read by reflection and onRefresh is called as a finger pull would.
        val swipe = list.view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Waits until both served teams are listed.
        await { list.takeIf { it.listView.count == 2 } }
        return list
    }

    /**
     * Passes null as the view to reuse, so every row is inflated and bound fresh.
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }

    private fun click(list: ListView, position: Int) {
        // The row's position doubles as its id, matching what performItemClick passes to the
        // list's item click listener.
        list.performItemClick(rows(list)[position], position, position.toLong())
        // Runs pending work so that the fragment transaction started by the click has happened
        // before the caller looks at the top fragment.
        idle()
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun openTeam(): TeamDetailFrag {
        click(openSyncedTeams().listView, 0)
        return await { top() as? TeamDetailFrag }
    }

    /**
     * Tab captions in their on-screen order.
     */
    private fun tabs(v: View) = v.findViewById<TabLayout>(R.id.tab_layout).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }

    @Test
    fun teamsListFromMoreSyncsOnPull() {
        val list = openSyncedTeams()
        assertEquals("Teams", text(list.view!!, R.id.title))
        val rows = rows(list.listView)
        assertEquals(listOf("Lisbon Riders", "Madrid Wheels"), rows.map { text(it, R.id.title) })
        assertEquals(listOf("Portugal", "Spain"), rows.map { text(it, R.id.flag_name) })
        // Each row needs both the team picture and the country flag drawable set.
        assertTrue(rows.all { it.findViewById<ImageView>(R.id.image).drawable != null && it.findViewById<ImageView>(R.id.flag_image).drawable != null })
        // a team loaded twice is one key
        val teams = App.instance.database.teamDao
        // Two separate queries for ID 11 must collapse to one set entry, which needs Team's equals
        // and hashCode to agree on them.
        assertEquals(1, hashSetOf(teams.queryForId(11), teams.queryForId(11)).size)
        // Portugal's row, recycled for a team without a country, shows no flag
        (list.listView.adapter.getItem(1) as Team).country = null
        // Row 0's view, passed back for position 1, must lose the flag it showed before rather
        // than keep it.
        assertEquals(null, list.listView.adapter.getView(1, rows[0], list.listView).findViewById<ImageView>(R.id.flag_image).drawable)
        // The same pull also fetched the riders, not only the teams.
        assertTrue(requests.any { it.path.contains("GetUpdatesAndDeletesParticipants") })
    }

    @Test
    fun teamDetailShowsTeamSortedRidersAndTwitterTabOnlyWithAccount() {
        val team = openTeam()
        // its view made again, as on the way back from the back stack, lists each rider once
        activity.supportFragmentManager.beginTransaction().detach(team).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(team).commitNow()
        val v = team.view!!
        assertEquals("Team", text(v, R.id.title))
        assertEquals("Lisbon Riders", text(v, R.id.title_main))
        assertEquals("Portugal", text(v, R.id.flag_name))
        // Twitter appears because team 11 has an OPT2 handle.
        assertEquals(listOf("Info", "Riders", "Twitter"), tabs(v))
        v.findViewById<View>(R.id.slider_fullscreen_bt).performClick()
        // The slider's full-screen button passes team 11's image source, built by img(111), as the
        // ImagePath extra.
        assertEquals("http://img/111.png", shadowOf(activity).nextStartedActivity.getStringExtra("ImagePath"))

        val info = await { team.childFragmentManager.fragments.filterIsInstance<InfoFragment>().firstOrNull()?.view }
        assertEquals("Champions 2018", text(info, R.id.description))
        val riders = await { team.childFragmentManager.fragments.filterIsInstance<TeamsParticipantsListFragment>().firstOrNull()?.view }
        // The riders list is nested in a tab, so its own toolbar is hidden.
        assertEquals(View.GONE, riders.findViewById<View>(R.id.toolbar).visibility)
        val list = riders.findViewById<ListView>(android.R.id.list)
        // Only team 11's riders 21 and 22 are listed. Rider 22 comes first although its name
        // starts in lower case and its dorsal is higher, so neither dorsal order nor a
        // case-sensitive name order produces this list.
        assertEquals(listOf("joao Silva", "Rita Sousa"), rows(list).map { text(it, R.id.title) })
        // Position 1 is rider 21.
        click(list, 1)
        assertEquals("Rita Sousa", text(await { top() as? ParticipantDetailFrag }.view!!, R.id.participant_name))

        // Two backs leave the rider's detail and then the team's detail, returning to the team
        // list.
        activity.onBackPressed()
        activity.onBackPressed()
        // a team without a country opens without a flag name
        App.instance.database.teamDao.let { it.update(it.queryForId(12).apply { country = null }) }
        // Position 1 is team 12, since its ORDER_VALUE is 2.
        click(await { top() as? TeamsParticipantsListFragment }.listView, 1)
        // Team 12's OPT2 is empty, so it gets no Twitter tab.
        assertEquals(listOf("Info", "Riders"), tabs(await { top() as? TeamDetailFrag }.view!!))
        assertEquals("", text((top() as TeamDetailFrag).view!!, R.id.flag_name))
    }

    @Test
    fun riderDetailShowsRiderAndTabs() {
        val team = openTeam()
        val riders = await { team.childFragmentManager.fragments.filterIsInstance<TeamsParticipantsListFragment>().firstOrNull()?.view }
        val list = riders.findViewById<ListView>(android.R.id.list)
        // Position 1 opens rider 21, whose country is 1.
        click(list, 1)
        var v = await { top() as? ParticipantDetailFrag }.view!!
        assertEquals("Rider", text(v, R.id.title))
        assertEquals("Portugal", text(v, R.id.flag_name))
        // DORSAL 2 is shown as "Number: 2".
        assertEquals("Number: 2", text(v, R.id.dorsal))
        // Rider 21 has no OPT2 handle, so Info is the only tab.
        assertEquals(listOf("Info"), tabs(v))
        v.findViewById<View>(R.id.image).performClick()
        val started = shadowOf(activity.application).nextStartedActivity
        // Tapping the rider's image starts FullScreenImage with rider 21's image source from
        // img(121).
        assertEquals(FullScreenImage::class.java.name, started.component!!.className)
        assertEquals("http://img/121.png", started.getStringExtra("ImagePath"))
        val info = await { (top() as ParticipantDetailFrag).childFragmentManager.fragments.filterIsInstance<InfoFragment>().firstOrNull()?.view }
        assertEquals("Sprinter", text(info, R.id.description))
        // The info tab embeds the rider's team under team_info.
        assertEquals("Lisbon Riders", text(info.findViewById(R.id.team_info), R.id.title))
        // rebuilt by the framework from its arguments, once the team has lost its country
        val teams = App.instance.database.teamDao
        // Team 11 loses its country in the database before the rebuild below reads it.
        teams.update(teams.queryForId(11).apply { country = null })
        val infoFragment = (top() as ParticipantDetailFrag).childFragmentManager.fragments.filterIsInstance<InfoFragment>().first()
        val rebuilt = Fragment.instantiate(activity, InfoFragment::class.java.name, infoFragment.arguments)
        activity.supportFragmentManager.beginTransaction().add(R.id.main_container, rebuilt).commitNow()
        assertEquals("Sprinter", text(rebuilt.view!!, R.id.description))
        // With no country, the embedded team block's flag name is empty.
        assertEquals("", text(rebuilt.view!!.findViewById(R.id.team_info), R.id.flag_name))
        // Removed again so it no longer sits in main_container over the rider's detail.
        activity.supportFragmentManager.beginTransaction().remove(rebuilt).commitNow()

        // Back to the team detail, whose riders list is reused below.
        activity.onBackPressed()
        idle()
        // Position 0 is rider 22.
        click(list, 0)
        v = await { (top() as? ParticipantDetailFrag)?.view }
        assertEquals("joao Silva", text(v, R.id.participant_name))
        // Rider 22 has an OPT2 handle, so Twitter joins Info.
        assertEquals(listOf("Info", "Twitter"), tabs(v))
    }
}
