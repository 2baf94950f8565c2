package com.solralin.wallpaper.service

import android.service.notification.NotificationListenerService

/**
 * Acesso às notificações: com ele ligado, o sistema deixa o app ler as sessões de mídia ativas
 * (título, artista, capa) e comandar o player (Musica). Não lê notificação nenhuma.
 */
class MusicaListener : NotificationListenerService()
