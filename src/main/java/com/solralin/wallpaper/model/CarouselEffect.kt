/*
 * Lists thirteen carousel transition effects, each paired with a label string; MISTURA's label
 * says it combines video and photo.
 */
package com.solralin.wallpaper.model

enum class CarouselEffect(val label: String) {
    KEN_BURNS("Ken Burns"),
    FADE("Esmaecer"),
    SLIDE("Deslize"),
    ZOOM_PULSE("Zoom lento"),
    COLLAGE("Mesa de Fotos"),
    CADERNO("Caderno de Férias"),
    DOMINO("Dominó"),
    MOSAICO("Mosaico"),
    PAREDE("Parede 3D"),
    PELICULA("Película de Cinema"),
    PERSIANA("Persiana"),
    GALERIA("Galeria"),
    MISTURA("Mistura (vídeo + foto)")
}
