/*
 * Four wallpaper modes, plain constants without labels or attached data.
 */
package com.solralin.wallpaper.model

enum class WallpaperMode {
    RETRO, VIDEO, CAROUSEL, DYNAMIC
}
