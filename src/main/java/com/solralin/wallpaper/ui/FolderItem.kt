/*
 * Holds one folder row: its path, display name and file count.
 */
package com.solralin.wallpaper.ui

data class FolderItem(val path: String, val name: String, val count: Int)
