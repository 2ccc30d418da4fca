package com.selreno.cherishmessenger.models

data class ProfileWrapper(
    val profile: Profile?,
    val type: ProfileType,
    val alphabet: Char?
) {
}
