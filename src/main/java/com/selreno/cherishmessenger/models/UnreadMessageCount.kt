/*
 * Tracks an unread count per name; count is mutable in place.
 */
package com.selreno.cherishmessenger.models

data class UnreadMessageCount(val name: String, var count: Int) {
}
