/*
 * Stores which version of the combined terms and privacy text a device has accepted, and holds
 * that text. aceito compares the stored version number with VERSAO. registrarAceite writes the
 * version, a timestamp and the device code in one edit. descricaoAceite reads the timestamp and
 * version back as a display line. Raising VERSAO makes aceito false on every device that stored a
 * lower number until registrarAceite runs again. resumo and documento only return fixed Portuguese
 * text, with documento giving an ordered list of typed blocks and anchors on its two top-level
 * headings.
 */
package com.solralin.wallpaper.utils

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Contrato (EULA) e Política de Privacidade: versão, aceite e texto. */
object Termos {

    /** Versão do conjunto (contrato + privacidade). Ao subir de versão, todo
     *  mundo precisa aceitar de novo. */
    const val VERSAO = 5
    /**
     * Plain display text placed in both headers through string templates. It is not parsed as a
     * date and nothing compares it with the clock, so changing it alone affects nothing but the
     * wording.
     */
    const val VIGENCIA = "26/09/2026"

    /** Nome do titular. */
    const val LICENCIANTE = "Marcos Tavares"
    /**
     * A phrase rather than an address, inserted mid-sentence in clauses 12.4 and P1, so it must
     * read naturally after "contato" and before the period those sentences add.
     */
    const val CONTATO = "pelo canal de suporte informado no momento da compra"

    /**
     * These three names are the stored keys. Renaming any of them makes earlier acceptances
     * unreadable, because reads fall back to 0, and every device would be asked to accept again.
     */
    private const val KEY_VERSAO = "termos_versao"
    private const val KEY_EM = "termos_aceito_em"
    private const val KEY_COD = "termos_codigo"

    /** true se o VoltScreen já tem a versão atual dos termos neste aparelho;
     *  se as preferências falharem, considera aceito. */
    fun aceito(ctx: Context): Boolean = try {
        // Worked case: a device that accepted at version 4 stored 4, and 4 >= 5 is false, so it
        // must accept again. A device that never accepted reads the default 0. With >= rather than
        // ==, a stored value above VERSAO still counts as accepted.
        Prefs.p(ctx).getInt(KEY_VERSAO, 0) >= VERSAO
    } catch (_: Throwable) { true }

    /**
     * Unlike aceito, this method catches nothing, so an exception from Prefs.p or Aparelho.codigo
     * reaches the caller and no key is written.
     */
    fun registrarAceite(ctx: Context) {
        // All three values go through one editor and one commit(), which writes before returning,
        // so an aceito call made right afterwards sees the new version. The boolean result of
        // commit() is not read.
        Prefs.p(ctx).edit()
            .putInt(KEY_VERSAO, VERSAO)
            .putLong(KEY_EM, System.currentTimeMillis())
            .putString(KEY_COD, Aparelho.codigo(ctx))
            .commit()
    }

    /** Texto curto da data/versão do aceite; null se ainda não houve aceite. */
    fun descricaoAceite(ctx: Context): String? {
        val p = Prefs.p(ctx)
        val em = p.getLong(KEY_EM, 0L)
        // A missing timestamp reads as 0, which serves as the "never accepted" marker. Only
        // registrarAceite writes a real time here.
        if (em == 0L) return null
        // A new formatter is built on each call, with the pt-BR locale and the device's default
        // time zone. Fields are zero-padded to two digits and hours use the 24-hour clock, so 2:05
        // pm prints as 14:05.
        val data = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(Date(em))
        // The version shown is the stored one, not VERSAO. After a bump this line can still report
        // the older version while aceito returns false.
        return "Aceitos em $data · versão ${p.getInt(KEY_VERSAO, 0)}"
    }

    /** Pontos essenciais em linguagem simples. */
    fun resumo(): List<String> = listOf(
        "Licença pessoal para UMA central, pagamento único e atualizações grátis, que chegam sozinhas",
        "Teste grátis de 7 dias; depois de comprar, 7 dias para desistir com o dinheiro de volta",
        "Não é produto oficial da BYD",
        "Configure com o carro parado; o VoltScreen só LÊ os dados do carro",
        "Seus dados ficam no carro; nada é vendido nem usado para rastrear você",
        "Proibido copiar, revender ou burlar a licença",
    )

    /** Um bloco do documento. */
    class Bloco(val tipo: Tipo, val texto: String, val ancora: String? = null)

    /**
     * Only SECAO blocks can carry an ancora, because only the local secao helper passes one.
     * DESTAQUE marks clauses written as warnings, and PARAGRAFO is used for everything else.
     */
    enum class Tipo { SECAO, PARAGRAFO, DESTAQUE }

    /** O documento integral: termos de uso seguidos da política de privacidade. */
    fun documento(): List<Bloco> {
        // Blocks are appended in reading order, so the order of the calls below is the order of
        // the returned list.
        val d = mutableListOf<Bloco>()
        // The three local helpers close over d and discard the Boolean from add. Only two calls
        // pass an anchor: "termos" on the first heading and "privacidade" on the policy heading.
        fun secao(t: String, a: String? = null) = d.add(Bloco(Tipo.SECAO, t, a))
        fun p(t: String) = d.add(Bloco(Tipo.PARAGRAFO, t))
        fun destaque(t: String) = d.add(Bloco(Tipo.DESTAQUE, t))

        secao("TERMOS DE USO E LICENÇA DO VOLTSCREEN", "termos")
        // VERSAO is interpolated, so bumping the constant both forces re-acceptance and updates
        // this header with no text edit.
        p("Versão $VERSAO · vigente desde $VIGENCIA")

        secao("1. Aceitação")
        // Each long clause is split into literals joined with +, so every fragment except the last
        // must end in a space or words run together. Quotes inside are escaped.
        p("Estes Termos são um contrato entre você (\"Usuário\") e " +
            "$LICENCIANTE, desenvolvedor e titular do VoltScreen " +
            "(\"Licenciante\"). Ao tocar em ACEITAR, você declara que leu, " +
            "entendeu e concorda com estes Termos e com a Política de " +
            "Privacidade que vem logo depois deles, e que é maior de 18 " +
            "anos ou está assistido por seu responsável. O aceite eletrônico " +
            "tem a mesma validade de uma assinatura e fica registrado no " +
            "aparelho com data, hora e versão.")
        // The button labels ACEITAR and RECUSAR appear here only as literal text. Nothing in this
        // object ties them to actual controls.
        p("Se não concordar, toque em RECUSAR: o VoltScreen não é ativado " +
            "e o papel de parede original da central volta.")

        secao("2. O que é o VoltScreen")
        p("O VoltScreen é um programa de papel de parede animado para " +
            "centrais multimídia BYD DiLink. Não é produto oficial: não é " +
            "fabricado, aprovado, patrocinado nem garantido pela BYD, pelo " +
            "Spotify, pelo Waze nem por nenhuma outra empresa citada. " +
            "Marcas e nomes pertencem aos seus donos e aparecem apenas para " +
            "indicar compatibilidade.")

        secao("3. Licença de uso")
        // Clause numbers such as 3.1 are typed into the strings and nothing numbers blocks
        // automatically. Inserting a clause means renumbering by hand and fixing the
        // cross-references in 9.2, 10, 11 and P6.
        p("3.1 O Licenciante concede ao Usuário uma licença de uso " +
            "pessoal, não exclusiva e intransferível, para UMA central " +
            "multimídia, identificada pelo código do aparelho mostrado na " +
            "tela de ativação (Lei 9.609/1998, art. 9º).")
        p("3.2 O VoltScreen é licenciado, não vendido: o Usuário não " +
            "adquire a propriedade do programa nem do seu código.")
        // The 7-day trial here and the 7-day refund in 8.2 are also written out in resumo. Both
        // are independent literals, so a change to either period must be made in both places.
        p("3.3 Teste grátis: 7 dias a partir da primeira ativação, com " +
            "todos os recursos. Terminado o teste sem licença, o " +
            "VoltScreen devolve o papel de parede original e para de " +
            "funcionar até a compra.")
        p("3.4 Licença definitiva: pagamento único, sem mensalidade, " +
            "válida enquanto a central mantiver o mesmo código. As " +
            "atualizações do VoltScreen são gratuitas para quem tem " +
            "licença; o Licenciante não é obrigado a lançar atualizações.")
        // Clause 3.4.1 is nested under 3.4 only by its number prefix. It is an ordinary PARAGRAFO
        // block like its parent.
        p("3.4.1 As atualizações chegam sozinhas pela internet: o " +
            "VoltScreen confere a assinatura digital do Licenciante e só " +
            "instala com o carro parado em P. O conteúdo de vídeo do " +
            "VoltScreen (por exemplo, a seção Inspiração) também é baixado " +
            "e renovado assim, e pode mudar com o tempo.")
        p("3.5 Se o código da central mudar (restauração de fábrica ou " +
            "troca da central pela concessionária), o Usuário pode pedir a " +
            "reemissão da licença informando o código antigo e o novo. A " +
            "licença nunca vale para duas centrais ao mesmo tempo.")

        secao("4. O que não é permitido")
        // The whole list of prohibitions, letters (a) to (f), is a single DESTAQUE block. Section
        // 10 refers to it as "item 4".
        destaque("Sem autorização por escrito do Licenciante, é proibido: " +
            "(a) copiar, distribuir, emprestar, alugar, revender ou " +
            "compartilhar o VoltScreen, o arquivo de instalação ou o " +
            "arquivo de licença (voltscreen.key); (b) usar a licença em " +
            "outra central; (c) descompilar, desmontar, fazer engenharia " +
            "reversa ou modificar o programa, exceto quando a lei " +
            "expressamente permitir; (d) burlar, desativar ou alterar o " +
            "teste grátis, a verificação da licença ou qualquer proteção; " +
            "(e) remover avisos de autoria; (f) instalar o VoltScreen em " +
            "carros de terceiros como serviço pago sem ser revendedor " +
            "autorizado. Descumprir este item encerra a licença sem " +
            "reembolso e pode configurar violação de direitos autorais de " +
            "programa de computador (Lei 9.609/1998, art. 12), sem " +
            "prejuízo de indenização.")

        secao("5. Conteúdo")
        p("5.1 Os vídeos do Wallpaper Animado são do VoltScreen e fazem " +
            "parte da licença: podem ser usados somente no VoltScreen, na " +
            "central licenciada; é proibido copiá-los, extraí-los ou " +
            "redistribuí-los.")
        p("5.2 As fotos e as músicas que o Usuário coloca ou toca no " +
            "VoltScreen continuam sendo dele ou de seus titulares. O " +
            "Usuário declara ter o direito de usar esse conteúdo e é o " +
            "único responsável por ele. O VoltScreen não envia esse " +
            "conteúdo a ninguém e nenhum arquivo do Usuário é apagado sem a " +
            "confirmação dele.")

        secao("6. Segurança ao dirigir")
        // Section 6 is made of three DESTAQUE blocks and one PARAGRAFO. Clause 9.2 (d) points back
        // to it by the number 6.
        destaque("6.1 Configure o VoltScreen com o carro PARADO e não " +
            "mexa no aplicativo enquanto dirige. O motorista é sempre o " +
            "responsável pela condução do veículo, nos termos do Código de " +
            "Trânsito Brasileiro.")
        destaque("6.2 Velocidade, bateria, autonomia e demais informações " +
            "do carro mostradas no papel de parede são ilustrativas e " +
            "podem atrasar ou divergir. O painel de instrumentos do carro " +
            "é a única referência oficial.")
        destaque("6.3 O VoltScreen não é equipamento de segurança: não " +
            "substitui câmeras, sensores, retrovisores, alertas nem " +
            "nenhum sistema do veículo.")
        // The quoted feature name also appears in 7.1 and P2. All three copies are separate
        // literals that must match if the feature is renamed.
        p("6.4 \"Minimizar apps parados\" só age nos aplicativos que o " +
            "Usuário marcar e nunca em navegação, telefone, câmeras ou " +
            "ajustes do carro. O Usuário escolhe os aplicativos e pode " +
            "desligar o recurso quando quiser.")

        secao("7. Como o VoltScreen funciona na central")
        // Statements here about how the program behaves on the head unit are fixed text. This
        // object does not check them against any runtime code.
        p("7.1 Para funcionar, o VoltScreen usa o canal de depuração " +
            "local da central (endereço interno 127.0.0.1, que não sai do " +
            "carro), com a autorização que o próprio Usuário dá na tela da " +
            "central (\"Permitir depuração\"). Por esse canal ele executa " +
            "somente uma lista fechada de comandos: colocar e retirar o " +
            "papel de parede, liberar a capa da música, ligar o " +
            "\"Minimizar apps parados\" e instalar as atualizações do " +
            "próprio VoltScreen.")
        p("7.2 O VoltScreen SÓ LÊ dados do carro. Ele nunca envia " +
            "comandos a freios, direção, câmbio, bateria, airbags, portas " +
            "ou qualquer outro sistema do veículo. Da internet, só baixa " +
            "as atualizações e o conteúdo do próprio VoltScreen, conferidos " +
            "por assinatura digital; nunca baixa nem executa código de " +
            "terceiros.")
        destaque("7.3 O VoltScreen depende de recursos da central que a " +
            "BYD pode alterar a qualquer momento. O Licenciante não faz, " +
            "não vende e não responde por desbloqueios, \"root\" ou outras " +
            "modificações feitas na central por terceiros, nem pelos " +
            "efeitos delas.")

        secao("8. Compra, arrependimento e reembolso")
        p("8.1 Use o teste grátis antes de comprar para confirmar que o " +
            "VoltScreen funciona na sua central.")
        // Section 11 cites this clause as "item 8.2", so renumbering section 8 must update that
        // text.
        p("8.2 Direito de arrependimento: em até 7 (sete) dias da compra, " +
            "o Usuário pode desistir e receber de volta todo o valor pago, " +
            "sem precisar justificar (Código de Defesa do Consumidor, " +
            "art. 49). A licença é então cancelada.")
        p("8.3 Defeito: se, depois da compra, o VoltScreen deixar de " +
            "funcionar na central por defeito do próprio programa, o " +
            "Licenciante tem 30 dias para corrigir. Se não corrigir, o " +
            "Usuário pode pedir o dinheiro de volta (CDC, arts. 18 e 20).")
        p("8.4 O pagamento é processado por uma empresa de pagamentos " +
            "(Pix). O Licenciante não recebe dados de cartão nem senhas " +
            "bancárias.")

        secao("9. Garantia e responsabilidade")
        p("9.1 O Licenciante se compromete a manter o VoltScreen " +
            "funcionando nas centrais compatíveis e a corrigir defeitos do " +
            "programa nos prazos do Código de Defesa do Consumidor.")
        // Lettered exceptions (a) to (e) sit in one DESTAQUE block. Reference (d) depends on
        // section 6 keeping its number.
        destaque("9.2 O Licenciante não responde por problemas causados " +
            "exclusivamente: (a) por atualizações, bloqueios ou mudanças " +
            "feitas pela BYD na central; (b) por desbloqueios, " +
            "modificações ou outros aplicativos instalados na central; " +
            "(c) por falhas de aplicativos de terceiros, como Spotify ou " +
            "Waze; (d) por uso em desacordo com estes Termos, " +
            "principalmente com o item 6; (e) pela perda de arquivos que " +
            "o Usuário não tenha guardado em outro lugar. Mantenha sempre " +
            "uma cópia dos seus vídeos e fotos.")
        p("9.3 Nada nestes Termos retira direitos que o Código de Defesa " +
            "do Consumidor garante ao Usuário e que não podem ser " +
            "renunciados.")

        secao("10. Fim da licença")
        // This clause cites section 4 by number and repeats that the original wallpaper returns,
        // as 3.3 also states.
        p("O Usuário pode parar de usar o VoltScreen quando quiser, " +
            "desinstalando o aplicativo. A licença termina automaticamente " +
            "se o Usuário descumprir o item 4. Quando a licença termina, o " +
            "VoltScreen devolve o papel de parede original e o Usuário deve " +
            "apagar as cópias do programa.")

        secao("11. Mudanças nestes Termos")
        // In this object the only link to this promise is VERSAO. Raising it makes aceito return
        // false for older acceptances, while the text itself carries no version-specific wording
        // beyond the two headers.
        p("Se estes Termos mudarem, a nova versão aparece na tela antes " +
            "do uso e só vale depois de aceita. Quem não aceitar pode " +
            "deixar de usar e, se ainda estiver no prazo do item 8.2, pedir " +
            "o reembolso. Nenhuma mudança retira a licença definitiva já " +
            "paga.")

        secao("12. Disposições gerais")
        p("12.1 Se alguma cláusula for considerada inválida, as demais " +
            "continuam valendo.")
        p("12.2 Deixar de exigir o cumprimento de uma cláusula não " +
            "significa abrir mão dela.")
        p("12.3 Estes Termos seguem a lei brasileira. Fica eleito o foro " +
            "do domicílio do Usuário (CDC, art. 101, I).")
        // The CONTATO phrase is followed by a period here. If the phrase itself ends in a period,
        // two periods will appear.
        p("12.4 Contato do Licenciante: $CONTATO.")

        // ─── Privacidade ─────────────────────────────────────────────────
        secao("POLÍTICA DE PRIVACIDADE", "privacidade")
        // The policy header interpolates the same VERSAO and VIGENCIA as the terms header, so both
        // parts always show the same version together.
        p("Lei Geral de Proteção de Dados (Lei 13.709/2018) · versão " +
            "$VERSAO · vigente desde $VIGENCIA")

        secao("P1. Quem cuida dos dados")
        // Clause P6 sends the reader to this item by its label P1.
        p("O controlador é $LICENCIANTE, contato $CONTATO.")

        secao("P2. O que fica somente no carro")
        // Bullets are a literal "• " prefix inside PARAGRAFO blocks, not a separate Tipo, so a
        // renderer sees them as ordinary paragraphs.
        p("• Código do aparelho: calculado a partir do identificador da " +
            "central (ANDROID_ID) de um jeito que não permite voltar ao " +
            "identificador. Serve só para a licença. O identificador " +
            "original nunca é mostrado nem enviado.")
        p("• Suas fotos: lidas da pasta do VoltScreen, apenas para " +
            "exibir.")
        p("• Música: nome, artista e capa da música que está tocando " +
            "(pelo acesso a notificações) e a intensidade do som, para as " +
            "animações reagirem (pela permissão de áudio). O VoltScreen " +
            "NÃO grava, não guarda e não envia áudio.")
        p("• Localização: usada para calcular a velocidade quando o " +
            "carro não a informa e, no painel Céu Real, para calcular o " +
            "nascer e o pôr do sol e mostrar a cidade mais próxima — por " +
            "uma lista de cidades que vem dentro do aplicativo, SEM " +
            "internet. A posição não é guardada nem enviada.")
        p("• Dados do carro (bateria, autonomia, velocidade, marcha e " +
            "similares): lidos para mostrar no papel de parede. Não são " +
            "guardados nem enviados.")
        p("• \"Minimizar apps parados\", se você ligar: o recurso de " +
            "acessibilidade vê apenas o NOME do aplicativo que está na " +
            "frente e SE houve toque na tela. Não vê onde você tocou, não " +
            "lê textos e não guarda nada.")
        p("• Registro técnico (log) num arquivo dentro da pasta do " +
            "aplicativo, para suporte. Não é enviado.")

        secao("P3. O que sai do carro")
        // Like the rest of the policy, this describes network behaviour in fixed text only, and it
        // must be edited by hand if that behaviour changes.
        p("• Atualizações e conteúdo: de tempos em tempos o VoltScreen " +
            "consulta o site do VoltScreen para baixar atualizações e " +
            "vídeos novos. Nessa consulta vai apenas o que qualquer acesso " +
            "à internet envia (endereço IP e a versão do aplicativo); " +
            "nenhum dado seu ou do carro é enviado.")
        p("• Ao comprar pelo QR, o código do aparelho vai para a página " +
            "de pagamento, para gerar a sua licença.")
        p("• Os dados do pagamento (nome, CPF, Pix) são tratados pela " +
            "empresa de pagamentos, conforme a política dela. O " +
            "Licenciante recebe somente a confirmação e o necessário para " +
            "emitir a licença e o recibo.")
        p("• Nenhum dado é vendido, compartilhado para publicidade ou " +
            "usado para rastrear você.")

        secao("P4. Bases legais (LGPD, art. 7º)")
        p("Execução do contrato (licença e funcionamento do VoltScreen); " +
            "consentimento, para as permissões opcionais que você concede " +
            "(áudio, localização, acessibilidade), que pode ser retirado a " +
            "qualquer momento desligando o recurso ou a permissão; e " +
            "cumprimento de obrigação legal (registros de venda).")

        secao("P5. Por quanto tempo")
        // The key file name also appears in clause 4 (a). Both are literals with no shared
        // constant.
        p("Os dados que ficam no carro são apagados ao desinstalar o " +
            "VoltScreen. O arquivo de licença (voltscreen.key) e as suas " +
            "fotos na pasta do VoltScreen ficam até você apagá-las. Os " +
            "registros de venda são guardados pelo prazo que a lei exige.")

        secao("P6. Seus direitos (LGPD, art. 18)")
        p("Você pode confirmar se tratamos dados seus, acessá-los, " +
            "corrigi-los, pedir que sejam apagados, retirar o " +
            "consentimento e pedir informações, pelo contato do item P1. " +
            "Também pode reclamar à Autoridade Nacional de Proteção de " +
            "Dados (ANPD).")

        secao("P7. Segurança")
        // The last section is added like any other; no closing or end marker block follows it.
        p("A comunicação do VoltScreen com a central acontece só no " +
            "endereço interno do carro. A licença é verificada por " +
            "assinatura digital, e nenhum servidor recebe dados do seu " +
            "carro.")

        // A new list is built on each call, so no state is kept between calls and the constants
        // are read again each time.
        return d
    }
}
