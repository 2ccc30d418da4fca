/*
 * Supplies three fixed pages to a ViewPager, with the titles array setting both the page count and
 * each tab's label.
 */
package com.selreno.cherishmessenger.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.selreno.cherishmessenger.fragments.AudioFragment
import com.selreno.cherishmessenger.fragments.UsersFragment
import com.selreno.cherishmessenger.fragments.VideoFragment

/**
 * The pages of Main's ViewPager: users list, video call history, audio call history
 */
class SampleFragmentPagerAdapter(fm: FragmentManager) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * The order must match getItem: index 0 is users, 1 is video and 2 is audio.
     */
    private val titles = arrayOf("Users", "Video Calls", "Audio Calls")

    override fun getCount() = titles.size

    /**
     * Any position past 1 yields the audio page; FragmentPagerAdapter calls this only for pages it
     * has not yet created.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        0 -> UsersFragment.newInstance()
        1 -> VideoFragment.newInstance()
        else -> AudioFragment.newInstance()
    }

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
