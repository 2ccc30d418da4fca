/*
 * Describes a call record, with every property defaulted so a no-argument constructor exists.
 */
package com.selreno.cherishmessenger.models

data class Call(
    val username: String = "",
    val profileUrl: String = "",
    val time: String = "",
    val type: Int = CallType.IN.ordinal //IN, OUT
) {
}
