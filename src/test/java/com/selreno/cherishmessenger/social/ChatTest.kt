/*
 * Robolectric tests of the chat screen, run under AppRunner for a user set up by signIn, seed the
 * database with ref and check it with read. start builds ChatActivity with the peer's name in the
 * "username" extra, runs it through setup and then idle, so messages stored beforehand are on
 * screen before any assertion. shown lays the list out and turns each row into "<text" or ">text".
 * The tests cover showing and sending, teardown, deleting selected rows and the background
 * setting.
 */
package com.selreno.cherishmessenger.social

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.selreno.cherishmessenger.AppRunner
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.TestSupport.idle
import com.selreno.cherishmessenger.TestSupport.read
import com.selreno.cherishmessenger.TestSupport.ref
import com.selreno.cherishmessenger.TestSupport.signIn
import com.selreno.cherishmessenger.chatmodule.ChatActivity
import com.selreno.cherishmessenger.chatmodule.Message
import com.selreno.cherishmessenger.models.BackgroundType
import com.selreno.cherishmessenger.utils.PreferenceUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(AppRunner::class)
class ChatTest {
    /**
     * The controller is returned rather than the activity so a test can later drive pause, stop
     * and destroy itself.
     */
    private fun start(peer: String): ActivityController<ChatActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra("username", peer)
        return Robolectric.buildActivity(ChatActivity::class.java, intent).setup().also { idle() }
    }

    private fun open(peer: String) = start(peer).get()

    private fun list(chat: ChatActivity) = chat.findViewById<RecyclerView>(R.id.recyclerView)

    /** The rows on screen, "<" for received and ">" for sent. */
    private fun shown(chat: ChatActivity) = laidOut(list(chat)).map { row ->
        row.findViewById<TextView>(R.id.messagein)?.let { "<" + it.text } ?: (">" + row.findViewById<TextView>(R.id.messageout).text)
    }

    /**
     * Children come back in stored order and each must map to a Message, or the !! fails the test.
     */
    private fun messages(path: String) = read(path).children.map { it.getValue(Message::class.java)!! }

    @Test
    fun conversationShowsSendsBothCopiesAndDropsNotice() {
        signIn("me_chat")
        // Entries are joined by "//://". Opening a chat with ann_chat is expected to drop every
        // entry for her, both copies, so the string goes from "ann_chat//://bo_chat//://ann_chat"
        // to "bo_chat".
        PreferenceUtils.setNotificationMessagesString("ann_chat//://bo_chat//://ann_chat")
        // The number sets the side: 0 shows as received ("<hi") and 1 as sent (">hello"), as the
        // assertion below shows.
        ref("root/chats/me_chat/ann_chat").push().setValue(Message("hi", 0))
        ref("root/chats/me_chat/ann_chat").push().setValue(Message("hello", 1))
        val chat = open("ann_chat")
        assertEquals("bo_chat", PreferenceUtils.getNotificationMessagesString())
        assertEquals(listOf("<hi", ">hello"), shown(chat))

        // The spaces around the text must be trimmed. The sender's copy is stored with 1, and the
        // peer's copy, under the peer's own path, with 0.
        chat.findViewById<EditText>(R.id.chatBox).setText("  how are you ")
        chat.findViewById<View>(R.id.sendIcon).performClick()
        idle()
        assertEquals(listOf("<hi", ">hello", ">how are you"), shown(chat))
        assertEquals(Message("how are you", 1), messages("root/chats/me_chat/ann_chat").last())
        assertEquals(listOf(Message("how are you", 0)), messages("root/chats/ann_chat/me_chat"))
        val rows = list(chat)
        // The first row is expected to carry a bottom decoration of 24 from the list's layout
        // manager.
        assertEquals(24, rows.layoutManager!!.getBottomDecorationHeight(rows.getChildAt(0)))
    }

    @Test
    fun closedChatNoLongerListens() {
        signIn("me_gone")
        val chat = start("eli_gone")
        // The screen is destroyed before the message arrives, so an empty adapter shows its
        // listener was removed on teardown.
        chat.pause().stop().destroy()
        ref("root/chats/me_gone/eli_gone").push().setValue(Message("later", 0))
        idle()
        assertEquals(0, list(chat.get()).adapter!!.itemCount)
    }

    @Test
    fun selectedMessagesAreDeleted() {
        signIn("me_del")
        for (text in listOf("one", "two", "three")) ref("root/chats/me_del/cy_del").push().setValue(Message(text, 1))
        val chat = open("cy_del")
        // Called only to lay out the list: before layout getChildAt gives null.
        shown(chat)
        // A long click starts selection with "one" and a plain click adds "three". The chat box
        // stays disabled until selection ends.
        list(chat).getChildAt(0).performLongClick()
        list(chat).getChildAt(2).performClick()
        assertFalse(chat.findViewById<EditText>(R.id.chatBox).isEnabled)
        // The delete item is looked up from the window's decor view, not the activity content, and
        // the confirm dialog must be accepted before anything is removed.
        chat.window.decorView.findViewById<View>(R.id.chat_menu_delete).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        idle()
        assertEquals(listOf(">two"), shown(chat))
        assertEquals(listOf(Message("two", 1)), messages("root/chats/me_del/cy_del"))
        assertTrue(chat.findViewById<EditText>(R.id.chatBox).isEnabled)
    }

    @Test
    fun backgroundFollowsSetting() {
        signIn("me_bg")
        // Each call opens a new screen, so the background is read from the current setting when
        // the screen is created.
        fun background() = open("dee_bg").findViewById<View>(R.id.mainView).background
        assertEquals(Color.parseColor("#dde6d6"), (background() as ColorDrawable).color)
        PreferenceUtils.setBackgroundType(BackgroundType.SOLID.ordinal)
        PreferenceUtils.setSolidColor(Color.RED)
        assertEquals(Color.RED, (background() as ColorDrawable).color)
        PreferenceUtils.setBackgroundType(BackgroundType.WALLPAPER.ordinal)
        PreferenceUtils.setWallpaper(R.drawable.img2)
        assertEquals(R.drawable.img2, shadowOf(background()).createdFromResId)

        // A real 8x8 PNG is written so the gallery path decodes to a bitmap. Once it is deleted,
        // the screen falls back to the default colour and stores DEFAULT as the type.
        val picture = File(RuntimeEnvironment.getApplication().filesDir, "wall.png")
        picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        PreferenceUtils.setBackgroundType(BackgroundType.GALLERY.ordinal)
        PreferenceUtils.setGalleryUri(picture.path)
        assertEquals(BitmapDrawable::class.java, background().javaClass)
        picture.delete()
        assertEquals(Color.parseColor("#dde6d6"), (background() as ColorDrawable).color)
        assertEquals(BackgroundType.DEFAULT.ordinal, PreferenceUtils.getBackgroundType())
    }
}
