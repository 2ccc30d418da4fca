/*
 * Names the incoming and outgoing directions, IN and OUT, constructed with 0 and 1.
 */
package com.selreno.cherishmessenger.chatmodule

enum class ViewType(viewType: Int) {
    IN(0), OUT(1)
}
