/*
 * Four background choices, each constructed with a distinct integer from one to four.
 */
package com.selreno.cherishmessenger.models

enum class BackgroundType(viewType: Int) {
    DEFAULT(1),
    SOLID(2),
    WALLPAPER(3),
    GALLERY(4)
}
