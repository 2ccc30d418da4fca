// Views of layout activity_main, by hand in place of the Kotlin Android Extensions' generated accessors.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.EditText
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.selreno.cherishmessenger.R

/**
 * Each property finds its view by id again on every read, with nothing cached. The `!!` turns a
 * missing view into a NullPointerException, which happens before `setContentView` has run or when
 * the shown layout lacks that id. The declared type fixes the view class that `findViewById` is
 * expected to return.
 */
val Activity.toolbarProfileImage: ImageView get() = findViewById(R.id.toolbarProfileImage)!!
val Activity.searchIcon: ImageView get() = findViewById(R.id.searchIcon)!!
val Activity.settingsIcon: ImageView get() = findViewById(R.id.settingsIcon)!!
val Activity.logoutIcon: ImageView get() = findViewById(R.id.logoutIcon)!!
val Activity.cancelSearchIcon: ImageView get() = findViewById(R.id.cancelSearchIcon)!!
val Activity.searchText: EditText get() = findViewById(R.id.searchText)!!
val Activity.tabLayout: TabLayout get() = findViewById(R.id.tabLayout)!!
val Activity.viewPager: ViewPager get() = findViewById(R.id.viewPager)!!
