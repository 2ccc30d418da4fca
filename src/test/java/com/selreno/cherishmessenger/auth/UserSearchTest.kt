/*
 * Checks that the search screen shows the query it was sent as a toast. A plain ACTION_MAIN start
 * shows none. A new activity started with ACTION_SEARCH shows its query. A later search intent
 * delivered to an already running activity through `newIntent` shows the new query as well.
 */
package com.selreno.cherishmessenger.auth

import android.app.SearchManager
import android.content.Intent
import com.selreno.cherishmessenger.AppRunner
import com.selreno.cherishmessenger.activities.UserSearchActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

@RunWith(AppRunner::class)
class UserSearchTest {
    private fun search(query: String) = Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)

    @Test
    fun showsTheQueryItWasSent() {
        // Kept running, so that a later search intent can reach this same activity.
        val controller = Robolectric.buildActivity(UserSearchActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        assertNull(ShadowToast.getTextOfLatestToast())

        Robolectric.buildActivity(UserSearchActivity::class.java, search("ann")).setup()
        assertEquals("query is ann", ShadowToast.getTextOfLatestToast())
        // Delivered to the running activity as a new intent, not as a fresh start.
        controller.newIntent(search("bob"))
        assertEquals("query is bob", ShadowToast.getTextOfLatestToast())
    }
}
