/*
 * Receives Firebase Cloud Messaging pushes and routes each one by the keys in its data map: a
 * promotional notice ("package_name"), a chat message ("message"), a presence update
 * ("addtoactive"), or an incoming video or audio call ("calltype"). The branches are an else-if
 * chain, so the first matching key wins; a payload holding both "package_name" and "message" is
 * shown as a promotion. The promotional path downloads two images into the class fields and then
 * sendNotification reads them. Chat and missed-call notices come from builder helpers and are
 * posted on the main looper. onNewToken copies a refreshed token to two database paths and to
 * preferences, but only while a user name is stored.
 */
package com.selreno.cherishmessenger.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.res.ResourcesCompat

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.activities.AudioCallIncomingActivity
import com.selreno.cherishmessenger.activities.IncomingCallActivity
import com.selreno.cherishmessenger.activities.MainActivity
import com.selreno.cherishmessenger.chatmodule.ChatActivity
import com.selreno.cherishmessenger.models.Profile
import com.selreno.cherishmessenger.utils.PreferenceUtils

import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.TimeZone

class MessagingService : FirebaseMessagingService() {
    /**
     * Firebase calls this on a background worker thread, which is why the promotional branch can
     * do blocking network reads inline; each later branch is reached only when every earlier
     * condition fails.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        log("Message Received")
        log("remoteMessage.notification ${remoteMessage.notification}")
        // PreferenceUtils must be initialised before any getter below, such as getTextActive or
        // getUserName, is read.
        PreferenceUtils.init(this)

        //adding feature for promotional notification
        if (remoteMessage.data.containsKey("package_name")) {
            // If any of these five keys is absent, the !! operators below throw before anything is
            // shown.
            val message = remoteMessage.data["message"]
            val packageName = remoteMessage.data["package_name"]
            val title = remoteMessage.data["title"]
            val promotionalImage = remoteMessage.data["promotional_image"]
            val largeIconUri = remoteMessage.data["largeIconURI"]

            // The images are fetched on this thread and stored in fields before sendNotification
            // reads them. Keep this order. An image that can't be had is left out of the notice.
            promotionalBitmap = getBitmapfromUrl(promotionalImage!!)
            largeIconBitmap = getBitmapfromUrl(largeIconUri!!)
            // The notice opens MainActivity with the package name as an extra; see
            // sendNotification.
            sendNotification(title!!, message!!, packageName!!)

        } else if (remoteMessage.data != null
            && (remoteMessage.data.containsKey("message")) && PreferenceUtils.getTextActive()
        ) {
            // Reached only when "message" is present and text notices are enabled; with text
            // notices off, a "message" payload falls through to the addtoactive and call checks
            // instead.
            log("Message Received")
            remoteMessage.data["message"]?.let { log(it) }
            // While ChatActivity reports itself online, no notice is raised for incoming chat
            // text.
            if (!ChatActivity.chatOnline) {
                val message = remoteMessage.data["message"]
                val from = remoteMessage.data["username"]
                // The fixed id 13 makes each new chat notice replace the previous one instead of
                // stacking, so only the latest sender and text stay visible.
                Handler(Looper.getMainLooper()).post {
                    NotificationManagerCompat.from(this@MessagingService)
                        .notify(13, getMessageNotification(from, message))
                }
            }
        } else if (remoteMessage.data != null
            && (remoteMessage.data.containsKey("addtoactive"))
        ) {

            // Promotes the service to the foreground with a "Updating My Status..." notice while
            // the database write runs; every outcome below (success, failure, or no stored user
            // name) calls stopForeground(true) to remove it.
            startForeground(123, getUpdatingNotification())
            PreferenceUtils.init(this)

            val database = FirebaseDatabase.getInstance()
            val activeReference = database.getReference("root/activeusers")
            if (PreferenceUtils.getUserName() != "") {
                log("Send my data to active node firebase")
                // Writes a Profile under root/activeusers/<user name>, built from the stored name,
                // token, email and profile URL, with an empty string as the fourth field; a second
                // write for the same name overwrites the first.
                activeReference.child(PreferenceUtils.getUserName()).setValue(
                    Profile(
                        PreferenceUtils.getUserName(),
                        PreferenceUtils.getUserToken(),
                        PreferenceUtils.getUserEmail(),
                        "",
                        PreferenceUtils.getUserProfileUrl()
                    )
                ).addOnSuccessListener {
                    stopForeground(true)
                }.addOnFailureListener {
                    stopForeground(true)
                }

            } else {
                stopForeground(true)
            }
        } else if (remoteMessage.data != null && (!remoteMessage.data.isEmpty())) {
            log("remoteMessage data not null")
            // A video call rings only if no incoming call screen is busy and video calls are
            // enabled; otherwise the audio check runs, and if that fails too the payload is
            // dropped without a notice.
            if (remoteMessage.data["calltype"] == "video" && !IncomingCallActivity.isBusy && PreferenceUtils.getVideoActive()) {
                log("call type video")
                // Each of these five keys is required; a missing one throws, and a "time" value
                // that is not a whole number makes toLong throw NumberFormatException.
                val token = remoteMessage.data["token"]!!
                val username = remoteMessage.data["username"]!!
                val profileUrl = remoteMessage.data["profileUrl"]!!
                val roomid = remoteMessage.data["roomid"]!!
                val time = remoteMessage.data["time"]!!

                val tz = TimeZone.getTimeZone("UTC")
                val calendar = Calendar.getInstance(tz)
                // timeInMillis is epoch milliseconds whatever the calendar's zone, so the UTC zone
                // does not change the value; the check below treats "time" as sender-side epoch
                // milliseconds.
                val currentTime = calendar.timeInMillis

                val roomtime = time.toLong()
                log("Current Time : $currentTime")
                log("Recieved Time : " + time.toLong())
                log("Time difference : " + (currentTime - time.toLong()))

                // Example: now 1,000,060,000 and time 1,000,020,000 gives a difference of 40,000,
                // under 45,000, so the call screen opens; time 1,000,010,000 gives 50,000, so a
                // missed-call notice is posted instead. A negative difference, from a sender clock
                // that runs ahead, also counts as fresh.
                if (45000 > currentTime - roomtime) {
                    log("35000 > difference")
                    val intent = Intent(this, IncomingCallActivity::class.java)
                    intent.putExtra("token", token)
                    intent.putExtra("username", username)
                    intent.putExtra("profileUrl", profileUrl)
                    intent.putExtra("roomid", roomid)
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
                    // context, which has no task of its own.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                } else {
                    log("45000 > difference")
                    // Id 12 is shared by the video and audio paths, so a newer missed call
                    // replaces the older notice.
                    Handler(Looper.getMainLooper()).post {
                        NotificationManagerCompat.from(this@MessagingService)
                            .notify(12, getMissCallNotification(username))
                    }
                }
            } else if (remoteMessage.data["calltype"] == "audio" && !AudioCallIncomingActivity.isBusy && PreferenceUtils.getAudioActive()) {
                log("call type audio")
                val token = remoteMessage.data["token"]!!
                val username = remoteMessage.data["username"]!!
                val profileUrl = remoteMessage.data["profileUrl"]!!
                val roomid = remoteMessage.data["roomid"]!!
                val time = remoteMessage.data["time"]!!

                val tz = TimeZone.getTimeZone("UTC")
                val calendar = Calendar.getInstance(tz)
                val currentTime = calendar.timeInMillis

                val roomtime = time.toLong()
                log("Current Time : $currentTime")
                log("Received Time : " + time.toLong())
                log("Time difference : " + (currentTime - time.toLong()))

                if (45000 > currentTime - roomtime) {
                    log("45000 > difference")
                    val intent = Intent(this, AudioCallIncomingActivity::class.java)
                    intent.putExtra("token", token)
                    intent.putExtra("username", username)
                    intent.putExtra("profileUrl", profileUrl)
                    intent.putExtra("roomid", roomid)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                } else {
                    //Missed call Notification
                    log("45000 > difference")
                    Handler(Looper.getMainLooper()).post {
                        NotificationManagerCompat.from(this@MessagingService)
                            .notify(12, getMissCallNotification(username))
                    }
                }
            }
        } else {
            // Reached when the data map is empty, for example a push that carries only a
            // notification block.
            log("remoteMessage data is null")
        }
    }

    /**
     * Builds the chat notice titled with the sender's name; tapping it opens ChatActivity with
     * that name as the "username" extra. As a side effect it appends the sender to the stored
     * notification string.
     */
    private fun getMessageNotification(from: String?, message: String?): Notification {
        val largeIcon = (ResourcesCompat.getDrawable(resources, R.mipmap.ic_launcher, null) as BitmapDrawable).bitmap
        addToString(from)

        val contentIntent = Intent(this, ChatActivity::class.java)
        contentIntent.putExtra("username", from)

        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // All chat notices share request code 0 with FLAG_UPDATE_CURRENT, so the one PendingIntent
        // always carries the latest sender; this matches the single notice kept by id 13.
        val intent =
            PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT)


        // From Android O a notice needs a channel. Creating "myChannelId" again on each call only
        // updates its name and description, and the missed-call and status notices reuse the same
        // channel.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val NOTIFICATION_CHANNEL_ID = "myChannelId"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel =
                NotificationChannel(NOTIFICATION_CHANNEL_ID, "My Channel", importance)
            notificationChannel.description = "Reminders"
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)

            NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)

                // Set the intent that will fire when the user taps the notification
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(from)
                .setAutoCancel(true)
                .setContentIntent(intent)
                .setContentText(message)
                .build()
        } else {
            // Before Android O there are no channels, so the builder is made without an id and the
            // priority is set on the notice itself.
            NotificationCompat.Builder(this)

                // Set the intent that will fire when the user taps the notification
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(from)
                .setContentText(message)
                .setContentIntent(intent)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .build()
        }
    }

    /**
     * Keeps a running list of senders in one preference string, joined by "//://". Example: a
     * stored "alice" plus "bob" becomes "alice//://bob". A null name leaves the string unchanged,
     * and a repeated name is appended again, giving "alice//://alice".
     */
    private fun addToString(string: String?) {
        log("addToString")
        log("string to add is $string")
        val preString = PreferenceUtils.getNotificationMessagesString()
        log("pref string is $preString")
        if (preString == "" && string != null) {
            PreferenceUtils.setNotificationMessagesString(string)
        } else if (string != null && preString != "") {
            PreferenceUtils.setNotificationMessagesString("$preString//://$string")
        }

    }

    /**
     * Builds the missed-call notice, titled with the app name and reading "Missed call from
     * <name>". It sets no content intent, so a tap only dismisses it through auto-cancel.
     */
    private fun getMissCallNotification(name: String?): Notification {
        val largeIcon = (ResourcesCompat.getDrawable(resources, R.mipmap.ic_launcher, null) as BitmapDrawable).bitmap

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val NOTIFICATION_CHANNEL_ID = "myChannelId"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel =
                NotificationChannel(NOTIFICATION_CHANNEL_ID, "My Channel", importance)
            notificationChannel.description = "Reminders"
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)

            NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)

                .setLargeIcon(largeIcon)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentText("Missed call from $name")
                .build()
        } else {
            NotificationCompat.Builder(this)

                .setLargeIcon(largeIcon)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Missed call from $name")
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .build()
        }
    }

    /**
     * Firebase calls this when the device's messaging token changes; the token is saved only while
     * a user name is stored.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        PreferenceUtils.init(this)
        val database = FirebaseDatabase.getInstance()
        // Both references are built before the name check; with an empty name they are simply
        // never written.
        val userTokenReference = database.getReference("root/users/${PreferenceUtils.getUserName()}") // For users Token
        val tokenReference = database.getReference("root/tokens/${PreferenceUtils.getUserName()}")
        if (PreferenceUtils.getUserName() != "") {
            // The token goes to root/users/<name>/token and root/tokens/<name> and is kept
            // locally, so later presence writes send the new value.
            userTokenReference.child("token").setValue(token)
            tokenReference.setValue(token)
            PreferenceUtils.setUserToken(token)
        }

    }

    private fun log(message: String) {
        // Every message is logged at error level under the "MessagingService" tag.
        Log.e("MessagingService", message)
    }

    /**
     * Builds the short-lived foreground notice used while presence is written. It has a title and
     * no content text or tap action.
     */
    private fun getUpdatingNotification(): Notification {
        val largeIcon = (ResourcesCompat.getDrawable(resources, R.mipmap.ic_launcher, null) as BitmapDrawable).bitmap

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val NOTIFICATION_CHANNEL_ID = "myChannelId"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel =
                NotificationChannel(NOTIFICATION_CHANNEL_ID, "My Channel", importance)
            notificationChannel.description = "Reminders"
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)

            NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentTitle("Updating My Status...")
                .build()
        } else {
            NotificationCompat.Builder(this)

                .setLargeIcon(largeIcon)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Updating My Status...")
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .build()
        }
    }

    /**
     * Posts a promotional notice on its own "default" channel. Id 0 makes each promotion replace
     * the previous one. Its large icon and big picture come from the fields filled just before
     * this call.
     */
    private fun sendNotification(title: String, messageBody: String, packName: String) {
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val NOTIFICATION_CHANNEL_ID = "default"
            val notificationChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "YOUR_CHANNEL_NAME",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationChannel.description = "YOUR_NOTIFICATION_CHANNEL_DISCRIPTION"
            notificationManager.createNotificationChannel(notificationChannel)
        }

        val notificationBuilder = NotificationCompat.Builder(this, "default")
            .setLargeIcon(largeIconBitmap)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setStyle(NotificationCompat.BigPictureStyle().bigPicture(promotionalBitmap))
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setAutoCancel(true)
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("SERVER_NOTIFICATION", true)
        intent.putExtra("packagename", packName)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets this PendingIntent fire only once. It targets MainActivity, so it
        // does not collide with the chat PendingIntent that also uses request code 0.
        val pendingIntent =
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
        notificationBuilder.setContentIntent(pendingIntent)
        notificationManager.notify(0, notificationBuilder.build())
    }

    /**
     * Opens an HTTP connection and decodes the response body into a Bitmap. Any exception, such as
     * a malformed URL or a network or I/O failure, is caught and gives null, and BitmapFactory
     * also returns null for data it cannot decode.
     */
    private fun getBitmapfromUrl(imageUrl: String): Bitmap? {
        return try {
            val url = URL(imageUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            // use closes the input stream whether or not decoding succeeds.
            connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * These are assigned only in the promotional branch; null when the image could not be had.
     */
    var promotionalBitmap: Bitmap? = null
    /**
     * Shown as the promotional notice's large icon; a null value means the notice is shown without
     * one.
     */
    var largeIconBitmap: Bitmap? = null
}
