package com.zalmetec.lumina;

public final class R {
    private R() {}

    public static final class anim {
        public static int fade_in_splash = 2130771996;
        private anim() {}
    }

    public static final class color {
        public static int accent_color = 2131099673;
        public static int accent_color_dark = 2131099674;
        public static int accent_streak = 2131099677;
        public static int accent_words = 2131099678;
        public static int accent_xp = 2131099679;
        public static int background_dark = 2131099682;
        public static int black = 2131099688;
        public static int bottom_nav_color = 2131099689;
        public static int bottom_nav_tint_selector = 2131099690;
        public static int card_stroke_dark = 2131099705;
        public static int green_check = 2131099767;
        public static int red_error = 2131100605;
        public static int red_error_light_bg = 2131100606;
        public static int surface_dark = 2131100613;
        public static int text_primary_dark = 2131100620;
        public static int text_secondary_dark = 2131100621;
        public static int white = 2131100624;
        private color() {}
    }

    public static final class drawable {
        public static int ic_arrow_back = 2131230878;
        public static int ic_arrow_forward = 2131230880;
        public static int ic_book = 2131230881;
        public static int ic_cancel = 2131230888;
        public static int ic_check_circle = 2131230889;
        public static int ic_email = 2131230892;
        public static int ic_explore = 2131230895;
        public static int ic_home = 2131230896;
        public static int ic_launcher_background = 2131230898;
        public static int ic_launcher_foreground = 2131230899;
        public static int ic_lock = 2131230900;
        public static int ic_person = 2131230912;
        public static int ic_practice = 2131230913;
        public static int ic_profile = 2131230914;
        public static int ic_settings = 2131230916;
        public static int ic_speaker = 2131230917;
        public static int ic_star = 2131230918;
        public static int ic_swap = 2131230919;
        public static int icons8_light_bulb_100 = 2131230920;
        public static int img_onboarding_buttons = 2131230921;
        public static int img_onboarding_game = 2131230922;
        public static int img_onboarding_levels = 2131230923;
        public static int img_onboarding_science = 2131230924;
        public static int indicator_active = 2131230925;
        public static int indicator_inactive = 2131230926;
        public static int lightbulbcharacter = 2131230927;
        private drawable() {}
    }

    public static final class font {
        public static int poppins_bold = 2131296256;
        public static int poppins_regular = 2131296257;
        private font() {}
    }

    public static final class id {
        public static int bottomActionContainer = 2131361897;
        public static int buttonAgain = 2131361907;
        public static int buttonBack = 2131361908;
        public static int buttonChooseDeck = 2131361909;
        public static int buttonClose = 2131361910;
        public static int buttonEasy = 2131361911;
        public static int buttonGoHome = 2131361912;
        public static int buttonGood = 2131361913;
        public static int buttonLogin = 2131361914;
        public static int buttonLogout = 2131361915;
        public static int buttonNext = 2131361916;
        public static int buttonOption1 = 2131361917;
        public static int buttonOption2 = 2131361918;
        public static int buttonOption3 = 2131361919;
        public static int buttonOption4 = 2131361920;
        public static int buttonPlayAgain = 2131361922;
        public static int buttonSetDeck = 2131361923;
        public static int buttonShowAnswer = 2131361924;
        public static int buttonSignUp = 2131361925;
        public static int buttonSpeakWord = 2131361926;
        public static int buttonStartGame = 2131361927;
        public static int buttonStartGameShadow = 2131361928;
        public static int buttonStartSession = 2131361929;
        public static int buttonStartSessionShadow = 2131361930;
        public static int buttonStartTest = 2131361931;
        public static int buttonStartTestShadow = 2131361932;
        public static int buttonTakeTest = 2131361933;
        public static int cardCefrTest = 2131361937;
        public static int cardGame = 2131361938;
        public static int cardReviewForecast = 2131361939;
        public static int cardSession = 2131361940;
        public static int cardWordOfTheDay = 2131361941;
        public static int divider = 2131361998;
        public static int divider2 = 2131361999;
        public static int editTextConfirmPassword = 2131362014;
        public static int editTextEmail = 2131362015;
        public static int editTextName = 2131362016;
        public static int editTextPassword = 2131362017;
        public static int flashcard = 2131362046;
        public static int header = 2131362061;
        public static int imageViewHeaderIllustration = 2131362078;
        public static int imageViewHolderDeck = 2131362079;
        public static int imageViewHolderFrequency = 2131362080;
        public static int imageViewHolderName = 2131362081;
        public static int imageViewOnboarding = 2131362082;
        public static int layoutBottomNav = 2131362095;
        public static int layoutChangeDeck = 2131362096;
        public static int layoutChangeName = 2131362097;
        public static int layoutFrequency = 2131362098;
        public static int layoutGameTextContent = 2131362099;
        public static int layoutIndicators = 2131362100;
        public static int layoutOptions = 2131362101;
        public static int layoutRatingButtons = 2131362102;
        public static int layoutRequirements = 2131362103;
        public static int layoutStats = 2131362104;
        public static int layoutTextContent = 2131362105;
        public static int layout_dashboard = 2131362106;
        public static int layout_deck_selection = 2131362107;
        public static int nav_graph = 2131362179;
        public static int nav_host_fragment_activity_main = 2131362180;
        public static int nav_view = 2131362182;
        public static int navigation_explore = 2131362191;
        public static int navigation_home = 2131362193;
        public static int navigation_practice = 2131362195;
        public static int navigation_profile = 2131362196;
        public static int progressBarTest = 2131362246;
        public static int progressBarTimer = 2131362247;
        public static int recyclerViewDecks = 2131362253;
        public static int reqCapital = 2131362255;
        public static int reqLength = 2131362256;
        public static int reqNumber = 2131362257;
        public static int reqSpace = 2131362258;
        public static int switchNotifications = 2131362332;
        public static int textFieldConfirmPassword = 2131362350;
        public static int textFieldEmail = 2131362351;
        public static int textFieldName = 2131362352;
        public static int textFieldPassword = 2131362353;
        public static int textViewAccountHeader = 2131362358;
        public static int textViewCredits = 2131362359;
        public static int textViewCurrentDeck = 2131362360;
        public static int textViewCurrentDeckTitle = 2131362361;
        public static int textViewDeckDescription = 2131362362;
        public static int textViewDeckLabel = 2131362363;
        public static int textViewDeckSelectionTitle = 2131362364;
        public static int textViewDeckTitle = 2131362365;
        public static int textViewDeckValue = 2131362366;
        public static int textViewDefinition = 2131362367;
        public static int textViewDescription = 2131362368;
        public static int textViewDueThisWeekCount = 2131362369;
        public static int textViewDueTodayCount = 2131362370;
        public static int textViewDueTomorrowCount = 2131362371;
        public static int textViewExploreTitle = 2131362372;
        public static int textViewFinalScore = 2131362373;
        public static int textViewFrequencyLabel = 2131362374;
        public static int textViewFrequencyValue = 2131362375;
        public static int textViewLogin = 2131362376;
        public static int textViewLogo = 2131362377;
        public static int textViewNameLabel = 2131362378;
        public static int textViewNameValue = 2131362379;
        public static int textViewNotificationsHeader = 2131362380;
        public static int textViewPracticeTitle = 2131362381;
        public static int textViewQuestionProgress = 2131362382;
        public static int textViewResultDescription = 2131362383;
        public static int textViewResultLevel = 2131362384;
        public static int textViewResultsTitle = 2131362385;
        public static int textViewScore = 2131362386;
        public static int textViewSessionProgress = 2131362387;
        public static int textViewSignUp = 2131362388;
        public static int textViewStreak = 2131362389;
        public static int textViewSubTitle = 2131362390;
        public static int textViewSubtitle = 2131362391;
        public static int textViewTimer = 2131362392;
        public static int textViewTitle = 2131362393;
        public static int textViewTotalWords = 2131362394;
        public static int textViewUsername = 2131362395;
        public static int textViewWelcome = 2131362396;
        public static int textViewWord = 2131362397;
        public static int textViewWotdTranslation = 2131362398;
        public static int textViewWotdWord = 2131362399;
        public static int textViewXP = 2131362400;
        public static int viewPagerOnboarding = 2131362437;
        private id() {}
    }

    public static final class layout {
        public static int activity_game = 2131558428;
        public static int activity_game_results = 2131558429;
        public static int activity_learning = 2131558430;
        public static int activity_login = 2131558431;
        public static int activity_main = 2131558432;
        public static int activity_onboarding = 2131558433;
        public static int activity_settings = 2131558434;
        public static int activity_sign_up = 2131558435;
        public static int activity_splash = 2131558436;
        public static int activity_test = 2131558437;
        public static int activity_test_results = 2131558438;
        public static int fragment_explore = 2131558458;
        public static int fragment_home = 2131558459;
        public static int fragment_practice = 2131558460;
        public static int fragment_profile = 2131558461;
        public static int item_deck = 2131558464;
        public static int item_onboarding = 2131558465;
        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131689472;
        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_background = 2131755009;
        public static int ic_launcher_foreground = 2131755010;
        public static int ic_launcher_round = 2131755011;
        private mipmap() {}
    }

    public static final class navigation {
        public static int nav_graph = 2131820544;
        private navigation() {}
    }

    public static final class string {
        public static int app_name = 2132017182;
        public static int default_web_client_id = 2132017221;
        public static int gcm_defaultSenderId = 2132017238;
        public static int google_api_key = 2132017242;
        public static int google_app_id = 2132017243;
        public static int google_crash_reporting_api_key = 2132017244;
        public static int google_storage_bucket = 2132017245;
        public static int hello_blank_fragment = 2132017246;
        public static int project_id = 2132017364;
        private string() {}
    }

    public static final class style {
        public static int Base_Theme_Lumina = 2132082776;
        public static int Theme_Lumina = 2132083309;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2132213760;
        public static int data_extraction_rules = 2132213761;
        private xml() {}
    }
}
