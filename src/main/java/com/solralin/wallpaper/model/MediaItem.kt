/*
 * Immutable value for one media entry, with isVideo flagging videos.
 */
package com.solralin.wallpaper.model

import android.net.Uri

data class MediaItem(
    val id: Long,
    val uri: Uri,
    val name: String,
    val isVideo: Boolean
)
