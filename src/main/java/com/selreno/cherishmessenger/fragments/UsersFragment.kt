/*
 * Shows the active users read from a Firebase path as a list grouped under first-letter headers,
 * with the signed-in user's own name left out. onCreate fixes the database reference, and
 * onViewCreated either loads users or rebuilds the adapter from profiles it already holds; a swipe
 * clears them and loads again. Loaded profiles go into usersList, setAdapter sorts them into
 * sortedList, and extractFirstLetters turns that into wrapperArray rows and a new UsersAdapter.
 * The search listener registered with MainActivity filters wrapperArray and hands the adapter
 * copies, so wrapperArray keeps every row.
 */
package com.selreno.cherishmessenger.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.activities.MainActivity
import com.selreno.cherishmessenger.adapters.UsersAdapter
import com.selreno.cherishmessenger.models.Profile
import com.selreno.cherishmessenger.models.ProfileType
import com.selreno.cherishmessenger.models.ProfileWrapper
import com.selreno.cherishmessenger.utils.PreferenceUtils

class UsersFragment : Fragment() {

    private lateinit var adapter: UsersAdapter
    private lateinit var usersRef: DatabaseReference
    private lateinit var swipeContainer: SwipeRefreshLayout
    /**
     * Profiles as loaded, without the own user. The list lives on the fragment, not the view, so a
     * recreated view reuses it instead of querying again.
     */
    private var usersList: MutableList<Profile> = mutableListOf()
    private var sortedList: MutableList<Profile> = mutableListOf()
    /**
     * Full header and profile row list that every search filters from; it is rebuilt only by
     * setAdapter.
     */
    val wrapperArray = mutableListOf<ProfileWrapper>()

    private fun log(string: String) {
        Log.e("UsersFragment", string)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val database = FirebaseDatabase.getInstance()
        usersRef = database.getReference("root/activeusers/")

        log("onCreate")

    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        log("onCreateView")
        val view = inflater.inflate(
                R.layout.fragment_users,
                container,
                false
        )

        swipeContainer = view.findViewById(R.id.swipeContainer)
        log("video fragment oncreateview")

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        log("onViewCreated")

        // A new view has no adapter on its RecyclerView, so held profiles still go through
        // setAdapter to attach one.
        if (usersList.isEmpty()) {
            log("list empty")
            loadUsers()
        } else {
            log("not empty")
            setAdapter()
        }

        swipeContainer.setOnRefreshListener {
            // usersList only becomes non-empty in a load that goes on to call setAdapter, so the
            // lateinit adapter is set whenever this clear runs.
            if (usersList.isNotEmpty()) adapter.clear()
            usersList.clear()
            loadUsers()
        }

        setTextChangeListener()

    }

    private fun setTextChangeListener() {

        val mainActivity: MainActivity = activity as MainActivity
        mainActivity.setTextChangeLis(object : MainActivity.SearchTextChangeListener {
            override fun onTextChange(s: String) {
                // Search text can arrive before the first load finishes, so the adapter's
                // initialization is checked before it is touched.
                if (s != "" && this@UsersFragment::adapter.isInitialized) {

                    //The string is not empty
                    if (isAlphabet(s[0]) && s[0].isLowerCase()) {
                        // Typing "ali" also tries "Ali", so both "alice" and "Alina" match. The
                        // rest of the string keeps its case, because matching is case-sensitive.
                        val firstLetterUpperCase = s.substring(0, 1).toUpperCase() + s.substring(1)

                        val filteredList =
                                wrapperArray.filter { profile -> filterCondition(profile, s, firstLetterUpperCase) }

                        adapter.setUsers(ArrayList(filteredList))

                        log(sortedList.size.toString())
                    } else if (isAlphabet(s[0]) && s[0].isUpperCase()) {
                        val firstLetterLowerCase =
                                s.substring(0, 1).toLowerCase() + s.substring(1)
                        val filteredList =
                                wrapperArray.filter { profile -> filterCondition(profile, s, firstLetterLowerCase) }

                        adapter.setUsers(ArrayList(filteredList))
                        log(sortedList.size.toString())
                    } else {
                        // Text that starts with a digit or sign has no other case to try.
                        adapter.setUsers(ArrayList(wrapperArray.filter { profile -> filterCondition(profile, s, s) }))
                    }
                } else {
                    //There is no string on the search view
                    if (this@UsersFragment::adapter.isInitialized) adapter.setUsers(ArrayList(wrapperArray))
                }
            }
        })
    }

    /**
     * Header rows have a null profile and never pass, so filtered results hold profile rows only
     * and lose their headers. A row passes when the username contains either form of the typed
     * text.
     */
    private fun filterCondition(wrapper: ProfileWrapper, text: String, newText: String): Boolean {
        return wrapper.profile != null && (wrapper.profile!!.username.contains(text) || wrapper.profile!!.username.contains(
            newText
        ))
    }

    /**
     * Walks the sorted profiles and puts a header row before the first profile of each new
     * initial. Later profiles in that group get a null char. All non-letter initials share the one
     * '#' header. Example: sorted "1x", "ann", "Bea", "bob" give header '#', 1x, header 'a', ann,
     * header 'B', Bea, bob. The header keeps the case of the first name in its group.
     */
    private fun extractFirstLetters() {
        //The sortedList contains the users sorted by username, case-insensitively
        log("extractFirstLetters")

        val charArray = mutableListOf<Char>()

        for (profile in sortedList) {
            // Profiles with an empty username get no row at all.
            if (profile.username.isNotEmpty()) {
                if (!existsInChar(profile.username[0], charArray)) {
                    if (isAlphabet(profile.username[0])) {
                        charArray.add(profile.username[0])
                        wrapperArray.add(
                                ProfileWrapper(
                                        profile = null,
                                        viewType = ProfileType.HEADER,
                                        char = profile.username[0]
                                )
                        )
                        wrapperArray.add(
                                ProfileWrapper(
                                        profile = profile,
                                        viewType = ProfileType.PROFILE,
                                        char = profile.username[0]
                                )
                        )
                    } else {
                        // Any initial that is not an ASCII letter is recorded as '#', which
                        // existsInChar checks for later non-letters.
                        charArray.add('#')
                        wrapperArray.add(
                                ProfileWrapper(
                                        profile = null,
                                        viewType = ProfileType.HEADER,
                                        char = '#'
                                )
                        )
                        wrapperArray.add(
                                ProfileWrapper(
                                        profile = profile, viewType = ProfileType.PROFILE, char = '#'

                                )
                        )
                    }
                } else {
                    wrapperArray.add(
                            ProfileWrapper(
                                    profile = profile, viewType = ProfileType.PROFILE, char = null

                            )
                    )
                }

            }
        }

        // The adapter gets its own copy, so filtering never changes wrapperArray.
        adapter = UsersAdapter(ArrayList(wrapperArray))
        log("Size of new wrapper array" + wrapperArray.size.toString())
        log("Size of chars" + charArray.size.toString() + charArray.toString())


    }

    private fun isAlphabet(value: Char): Boolean {
        return (value in 'a'..'z' || value in 'A'..'Z')
    }

    /**
     * Letters count as seen in either case, so 'b' finds an earlier 'B'. Every other character
     * counts as seen once '#' is present.
     */
    private fun existsInChar(letter: Char, charArray: MutableList<Char>): Boolean {

        return if (letter in 'a'..'z') {
            if (charArray.contains(letter) || charArray.contains(letter.toUpperCase())) {
                true
            } else {
                false
            }
        } else if (letter in 'A'..'Z') {
            if (charArray.contains(letter) || charArray.contains(letter.toLowerCase())) {
                true
            } else false
        } else {
            charArray.contains(
                    '#'
            )
        }

    }

    private fun setAdapter() {
        // extractFirstLetters appends to wrapperArray, so without this clearing a rebuild would
        // list every row twice.
        if (sortedList.isNotEmpty()) {
            sortedList.removeAll { true }
            wrapperArray.removeAll { true }
        }
        // Case-insensitive order puts "alice" and "Andy" together, so each group gets one header,
        // not one per case.
        sortedList = ArrayList(usersList.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.username }))
        extractFirstLetters()

        // The RecyclerView is looked up on the current view because the view may have been
        // recreated since the last call.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        swipeContainer.isRefreshing = false
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                LinearLayoutManager(activity)
    }

    private fun loadUsers() {
        usersRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The listener is removed on its first delivery, so each call reads once; a
                // refresh registers a fresh listener.
                usersRef.removeEventListener(this)
                // The view may be gone by now. The list then stays empty, so a new view loads again.
                if (view == null) return

                // With no children, usersList stays empty. The empty-state text shows and the
                // refresh spinner stops.
                if (snapshot.exists() && snapshot.childrenCount > 0) {
                    requireView().findViewById<TextView>(R.id.noUsersText).visibility =
                            View.INVISIBLE

                    for (data in snapshot.children) {
                        try {
                            // A child that does not convert, or converts to null, throws; the
                            // catch logs it and skips that child. The profile matching the stored
                            // user name is skipped.
                            data.getValue(Profile::class.java)!!.let {
                                if (it.username != PreferenceUtils.getUserName()) usersList.add(
                                        it
                                )
                            }
                        } catch (e: Exception) {
                            log(e.message.toString())
                        }
                    }

                    setAdapter()

                } else {
                    log("No users")
                    requireView().findViewById<TextView>(R.id.noUsersText).visibility =
                            View.VISIBLE
                    swipeContainer.isRefreshing = false
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // Only a toast is shown; the lists and adapter are left as they were.
                toast("Could not get users")
            }
        })
    }

    private fun toast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        fun newInstance(): UsersFragment {
            return UsersFragment()
        }
    }
}
