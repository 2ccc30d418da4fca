/*
 * Pairs a chat Message with a key; both properties are mutable vars.
 */
package com.selreno.cherishmessenger.models

import com.selreno.cherishmessenger.chatmodule.Message

data class MessageModel(var key: String, var message: Message)
