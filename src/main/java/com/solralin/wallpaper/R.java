package com.solralin.wallpaper;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent_blue = 2131099673;
        public static int accent_purple_dark = 2131099676;
        public static int aura_cyan = 2131099679;
        public static int aura_gold = 2131099680;
        public static int aura_green = 2131099681;
        public static int aura_purple = 2131099682;
        public static int bg_dark = 2131099687;
        public static int bg_primary = 2131099688;
        public static int card_active_bg = 2131099699;
        public static int card_active_border = 2131099700;
        public static int card_bg = 2131099701;
        public static int card_border = 2131099702;
        public static int ic_launcher_background = 2131099763;
        public static int text_dim = 2131100441;
        public static int text_primary = 2131100442;
        public static int text_secondary = 2131100443;
        public static int topbar_bg = 2131100446;
        public static int white = 2131100447;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_action_pill = 2131230846;
        public static int bg_btn_apply = 2131230847;
        public static int bg_btn_stop = 2131230848;
        public static int bg_card_check = 2131230849;
        public static int bg_card_glass = 2131230850;
        public static int bg_card_glass_active = 2131230851;
        public static int bg_dyn_card = 2131230852;
        public static int bg_dyn_card_sel = 2131230853;
        public static int bg_effect_pill = 2131230854;
        public static int bg_effect_pill_active = 2131230855;
        public static int bg_effect_pill_sel = 2131230856;
        public static int bg_guide_box = 2131230857;
        public static int bg_guide_box_alerta = 2131230858;
        public static int bg_guide_box_critico = 2131230859;
        public static int bg_icon_wrap = 2131230860;
        public static int bg_loja_pill = 2131230861;
        public static int bg_novo = 2131230862;
        public static int bg_prep_card = 2131230863;
        public static int bg_soon_tag = 2131230864;
        public static int bg_status_on = 2131230865;
        public static int bg_tab_indicator = 2131230866;
        public static int bx_base = 2131230875;
        public static int bx_frente = 2131230876;
        public static int cv_base = 2131230877;
        public static int cv_frente = 2131230878;
        public static int gtr_base = 2131230963;
        public static int gtr_frente = 2131230964;
        public static int ic_launcher_background_vs = 2131230975;
        public static int ic_launcher_foreground = 2131230976;

        private drawable() {
        }
    }

    public static final class font {
        public static int kenney_future = 2131296256;
        public static int kenney_mini_square_mono = 2131296257;
        public static int kenney_rocket_square = 2131296258;

        private font() {
        }
    }

    public static final class id {
        public static int activeBorder = 2131361859;
        public static int barOrganizarFoto = 2131361875;
        public static int barOrganizarVideo = 2131361876;
        public static int btnAddPhoto = 2131361884;
        public static int btnAddVideoMistura = 2131361885;
        public static int btnApply = 2131361886;
        public static int btnBack = 2131361887;
        public static int btnCarousel = 2131361888;
        public static int btnConfig = 2131361889;
        public static int btnDur10 = 2131361890;
        public static int btnDur20 = 2131361891;
        public static int btnDur30 = 2131361892;
        public static int btnDur5 = 2131361893;
        public static int btnDynamic = 2131361894;
        public static int btnEffectCaderno = 2131361895;
        public static int btnEffectCollage = 2131361896;
        public static int btnEffectDomino = 2131361897;
        public static int btnEffectFade = 2131361898;
        public static int btnEffectGaleria = 2131361899;
        public static int btnEffectKenBurns = 2131361900;
        public static int btnEffectMistura = 2131361901;
        public static int btnEffectMosaico = 2131361902;
        public static int btnEffectParede = 2131361903;
        public static int btnEffectPelicula = 2131361904;
        public static int btnEffectPersiana = 2131361905;
        public static int btnEffectSlide = 2131361906;
        public static int btnEffectZoom = 2131361907;
        public static int btnFotoNenhum = 2131361908;
        public static int btnFotoTodos = 2131361909;
        public static int btnImportVideo = 2131361910;
        public static int btnNovaCategoria = 2131361911;
        public static int btnNovaCategoriaFoto = 2131361912;
        public static int btnRemove = 2131361913;
        public static int btnTransDissolver = 2131361914;
        public static int btnTransKenBurns = 2131361915;
        public static int btnTransOnda = 2131361916;
        public static int btnTransParallax = 2131361917;
        public static int btnVidDur15 = 2131361918;
        public static int btnVidDur30 = 2131361919;
        public static int btnVidDur300 = 2131361920;
        public static int btnVidDur60 = 2131361921;
        public static int btnVidNenhum = 2131361922;
        public static int btnVidTodos = 2131361923;
        public static int btnVideo = 2131361924;
        public static int cardEspaco = 2131361928;
        public static int cardPreparar = 2131361929;
        public static int cardRoot = 2131361930;
        public static int chipNaTela = 2131361940;
        public static int contentCarousel = 2131361952;
        public static int contentDynamic = 2131361953;
        public static int contentVideo = 2131361955;
        public static int iconType = 2131362088;
        public static int indCarousel = 2131362094;
        public static int indDynamic = 2131362095;
        public static int indVideo = 2131362096;
        public static int ivThumb = 2131362104;
        public static int luzAurora = 2131362117;
        public static int panelDynGuide = 2131362213;
        public static int panelPhotoGuide = 2131362214;
        public static int panelVideoGuide = 2131362215;
        public static int pbPreparar = 2131362224;
        public static int recyclerFolders = 2131362237;
        public static int rootAura = 2131362244;
        public static int rowCategorias = 2131362246;
        public static int rowCategoriasFoto = 2131362247;
        public static int rowCorPainel = 2131362248;
        public static int rowDynMusica = 2131362249;
        public static int rowDynMusica2 = 2131362250;
        public static int rowDynMusica3 = 2131362251;
        public static int rowDynPaineis = 2131362252;
        public static int rowDynPaineis2 = 2131362253;
        public static int rowEconomia = 2131362254;
        public static int rvCarouselPhotos = 2131362256;
        public static int rvMisturaVideos = 2131362257;
        public static int rvVideoLibrary = 2131362258;
        public static int scrollCarousel = 2131362265;
        public static int scrollCategorias = 2131362266;
        public static int scrollDynamic = 2131362267;
        public static int scrollVideo = 2131362270;
        public static int secCategorias = 2131362283;
        public static int secCategoriasFoto = 2131362284;
        public static int secCorPainel = 2131362285;
        public static int secEconomia = 2131362286;
        public static int secFotosTopo = 2131362287;
        public static int secMisturaVideos = 2131362288;
        public static int secVideoDuracao = 2131362289;
        public static int secVideosTopo = 2131362290;
        public static int thumbnail = 2131362360;
        public static int topbar = 2131362368;
        public static int tvAdbHint = 2131362381;
        public static int tvApplyLabel = 2131362382;
        public static int tvApplySub = 2131362383;
        public static int tvBibSub = 2131362384;
        public static int tvBibTitulo = 2131362385;
        public static int tvCarouselEmpty = 2131362386;
        public static int tvCategoriaRotulo = 2131362387;
        public static int tvCollageHint = 2131362388;
        public static int tvCount = 2131362389;
        public static int tvDynGuia = 2131362390;
        public static int tvDynGuiaTitulo = 2131362391;
        public static int tvDynPermissao = 2131362392;
        public static int tvEspacoSub = 2131362393;
        public static int tvEspacoTitulo = 2131362394;
        public static int tvFolderCount = 2131362395;
        public static int tvFolderName = 2131362396;
        public static int tvFolderPath = 2131362397;
        public static int tvLoading = 2131362398;
        public static int tvLogo = 2131362399;
        public static int tvMisturaVideosHint = 2131362400;
        public static int tvMisturaVideosTitulo = 2131362401;
        public static int tvNaTelaRotulo = 2131362402;
        public static int tvName = 2131362403;
        public static int tvNovo = 2131362404;
        public static int tvOrdem = 2131362405;
        public static int tvPastaFoto = 2131362406;
        public static int tvPastaVideo = 2131362407;
        public static int tvPhotoCount = 2131362408;
        public static int tvPrepararSub = 2131362409;
        public static int tvPrepararTitulo = 2131362410;
        public static int tvSelected = 2131362411;
        public static int tvSlideGuia = 2131362412;
        public static int tvSlideGuiaTitulo = 2131362413;
        public static int tvStatus = 2131362414;
        public static int tvVideoEmpty = 2131362415;
        public static int tvVideosTitulo = 2131362416;
        public static int vSelected = 2131362422;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_folder = 2131558428;
        public static int activity_main = 2131558429;
        public static int item_folder = 2131558458;
        public static int item_media = 2131558459;
        public static int item_video_thumb = 2131558460;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int minimizar_desc = 2131820691;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SolraLin = 2131886662;
        public static int Theme_SolraLin_Fullscreen = 2131886663;

        private style() {
        }
    }

    public static final class xml {
        public static int minimizar_service = 2132017152;
        public static int wallpaper_info = 2132017153;

        private xml() {
        }
    }
}
