/*
 * Tests of the users list inside the main screen: users sorted under letter headers with the
 * signed-in user left out, new users shown only after a pull to refresh, teardown while a refresh
 * is running, search filtering, and opening a profile or picture from a row. laidOut measures and
 * lays out a RecyclerView so its rows exist as children. rows reads the adapter's data, and shown
 * reads the names on screen.
 */
package com.selreno.cherishmessenger.social

import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selreno.cherishmessenger.AppRunner
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.TestSupport.addUser
import com.selreno.cherishmessenger.TestSupport.idle
import com.selreno.cherishmessenger.TestSupport.pullToRefresh
import com.selreno.cherishmessenger.TestSupport.ref
import com.selreno.cherishmessenger.TestSupport.signIn
import com.selreno.cherishmessenger.TestSupport.startRefresh
import com.selreno.cherishmessenger.activities.MainActivity
import com.selreno.cherishmessenger.activities.ProfileActivity
import com.selreno.cherishmessenger.adapters.UsersAdapter
import com.selreno.cherishmessenger.fragments.PictureFragment
import com.selreno.cherishmessenger.fragments.UsersFragment
import com.selreno.cherishmessenger.models.Profile
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The rows a tall [list] shows once laid out. */
fun laidOut(list: RecyclerView): List<View> {
    // A fixed 480x4000 size fits every row. Without measure and layout the list has no children.
    list.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(4000, EXACTLY))
    list.layout(0, 0, 480, 4000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

@RunWith(AppRunner::class)
class UsersTest {
    private fun active(name: String) {
        // Listed under activeusers the way the app reads users: name, token, email and two empty
        // strings.
        ref("root/activeusers/$name").setValue(Profile(name, "token-$name", "$name@mail.example", "", ""))
    }

    /**
     * requireView throws if the fragment has no view yet.
     */
    private fun usersView(main: MainActivity) = main.supportFragmentManager.fragments.first { it is UsersFragment }.requireView()

    private fun list(main: MainActivity) = usersView(main).findViewById<RecyclerView>(R.id.recyclerView)

    /** The rows as the adapter holds them: a header's letter as shown, or a user's name. */
    private fun rows(main: MainActivity) = (list(main).adapter as UsersAdapter).users.map {
        // Header rows have no profile; their character is shown upper-cased in brackets.
        it.profile?.username ?: "[" + it.char.toString().uppercase() + "]"
    }

    /** The user names the list shows on screen. */
    private fun shown(main: MainActivity) = laidOut(list(main)).mapNotNull { it.findViewById<TextView>(R.id.name)?.text?.toString() }

    @Test
    fun usersSortedUnderLetterHeadersWithoutSelfAndRefreshed() {
        listOf("Bob_socusr", "amy_socusr", "8_socusr", "bea_socusr", "me_socusr").forEach { active(it) }
        addUser("me_socusr")
        signIn("me_socusr")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()

        val rows = rows(main)
        val mine = rows.filter { it.endsWith("_socusr") }
        // The order ignores case ("bea" before "Bob") and puts a name starting with a digit first.
        assertEquals(listOf("8_socusr", "amy_socusr", "bea_socusr", "Bob_socusr"), mine)
        // For each name the nearest header above it is found: "8_socusr" falls under "[#]", and
        // "bea" and "Bob" share one "[B]".
        assertEquals(listOf("[#]", "[A]", "[B]", "[B]"), mine.map { name -> rows.subList(0, rows.indexOf(name)).last { it.startsWith("[") } })
        val headers = rows.filter { it.startsWith("[") }
        assertEquals(headers.distinct(), headers)

        // A user added later is not picked up by itself; only the pull to refresh brings in
        // "cy_socusr", under a new "[C]" with no row repeated.
        active("cy_socusr")
        idle()
        assertFalse(rows(main).contains("cy_socusr"))
        pullToRefresh(usersView(main).findViewById<SwipeRefreshLayout>(R.id.swipeContainer))
        val after = rows(main)
        assertEquals("[C]", after.subList(0, after.indexOf("cy_socusr")).last { it.startsWith("[") })
        assertEquals(after.distinct(), after)
    }

    @Test
    fun usersArrivingAfterMainIsGoneAreDropped() {
        active("gil_socgone")
        signIn("me_socgone")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // Main is destroyed while the refresh is running. The test has no assertions and passes as
        // long as nothing throws once the late results arrive.
        startRefresh(usersView(main.get()).findViewById(R.id.swipeContainer))
        main.pause().stop().destroy()
        idle()
    }

    @Test
    fun searchFiltersAndRowsOpenProfileAndPicture() {
        listOf("dan_socsrch", "Eve_socsrch", "fay_socx").forEach { active(it) }
        signIn("me_socsrch")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()

        main.findViewById<View>(R.id.searchIcon).performClick()
        val search = main.findViewById<EditText>(R.id.searchText)
        assertEquals(View.VISIBLE, search.visibility)
        // The filter matches part of a name: "socsrch" keeps dan and Eve but not fay_socx, and
        // "Dan_" shows that matching ignores case.
        search.setText("socsrch")
        idle()
        assertEquals(listOf("dan_socsrch", "Eve_socsrch"), shown(main))
        search.setText("Dan_")
        idle()
        assertEquals(listOf("dan_socsrch"), shown(main))

        // With one match, the first child is dan's row; clicking it opens his profile with his
        // name in the "username" extra.
        val row = list(main).getChildAt(0)
        row.performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, opened.component!!.className)
        assertEquals("dan_socsrch", opened.getStringExtra("username"))
        row.findViewById<View>(R.id.profileImage).performClick()
        idle()
        assertTrue(main.supportFragmentManager.fragments.any { it is PictureFragment })

        // Cancelling the search brings back the full list.
        main.findViewById<View>(R.id.cancelSearchIcon).performClick()
        idle()
        assertTrue(shown(main).containsAll(listOf("dan_socsrch", "Eve_socsrch", "fay_socx")))
    }
}
