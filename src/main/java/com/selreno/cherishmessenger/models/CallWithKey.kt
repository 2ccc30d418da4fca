/*
 * Pairs a Call with a string key, which defaults to empty.
 */
package com.selreno.cherishmessenger.models

data class CallWithKey(val key: String = "", val call: Call) {
}
