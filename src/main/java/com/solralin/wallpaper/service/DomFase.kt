package com.solralin.wallpaper.service

/**
 * Fases da animação do domino.
 */
enum class DomFase { CARREGANDO, ENTRADA, PARADO, ONDA, SAIDA }
