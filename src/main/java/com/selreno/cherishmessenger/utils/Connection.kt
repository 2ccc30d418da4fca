/*
 * Checks the active network through ConnectivityManager's activeNetworkInfo.
 */
package com.selreno.cherishmessenger.utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * Tells whether the device has a connected network
 */
object Connection {
    @JvmStatic
    fun isConnected(context: Context): Boolean {
        // No manager or no active network counts as disconnected.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
