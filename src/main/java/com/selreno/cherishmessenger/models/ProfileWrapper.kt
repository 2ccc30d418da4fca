/*
 * Tags an optional Profile with a ProfileType and an optional character.
 */
package com.selreno.cherishmessenger.models

data class ProfileWrapper(
    val profile: Profile?,
    val viewType: ProfileType,
    val char: Char?
) {
}
