/*
 * Six retro styles, each paired with a label string for display.
 */
package com.solralin.wallpaper.model

enum class RetroStyle(val label: String) {
    P1Y_CLASSIC("P1Y Classic"),
    P80_BLUE("P80 Blue"),
    VU_METER("VU Meter"),
    ENDURO("Enduro"),
    ARCADE("Arcade"),
    TOP_GEAR("Top Gear")
}
