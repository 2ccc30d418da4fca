/*
 * Holds one chat message's text and an integer type, which default to empty and zero.
 */
package com.selreno.cherishmessenger.chatmodule

data class Message(
        var message: String = "",
        var type: Int = 0
)
