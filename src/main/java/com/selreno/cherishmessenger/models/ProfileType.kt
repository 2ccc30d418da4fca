/*
 * Two row kinds for profile lists: HEADER as zero, PROFILE as one.
 */
package com.selreno.cherishmessenger.models

enum class ProfileType(type: Int) {
    HEADER(0), PROFILE(1)
}
