/*
 * Two call directions, IN and OUT, constructed with zero and one.
 */
package com.selreno.cherishmessenger.models

enum class CallType(viewType: Int) {
    IN(0),
    OUT(1)
}
