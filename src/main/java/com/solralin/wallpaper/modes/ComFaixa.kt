package com.solralin.wallpaper.modes

import com.solralin.wallpaper.utils.Musica

/** Implementado pelos modos que exibem uma faixa de música. */
interface ComFaixa {
    /**
     * Nullable, so each implementing mode must cope with having no track.
     */
    var faixa: Musica.Faixa?
    var previa: Boolean
}
