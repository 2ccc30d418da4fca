/*
 * Holds a user's profile fields, all defaulting so a no-argument constructor exists.
 */
package com.selreno.cherishmessenger.models

data class Profile(
    val username: String = "",
    val token: String = "",
    val email: String = "",
    val password: String = "",
    val profileUrl: String = ""
) {

}
