/*
 * Callbacks fired when one of four wallpaper source options is chosen.
 */
package com.selreno.cherishmessenger.models

interface WallPaperSelectedListener {

    fun defaultSelected()
    fun solidSelected()
    fun gallerySelected()
    fun appWallpaperSelected()

}
