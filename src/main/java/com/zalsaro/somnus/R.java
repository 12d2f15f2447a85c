package com.zalsaro.somnus;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int accent_soft = 2131034140;
        public static int bg_card = 2131034147;
        public static int bg_card_alt = 2131034148;
        public static int bg_card_alt_stroke = 2131034149;
        public static int bg_card_stroke = 2131034150;
        public static int bg_page = 2131034151;
        public static int btn_light_bg = 2131034158;
        public static int btn_mini_bg = 2131034159;
        public static int btn_primary_bg = 2131034160;
        public static int divider = 2131034167;
        public static int hairline_warm = 2131034172;
        public static int status_bar = 2131034203;
        public static int text_hint = 2131034210;
        public static int text_on_primary = 2131034211;
        public static int text_primary = 2131034212;
        public static int text_secondary = 2131034213;

        private color() {
        }
    }

    public static final class dimen {
        public static int btn_height = 2131099729;
        public static int hairline = 2131099739;
        public static int radius_11 = 2131099762;
        public static int radius_18 = 2131099763;
        public static int radius_5 = 2131099764;
        public static int radius_8 = 2131099765;
        public static int radius_pill = 2131099766;
        public static int space_12 = 2131099767;
        public static int space_16 = 2131099768;
        public static int space_24 = 2131099769;
        public static int space_32 = 2131099770;
        public static int space_4 = 2131099771;
        public static int space_8 = 2131099772;
        public static int text_body = 2131099773;
        public static int text_caption = 2131099774;
        public static int text_display = 2131099775;
        public static int text_headline = 2131099776;
        public static int text_micro = 2131099777;
        public static int text_number = 2131099778;
        public static int text_title = 2131099779;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_btn_light = 2131165263;
        public static int bg_btn_light_pill = 2131165264;
        public static int bg_btn_mini = 2131165265;
        public static int bg_btn_primary = 2131165266;
        public static int bg_btn_primary_pill = 2131165267;
        public static int bg_card = 2131165268;
        public static int bg_card_light = 2131165269;
        public static int bg_dialog_round = 2131165270;
        public static int bg_tab_bar = 2131165271;

        private drawable() {
        }
    }

    public static final class id {
        public static int badgeVer = 2131230782;
        public static int btnAction = 2131230786;
        public static int btnAux = 2131230787;
        public static int btnBack = 2131230788;
        public static int btnCloud = 2131230789;
        public static int btnDownloadAll = 2131230790;
        public static int btnImport = 2131230791;
        public static int btnLightChange = 2131230792;
        public static int btnMine = 2131230793;
        public static int btnMixAuxPick = 2131230794;
        public static int btnMixClear = 2131230795;
        public static int btnMixMainPick = 2131230796;
        public static int btnMixPreview = 2131230797;
        public static int btnPlayPause = 2131230798;
        public static int btnSettings = 2131230799;
        public static int btnSkip = 2131230800;
        public static int btnSoundGo = 2131230801;
        public static int btnStop = 2131230802;
        public static int cardLight = 2131230804;
        public static int cardNap = 2131230805;
        public static int cardNight = 2131230806;
        public static int cardSound = 2131230807;
        public static int dotCurrent = 2131230821;
        public static int listRecords = 2131230840;
        public static int listSounds = 2131230841;
        public static int mixSeek = 2131230845;
        public static int progPhase = 2131230856;
        public static int rowAbout = 2131230862;
        public static int rowCloud = 2131230863;
        public static int rowLog = 2131230864;
        public static int rowMix = 2131230865;
        public static int rowMixRatio = 2131230866;
        public static int rowPreview = 2131230867;
        public static int rowSelfCheck = 2131230868;
        public static int rowSound = 2131230869;
        public static int rowTheme = 2131230870;
        public static int rowUpdate = 2131230871;
        public static int rowVibrate = 2131230872;
        public static int rowVolMax = 2131230873;
        public static int rowWake = 2131230874;
        public static int sceneRow = 2131230875;
        public static int statAvg = 2131230901;
        public static int statBest = 2131230902;
        public static int statCount = 2131230903;
        public static int tabBar = 2131230906;
        public static int tabFocus = 2131230907;
        public static int tabMine = 2131230908;
        public static int tabSleep = 2131230910;
        public static int txtEmpty = 2131230934;
        public static int txtLight = 2131230935;
        public static int txtLightTrack = 2131230936;
        public static int txtMeta = 2131230937;
        public static int txtMixAux = 2131230938;
        public static int txtMixMain = 2131230939;
        public static int txtMixRatio = 2131230940;
        public static int txtName = 2131230941;
        public static int txtNap = 2131230942;
        public static int txtNight = 2131230943;
        public static int txtPhase = 2131230944;
        public static int txtRemain = 2131230945;
        public static int txtSleepMode = 2131230946;
        public static int txtSound = 2131230947;
        public static int txtStageList = 2131230948;
        public static int txtState = 2131230949;
        public static int txtSummary = 2131230950;
        public static int txtTitle = 2131230951;
        public static int txtValue = 2131230952;
        public static int txtVol = 2131230953;
        public static int txtWeek = 2131230954;
        public static int txtWeekSummary = 2131230955;
        public static int txtWeekTitle = 2131230956;
        public static int volSeek = 2131230966;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_log = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_mine = 2131427358;
        public static int activity_settings = 2131427359;
        public static int activity_sleeping = 2131427360;
        public static int activity_sound_library = 2131427361;
        public static int dialog_light = 2131427363;
        public static int row_option = 2131427370;
        public static int row_sound = 2131427371;
        public static int view_mixer = 2131427376;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Somnus = 2131624202;
        public static int Theme_Somnus_Dialog = 2131624203;
        public static int Theme_Somnus_Dialog_Native = 2131624204;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131755008;

        private xml() {
        }
    }
}
