package com.solralin.wallpaper.service

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.os.SystemClock

/** Fixes do GPS: velocidade, rumo e altitude. */
class LocListener(private val engine: AuraWallpaperService.AuraEngine) : LocationListener {
    @Deprecated("compat API 29")
    override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
    override fun onProviderEnabled(p: String) {}
    override fun onProviderDisabled(p: String) {}
    override fun onLocationChanged(loc: Location) {
        // In test mode, GPS fixes change nothing at all.
        if (engine.dynTestMode) return
        // dynGpsKmh is updated even while CAN speed is fresh; for example, 10 m/s gives 36 km/h.
        if (loc.hasSpeed()) engine.dynGpsKmh = loc.speed * 3.6f
        // Rumo: so quando esta andando (acima de 1,5 m/s).
        if (loc.hasBearing() && loc.hasSpeed() && loc.speed > 1.5f) engine.dados.rumo = loc.bearing
        if (loc.hasAltitude()) engine.dados.altitude = loc.altitude.toFloat()
        // velocidade do CAN recebida ha menos de 3 s tem prioridade
        if (SystemClock.uptimeMillis() - engine.dynSpeedCanAt < 3000L) return
        if (loc.hasSpeed()) engine.dynSpeed = loc.speed * 3.6f   // m/s -> km/h
    }
}
