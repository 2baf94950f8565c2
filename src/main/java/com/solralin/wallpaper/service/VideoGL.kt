package com.solralin.wallpaper.service

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * O vídeo na GPU (OpenGL ES 2.0): cada ExoPlayer entrega os quadros numa [Saida] (SurfaceTexture,
 * textura externa) e [desenhar] compõe o vídeo que sai e o que entra na superfície do papel de
 * parede, com a transição escolhida. Tudo corre na thread [handler], dona do contexto EGL.
 */
class VideoGL(private val log: (String) -> Unit, private val aoQuadro: (Saida) -> Unit) {

    private val thread = HandlerThread("VideoGL").apply { start() }
    val handler = Handler(thread.looper)

    /** A saída de um player. Criada em qualquer thread; a textura liga-se ao contexto na thread-GL. */
    inner class Saida {
        val textura = SurfaceTexture(false)
        val surface = Surface(textura)
        /** Aspecto e orientação do vídeo desta saída (o engine atualiza enquanto ela está na tela). */
        var aspecto = 16f / 9f
        var retrato = false
        internal var tex = 0
        @Volatile internal var pendente = false
        internal val matriz = FloatArray(16).also { android.opengl.Matrix.setIdentityM(it, 0) }

        init {
            handler.post {
                try {
                    if (ctx == EGL14.EGL_NO_CONTEXT) return@post
                    val id = IntArray(1)
                    GLES20.glGenTextures(1, id, 0)
                    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, id[0])
                    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
                    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
                    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
                    textura.attachToGLContext(id[0])
                    tex = id[0]
                } catch (t: Throwable) { log("videoGL textura: $t") }
            }
            // Each decoded frame: mark it for updateTexImage and let the engine draw.
            textura.setOnFrameAvailableListener({ pendente = true; aoQuadro(this) }, handler)
        }

        /** Solta a saída na thread-GL, depois de qualquer desenho que ainda a use. */
        fun liberar() {
            handler.post {
                // Detaching deletes the texture too.
                try { if (tex != 0) textura.detachFromGLContext() } catch (_: Throwable) {}
                textura.release(); surface.release()
            }
        }

        internal fun atualizar() {
            if (!pendente || tex == 0) return
            pendente = false
            textura.updateTexImage()
            textura.getTransformMatrix(matriz)
        }
    }

    // ── estado DA thread-GL ──
    private var dpy = EGL14.EGL_NO_DISPLAY
    private var cfg: EGLConfig? = null
    private var ctx = EGL14.EGL_NO_CONTEXT
    private var pbuffer = EGL14.EGL_NO_SURFACE
    private var janela = EGL14.EGL_NO_SURFACE
    private var alvoAtual: Surface? = null
    private var prog = 0
    private val quad = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .apply { put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)); position(0) }

    init { handler.post { criarContexto() } }

    private fun criarContexto() = try {
        dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        EGL14.eglInitialize(dpy, null, 0, null, 0)
        val cfgs = arrayOfNulls<EGLConfig>(1)
        val n = IntArray(1)
        // ES2, window + pbuffer, RGBA 8888
        EGL14.eglChooseConfig(dpy, intArrayOf(EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT, EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_NONE),
            0, cfgs, 0, 1, n, 0)
        if (n[0] < 1) throw IllegalStateException("sem EGLConfig")
        cfg = cfgs[0]
        ctx = EGL14.eglCreateContext(dpy, cfg, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        // A 1x1 pbuffer keeps the context current until the wallpaper surface is drawn on.
        pbuffer = EGL14.eglCreatePbufferSurface(dpy, cfg, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
        if (ctx == EGL14.EGL_NO_CONTEXT || !EGL14.eglMakeCurrent(dpy, pbuffer, pbuffer, ctx))
            throw IllegalStateException("EGL 0x${EGL14.eglGetError().toString(16)}")
        prog = programa(VERTICE, FRAGMENTO)
        log("videoGL: contexto ok")
    } catch (t: Throwable) {
        log("videoGL: sem OpenGL ($t)")
        ctx = EGL14.EGL_NO_CONTEXT
    }

    /**
     * Desenha na superfície [alvo]: [velha] (o vídeo que sai, ou nulo) e [nova] no progresso [p]
     * (0 = só a velha, 1 = só a nova) da transição [tipo] (índice em Prefs.VIDEO_TRANS).
     * Só na thread-GL.
     */
    fun desenhar(alvo: Surface?, velha: Saida?, nova: Saida, p: Float, tipo: Int) {
        if (ctx == EGL14.EGL_NO_CONTEXT || alvo == null || !alvo.isValid) return
        try {
            if (alvo !== alvoAtual) {
                if (janela != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(dpy, janela)
                janela = EGL14.eglCreateWindowSurface(dpy, cfg, alvo, intArrayOf(EGL14.EGL_NONE), 0)
                alvoAtual = alvo
            }
            if (!EGL14.eglMakeCurrent(dpy, janela, janela, ctx)) return
            velha?.atualizar(); nova.atualizar()
            val w = IntArray(1); val h = IntArray(1)
            EGL14.eglQuerySurface(dpy, janela, EGL14.EGL_WIDTH, w, 0)
            EGL14.eglQuerySurface(dpy, janela, EGL14.EGL_HEIGHT, h, 0)
            GLES20.glViewport(0, 0, w[0], h[0])
            GLES20.glUseProgram(prog)
            val tela = w[0].toFloat() / h[0].coerceAtLeast(1)
            ligar(0, velha ?: nova, "uV", "uMV", "uEV", tela)
            ligar(1, nova, "uN", "uMN", "uEN", tela)
            GLES20.glUniform1f(GLES20.glGetUniformLocation(prog, "uP"), if (velha == null) 1f else p)
            GLES20.glUniform1f(GLES20.glGetUniformLocation(prog, "uTipo"), tipo.toFloat())
            val loc = GLES20.glGetAttribLocation(prog, "aPos")
            GLES20.glEnableVertexAttribArray(loc)
            GLES20.glVertexAttribPointer(loc, 2, GLES20.GL_FLOAT, false, 8, quad)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            EGL14.eglSwapBuffers(dpy, janela)
        } catch (t: Throwable) { log("videoGL desenhar: $t") }
    }

    /**
     * Texture unit [unidade] gets the frames of [s]; the scale fills the screen with the video's
     * aspect (cropped), a portrait video is shown whole with bars at the sides.
     */
    private fun ligar(unidade: Int, s: Saida, tex: String, mat: String, escala: String, tela: Float) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unidade)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, s.tex)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(prog, tex), unidade)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(prog, mat), 1, false, s.matriz, 0)
        val a = s.aspecto
        val largo = if (s.retrato) a < tela else a > tela
        GLES20.glUniform2f(GLES20.glGetUniformLocation(prog, escala),
            if (largo) tela / a else 1f, if (largo) 1f else a / tela)
    }

    /** Solta o EGL e a thread; espera até 500 ms para a superfície da tela não ficar em uso. */
    fun encerrar() {
        val feito = CountDownLatch(1)
        handler.post {
            try {
                if (dpy != EGL14.EGL_NO_DISPLAY) {
                    EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                    if (janela != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(dpy, janela)
                    if (pbuffer != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(dpy, pbuffer)
                    if (ctx != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(dpy, ctx)
                }
            } catch (t: Throwable) { log("videoGL liberar: $t") }
            ctx = EGL14.EGL_NO_CONTEXT; janela = EGL14.EGL_NO_SURFACE; alvoAtual = null
            thread.quitSafely()
            feito.countDown()
        }
        feito.await(500, TimeUnit.MILLISECONDS)
    }

    private fun programa(vs: String, fs: String): Int {
        val p = GLES20.glCreateProgram()
        for ((tipo, src) in listOf(GLES20.GL_VERTEX_SHADER to vs, GLES20.GL_FRAGMENT_SHADER to fs)) {
            val s = GLES20.glCreateShader(tipo)
            GLES20.glShaderSource(s, src)
            GLES20.glCompileShader(s)
            GLES20.glAttachShader(p, s)
        }
        GLES20.glLinkProgram(p)
        val ok = IntArray(1)
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0)
        if (ok[0] == 0) throw IllegalStateException("link: " + GLES20.glGetProgramInfoLog(p))
        return p
    }

    private companion object {
        const val VERTICE = """
            attribute vec2 aPos; varying vec2 vUv;
            void main() { vUv = aPos * 0.5 + 0.5; gl_Position = vec4(aPos, 0.0, 1.0); }"""

        /**
         * uTipo: 0 PARALLAX (the new video slides in from the right, the old one leaves at half
         * speed), 1 DISSOLVER (cross-fade), 2 ONDA (a rippling front sweeps the new one in),
         * 3 KENBURNS (cross-fade while the old one zooms in and the new one settles from a zoom).
         */
        const val FRAGMENTO = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            uniform samplerExternalOES uV; uniform samplerExternalOES uN;
            uniform mat4 uMV; uniform mat4 uMN; uniform vec2 uEV; uniform vec2 uEN;
            uniform float uP; uniform float uTipo; varying vec2 vUv;
            vec4 velha(vec2 uv) {
                vec2 c = (uv - 0.5) * uEV + 0.5;
                if (c.x < 0.0 || c.x > 1.0 || c.y < 0.0 || c.y > 1.0) return vec4(0.0, 0.0, 0.0, 1.0);
                return texture2D(uV, (uMV * vec4(c, 0.0, 1.0)).xy);
            }
            vec4 nova(vec2 uv) {
                vec2 c = (uv - 0.5) * uEN + 0.5;
                if (c.x < 0.0 || c.x > 1.0 || c.y < 0.0 || c.y > 1.0) return vec4(0.0, 0.0, 0.0, 1.0);
                return texture2D(uN, (uMN * vec4(c, 0.0, 1.0)).xy);
            }
            void main() {
                vec2 a = vUv; vec2 b = vUv; float m = uP;
                if (uTipo < 0.5) {
                    float borda = 1.0 - uP;
                    a.x += uP * 0.5; b.x -= borda; m = step(borda, vUv.x);
                } else if (uTipo > 1.5 && uTipo < 2.5) {
                    float onda = 0.03 * sin(vUv.y * 25.0 + uP * 12.0) * sin(uP * 3.14159);
                    a.x += onda; b.x += onda;
                    float frente = uP * 1.3 - 0.15 + onda * 2.0;
                    m = 1.0 - smoothstep(frente - 0.15, frente + 0.15, vUv.x);
                } else if (uTipo > 2.5) {
                    a = (vUv - 0.5) / (1.0 + 0.15 * uP) + 0.5;
                    b = (vUv - 0.5) / (1.15 - 0.15 * uP) + 0.5;
                }
                gl_FragColor = mix(velha(a), nova(b), m);
            }"""
    }
}
