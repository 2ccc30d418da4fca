/*
 * Shows a one-to-one chat between the stored user name and the name passed in the launching
 * intent, using two Firebase Realtime Database paths. Each sent message is written twice: once as
 * outgoing under root/chats/<me>/<other> and once as incoming under root/chats/<other>/<me>. A
 * child listener on the first path feeds every entry into ChatAdapter, including the user's own
 * sends. The setup steps in onCreate must run in their fixed order, and the companion flag
 * chatOnline is true only between resume or creation and stop.
 */
package com.selreno.cherishmessenger.chatmodule

import android.app.NotificationManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.ads.AnalyticSingletonClass
import com.selreno.cherishmessenger.ads.AppController
import com.selreno.cherishmessenger.ads.InterstitialAdSingleton
import com.selreno.cherishmessenger.models.BackgroundType
import com.selreno.cherishmessenger.models.MessageModel
import com.selreno.cherishmessenger.utils.PreferenceUtils
import kotlinx.android.synthetic.main.activity_chat.*
import java.io.File

class ChatActivity : AppCompatActivity() {

    private lateinit var myReference: DatabaseReference
    private lateinit var otherReference: DatabaseReference
    private lateinit var adapter: ChatAdapter
    private lateinit var myName: String
    private lateinit var otherName: String
    private var otherUrl: String? = null

    companion object {
        /**
         * This flag belongs to the class rather than an instance, so other code can read it. It is
         * set to true in init and onResume and cleared in onStop.
         */
        var chatOnline = false
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // The order matters here. initFirebase builds its paths from the names that init reads.
        // setMessagesDeleteListener touches the lateinit adapter, so running it before
        // initFirebase would throw UninitializedPropertyAccessException.
        init()
        initBackground()
        initView()
        initFirebase()
        setMessagesDeleteListener()
        showInitialAd()
        sendAnalyticsData()
    }

    private fun sendAnalyticsData() {
        // This assigns the shared analytics instance on AppController before using it to log the
        // screen event.
        AppController.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Chat Activity")
        AppController.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)

        AnalyticSingletonClass.getInstance(this).sendScreenAnalytics("Chat Activity")
    }
    private fun showInitialAd() {
        // A zero delay still defers the interstitial until the current message, including the rest
        // of onCreate, has finished.
        Handler().postDelayed({
            InterstitialAdSingleton.getInstance(this).showInterstitial()
        }, 0)
    }

    private fun initBackground() {
        // The stored type is compared against enum ordinals. A value that matches no branch leaves
        // the layout's own background in place.
        when (PreferenceUtils.getBackgroundType()) {
            BackgroundType.DEFAULT.ordinal -> {
                mainView.setBackgroundColor(PreferenceUtils.getdefaultColor())
            }
            BackgroundType.SOLID.ordinal -> {
                mainView.setBackgroundColor(PreferenceUtils.getSolidColor())
            }
            BackgroundType.GALLERY.ordinal -> {
                val imgFile = File(PreferenceUtils.getGalleryUri())
                // When the saved gallery file is missing, the DEFAULT type is persisted, so later
                // launches skip straight to the default colour.
                if (imgFile.exists()) {
                    mainView.background = Drawable.createFromPath(PreferenceUtils.getGalleryUri())
                } else {
                    PreferenceUtils.setBackgroundType(BackgroundType.DEFAULT.ordinal)
                    mainView.setBackgroundColor(PreferenceUtils.getdefaultColor())
                }
            }
            BackgroundType.WALLPAPER.ordinal -> {
                mainView.background = ContextCompat.getDrawable(this, PreferenceUtils.getWallpaper())
            }
        }
    }

    private fun init() {
        chatOnline = true
        PreferenceUtils.init(this)
        myName = PreferenceUtils.getUserName()

        // Both !! operators mean that starting this activity without a "username" extra crashes
        // with a NullPointerException.
        otherName = intent.extras!!.getString("username")!!
        removeFromPreferences(otherName)
        supportActionBar?.title = otherName

    }

    private fun removeFromPreferences(nameP: String) {
        // The anonymous Runnable is run immediately on the calling thread, so this behaves exactly
        // like inline code.
        object : Runnable {
            override fun run() {
                val list = PreferenceUtils.getNotificationMessagesString()
                var messageList = ""
                // The stored string holds entries joined by "//://". Every entry equal to nameP is
                // dropped and the rest are rejoined. For example, "ann//://bob//://ann" with nameP
                // "ann" becomes "bob".
                val entries = list.trim().split("//://")
                for (entry in entries) {
                    if (entry != nameP) {
                        if (messageList == "") {
                            messageList += entry
                        } else {
                            messageList += "//://"
                            messageList += entry
                        }
                    }
                }
                PreferenceUtils.setNotificationMessagesString(messageList)
            }
        }.run()

    }

    private fun initFirebase() {
        val database = FirebaseDatabase.getInstance()

        myReference = database.getReference("root/chats/$myName")
        otherReference = database.getReference("root/chats/$otherName")


        adapter = ChatAdapter(this, myReference, otherName)

        recyclerView.adapter = adapter
        addFirebaseListener()
    }

    private fun initView() {
        val layoutManager = LinearLayoutManager(this)
        // stackFromEnd anchors items to the bottom, so a short conversation sits above the input
        // box and new messages appear at the bottom.
        layoutManager.stackFromEnd = true
        layoutManager.reverseLayout = false
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(VerticalSpaceItemDecoration(24))

        sendIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val text = chatBox.text.toString().trim()
                // Whitespace-only input is trimmed to empty and nothing is sent.
                if (text.isNotEmpty()) {
                    log("text length = " + text.length)
                    sendMessage(text)
                    // The adapter is not updated directly here. The new message reaches the list
                    // through onChildAdded on myReference.
                    addToOther(text)
                    chatBox.text.clear()
                    recyclerView.scrollToPosition(adapter.itemCount - 1)
                }
            }

        })

    }


    private fun removeListener() {
        myReference.child(otherName).removeEventListener(childEventListener)
    }

    private fun setMessagesDeleteListener() {
        // While the adapter reports its action mode as active, typing and sending are disabled.
        // They are re-enabled when it deactivates.
        adapter.actionBarListener = object : ChatAdapter.ActionBarListener {

            override fun isActive() {
                chatBox.isEnabled = false
                sendIcon.isEnabled = false
            }

            override fun isDeactive() {
                chatBox.isEnabled = true
                sendIcon.isEnabled = true
            }

        }
    }

    private lateinit var childEventListener: ChildEventListener
    private fun addFirebaseListener() {

        childEventListener = object : ChildEventListener {
            override fun onCancelled(error: DatabaseError) {
            }

            override fun onChildMoved(data: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildChanged(data: DataSnapshot, previousChildName: String?) {
            }

            // Firebase calls this once for each existing child when the listener is attached, then
            // once for each child added later. An entry that cannot be mapped to Message crashes
            // on the !!.
            override fun onChildAdded(data: DataSnapshot, previousChildName: String?) {
                val message = data.getValue(Message::class.java)
                adapter.addMessage(MessageModel(data.key!!, message!!))
            }

            override fun onChildRemoved(data: DataSnapshot) {
            }

        }

        myReference.child(otherName).addChildEventListener(childEventListener)
    }

    private fun sendMessage(message: String) {
        // push() creates a key that sorts by creation time, so messages are delivered to
        // onChildAdded in send order. The OUT ordinal marks this copy as sent by the local user.
        myReference.child(otherName).push().setValue(Message(message, ViewType.OUT.ordinal))
    }

    private fun addToOther(message: String) {
        // This writes the mirror copy into the other user's tree, tagged with the IN ordinal so it
        // displays as received there.
        otherReference.child(myName).push().setValue(Message(message, ViewType.IN.ordinal))
    }

    private fun log(message: String) {
        Log.e("ChatActivity", message)
    }

    override fun onStop() {
        super.onStop()
        // This clears the flag while the chat is not visible. onResume sets it again when the user
        // returns.
        chatOnline = false
    }

    // The listener is attached once in onCreate, so it is detached when the screen goes away.
    override fun onDestroy() {
        super.onDestroy()
        removeListener()
    }

    override fun onResume() {
        super.onResume()
        chatOnline = true

        // clear the notification area when the chat is shown
        val nMgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nMgr.cancel(13)
    }

}
