/*
 * Renders a scrolling perspective wall from strip bitmaps into an offscreen pbuffer on its own GL
 * thread, then reads each frame back into one of two alternating Bitmaps that is published as
 * quadro. Callers on any thread hand strips in through entregar, which fills a single locked
 * pendente slot; renderizar empties that slot, uploads the strip as a texture and crossfades from
 * the previous one. iniciar must run once to create the context before any frame appears, and
 * encerrar tears everything down on the same thread. The loop renders only while pedir keeps being
 * called; a setup failure or a render exception sets falhou and stops it.
 */
package com.solralin.wallpaper.modes

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.opengl.GLUtils
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Desenha a parede na GPU (OpenGL ES 2.0), num pbuffer fora da tela, e
 * devolve cada quadro como Bitmap já pronto em [quadro].
 *
 * Se o OpenGL não estiver disponível ou der erro, [falhou] fica verdadeiro
 * e o chamador segue pelo desenho em software.
 *
 * A thread do GL é dona do ciclo (postDelayed recalculado com o tempo
 * medido de cada quadro).
 */
class ParedeGL(
    private val log: (String) -> Unit,
    larguraTela: Int,
    alturaTela: Int,
) {
    /**
     * One pending strip together with its animation parameters, passed from the caller's thread to
     * the GL thread through pendente.
     */
    private class Entrega(
        val b: Bitmap,
        val periodo: Float,
        val janela: Float,
        val velocidade: Float,
    )

    /** Tamanho dos Bitmaps entregues: o da tela, limitado a 320..1920 × 180..1080. */
    private val RW = larguraTela.coerceIn(320, 1920)
    /**
     * Example: a 2400×1080 screen gives 1920×1080, and a 200×100 one gives 320×180.
     */
    private val RH = alturaTela.coerceIn(180, 1080)

    /**
     * Every EGL and GLES call runs on this thread, because the context is made current only here.
     */
    private val thread = HandlerThread("ParedeGL").apply { start() }
    private val gl = Handler(thread.looper)
    @Volatile private var vivo = true
    /**
     * Single slot guarded by synchronized(this): a newer delivery replaces an older one that the
     * GL thread has not taken yet.
     */
    @Volatile private var pendente: Entrega? = null

    /** Último quadro pronto (alterna entre dois Bitmaps). */
    @Volatile var quadro: Bitmap? = null
        private set
    /**
     * Once true, entregar recycles incoming strips at once and the loop is no longer reposted.
     */
    @Volatile var falhou = false
        private set

    /** Hora do último [pedir]; sem pedido há mais de 300 ms o ciclo hiberna. */
    @Volatile private var ultimoPedido = 0L

    /**
     * Must be called at least every 300 ms to keep the loop rendering.
     */
    fun pedir() { ultimoPedido = android.os.SystemClock.uptimeMillis() }

    // ── estado DA thread-GL (não tocar de fora) ──
    private var dpy: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var ctx: EGLContext = EGL14.EGL_NO_CONTEXT
    private var suf: EGLSurface = EGL14.EGL_NO_SURFACE
    private var progParede = 0
    private var progFundo = 0
    /**
     * Replaced by the device's GL_MAX_TEXTURE_SIZE once the context exists.
     */
    private var maxTextura = 4096
    private var texNova = 0
    private var texVelha = 0
    private var larguraFaixa = 1f
    private var periodo = 1f
    private var janela = 1f
    private var velocidade = 100f
    /**
     * Scroll offset in strip pixels, advanced by velocidade * dt each frame.
     */
    private var desloc = 0f
    /**
     * Crossfade progress from the old texture (0) to the new one (1).
     */
    private var fade = 1f
    /**
     * Zero marks the first frame after startup or sleep, so dt falls back to 0.033 s.
     */
    private var ultimo = 0L
    /**
     * Two output bitmaps alternate, so the one in quadro is never the one being overwritten by the
     * next frame.
     */
    private val bmpA = Bitmap.createBitmap(RW, RH, Bitmap.Config.ARGB_8888).apply { setHasAlpha(false) }
    private val bmpB = Bitmap.createBitmap(RW, RH, Bitmap.Config.ARGB_8888).apply { setHasAlpha(false) }
    private var escreveA = true
    /**
     * RW * RH RGBA bytes, exactly what glReadPixels writes for the full viewport.
     */
    private val pix = ByteBuffer.allocateDirect(RW * RH * 4).order(ByteOrder.nativeOrder())
    /**
     * Four vertices of five floats each (x, y, u*w, v*w, w), refilled on every wall draw.
     */
    private val vParede = ByteBuffer.allocateDirect(4 * 4 * 5).order(ByteOrder.nativeOrder()).asFloatBuffer()
    /**
     * Interleaved x, y, r, g, b for a four-vertex triangle strip covering the viewport.
     */
    private val vFundo = ByteBuffer.allocateDirect(4 * 5 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
        // fundo em degradê vertical: #07080C em y=-1, #14101F em y=1
        put(floatArrayOf(
            -1f, -1f, 0.02745098f, 0.03137255f, 0.047058824f,
             1f, -1f, 0.02745098f, 0.03137255f, 0.047058824f,
            -1f,  1f, 0.078431375f, 0.0627451f, 0.12156863f,
             1f,  1f, 0.078431375f, 0.0627451f, 0.12156863f,
        ))
        // Rewound so that atributo's offsets count from the first float.
        position(0)
    }

    // ── ciclo da thread-GL ──
    private var somaMs = 0L
    private var quadros = 0
    private val loop = object : Runnable {
        override fun run() {
            if (!vivo) return
            val agora = SystemClock.uptimeMillis()
            // Sleeping keeps polling every 150 ms and clears ultimo so the first frame on waking
            // does not get a huge dt.
            if (agora - ultimoPedido > 300) {
                ultimo = 0L                       // sem pedido há 300 ms: hiberna
                gl.postDelayed(this, 150)
                return
            }
            // Example: 50 ms since the last frame gives 0.05; 200 ms is clamped to 0.1 and 1 ms to
            // 0.005.
            val dt = if (ultimo == 0L) 0.033f else ((agora - ultimo) / 1000f).coerceIn(0.005f, 0.1f)
            ultimo = agora
            try {
                renderizar(dt)
            } catch (t: Throwable) {
                log("paredeGL ERRO: $t")
                // Returning without reposting ends the loop for good.
                falhou = true
                liberarGl()
                return
            }
            val gasto = SystemClock.uptimeMillis() - agora
            somaMs += gasto; quadros++
            if (quadros >= 300) {
                log("paredeGL: ${somaMs / quadros} ms por quadro na GPU+leitura")
                somaMs = 0; quadros = 0
            }
            // Aims at a 33 ms period: 20 ms of work waits 13 ms, and 40 ms of work still waits the
            // 2 ms minimum.
            gl.postDelayed(this, maxOf(2L, 33L - gasto))
        }
    }

    fun iniciar() {
        gl.post {
            // The loop starts only after the context is current on this thread.
            if (!criarContexto()) { falhou = true; liberarGl(); return@post }
            gl.post(loop)
        }
    }

    /** Entrega a próxima faixa (de qualquer thread). O Bitmap passa a ser
     *  daqui: reciclado depois do upload, ou já aqui se o ciclo morreu. */
    fun entregar(b: Bitmap, periodo: Float, janela: Float, velocidade: Float) {
        // No consumer will ever take this bitmap, so it is freed right away.
        if (!vivo || falhou) { b.recycle(); return }
        // The lock keeps the GL thread from taking the strip that is recycled here.
        synchronized(this) {
            // The older strip, never uploaded, is discarded.
            pendente?.b?.recycle()
            pendente = Entrega(b, periodo, janela, velocidade)
        }
    }

    fun encerrar() {
        vivo = false
        gl.post {
            liberarGl()
            pendente?.b?.recycle(); pendente = null
            // quitSafely drops the loop's still-delayed repost; loop also stops on its own because
            // vivo is false.
            thread.quitSafely()
        }
    }

    // ── contexto, shaders, geometria ──

    private fun criarContexto(): Boolean = try {
        dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        EGL14.eglInitialize(dpy, null, 0, null, 0)
        val attrs = intArrayOf(
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_NONE)
        val cfgs = arrayOfNulls<EGLConfig>(1)
        val n = IntArray(1)
        // Asks for at most one matching config; n receives how many were found.
        EGL14.eglChooseConfig(dpy, attrs, 0, cfgs, 0, 1, n, 0)
        if (n[0] < 1) throw IllegalStateException("sem EGLConfig")
        ctx = EGL14.eglCreateContext(dpy, cfgs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        // The pbuffer is the RW×RH render target that glReadPixels reads back.
        suf = EGL14.eglCreatePbufferSurface(dpy, cfgs[0],
            intArrayOf(EGL14.EGL_WIDTH, RW, EGL14.EGL_HEIGHT, RH, EGL14.EGL_NONE), 0)
        if (ctx == EGL14.EGL_NO_CONTEXT || suf == EGL14.EGL_NO_SURFACE)
            throw IllegalStateException("eglCreate falhou 0x${EGL14.eglGetError().toString(16)}")
        if (!EGL14.eglMakeCurrent(dpy, suf, suf, ctx))
            throw IllegalStateException("eglMakeCurrent falhou")

        // The fragment shader divides xy by z, which turns the interpolated (u*w, v*w, w) into
        // texture coordinates corrected for perspective; uAlfa sets the layer's opacity for the
        // crossfade.
        progParede = programa("""
            attribute vec2 aPos; attribute vec3 aUvq; varying vec3 vUvq;
            void main() { vUvq = aUvq; gl_Position = vec4(aPos, 0.0, 1.0); }""",
            """
            #ifdef GL_FRAGMENT_PRECISION_HIGH
            precision highp float;
            #else
            precision mediump float;
            #endif
            uniform sampler2D uTex; uniform float uAlfa; varying vec3 vUvq;
            void main() { gl_FragColor = vec4(texture2D(uTex, vUvq.xy / vUvq.z).rgb, uAlfa); }""")
        // Draws the background gradient from per-vertex colors.
        progFundo = programa("""
            attribute vec2 aPos; attribute vec3 aCor; varying vec3 vCor;
            void main() { vCor = aCor; gl_Position = vec4(aPos, 0.0, 1.0); }""",
            """
            precision mediump float; varying vec3 vCor;
            void main() { gl_FragColor = vec4(vCor, 1.0); }""")

        val mt = IntArray(1)
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, mt, 0)
        // subir caps the texture width with this value.
        maxTextura = mt[0]
        log("paredeGL: contexto ok ${RW}x$RH, textura max $maxTextura, ${GLES20.glGetString(GLES20.GL_RENDERER)}")
        true
    } catch (t: Throwable) {
        log("paredeGL: sem OpenGL ($t) — desenho por software")
        false
    }

    private fun programaShader(tipo: Int, src: String): Int {
        val s = GLES20.glCreateShader(tipo)
        GLES20.glShaderSource(s, src)
        GLES20.glCompileShader(s)
        val ok = IntArray(1)
        GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0)
        if (ok[0] == 0) throw IllegalStateException("shader: " + GLES20.glGetShaderInfoLog(s))
        return s
    }

    private fun programa(vs: String, fs: String): Int {
        val p = GLES20.glCreateProgram()
        GLES20.glAttachShader(p, programaShader(GLES20.GL_VERTEX_SHADER, vs))
        GLES20.glAttachShader(p, programaShader(GLES20.GL_FRAGMENT_SHADER, fs))
        GLES20.glLinkProgram(p)
        val ok = IntArray(1)
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0)
        if (ok[0] == 0) throw IllegalStateException("link: " + GLES20.glGetProgramInfoLog(p))
        return p
    }

    /**
     * Scales the strip to tw × tw/4, e.g. a device limit of 8192 gives 4096×1024 and a limit of
     * 2048 gives 2048×512, then uploads it with mipmaps and returns the texture name.
     */
    private fun subir(e: Entrega): Int {
        // textura de no máximo 4096 px (e do limite do aparelho) de largura,
        // altura = 1/4 da largura
        val tw = minOf(4096, maxTextura); val th = tw / 4
        val b = Bitmap.createScaledBitmap(e.b, tw, th, true)
        // createScaledBitmap can return the same instance when the size already matches, and it is
        // recycled below in that case.
        if (b != e.b) e.b.recycle()
        val id = IntArray(1)
        GLES20.glGenTextures(1, id, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0])
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0)
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
        b.recycle()                                // já está na GPU
        return id[0]
    }

    private fun renderizar(dt: Float) {
        // Takes and clears the slot under the same lock that entregar uses, so a strip is consumed
        // at most once.
        synchronized(this) { pendente.also { pendente = null } }?.let { e ->
            larguraFaixa = e.b.width.toFloat()
            periodo = e.periodo; janela = e.janela; velocidade = e.velocidade
            val nova = subir(e)
            // The first strip appears at full opacity; later strips start a crossfade that keeps
            // the previous texture.
            if (texNova == 0) { texNova = nova; fade = 1f }
            else {
                // A strip that arrives mid-fade drops the oldest texture, so at most two textures
                // are alive.
                if (texVelha != 0) GLES20.glDeleteTextures(1, intArrayOf(texVelha), 0)
                texVelha = texNova; texNova = nova; fade = 0f
            }
        }
        desloc += velocidade * dt
        // Wraps the offset back into one range of periodo * 1000 pixels.
        if (desloc > periodo * 1000f) desloc -= periodo * 1000f
        if (fade < 1f) {
            // The fade lasts 1.2 s: at dt 0.033 it takes about 37 frames.
            fade = minOf(1f, fade + dt / 1.2f)
            if (fade >= 1f && texVelha != 0) {
                GLES20.glDeleteTextures(1, intArrayOf(texVelha), 0)
                texVelha = 0
            }
        }
        GLES20.glViewport(0, 0, RW, RH)
        // The background is drawn opaque first; blending is enabled only for the walls on top of
        // it.
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glUseProgram(progFundo)
        atributo(progFundo, "aPos", vFundo, 2, 0, 5)
        atributo(progFundo, "aCor", vFundo, 3, 2, 5)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        if (texNova != 0) {
            val x0 = desloc % periodo
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            // The old wall is drawn at 1 - fade under the new wall drawn at fade.
            if (texVelha != 0 && fade < 1f) parede(texVelha, x0, 1f - fade)
            parede(texNova, x0, if (texVelha != 0) fade else 1f)
        }
        pix.rewind()
        GLES20.glReadPixels(0, 0, RW, RH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pix)
        pix.rewind()
        val alvo = if (escreveA) bmpA else bmpB
        alvo.copyPixelsFromBuffer(pix)
        // Published only after the copy finishes; the next frame writes into the other bitmap.
        quadro = alvo
        escreveA = !escreveA
    }

    /** Desenha a faixa [tex] como parede em perspectiva, de [x0] até
     *  [x0] + [janela] px da faixa, com opacidade [alfa]. */
    private fun parede(tex: Int, x0: Float, alfa: Float) {
        // Window [x0, x0 + janela] in strip pixels, normalized to 0..1 texture space.
        val u0 = x0 / larguraFaixa
        val u1 = (x0 + janela) / larguraFaixa
        // Left edge spans y -0.94..1.1 with w 1.02 and right edge spans -0.34..0.5 with w 0.42, so
        // the right side is shorter and looks farther away.
        vParede.position(0)
        // x, y (de 0..1 para -1..1), u*w, v*w, w  (w dá a correção de perspectiva)
        vParede.put(floatArrayOf(
            -0.03f * 2 - 1, 0.03f * 2 - 1, u0 * 1.02f, 0f, 1.02f,
            -0.03f * 2 - 1, 1.05f * 2 - 1, u0 * 1.02f, 1.02f, 1.02f,
             0.97f * 2 - 1, 0.33f * 2 - 1, u1 * 0.42f, 0f, 0.42f,
             0.97f * 2 - 1, 0.75f * 2 - 1, u1 * 0.42f, 0.42f, 0.42f,
        ))
        vParede.position(0)
        GLES20.glUseProgram(progParede)
        atributo(progParede, "aPos", vParede, 2, 0, 5)
        atributo(progParede, "aUvq", vParede, 3, 2, 5)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
        // Uniform locations are looked up on every draw.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(progParede, "uTex"), 0)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(progParede, "uAlfa"), alfa)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Binds one interleaved attribute: stride is passo floats (passo * 4 bytes) and the start
     * offset comes from the buffer position at the time of the call.
     */
    private fun atributo(prog: Int, nome: String, buf: FloatBuffer, tam: Int, inicio: Int, passo: Int) {
        val loc = GLES20.glGetAttribLocation(prog, nome)
        buf.position(inicio)
        GLES20.glEnableVertexAttribArray(loc)
        GLES20.glVertexAttribPointer(loc, tam, GLES20.GL_FLOAT, false, passo * 4, buf)
        buf.position(0)
    }

    /** Só corre na thread-GL (lá é dona do contexto). Com [vivo] falso
     *  também recicla os Bitmaps de saída. */
    private fun liberarGl() {
        try {
            if (dpy != EGL14.EGL_NO_DISPLAY) {
                if (texNova != 0 || texVelha != 0)
                    // glDeleteTextures ignores zero names, so one call covers either texture being
                    // empty.
                    GLES20.glDeleteTextures(2, intArrayOf(texNova, texVelha), 0)
                texNova = 0; texVelha = 0
                // The context is released from this thread before the surface and context are
                // destroyed.
                EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                if (suf != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(dpy, suf)
                if (ctx != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(dpy, ctx)
            }
        } catch (t: Throwable) { log("paredeGL liberar: $t") }
        // Handles are reset even if teardown threw, so a second call skips EGL.
        dpy = EGL14.EGL_NO_DISPLAY
        ctx = EGL14.EGL_NO_CONTEXT
        suf = EGL14.EGL_NO_SURFACE
        quadro = null
        // The output bitmaps are freed only on shutdown, after quadro has been cleared.
        if (!vivo) { bmpA.recycle(); bmpB.recycle() }
    }
}
