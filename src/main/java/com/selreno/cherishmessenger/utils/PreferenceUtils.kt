/*
 * Stores and reads the app's per-user settings, such as login details, chat background choices,
 * which kinds of notification are on and ringtone choices, in one private SharedPreferences file
 * named "Settings". Everything lives in a companion object with JvmStatic methods, so Kotlin and
 * Java callers reach it without an instance. All methods share the single mSettings handle, so
 * init must run once before any getter or setter. Each setter writes one key, and its matching
 * getter reads the same key back with a fixed fallback when the key is absent.
 */
package com.selreno.cherishmessenger.utils

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.models.BackgroundType

/**
 * It is a class to handle app preferences
 */
 class PreferenceUtils{
     companion object {
         /**
          * Shared by every method below; being lateinit, touching it before init has run throws
          * UninitializedPropertyAccessException instead of returning defaults.
          */
         private lateinit var mSettings:SharedPreferences

         @JvmStatic
         fun init(context: Context){
             // Calling init again just replaces the handle; getSharedPreferences returns the same
             // backing file for the same name, so earlier values stay readable.
             mSettings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
         }

         @JvmStatic
         fun setUserToken(token: String){
             // Setters follow one pattern: open an editor, put one key, then apply, which updates
             // the in-memory map at once and writes to disk in the background, so a getter called
             // right after sees the new value.
             val edit = mSettings.edit()
             edit.putString("token",token)
             edit.apply()
         }

         @JvmStatic
         fun getUserToken():String{
             // The "" default means an absent key yields an empty string, so the not-null
             // assertion only fails if the key somehow holds null; a key stored with a different
             // type makes getString throw ClassCastException.
             return mSettings.getString("token","")!!
         }

         @JvmStatic
         fun setUserName(username: String){
             val edit = mSettings.edit()
             edit.putString("username",username)
             edit.apply()
         }

         @JvmStatic
         fun getUserName():String{
             return mSettings.getString(
                 "username",
                 ""
             )!!
         }

         @JvmStatic
         fun setUserEmail(email:String){
             val edit = mSettings.edit()
             edit.putString("email",email)
             edit.apply()
         }

         @JvmStatic
         fun clear(){
             val edit = mSettings.edit()
             edit.clear()
             // Unlike the setters this uses commit, which writes synchronously and blocks the
             // caller until the file is updated; its success flag is ignored, and every getter
             // afterwards falls back to its default.
             edit.commit()
         }

         @JvmStatic
         fun getUserEmail():String{
             return mSettings.getString(
                 "email",
                 ""
             )!!
         }


         @JvmStatic
         fun setUserPassword(password:String){
             val edit = mSettings.edit()
             edit.putString("password",password)
             edit.apply()
         }

         @JvmStatic
         fun getUserPassword():String{
             return mSettings.getString(
                 "password",
                 ""
             )!!
         }

         @JvmStatic
         fun setUserProfileUrl(url:String){
             val edit = mSettings.edit()
             edit.putString("profileurl",url)
             edit.apply()
         }

         @JvmStatic
         fun getUserProfileUrl():String{
             return mSettings.getString(
                 "profileurl",
                 ""
             )!!
         }

         @JvmStatic
         fun setSolidColor(color:Int){
             val edit = mSettings.edit()
             edit.putInt("solidcolor",color)
             edit.apply()
         }

         @JvmStatic
         fun getSolidColor():Int{
             // With no stored colour, this parses the hex string on each call and returns that
             // packed ARGB int.
             return mSettings.getInt(
                 "solidcolor",
                 Color.parseColor("#62E059")
             )
         }

         @JvmStatic
         fun getdefaultColor():Int{
             // Reads the "defaultcolor" key, falling back to the parsed hex colour when that key
             // is absent.
             return mSettings.getInt(
                 "defaultcolor",
                 Color.parseColor("#dde6d6")
             )
         }

         @JvmStatic
         fun setBackgroundType(bg:Int){
             val edit = mSettings.edit()
             edit.putInt("backgroundtype",bg)
             edit.apply()
         }

         @JvmStatic
         fun getBackgroundType():Int{
             // The background type is held as an enum ordinal, so reordering BackgroundType
             // changes what already-stored numbers mean; with nothing stored it returns the
             // ordinal of DEFAULT.
             return mSettings.getInt("backgroundtype",BackgroundType.DEFAULT.ordinal)
         }

         @JvmStatic
         fun setGalleryUri(uri:String){
             val edit = mSettings.edit()
             edit.putString("galleryuri",uri)
             edit.apply()
         }

         @JvmStatic
         fun getGalleryUri():String{
             return mSettings.getString("galleryuri","")!!
         }

         @JvmStatic
         fun setWallpaper(drawable: Int){
             val edit = mSettings.edit()
             edit.putInt("appwallpaper",drawable)
             edit.apply()
         }

         @JvmStatic
         fun getWallpaper():Int{
             // Returns a drawable resource id as an int, defaulting to R.drawable.img1 when no
             // wallpaper has been set.
             return mSettings.getInt(
                 "appwallpaper",
                 R.drawable.img1
             )
         }

         @JvmStatic
         fun getAudioActive():Boolean{
             // The audio, video and text flags all default to true, so on a fresh install or after
             // clear every kind reads as active.
             return mSettings.getBoolean("audio_active",true)
         }

         @JvmStatic
         fun setAudioActive(active:Boolean){
             val edit = mSettings.edit()
             edit.putBoolean("audio_active",active)
             edit.apply()
         }

         @JvmStatic
         fun getVideoActive():Boolean{
             return mSettings.getBoolean("video_active",true)
         }

         @JvmStatic
         fun setVideoActive(active:Boolean){
             val edit = mSettings.edit()
             edit.putBoolean("video_active",active)
             edit.apply()
         }

         @JvmStatic
         fun getTextActive():Boolean{
             return mSettings.getBoolean("text_active",true)
         }

         @JvmStatic
         fun setTextActive(active:Boolean){
             val edit = mSettings.edit()
             edit.putBoolean("text_active",active)
             edit.apply()
         }

         @JvmStatic
         fun setDefaultRingtoneActive(active:Boolean){
             val edit = mSettings.edit()
             edit.putBoolean("default_ringtone_active",active)
             edit.apply()
         }

         @JvmStatic
         fun getDefaultRingtoneActive():Boolean{
             // Also defaults to true, so the default ringtone counts as active until a setter
             // turns it off.
             return mSettings.getBoolean("default_ringtone_active",true)
         }

         @JvmStatic
         fun setCustomRingtoneName(name:String){
             val edit = mSettings.edit()
             edit.putString("custom_ringtone",name)
             edit.apply()
         }

         @JvmStatic
         fun getCustomRingtoneName():String{
             // Name and path are separate keys written by separate setters, so callers must set
             // both to keep them matched; each reads as "" until set.
             return mSettings.getString("custom_ringtone","")!!
         }

         @JvmStatic
         fun setCustomRingtonePath(name:String){
             val edit = mSettings.edit()
             edit.putString("custom_ringtone_path",name)
             edit.apply()
         }

         @JvmStatic
         fun getCustomRingtonePath():String{
             return mSettings.getString("custom_ringtone_path","")!!
         }

         @JvmStatic
         fun setNotificationMessagesString(string:String){
             val edit = mSettings.edit()
             edit.putString("notification_message_string",string)
             edit.apply()
         }

         @JvmStatic
         fun getNotificationMessagesString():String{
             // Holds one opaque string; any structure inside it is up to the callers, and it reads
             // as "" when nothing has been stored.
             return mSettings.getString("notification_message_string","")!!
         }
     }
}
