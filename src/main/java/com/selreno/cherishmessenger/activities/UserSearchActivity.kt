/*
 * Reacts to search intents by logging and toasting the SearchManager.QUERY text. onCreate and
 * onNewIntent both pass their intent to one handler, so a search delivered to a running instance
 * is treated like the first.
 */
package com.selreno.cherishmessenger.activities

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class UserSearchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        log("handle intent")
        // Intents with any other action do nothing; a missing query extra gives null, shown as
        // "query is null".
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)
            log("query is $query")
            toast("query is $query")
        }
    }

    private fun log(message: String) {
        Log.e(this::class.java.simpleName, message)
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
