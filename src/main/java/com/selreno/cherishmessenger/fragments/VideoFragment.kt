/*
 * Shows the signed-in user's video call history from the Firebase Realtime Database node
 * root/videochats/<user name> in a RecyclerView with swipe-to-refresh. onViewCreated reads the
 * user name from PreferenceUtils. It then either attaches a persistent value listener through
 * initFirebase or, if callList still holds entries from an earlier view, rebuilds the adapter at
 * once. Each data change refills callList and recreates the adapter through setAdapter, and onStop
 * detaches the listener. Tapping a row fetches the other user's token once, opens
 * CallOutgoingActivity and may show an interstitial.
 */
package com.selreno.cherishmessenger.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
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
import com.selreno.cherishmessenger.activities.CallOutgoingActivity
import com.selreno.cherishmessenger.adapters.VideoCallAdapter
import com.selreno.cherishmessenger.ads.AppController
import com.selreno.cherishmessenger.ads.InterstitialAdSingleton
import com.selreno.cherishmessenger.models.Call
import com.selreno.cherishmessenger.models.CallWithKey
import com.selreno.cherishmessenger.utils.PreferenceUtils

class VideoFragment : Fragment(), VideoCallAdapter.AdapterItemClickListener {
    private lateinit var valueEventListener: ValueEventListener
    /**
     * Lives on the fragment instance, so its entries outlive a destroyed view. The same list
     * object is handed to each new adapter.
     */
    private var callList: MutableList<CallWithKey> = ArrayList()
    private lateinit var adapter: VideoCallAdapter
    private lateinit var reference: DatabaseReference
    private lateinit var myName: String
    private lateinit var swipeContainer: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("video fragment oncreate")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_video, container, false)
        swipeContainer = view.findViewById(R.id.swipeContainer)
        log("video fragment oncreateview")
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        log("video fragment onviewcreated")
        // init must run before getUserName. activity!! throws if the fragment is not attached.
        PreferenceUtils.init(activity!!)
        myName = PreferenceUtils.getUserName()

        // A non-empty list means initFirebase has already run, so reference is set. setAdapter
        // depends on reference and would fail on a lateinit error otherwise.
        if (callList.isEmpty()) {
            initFirebase()
        } else {
            setAdapter()
        }

        // A refresh clears the adapter only when rows exist, then re-attaches the listener, which
        // delivers the current data again.
        swipeContainer.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (callList.isNotEmpty()) {
                    adapter.clear()
                }
                initFirebase()
            }
        })
    }

    private fun initFirebase() {
        log("init firebase")
        if (callList.isNotEmpty()) callList.clear()
        // A refresh replaces the listener attached before, so onStop removes the only one.
        if (::valueEventListener.isInitialized) reference.child(myName).removeEventListener(valueEventListener)
        // The path is the same on every call, so the reference rebuilt here points at the node the
        // old listener was removed from.
        reference = FirebaseDatabase.getInstance().getReference("root/videochats/")
        valueEventListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists() && snapshot.hasChildren()) {
                    requireView().findViewById<TextView>(R.id.noItemText).visibility = View.INVISIBLE
                    // The listener stays attached, so every change rebuilds the list from scratch.
                    callList.clear()
                    // Children arrive in key order; for example, keys k1, k2, k3 end up as k3, k2,
                    // k1 after the reverse below.
                    for (dataSnapshot in snapshot.children) {
                        // Throws if a child has no key or its value cannot be read as Call.
                        callList.add(CallWithKey(dataSnapshot.key!!, dataSnapshot.getValue(Call::class.java)!!))
                    }
                    callList.reverse()
                    setAdapter()

                } else {
                    // Nothing calls setAdapter on an empty result, so the refresh spinner is
                    // stopped here and calls shown before are dropped.
                    if (::adapter.isInitialized) adapter.clear()
                    swipeContainer.isRefreshing = false
                    requireView().findViewById<TextView>(R.id.noItemText).visibility = View.VISIBLE
                }
            }

            override fun onCancelled(error: DatabaseError) {
                toast("Error fetching data")
                swipeContainer.isRefreshing = false

            }
        }
        reference.child(myName).addValueEventListener(valueEventListener)
    }

    override fun onStop() {
        super.onStop()
        // reference and valueEventListener are set by the time this runs, because both branches of
        // onViewCreated go through initFirebase first.
        reference.child(myName).removeEventListener(valueEventListener)
    }

    private fun setAdapter() {
        // The adapter gets this user's own call node, root/videochats/<name>, re-reading the name
        // from PreferenceUtils rather than using myName.
        adapter = VideoCallAdapter(activity!!, reference.child(PreferenceUtils.getUserName()), callList)
        adapter.adapterItemClickListener = this
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        log("set adapter")
        swipeContainer.isRefreshing = false
        // A fresh LinearLayoutManager replaces the previous one each time the adapter is rebuilt.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activity)
    }

    /**
     * position indexes callList, the same list the adapter displays, so a row maps to its call.
     */
    override fun onClick(position: Int) {
        val call = callList[position].call
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        // Reads root/users/<callee>/token. The username comes from the stored call, not from this
        // user's preferences.
        val dbRef = FirebaseDatabase.getInstance().getReference("root/users/"+ call.username+"/token")
        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE

                // If no token is stored, the progress bar is hidden and nothing else happens.
                if (snapshot.exists()) {

                    val token = snapshot.getValue(String::class.java)!!
                    log("exists()")
                    log(token)
                    val intent = Intent(activity, CallOutgoingActivity::class.java);
                    intent.putExtra("username", call.username)
                    intent.putExtra("token", token)
                    intent.putExtra("userprofile", call.profileUrl)
                    startActivity(intent)
                    showInterstitial()
                }
            }

            override fun onCancelled(error: DatabaseError) {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    toast("Error, try again")
            }
        }
        // A single-value read detaches itself after one result, so unlike the list listener it
        // needs no removal.
        dbRef.addListenerForSingleValueEvent(valueEventListener)
    }

    // Shows an interstitial once the shared ad counter reaches its threshold, then restarts the count
    private fun showInterstitial() {
        // Post-increment compares the old value. From 1, the first call tests 1 ≥ 2 (no ad,
        // counter 2), and the next tests 2 ≥ 2 (ad shown, counter back to 1). After a reset, that
        // is one ad per two calls.
        if (AppController.adCounter++ >= 2) {
            InterstitialAdSingleton.getInstance(activity).showInterstitial()
            AppController.adCounter = 1
        }
    }

    private fun log(message: String) {
        // Every message, routine ones included, is logged at error level under the VideoFragment
        // tag.
        Log.e("VideoFragment", message)
    }

    private fun toast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
    /**
     * newInstance takes no arguments and sets no bundle. All state comes from PreferenceUtils and
     * Firebase.
     */
    companion object {
        @JvmStatic
        fun newInstance(): VideoFragment {
            return VideoFragment()
        }
    }
}
