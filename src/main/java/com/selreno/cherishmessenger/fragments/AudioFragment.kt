/*
 * Lists the signed-in user's audio calls from the Realtime Database node
 * root/audiochats/<username>, shown in reverse key order. A persistent value listener rebuilds the
 * list and adapter on every change. Swipe-to-refresh swaps in a new listener, and onStop detaches
 * it. Tapping a row reads the other user's token once, opens the outgoing call screen and
 * sometimes shows an interstitial ad. onCreate must set myName before onViewCreated uses it to
 * build the listened path.
 */
package com.selreno.cherishmessenger.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.activities.AudioCallOutgoingActivity
import com.selreno.cherishmessenger.adapters.AudioCallAdapter
import com.selreno.cherishmessenger.ads.AppController
import com.selreno.cherishmessenger.ads.InterstitialAdSingleton
import com.selreno.cherishmessenger.models.Call
import com.selreno.cherishmessenger.models.CallWithKey
import com.selreno.cherishmessenger.utils.PreferenceUtils
import kotlinx.android.synthetic.main.fragment_audio.*

class AudioFragment : Fragment(), AudioCallAdapter.AdapterItemClickListener {
    private lateinit var swipeContainer: SwipeRefreshLayout
    // Outlives the view while the fragment instance lives, so a recreated view can reuse it
    // without a fetch. The adapter receives this same list object.
    private var callList: MutableList<CallWithKey> = mutableListOf()
    private lateinit var adapter: AudioCallAdapter
    private lateinit var myName: String
    private lateinit var reference: DatabaseReference
    // The single live listener on reference.child(myName). initFirebase replaces it and onStop
    // removes it.
    private lateinit var valueEventListener: ValueEventListener

    // Looks up the tapped user's token once. The call screen opens only when a token exists. A
    // missing token just hides the progress bar, with no message.
    override fun onClick(position: Int) {
        val call = callList[position].call
        progressBar.visibility = View.VISIBLE
        val reference = FirebaseDatabase.getInstance().getReference("root/users/${call.username}/token")
        reference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                progressBar.visibility = View.INVISIBLE
                if (dataSnapshot.exists()) {
                    log("exists()")
                    val token = dataSnapshot.getValue(String::class.java)!!
                    log(token)
                    val intent = Intent(activity, AudioCallOutgoingActivity::class.java)
                    intent.putExtra("username", call.username)
                    intent.putExtra("token", token)
                    intent.putExtra("userprofile", call.profileUrl)
                    startActivity(intent)
                    showInterstitial()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                progressBar.visibility = View.INVISIBLE
                toast("Error, try again")
            }
        })
    }

    // Read here so the name is set before onViewCreated can reach initFirebase.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        myName = PreferenceUtils.getUserName()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_audio, container, false)
        swipeContainer = view.findViewById(R.id.swipeContainer)
        log("video fragment oncreateview")
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A non-empty list can only come from initFirebase, so reference is already set when
        // setAdapter uses it.
        if (callList.isEmpty()) {
            initFirebase()
        } else {
            setAdapter()
        }
        // A refresh empties the shown rows, then refetches through a new listener.
        swipeContainer.setOnRefreshListener {
            if (!callList.isEmpty())
                adapter.clear()
            initFirebase()
        }
    }

    private fun initFirebase() {
        log("init firebase")
        if (!callList.isEmpty()) {
            callList.clear()
        }
        // A refresh replaces the listener attached before, so onStop removes the only one.
        if (::valueEventListener.isInitialized) reference.child(myName).removeEventListener(valueEventListener)
        // The listener is attached to this path's child named myName, not to the path itself.
        reference = FirebaseDatabase.getInstance().getReference("root/audiochats/")
        valueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {

                    noItemText.visibility = View.INVISIBLE
                    // The listener stays attached, so every change rebuilds the list from scratch.
                    callList.clear()
                    for (snapshot in dataSnapshot.children) {
                        val key = snapshot.key!!
                        val value = snapshot.getValue(Call::class.java)!!
                        callList.add(CallWithKey(key, value))
                    }
                    // Snapshot children come in key order, so reversing puts the last key first.
                    // Keys a, b, c show as c, b, a.
                    callList.reverse()
                    // A fresh adapter is built on each data change rather than notifying the old
                    // one.
                    setAdapter()
                } else {
                    // On an empty result the spinner stops, the empty text shows and calls shown
                    // before are dropped.
                    if (::adapter.isInitialized) adapter.clear()
                    swipeContainer.isRefreshing = false
                    noItemText.visibility = View.VISIBLE
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                toast("Error fetching data")
            }
        }
        reference.child(myName).addValueEventListener(valueEventListener)
    }

    // Relies on reference and valueEventListener being set, which onViewCreated guarantees through
    // initFirebase or an earlier fetch.
    override fun onStop() {
        super.onStop()
        reference.child(myName).removeEventListener(valueEventListener)
    }

    // Hands the adapter the shared list and the user's node, with the name re-read from
    // preferences. It also ends any refresh spinner.
    private fun setAdapter() {
        adapter = AudioCallAdapter(activity!!, reference.child(PreferenceUtils.getUserName()), callList)
        adapter.adapterItemClickListener = this
        recyclerView.adapter = adapter
        log("set adapter")
        recyclerView.layoutManager = LinearLayoutManager(activity)
        swipeContainer.isRefreshing = false
    }

    // The counter is compared before it increments and is reset to 1 after an ad. From 1, the
    // first tap moves it to 2, and the second tap sees 2, shows the ad and resets. So ads appear
    // on every second call.
    private fun showInterstitial() {
        if (AppController.adCounter++ >= 2) {
            InterstitialAdSingleton.getInstance(activity).showInterstitial()
            AppController.adCounter = 1
        }
    }


    companion object {
        @JvmStatic
        fun newInstance() =
                AudioFragment()
    }

    private fun log(msg: String) {
        // Logs at error level under the fragment's tag.
        Log.e("AudioFragment", msg)
    }

    private fun toast(msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }
}
