package com.pelrivo.toyfi;

public final class R {

    public static final class anim {
        public static final int freeze = 2130968576;
        public static final int slide_in_left = 2130968577;
        public static final int slide_in_right = 2130968578;
        public static final int slide_out_left = 2130968579;
        public static final int slide_out_right = 2130968580;
    }

    public static final class attr {
        public static final int iconX = 2130771974;
        public static final int iconY = 2130771975;
        public static final int label = 2130771970;
        public static final int metaButtonBarButtonStyle = 2130771969;
        public static final int metaButtonBarStyle = 2130771968;
        public static final int recordIcon = 2130771973;
        public static final int textColor = 2130771971;
        public static final int textSize = 2130771972;
    }

    public static final class color {
        public static final int black = 2131099649;
        public static final int black_overlay = 2131099648;
        public static final int brown = 2131099651;
        public static final int white = 2131099650;
    }

    public static final class dimen {
        public static final int buttonmenu_main_width = 2131165184;
    }

    public static final class drawable {
        public static final int all_backgroundsnew = 2130837504;
        public static final int back_button = 2130837505;
        public static final int back_button_pressed = 2130837506;
        public static final int bkgd_dialog_tutorial = 2130837507;
        public static final int bkgd_text = 2130837508;
        public static final int btn_add_friend = 2130837509;
        public static final int btn_addafriend = 2130837510;
        public static final int btn_back = 2130837511;
        public static final int btn_change_password = 2130837512;
        public static final int btn_connect = 2130837513;
        public static final int btn_faq = 2130837514;
        public static final int btn_friends = 2130837515;
        public static final int btn_help = 2130837516;
        public static final int btn_home = 2130837517;
        public static final int btn_messages = 2130837518;
        public static final int btn_playtime = 2130837519;
        public static final int btn_push_messages = 2130837520;
        public static final int btn_question_mark = 2130837521;
        public static final int btn_record = 2130837522;
        public static final int connecting = 2130837523;
        public static final int create_account_button = 2130837524;
        public static final int createaccount_background = 2130837525;
        public static final int demo_button = 2130837526;
        public static final int dots_phonetoyconn = 2130837527;
        public static final int findingtoy_text = 2130837528;
        public static final int home_button = 2130837529;
        public static final int home_button_pressed = 2130837530;
        public static final int icon_app = 2130837531;
        public static final int icon_delete = 2130837532;
        public static final int icon_play = 2130837533;
        public static final int listen_button = 2130837534;
        public static final int login_button = 2130837535;
        public static final int oops_no_toy = 2130837536;
        public static final int popup_instructions1 = 2130837537;
        public static final int popup_instructions2 = 2130837538;
        public static final int popup_instructions3 = 2130837539;
        public static final int popup_instructions4 = 2130837540;
        public static final int popup_instructions5 = 2130837541;
        public static final int popup_instructions6 = 2130837542;
        public static final int popup_login1 = 2130837543;
        public static final int popup_login2 = 2130837544;
        public static final int popup_login3 = 2130837545;
        public static final int popup_login4 = 2130837546;
        public static final int popup_login5 = 2130837547;
        public static final int popup_menu1 = 2130837548;
        public static final int popup_menu3 = 2130837549;
        public static final int popup_menu5 = 2130837550;
        public static final int popup_menu6 = 2130837551;
        public static final int popup_menu7 = 2130837552;
        public static final int record_button = 2130837553;
        public static final int rerecord_button = 2130837554;
        public static final int send_button = 2130837555;
        public static final int sending = 2130837556;
        public static final int signup_button = 2130837557;
        public static final int splash = 2130837558;
        public static final int step1_login_cloud = 2130837559;
        public static final int success = 2130837560;
        public static final int teddynoheart = 2130837561;
        public static final int tf_btn_connect = 2130837562;
        public static final int tf_btn_continue = 2130837563;
        public static final int tf_btn_heart_blink = 2130837564;
        public static final int tf_btn_heart_off = 2130837565;
        public static final int tf_btn_heart_on = 2130837566;
        public static final int tf_btn_play = 2130837567;
        public static final int tf_btn_rec_pressed = 2130837568;
        public static final int tf_btn_recording = 2130837569;
        public static final int tf_btn_send = 2130837570;
        public static final int tf_pop_dots_cloudtoy = 2130837571;
        public static final int tf_pop_dots_phonecloud = 2130837572;
        public static final int title_bar_firmware = 2130837573;
        public static final int title_bar_games = 2130837574;
        public static final int title_bar_helpmenu = 2130837575;
        public static final int title_bar_homemenu = 2130837576;
        public static final int title_bar_invitef = 2130837577;
        public static final int title_bar_listen = 2130837578;
        public static final int title_bar_login = 2130837579;
        public static final int title_bar_managef = 2130837580;
        public static final int title_bar_messages = 2130837581;
        public static final int title_bar_playtime = 2130837582;
        public static final int title_bar_setup = 2130837583;
        public static final int title_playtime = 2130837584;
        public static final int toy_with_phone = 2130837585;
        public static final int toycloud = 2130837586;
        public static final int toyfound = 2130837587;
    }

    public static final class id {
        public static final int btnBack = 2131361794;
        public static final int btnConnect = 2131361828;
        public static final int btnContinue = 2131361829;
        public static final int btnDel = 2131361843;
        public static final int btnFaq = 2131361802;
        public static final int btnFriendAdd = 2131361799;
        public static final int btnFriends = 2131361816;
        public static final int btnHelp = 2131361801;
        public static final int btnHome = 2131361804;
        public static final int btnListen = 2131361818;
        public static final int btnLogin = 2131361805;
        public static final int btnMessages = 2131361809;
        public static final int btnPassword = 2131361798;
        public static final int btnPlay = 2131361842;
        public static final int btnPlaytime = 2131361815;
        public static final int btnPushMessage = 2131361814;
        public static final int btnRecord = 2131361819;
        public static final int btnRecordAgain = 2131361826;
        public static final int btnRegister = 2131361807;
        public static final int btnSend = 2131361825;
        public static final int btnToy = 2131361808;
        public static final int dialogcontent = 2131361838;
        public static final int dotsCloudToy = 2131361835;
        public static final int dotsPhoneCloud = 2131361833;
        public static final int iconConnect = 2131361831;
        public static final int iconStatus = 2131361832;
        public static final int imageHeart = 2131361823;
        public static final int imageHeartBkgd = 2131361821;
        public static final int imageHeartBlink = 2131361822;
        public static final int imageMessagesWait1 = 2131361813;
        public static final int imageMessagesWait2 = 2131361812;
        public static final int imageTeddy = 2131361836;
        public static final int imageToyCloud = 2131361834;
        public static final int imageToyWait1 = 2131361811;
        public static final int imageToyWait2 = 2131361810;
        public static final int imageView1 = 2131361830;
        public static final int instruction = 2131361797;
        public static final int listFriends = 2131361800;
        public static final int listMessages = 2131361817;
        public static final int main = 2131361792;
        public static final int recordBear = 2131361820;
        public static final int screentitle = 2131361793;
        public static final int textEmail = 2131361839;
        public static final int textMessageCount = 2131361837;
        public static final int textTimestamp = 2131361841;
        public static final int textUserName = 2131361840;
        public static final int toggleRecord = 2131361824;
        public static final int txtAppVersion = 2131361803;
        public static final int txtConfirmPassword = 2131361827;
        public static final int txtEmail = 2131361795;
        public static final int txtEmailConfirm = 2131361796;
        public static final int txtPassword = 2131361806;
    }

    public static final class layout {
        public static final int activity_changepassword = 2130903040;
        public static final int activity_firmwareupdate = 2130903041;
        public static final int activity_friendadd = 2130903042;
        public static final int activity_help = 2130903043;
        public static final int activity_login = 2130903044;
        public static final int activity_main = 2130903045;
        public static final int activity_mainfriends = 2130903046;
        public static final int activity_mainonline = 2130903047;
        public static final int activity_maintoy = 2130903048;
        public static final int activity_messagelist = 2130903049;
        public static final int activity_messagemainonline = 2130903050;
        public static final int activity_playmessage = 2130903051;
        public static final int activity_recordmessage = 2130903052;
        public static final int activity_reviewrecording = 2130903053;
        public static final int activity_signup = 2130903054;
        public static final int activity_splash = 2130903055;
        public static final int activity_toylink = 2130903056;
        public static final int activity_toysendmessage = 2130903057;
        public static final int dialog_notify = 2130903058;
        public static final int dialog_notify_content_instructions1 = 2130903059;
        public static final int dialog_notify_content_instructions2 = 2130903060;
        public static final int dialog_notify_content_instructions3 = 2130903061;
        public static final int dialog_notify_content_instructions4 = 2130903062;
        public static final int dialog_notify_content_instructions5 = 2130903063;
        public static final int dialog_notify_content_instructions6 = 2130903064;
        public static final int dialog_notify_content_login1 = 2130903065;
        public static final int dialog_notify_content_menu1 = 2130903066;
        public static final int listitem_friend = 2130903067;
        public static final int listitem_message = 2130903068;
    }

    public static final class raw {
        public static final int licenses = 2131034112;
        public static final int toyfi_v1_43_img_a = 2131034113;
        public static final int toyfi_v1_43_img_b = 2131034114;
    }

    public static final class string {
        public static final int app_desc = 2131230721;
        public static final int app_name = 2131230720;
        public static final int blebaderror_msg = 2131230781;
        public static final int blebaderror_title = 2131230780;
        public static final int bledisabled_msg = 2131230775;
        public static final int bledisabled_title = 2131230774;
        public static final int blenosupport_msg = 2131230773;
        public static final int blenosupport_title = 2131230772;
        public static final int cancel = 2131230724;
        public static final int checking = 2131230764;
        public static final int confirm_email = 2131230732;
        public static final int confirm_password = 2131230734;
        public static final int confirmdisconnect_msg = 2131230762;
        public static final int confirmdisconnect_title = 2131230761;
        public static final int connecting = 2131230742;
        public static final int cont = 2131230730;
        public static final int deleting = 2131230771;
        public static final int downloading = 2131230779;
        public static final int email = 2131230731;
        public static final int emailbody_friendadd = 2131230790;
        public static final int emailinvalid_msg = 2131230760;
        public static final int emailinvalid_title = 2131230759;
        public static final int emailmismatch_msg = 2131230805;
        public static final int emailmismatch_title = 2131230804;
        public static final int emailmissingfield_msg = 2131230803;
        public static final int emailmissingfield_title = 2131230802;
        public static final int emailsender = 2131230792;
        public static final int emailsubject_friendadd = 2131230791;
        public static final int exit_app_msg = 2131230723;
        public static final int exit_app_title = 2131230722;
        public static final int firmwareupdate_active_msg = 2131230741;
        public static final int firmwareupdate_fail_msg = 2131230739;
        public static final int firmwareupdate_fail_title = 2131230738;
        public static final int firmwareupdate_msg = 2131230736;
        public static final int firmwareupdate_success_msg = 2131230744;
        public static final int firmwareupdate_success_title = 2131230743;
        public static final int firmwareupdate_title = 2131230735;
        public static final int help_password = 2131230801;
        public static final int invitefriend_dupe_msg = 2131230798;
        public static final int invitefriend_dupe_title = 2131230797;
        public static final int invitefriend_fail_msg = 2131230796;
        public static final int invitefriend_fail_title = 2131230795;
        public static final int invitefriend_self_msg = 2131230800;
        public static final int invitefriend_self_title = 2131230799;
        public static final int invitefriend_success_msg = 2131230794;
        public static final int invitefriend_success_title = 2131230793;
        public static final int message_count = 2131230770;
        public static final int messageincoming = 2131230763;
        public static final int messageincomingfail_msg = 2131230778;
        public static final int messageincomingfail_title = 2131230777;
        public static final int no = 2131230726;
        public static final int nomessages_msg = 2131230766;
        public static final int nomessages_title = 2131230765;
        public static final int password = 2131230733;
        public static final int passwordmismatch_msg = 2131230756;
        public static final int passwordmismatch_title = 2131230755;
        public static final int passwordmissing_msg = 2131230758;
        public static final int passwordmissing_title = 2131230757;
        public static final int passwordreset_fail_msg = 2131230809;
        public static final int passwordreset_fail_title = 2131230808;
        public static final int passwordreset_success_msg = 2131230807;
        public static final int passwordreset_success_title = 2131230806;
        public static final int popup_instructions1 = 2131230782;
        public static final int popup_instructions2 = 2131230783;
        public static final int popup_instructions3 = 2131230784;
        public static final int popup_instructions4 = 2131230785;
        public static final int popup_instructions5 = 2131230786;
        public static final int popup_instructions6 = 2131230787;
        public static final int popup_login1 = 2131230788;
        public static final int popup_menu1 = 2131230789;
        public static final int processing = 2131230737;
        public static final int saving = 2131230776;
        public static final int searching = 2131230740;
        public static final int sending = 2131230769;
        public static final int server_loginerror_msg = 2131230748;
        public static final int server_loginerror_title = 2131230747;
        public static final int server_noconnection_msg = 2131230746;
        public static final int server_noconnection_title = 2131230745;
        public static final int server_sendmessage_title = 2131230767;
        public static final int server_sendmessagesuccess_msg = 2131230768;
        public static final int server_signuperror_msg = 2131230750;
        public static final int server_signuperror_title = 2131230749;
        public static final int server_unknownerror_msg = 2131230754;
        public static final int server_unknownerror_title = 2131230753;
        public static final int server_unverifiedaccount_msg = 2131230752;
        public static final int server_unverifiedaccount_title = 2131230751;
        public static final int string_dummy = 2131230727;
        public static final int url_faq = 2131230810;
        public static final int welcome_msg = 2131230729;
        public static final int welcome_title = 2131230728;
        public static final int yes = 2131230725;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296256;
        public static final int AppTheme = 2131296257;
        public static final int ListView = 2131296258;
    }

    public static final class styleable {
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 1;
        public static final int ButtonBarContainerTheme_metaButtonBarStyle = 0;
        public static final int RecordBear_iconX = 1;
        public static final int RecordBear_iconY = 2;
        public static final int RecordBear_recordIcon = 0;
        public static final int TextProgressBar_label = 0;
        public static final int TextProgressBar_textColor = 1;
        public static final int TextProgressBar_textSize = 2;
        public static final int[] ButtonBarContainerTheme = {com.pelrivo.toyfi.R.attr.metaButtonBarStyle, com.pelrivo.toyfi.R.attr.metaButtonBarButtonStyle};
        public static final int[] RecordBear = {com.pelrivo.toyfi.R.attr.recordIcon, com.pelrivo.toyfi.R.attr.iconX, com.pelrivo.toyfi.R.attr.iconY};
        public static final int[] TextProgressBar = {com.pelrivo.toyfi.R.attr.label, com.pelrivo.toyfi.R.attr.textColor, com.pelrivo.toyfi.R.attr.textSize};
    }
}
