/*
 * Holds the name and image URL of a blocked friend.
 */
package com.selreno.cherishmessenger.models

data class BlockedFriend(val name: String, val imageUrl: String)
