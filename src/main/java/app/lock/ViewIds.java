/*
 * Defines a flat table of named int values for other code to refer to by name, as public static
 * final int fields in a final class with no methods and no mutable state. Most fields get their
 * number in the declaration and are compile-time constants, while the rest are blank finals that
 * the static block at the end assigns when the class is first initialised. Numbers rise by one as
 * the names rise in character-code order, and the static block supplies the numbers that the
 * declared constants skip. For example, 2131296285 to 2131296289 fall between _txvw_header and
 * above, and they go to the five about_us_ fields. Reading a declared constant needs no particular
 * call order, but reading a blank final first runs class initialisation.
 */
package app.lock;

/**
 * Being final, the class can't be subclassed. It declares no constructor, so Java supplies an
 * implicit public no-argument one, but an instance would carry nothing because every field here is
 * static.
 */
public final class ViewIds
{
        /**
         * Holds the lowest number in the table, 2131296256, and from here the declared values
         * climb by one per name: ALT, BOTTOM_END and BOTTOM_START take 2131296256, 2131296257 and
         * 2131296258. Because the initializer is a constant expression, this is a compile-time
         * constant. Other classes compile the number itself into their own code, so a change here
         * reaches them only when they are recompiled as well.
         */
        public static final int ALT = 2131296256;

        public static final int BOTTOM_END = 2131296257;

        public static final int BOTTOM_START = 2131296258;

        /**
         * Uppercase O (79) sorts before lowercase o (111), which is why BOTTOM_END and
         * BOTTOM_START come first and end at 2131296258, while Both takes the next number,
         * 2131296259.
         */
        public static final int Both = 2131296259;

        public static final int Butt = 2131296260;

        public static final int CCW = 2131296261;

        public static final int CTRL = 2131296262;

        /**
         * CCW, CTRL and CW take 2131296261, 2131296262 and 2131296263, ordered by their second
         * character: C (67), then T (84), then W (87).
         */
        public static final int CW = 2131296263;

        /**
         * End and the lowercase end field at 2131296578 are separate fields, since Java
         * identifiers are case-sensitive. Their numbers differ by 314, so swapping one for the
         * other silently selects a different value rather than failing to compile.
         */
        public static final int End = 2131296264;

        public static final int FUNCTION = 2131296265;

        public static final int META = 2131296266;

        /**
         * NO_DEBUG precedes None for the same reason Both follows BOTTOM_START: O (79) comes
         * before o (111). NO_DEBUG gets 2131296267 and None gets 2131296268.
         */
        public static final int NO_DEBUG = 2131296267;

        /**
         * This field is distinct from the lowercase none at 2131296847, which is 579 higher; only
         * the letter case tells the two apart at a use site.
         */
        public static final int None = 2131296268;

        /**
         * This field is distinct from the lowercase percent at 2131296899, which is 630 higher.
         */
        public static final int Percent = 2131296269;

        public static final int Round = 2131296270;

        public static final int SHIFT = 2131296271;

        /**
         * SHIFT comes before SHOW_ALL because I (73) sorts before O (79) at the third character.
         * SHOW_ALL, SHOW_PATH and SHOW_PROGRESS then follow in their own suffix order, taking
         * 2131296272 to 2131296274.
         */
        public static final int SHOW_ALL = 2131296272;

        public static final int SHOW_PATH = 2131296273;

        public static final int SHOW_PROGRESS = 2131296274;

        public static final int SYM = 2131296275;

        /**
         * SYM (2131296275) precedes this field because uppercase Y (89) is lower than lowercase q
         * (113). The lowercase square at 2131297078 is a separate field, 802 higher.
         */
        public static final int Square = 2131296276;

        /**
         * This field is distinct from the lowercase start at 2131297083, which is 806 higher.
         */
        public static final int Start = 2131296277;

        public static final int TOP_END = 2131296278;

        public static final int TOP_START = 2131296279;

        /**
         * This field is distinct from the lowercase text at 2131297139, which is 859 higher.
         */
        public static final int Text = 2131296280;

        public static final int Value = 2131296281;

        /**
         * View_dialog_date_close follows Value because a (97) precedes i (105) at the second
         * character. It keeps its capital V, so it is not the same field as the lowercase
         * view_dialog_date_btn_no at 2131297187 and its neighbours.
         */
        public static final int View_dialog_date_close = 2131296282;

        /**
         * The two names that begin with an underscore take 2131296283 and 2131296284. They sit
         * between the uppercase block and the lowercase block because underscore (95) falls
         * between uppercase letters (65 to 90) and lowercase letters (97 to 122). Java accepts an
         * identifier that starts with an underscore as long as more characters follow.
         */
        public static final int _lsvw_11 = 2131296283;

        public static final int _txvw_header = 2131296284;

        /**
         * The first blank final: it has no initializer, so the static block must assign it exactly
         * once or the class fails to compile. Since it is not a compile-time constant, it cannot
         * appear as a switch case label or an annotation value. Every read fetches the field at
         * run time, which makes the JVM initialise this class first. Its number, 2131296285, comes
         * right after _txvw_header's 2131296284.
         */
        public static final int about_us_error_text;

        /**
         * Together with the three about_us_ fields below, this field is assigned 2131296286 to
         * 2131296289 in the static block. Those are exactly the numbers between
         * about_us_error_text (2131296285) and above (2131296290).
         */
        public static final int about_us_fragment_back_btn;

        public static final int about_us_fragment_flipper;

        public static final int about_us_web_layout;

        public static final int about_us_web_webview;

        /**
         * Declared constants resume at 2131296290 once the five about_us_ blank finals have used
         * 2131296285 to 2131296289.
         */
        public static final int above = 2131296290;

        public static final int accelerate = 2131296291;

        /**
         * accessibility_action_clickable_span takes 2131296292, ahead of the
         * accessibility_custom_action_ fields, because a (97) sorts before c (99) at the first
         * differing character.
         */
        public static final int accessibility_action_clickable_span = 2131296292;

        /**
         * Suffixes sort as text, not as numbers. After _0 at 2131296293 and this field at
         * 2131296294 come _10 to _19 at 2131296295 to 2131296304, and only then _2 at 2131296305.
         * So a field's number can't be worked out from its suffix; look it up by name.
         */
        public static final int accessibility_custom_action_0 = 2131296293;

        public static final int accessibility_custom_action_1 = 2131296294;

        public static final int accessibility_custom_action_10 = 2131296295;

        public static final int accessibility_custom_action_11 = 2131296296;

        public static final int accessibility_custom_action_12 = 2131296297;

        public static final int accessibility_custom_action_13 = 2131296298;

        public static final int accessibility_custom_action_14 = 2131296299;

        public static final int accessibility_custom_action_15 = 2131296300;

        public static final int accessibility_custom_action_16 = 2131296301;

        public static final int accessibility_custom_action_17 = 2131296302;

        public static final int accessibility_custom_action_18 = 2131296303;

        public static final int accessibility_custom_action_19 = 2131296304;

        /**
         * Takes 2131296305, landing after _19 (2131296304) because 1 (49) sorts before 2 (50) at
         * the first character of the suffix. It is followed by _20 to _29 at 2131296306 to
         * 2131296315.
         */
        public static final int accessibility_custom_action_2 = 2131296305;

        public static final int accessibility_custom_action_20 = 2131296306;

        public static final int accessibility_custom_action_21 = 2131296307;

        public static final int accessibility_custom_action_22 = 2131296308;

        public static final int accessibility_custom_action_23 = 2131296309;

        public static final int accessibility_custom_action_24 = 2131296310;

        public static final int accessibility_custom_action_25 = 2131296311;

        public static final int accessibility_custom_action_26 = 2131296312;

        public static final int accessibility_custom_action_27 = 2131296313;

        public static final int accessibility_custom_action_28 = 2131296314;

        public static final int accessibility_custom_action_29 = 2131296315;

        /**
         * Takes 2131296316, directly after _29 (2131296315). It is then followed by _30 and _31 at
         * 2131296317 and 2131296318, the only two-digit suffixes beginning with 3.
         */
        public static final int accessibility_custom_action_3 = 2131296316;

        public static final int accessibility_custom_action_30 = 2131296317;

        public static final int accessibility_custom_action_31 = 2131296318;

        /**
         * From _4 to _9 the numbers run in plain numeric order, 2131296319 to 2131296324, because
         * no two-digit suffix starts with 4 through 9 and so nothing sorts between them.
         */
        public static final int accessibility_custom_action_4 = 2131296319;

        public static final int accessibility_custom_action_5 = 2131296320;

        public static final int accessibility_custom_action_6 = 2131296321;

        public static final int accessibility_custom_action_7 = 2131296322;

        public static final int accessibility_custom_action_8 = 2131296323;

        public static final int accessibility_custom_action_9 = 2131296324;

        /**
         * The digit 0 (48) sorts before underscore (95), so action0 takes 2131296325, one ahead of
         * action_bar at 2131296326.
         */
        public static final int action0 = 2131296325;

        public static final int action_bar = 2131296326;

        public static final int action_bar_activity_content = 2131296327;

        public static final int action_bar_container = 2131296328;

        public static final int action_bar_root = 2131296329;

        public static final int action_bar_spinner = 2131296330;

        public static final int action_bar_subtitle = 2131296331;

        public static final int action_bar_title = 2131296332;

        public static final int action_container = 2131296333;

        public static final int action_context_bar = 2131296334;

        public static final int action_divider = 2131296335;

        public static final int action_image = 2131296336;

        public static final int action_menu_divider = 2131296337;

        public static final int action_menu_presenter = 2131296338;

        public static final int action_mode_bar = 2131296339;

        public static final int action_mode_bar_stub = 2131296340;

        public static final int action_mode_close_button = 2131296341;

        public static final int action_settings = 2131296342;

        public static final int action_text = 2131296343;

        /**
         * actions follows action_text (2131296343) and takes 2131296344, because underscore (95)
         * is lower than s (115) at the seventh character.
         */
        public static final int actions = 2131296344;

        public static final int activity_chooser_view_content = 2131296345;

        /**
         * add takes 2131296346. The longer names sharing its prefix, the add_contact_ fields,
         * follow it from 2131296347 upward.
         */
        public static final int add = 2131296346;

        /**
         * This field and most of the add_contact_ group are blank finals that the static block
         * assigns 2131296347 to 2131296354. The exception is add_contact_fragment_loading_page,
         * which is declared here with 2131296351.
         */
        public static final int add_contact_add_btn;

        public static final int add_contact_fragment_api_status;

        public static final int add_contact_fragment_back_btn;

        public static final int add_contact_fragment_flipper;

        /**
         * The only add_contact_ field with a constant initializer, 2131296351. Its neighbours
         * add_contact_fragment_flipper (2131296350) and add_contact_fragment_loading_progress
         * (2131296352) get their numbers from the static block. A group with a shared prefix can
         * mix both kinds of field, so check each declaration before relying on compile-time
         * constancy.
         */
        public static final int add_contact_fragment_loading_page = 2131296351;

        public static final int add_contact_fragment_loading_progress;

        public static final int add_contact_fragment_recycle_view;

        public static final int add_contact_search_text;

        public static final int adjust_height = 2131296355;

        public static final int adjust_width = 2131296356;

        /**
         * alertTitle comes before alert_btn_yes because uppercase T (84) is lower than underscore
         * (95). alertTitle takes 2131296357 and alert_btn_yes takes 2131296358.
         */
        public static final int alertTitle = 2131296357;

        public static final int alert_btn_yes = 2131296358;

        public static final int alert_close_x_text = 2131296359;

        public static final int alert_content_text = 2131296360;

        public static final int aligned = 2131296361;

        public static final int all = 2131296362;

        public static final int always = 2131296363;

        public static final int android = 2131296364;

        public static final int animateToEnd = 2131296365;

        public static final int animateToStart = 2131296366;

        public static final int asConfigured = 2131296367;

        public static final int async = 2131296368;

        public static final int auto = 2131296369;

        public static final int autoComplete = 2131296370;

        public static final int autoCompleteToEnd = 2131296371;

        public static final int autoCompleteToStart = 2131296372;

        public static final int automatic = 2131296373;

        public static final int barrier = 2131296374;

        public static final int baseline = 2131296375;

        public static final int beginOnFirstDraw = 2131296376;

        public static final int beginning = 2131296377;

        public static final int bidirectional = 2131296378;

        public static final int blew = 2131296379;

        public static final int blocking = 2131296380;

        public static final int bottom = 2131296381;

        public static final int bounce = 2131296382;

        public static final int box_count = 2131296383;

        public static final int browser_actions_header_text = 2131296384;

        public static final int browser_actions_menu_item_icon = 2131296385;

        public static final int browser_actions_menu_item_text = 2131296386;

        public static final int browser_actions_menu_items = 2131296387;

        public static final int browser_actions_menu_view = 2131296388;

        public static final int button = 2131296389;

        public static final int buttonPanel = 2131296390;

        public static final int cache_measures = 2131296391;

        public static final int calendar_grid = 2131296392;

        public static final int cancel_action = 2131296393;

        public static final int cancel_button = 2131296394;

        public static final int center = 2131296395;

        public static final int center_horizontal = 2131296396;

        public static final int center_vertical = 2131296397;

        public static final int chain = 2131296398;

        public static final int chains = 2131296399;

        /**
         * The seven change_pass_fragment_ fields, this one included, are blank finals assigned
         * 2131296400 to 2131296406. Those numbers close the gap between chains at 2131296399 and
         * checkbox at 2131296407.
         */
        public static final int change_pass_fragment_avatar;

        public static final int change_pass_fragment_back_btn;

        public static final int change_pass_fragment_confirm_pass;

        public static final int change_pass_fragment_new_pass;

        public static final int change_pass_fragment_old_pass;

        public static final int change_pass_fragment_save_btn;

        public static final int change_pass_fragment_username;

        public static final int checkbox = 2131296407;

        public static final int checked = 2131296408;

        public static final int chip = 2131296409;

        /**
         * Digits sort before underscore, so chip (2131296409) is followed by chip1, chip2 and
         * chip3 (2131296410 to 2131296412) before chip_group at 2131296413.
         */
        public static final int chip1 = 2131296410;

        public static final int chip2 = 2131296411;

        public static final int chip3 = 2131296412;

        public static final int chip_group = 2131296413;

        public static final int chronometer = 2131296414;

        public static final int circle_center = 2131296415;

        public static final int circular = 2131296416;

        public static final int classic = 2131296417;

        public static final int clear_text = 2131296418;

        public static final int clip_horizontal = 2131296419;

        public static final int clip_vertical = 2131296420;

        public static final int close_bg = 2131296421;

        public static final int close_x_text = 2131296422;

        public static final int collapseActionView = 2131296423;

        public static final int com_facebook_body_frame = 2131296424;

        public static final int com_facebook_button_xout = 2131296425;

        public static final int com_facebook_device_auth_instructions = 2131296426;

        public static final int com_facebook_fragment_container = 2131296427;

        public static final int com_facebook_login_fragment_progress_bar = 2131296428;

        public static final int com_facebook_smart_instructions_0 = 2131296429;

        public static final int com_facebook_smart_instructions_or = 2131296430;

        public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 2131296431;

        public static final int com_facebook_tooltip_bubble_view_text_body = 2131296432;

        public static final int com_facebook_tooltip_bubble_view_top_pointer = 2131296433;

        public static final int confirm_btn_no = 2131296434;

        public static final int confirm_btn_yes = 2131296435;

        public static final int confirm_button = 2131296436;

        public static final int confirm_close_x_text = 2131296437;

        public static final int confirm_content_text = 2131296438;

        public static final int confirmation_code = 2131296439;

        public static final int contact_header_layout = 2131296440;

        public static final int contact_header_text = 2131296441;

        public static final int contact_list_text = 2131296442;

        public static final int contact_row_guest_icon = 2131296443;

        public static final int contact_row_layout = 2131296444;

        public static final int contact_row_name = 2131296445;

        /**
         * The seven contact_us_fragment_ blank finals take 2131296446 to 2131296452. That run sits
         * between contact_row_name (2131296445) and container (2131296453), which are both
         * declared constants.
         */
        public static final int contact_us_fragment_back_btn;

        public static final int contact_us_fragment_call_btn;

        public static final int contact_us_fragment_contact_text;

        public static final int contact_us_fragment_email_text;

        public static final int contact_us_fragment_message_text;

        public static final int contact_us_fragment_send_btn;

        public static final int contact_us_fragment_subject_text;

        public static final int container = 2131296453;

        public static final int content = 2131296454;

        public static final int contentPanel = 2131296455;

        public static final int coordinator = 2131296456;

        public static final int coreview_dateinput_icon = 2131296457;

        public static final int coreview_dateinput_layout = 2131296458;

        public static final int coreview_dateinput_textview = 2131296459;

        public static final int cos = 2131296460;

        public static final int custom = 2131296461;

        public static final int customPanel = 2131296462;

        public static final int cut = 2131296463;

        public static final int dark = 2131296464;

        public static final int dashboard_door_page = 2131296465;

        /**
         * A single blank final between two declared constants. The static block gives it
         * 2131296466, between dashboard_door_page (2131296465) and dashboard_setting_page
         * (2131296467).
         */
        public static final int dashboard_drawer_layout;

        public static final int dashboard_setting_page = 2131296467;

        /**
         * Of the five data_key_list_fragment_ fields, only loading_page (2131296470) is declared
         * with a number. The other four are assigned 2131296468, 2131296469, 2131296471 and
         * 2131296472 in the static block.
         */
        public static final int data_key_list_fragment_api_status;

        public static final int data_key_list_fragment_flipper;

        public static final int data_key_list_fragment_loading_page = 2131296470;

        public static final int data_key_list_fragment_loading_progress;

        public static final int data_key_list_fragment_recycle_view;

        /**
         * This group follows the same pattern as data_key_list_fragment_. loading_page is declared
         * with 2131296475, and the static block assigns 2131296473, 2131296474, 2131296476 and
         * 2131296477 to the rest.
         */
        public static final int data_passcode_list_fragment_api_status;

        public static final int data_passcode_list_fragment_flipper;

        public static final int data_passcode_list_fragment_loading_page = 2131296475;

        public static final int data_passcode_list_fragment_loading_progress;

        public static final int data_passcode_list_fragment_recycle_view;

        public static final int date_picker_actions = 2131296478;

        public static final int dateinput_label = 2131296479;

        public static final int dateinput_label_error = 2131296480;

        public static final int dates_border = 2131296481;

        public static final int dates_main_layout = 2131296482;

        public static final int dates_text_data = 2131296483;

        public static final int day_view_adapter_class = 2131296484;

        public static final int decelerate = 2131296485;

        public static final int decelerateAndComplete = 2131296486;

        public static final int decor_content_parent = 2131296487;

        public static final int default_activity_button = 2131296488;

        public static final int deltaRelative = 2131296489;

        public static final int dependency_ordering = 2131296490;

        public static final int design_bottom_sheet = 2131296491;

        public static final int design_menu_item_action_area = 2131296492;

        public static final int design_menu_item_action_area_stub = 2131296493;

        public static final int design_menu_item_text = 2131296494;

        public static final int design_navigation_view = 2131296495;

        public static final int dialog_button = 2131296496;

        public static final int dimensions = 2131296497;

        public static final int direct = 2131296498;

        public static final int disableHome = 2131296499;

        public static final int disablePostScroll = 2131296500;

        public static final int disableScroll = 2131296501;

        public static final int display_always = 2131296502;

        /**
         * Opens an unbroken run of 23 blank finals: the door_detail_, door_main_ and door_time_
         * fields, which take 2131296503 to 2131296525. The run is bounded by the declared
         * constants display_always (2131296502) and dragDown (2131296526).
         */
        public static final int door_detail_back_btn;

        public static final int door_detail_battery_text;

        public static final int door_detail_delete_lock_btn;

        public static final int door_detail_ekey_btn;

        public static final int door_detail_fp_btn;

        public static final int door_detail_get_time;

        public static final int door_detail_ic_btn;

        public static final int door_detail_lock_id_text;

        public static final int door_detail_lock_master_layout;

        public static final int door_detail_lock_profile_btn;

        public static final int door_detail_lock_time_btn;

        public static final int door_detail_logs_btn;

        public static final int door_detail_passcode_btn;

        public static final int door_detail_remove_access_btn;

        public static final int door_detail_set_time_to_epoch;

        public static final int door_detail_smart_unlock_switch;

        public static final int door_detail_title_text;

        /**
         * door_main_ sorts after every door_detail_ name because m (109) is higher than d (100).
         * Its two fields get 2131296520 and 2131296521.
         */
        public static final int door_main_add_btn;

        public static final int door_main_more_btn;

        /**
         * door_time_ follows door_main_ because t (116) is higher than m (109). Its four fields
         * take 2131296522 to 2131296525 and close the blank-final run.
         */
        public static final int door_time_fragment_back_btn;

        public static final int door_time_fragment_save_btn;

        public static final int door_time_fragment_seconds;

        public static final int door_time_fragment_seekbar;

        /**
         * The declared numbering resumes at 2131296526, one past door_time_fragment_seekbar's
         * 2131296525.
         */
        public static final int dragDown = 2131296526;

        public static final int dragEnd = 2131296527;

        public static final int dragLeft = 2131296528;

        public static final int dragRight = 2131296529;

        public static final int dragStart = 2131296530;

        public static final int dragUp = 2131296531;

        public static final int drop_down_icn_1 = 2131296532;

        public static final int dropdown_menu = 2131296533;

        public static final int easeIn = 2131296534;

        public static final int easeInOut = 2131296535;

        public static final int easeOut = 2131296536;

        public static final int edit_query = 2131296537;

        /**
         * The ekey_ fields from here through ekey_list_fragment_recycle_view are blank finals
         * covering 2131296538 to 2131296568. The one gap is 2131296566, which
         * ekey_list_fragment_loading_page carries as a declared constant.
         */
        public static final int ekey_add_fragment_avatar;

        public static final int ekey_add_fragment_back_btn;

        public static final int ekey_add_fragment_date_input;

        public static final int ekey_add_fragment_door_name;

        public static final int ekey_add_fragment_email_text;

        public static final int ekey_add_fragment_phone_text;

        public static final int ekey_add_fragment_save_btn;

        public static final int ekey_add_fragment_user_name_text;

        /**
         * ekey_add_share_spinner takes 2131296546, after every ekey_add_fragment_ name, because f
         * (102) sorts before s (115). The edit group follows the same pattern, so
         * ekey_edit_share_spinner takes 2131296561.
         */
        public static final int ekey_add_share_spinner;

        public static final int ekey_detail_fragment_admin_layout;

        public static final int ekey_detail_fragment_avatar;

        public static final int ekey_detail_fragment_back_btn;

        public static final int ekey_detail_fragment_content;

        public static final int ekey_detail_fragment_date;

        public static final int ekey_detail_fragment_edit_btn;

        public static final int ekey_detail_fragment_remove_btn;

        public static final int ekey_detail_fragment_status;

        public static final int ekey_edit_fragment_avatar;

        public static final int ekey_edit_fragment_back_btn;

        public static final int ekey_edit_fragment_date_input;

        public static final int ekey_edit_fragment_door_name;

        public static final int ekey_edit_fragment_name;

        public static final int ekey_edit_fragment_save_btn;

        public static final int ekey_edit_share_spinner;

        public static final int ekey_list_fragment_add_image;

        public static final int ekey_list_fragment_api_status;

        public static final int ekey_list_fragment_back_btn;

        public static final int ekey_list_fragment_flipper;

        public static final int ekey_list_fragment_loading_page = 2131296566;

        public static final int ekey_list_fragment_loading_progress;

        public static final int ekey_list_fragment_recycle_view;

        /**
         * Declared with 2131296569, unlike the ekey_list_fragment_ fields above it, which are
         * blank finals. It follows ekey_list_fragment_recycle_view (2131296568) because r (114)
         * sorts before t (116).
         */
        public static final int ekey_list_fragment_title_text = 2131296569;

        public static final int ekey_row_guest_desc = 2131296570;

        public static final int ekey_row_guest_icon = 2131296571;

        public static final int ekey_row_guest_name = 2131296572;

        public static final int ekey_row_layout = 2131296573;

        /**
         * The four email_login_fragment_ blank finals take 2131296574 to 2131296577, between
         * ekey_row_layout (2131296573) and end (2131296578).
         */
        public static final int email_login_fragment_forgot_pass_btn;

        public static final int email_login_fragment_next_icon;

        public static final int email_login_fragment_pass_text;

        public static final int email_login_fragment_welcome_text;

        /**
         * This lowercase end field at 2131296578 is distinct from End at 2131296264.
         */
        public static final int end = 2131296578;

        public static final int end_padder = 2131296579;

        public static final int enterAlways = 2131296580;

        public static final int enterAlwaysCollapsed = 2131296581;

        public static final int exitUntilCollapsed = 2131296582;

        public static final int expand_activities_button = 2131296583;

        public static final int expanded_menu = 2131296584;

        public static final int fade = 2131296585;

        /**
         * The faq_ fields alternate in kind. faq_error_text and the two faq_fragment_ fields
         * (2131296586 to 2131296588) are blank finals. The faq_row_ fields (2131296589 to
         * 2131296593) are declared constants. The two faq_web_ fields (2131296594 and 2131296595)
         * are blank finals again.
         */
        public static final int faq_error_text;

        public static final int faq_fragment_back_btn;

        public static final int faq_fragment_flipper;

        public static final int faq_row_content_text = 2131296589;

        public static final int faq_row_detail_layout = 2131296590;

        public static final int faq_row_title_layout = 2131296591;

        public static final int faq_row_title_text = 2131296592;

        public static final int faq_row_triangle = 2131296593;

        public static final int faq_web_layout;

        public static final int faq_web_webview;

        public static final int fill = 2131296596;

        public static final int fill_horizontal = 2131296597;

        public static final int fill_vertical = 2131296598;

        public static final int filled = 2131296599;

        /**
         * In the fingerprint_add_ group, door_avatar (2131296602), share_layout (2131296606) and
         * title (2131296607) are declared constants. back_btn, date_input, door_name, label_text,
         * save_btn and fingerprint_add_share_spinner get 2131296600, 2131296601, 2131296603 to
         * 2131296605 and 2131296608 from the static block.
         */
        public static final int fingerprint_add_fragment_back_btn;

        public static final int fingerprint_add_fragment_date_input;

        public static final int fingerprint_add_fragment_door_avatar = 2131296602;

        public static final int fingerprint_add_fragment_door_name;

        public static final int fingerprint_add_fragment_label_text;

        public static final int fingerprint_add_fragment_save_btn;

        public static final int fingerprint_add_fragment_share_layout = 2131296606;

        public static final int fingerprint_add_fragment_title = 2131296607;

        public static final int fingerprint_add_share_spinner;

        /**
         * In the fingerprint_edit_ group, only door_avatar (2131296611) is declared with a number.
         * The other fields, including share_layout and title, are blank finals assigned
         * 2131296609, 2131296610 and 2131296612 to 2131296617. In the add group above,
         * share_layout and title are declared constants.
         */
        public static final int fingerprint_edit_fragment_back_btn;

        public static final int fingerprint_edit_fragment_date_input;

        public static final int fingerprint_edit_fragment_door_avatar = 2131296611;

        public static final int fingerprint_edit_fragment_door_name;

        public static final int fingerprint_edit_fragment_label_text;

        public static final int fingerprint_edit_fragment_save_btn;

        public static final int fingerprint_edit_fragment_share_layout;

        public static final int fingerprint_edit_fragment_title;

        public static final int fingerprint_edit_share_spinner;

        /**
         * add_image, api_status, back_btn and flipper take 2131296618 to 2131296621 from the
         * static block. loading_page is declared with 2131296622. loading_progress and
         * recycle_view take 2131296623 and 2131296624 from the static block, and the
         * fingerprint_list_row_ fields after them are declared constants from 2131296625.
         */
        public static final int fingerprint_list_fragment_add_image;

        public static final int fingerprint_list_fragment_api_status;

        public static final int fingerprint_list_fragment_back_btn;

        public static final int fingerprint_list_fragment_flipper;

        public static final int fingerprint_list_fragment_loading_page = 2131296622;

        public static final int fingerprint_list_fragment_loading_progress;

        public static final int fingerprint_list_fragment_recycle_view;

        public static final int fingerprint_list_row_code = 2131296625;

        public static final int fingerprint_list_row_delete_btn = 2131296626;

        public static final int fingerprint_list_row_divider = 2131296627;

        public static final int fingerprint_list_row_edit_btn = 2131296628;

        public static final int fingerprint_list_row_layout = 2131296629;

        public static final int fingerprint_list_row_super_header_view = 2131296630;

        public static final int fingerprint_list_row_type = 2131296631;

        public static final int fitToContents = 2131296632;

        public static final int fixed = 2131296633;

        public static final int flip = 2131296634;

        public static final int floating = 2131296635;

        public static final int forever = 2131296636;

        public static final int fragment_base_content = 2131296637;

        public static final int fragment_container_view_tag = 2131296638;

        /**
         * The thirteen fragment_door_ fields and fragment_landing_content_image are blank finals
         * assigned 2131296639 to 2131296652. fragment_landing_content_layout, just after them, is
         * declared with 2131296653.
         */
        public static final int fragment_door_bluetooth_icon;

        public static final int fragment_door_desc;

        public static final int fragment_door_favorite_btn;

        public static final int fragment_door_favorite_icon;

        public static final int fragment_door_guest_list_btn;

        public static final int fragment_door_guest_list_total;

        public static final int fragment_door_name;

        public static final int fragment_door_setting_button;

        public static final int fragment_door_setting_button_layout;

        public static final int fragment_door_switchLoop;

        public static final int fragment_door_unlock_button;

        public static final int fragment_door_unlock_image_gif;

        public static final int fragment_door_unlock_image_static;

        public static final int fragment_landing_content_image;

        public static final int fragment_landing_content_layout = 2131296653;

        /**
         * general_setting_ sorts before general_settings_ because underscore (95) is lower than s
         * (115). So the ten general_setting_ fields take 2131296654 to 2131296663 and the two
         * general_settings_ fields take 2131296664 and 2131296665, all assigned in the static
         * block.
         */
        public static final int general_setting_about_btn;

        public static final int general_setting_contact_btn;

        public static final int general_setting_faq_btn;

        public static final int general_setting_logout_btn;

        public static final int general_setting_name_text;

        public static final int general_setting_notification_btn;

        public static final int general_setting_pasword_btn;

        public static final int general_setting_phone_text;

        public static final int general_setting_privacy_btn;

        public static final int general_setting_profile_btn;

        public static final int general_settings_info;

        public static final int general_settings_user_related;

        public static final int ghost_view = 2131296666;

        public static final int ghost_view_holder = 2131296667;

        public static final int glide_custom_view_target_tag = 2131296668;

        public static final int gone = 2131296669;

        public static final int googleProgress = 2131296670;

        public static final int graph = 2131296671;

        public static final int graph_wrap = 2131296672;

        public static final int group_divider = 2131296673;

        public static final int grouping = 2131296674;

        public static final int groups = 2131296675;

        public static final int guest_list_row_delete_btn = 2131296676;

        public static final int guest_list_row_layout = 2131296677;

        public static final int guest_list_row_name_text = 2131296678;

        public static final int guest_list_row_status_text = 2131296679;

        public static final int guest_list_row_user_icon = 2131296680;

        public static final int guideline = 2131296681;

        public static final int header_title = 2131296682;

        public static final int hideable = 2131296683;

        public static final int history_header_layout = 2131296684;

        public static final int history_header_text = 2131296685;

        /**
         * history_list_data_ precedes history_list_fragment_ because d (100) sorts before f (102).
         * From 2131296686 to 2131296694 every field is a blank final except
         * history_list_fragment_loading_page, which is declared with 2131296691.
         */
        public static final int history_list_data_last_synced;

        public static final int history_list_data_layout;

        public static final int history_list_fragment_api_status;

        public static final int history_list_fragment_back_btn;

        public static final int history_list_fragment_flipper;

        public static final int history_list_fragment_loading_page = 2131296691;

        public static final int history_list_fragment_loading_progress;

        public static final int history_list_fragment_recycle_view;

        public static final int history_list_fragment_refresh_btn;

        /**
         * A declared constant at 2131296695. It follows history_list_fragment_refresh_btn
         * (2131296694) because f (102) sorts before u (117).
         */
        public static final int history_list_upper_view = 2131296695;

        public static final int history_row_date = 2131296696;

        public static final int history_row_guest_icon = 2131296697;

        public static final int history_row_layout = 2131296698;

        public static final int history_row_name = 2131296699;

        public static final int home = 2131296700;

        public static final int homeAsUp = 2131296701;

        public static final int honorRequest = 2131296702;

        /**
         * Of the four hub_ fields, only hub_mode_label (2131296704) is declared with a number.
         * hub_mode_id, hub_more_btn and hub_notif_add_btn take 2131296703, 2131296705 and
         * 2131296706 from the static block.
         */
        public static final int hub_mode_id;

        public static final int hub_mode_label = 2131296704;

        public static final int hub_more_btn;

        public static final int hub_notif_add_btn;

        public static final int icon = 2131296707;

        public static final int icon_group = 2131296708;

        public static final int icon_only = 2131296709;

        public static final int ifRoom = 2131296710;

        public static final int ignore = 2131296711;

        public static final int ignoreRequest = 2131296712;

        public static final int image = 2131296713;

        public static final int img_splash = 2131296714;

        public static final int incoming = 2131296715;

        public static final int info = 2131296716;

        /**
         * The init_lock_ group splits in three. address_text through recycle_view (2131296717 to
         * 2131296722) are blank finals. The init_lock_row_ fields and init_lock_skip_btn
         * (2131296723 to 2131296726) are declared constants. init_lock_step1_next_btn and
         * init_lock_step3_save_btn (2131296727 and 2131296728) are blank finals again.
         */
        public static final int init_lock_address_text;

        public static final int init_lock_back_btn;

        public static final int init_lock_city_text;

        public static final int init_lock_flipper;

        public static final int init_lock_lock_name_text;

        public static final int init_lock_recycle_view;

        public static final int init_lock_row_bluetooth_status_icon = 2131296723;

        public static final int init_lock_row_layout = 2131296724;

        public static final int init_lock_row_lock_name = 2131296725;

        public static final int init_lock_skip_btn = 2131296726;

        public static final int init_lock_step1_next_btn;

        public static final int init_lock_step3_save_btn;

        public static final int inline = 2131296729;

        public static final int invisible = 2131296730;

        public static final int italic = 2131296731;

        public static final int item_touch_helper_previous_elevation = 2131296732;

        public static final int jumpToEnd = 2131296733;

        public static final int jumpToStart = 2131296734;

        /**
         * key_list_fragment_back_btn (2131296735) precedes keylist_tab_layout and
         * keylist_viewpager (2131296736 and 2131296737) because underscore (95) is lower than l
         * (108) at the fourth character. All three are assigned in the static block.
         */
        public static final int key_list_fragment_back_btn;

        public static final int keylist_tab_layout;

        public static final int keylist_viewpager;

        public static final int l1_datepicker = 2131296738;

        public static final int labelGroup = 2131296739;

        public static final int labeled = 2131296740;

        /**
         * landing_fragment_hub is declared with 2131296744. The facebook, gplus, hub_switch,
         * next_icon and username_text fields around it are blank finals assigned 2131296741 to
         * 2131296743 and 2131296745 to 2131296747.
         */
        public static final int landing_fragment_facebook_btn;

        public static final int landing_fragment_facebook_login;

        public static final int landing_fragment_gplus_btn;

        public static final int landing_fragment_hub = 2131296744;

        public static final int landing_fragment_hub_switch;

        public static final int landing_fragment_next_icon;

        public static final int landing_fragment_username_text;

        public static final int landing_login_as_user1 = 2131296748;

        public static final int landing_login_as_user2 = 2131296749;

        public static final int large = 2131296750;

        public static final int largeLabel = 2131296751;

        public static final int layout = 2131296752;

        public static final int left = 2131296753;

        public static final int left_bottom = 2131296754;

        public static final int left_top = 2131296755;

        public static final int light = 2131296756;

        public static final int line1 = 2131296757;

        public static final int line3 = 2131296758;

        public static final int linear = 2131296759;

        public static final int listMode = 2131296760;

        public static final int list_item = 2131296761;

        public static final int loading_dialog_close = 2131296762;

        public static final int loading_dialog_content = 2131296763;

        public static final int loading_dialog_progress = 2131296764;

        /**
         * The five lock_profile_fragment_ blank finals take 2131296765 to 2131296769, between
         * loading_dialog_progress (2131296764) and login_btn_login (2131296770).
         */
        public static final int lock_profile_fragment_address_text;

        public static final int lock_profile_fragment_back_btn;

        public static final int lock_profile_fragment_city_text;

        public static final int lock_profile_fragment_lock_name_text;

        public static final int lock_profile_fragment_save_btn;

        public static final int login_btn_login = 2131296770;

        public static final int login_btn_register = 2131296771;

        public static final int login_content_layout = 2131296772;

        public static final int login_password_text = 2131296773;

        /**
         * The static block gives it 2131296774, the number skipped between login_password_text
         * (2131296773) and login_username_text (2131296775).
         */
        public static final int login_root_layout;

        public static final int login_username_text = 2131296775;

        /**
         * In the main_door_fragment_ group, avatar (2131296777) and loading_page (2131296781) are
         * declared constants. The other seven are blank finals assigned 2131296776, 2131296778 to
         * 2131296780 and 2131296782 to 2131296784.
         */
        public static final int main_door_fragment_api_status;

        public static final int main_door_fragment_avatar = 2131296777;

        public static final int main_door_fragment_flipper;

        public static final int main_door_fragment_init_lock_btn;

        /**
         * init_lock_btn2 sorts after init_lock_btn because a name that is a prefix of another
         * sorts first. That gives 2131296779 to init_lock_btn and 2131296780 to this field.
         */
        public static final int main_door_fragment_init_lock_btn2;

        public static final int main_door_fragment_loading_page = 2131296781;

        public static final int main_door_fragment_loading_progress;

        public static final int main_door_fragment_tab_layout;

        public static final int main_door_fragment_viewpager;

        public static final int masked = 2131296785;

        public static final int material_clock_display = 2131296786;

        public static final int material_clock_face = 2131296787;

        public static final int material_clock_hand = 2131296788;

        public static final int material_clock_period_am_button = 2131296789;

        public static final int material_clock_period_pm_button = 2131296790;

        public static final int material_clock_period_toggle = 2131296791;

        public static final int material_hour_text_input = 2131296792;

        public static final int material_hour_tv = 2131296793;

        public static final int material_label = 2131296794;

        public static final int material_minute_text_input = 2131296795;

        public static final int material_minute_tv = 2131296796;

        public static final int material_textinput_timepicker = 2131296797;

        public static final int material_timepicker_cancel_button = 2131296798;

        public static final int material_timepicker_container = 2131296799;

        public static final int material_timepicker_edit_text = 2131296800;

        public static final int material_timepicker_mode_button = 2131296801;

        public static final int material_timepicker_ok_button = 2131296802;

        public static final int material_timepicker_view = 2131296803;

        public static final int material_value_index = 2131296804;

        public static final int media_actions = 2131296805;

        public static final int merchant_list_api_status = 2131296806;

        public static final int merchant_row_content_layout = 2131296807;

        public static final int merchant_row_element_item_view = 2131296808;

        public static final int message = 2131296809;

        public static final int messenger_send_button = 2131296810;

        public static final int middle = 2131296811;

        public static final int mini = 2131296812;

        public static final int month_grid = 2131296813;

        public static final int month_navigation_bar = 2131296814;

        public static final int month_navigation_fragment_toggle = 2131296815;

        public static final int month_navigation_next = 2131296816;

        public static final int month_navigation_previous = 2131296817;

        public static final int month_title = 2131296818;

        public static final int motion_base = 2131296819;

        public static final int mtrl_calendar_day_selector_frame = 2131296820;

        public static final int mtrl_calendar_days_of_week = 2131296821;

        public static final int mtrl_calendar_frame = 2131296822;

        public static final int mtrl_calendar_main_pane = 2131296823;

        public static final int mtrl_calendar_months = 2131296824;

        public static final int mtrl_calendar_selection_frame = 2131296825;

        public static final int mtrl_calendar_text_input_frame = 2131296826;

        public static final int mtrl_calendar_year_selector_frame = 2131296827;

        public static final int mtrl_card_checked_layer_id = 2131296828;

        public static final int mtrl_child_content_container = 2131296829;

        public static final int mtrl_internal_children_alpha_tag = 2131296830;

        public static final int mtrl_motion_snapshot_view = 2131296831;

        public static final int mtrl_picker_fullscreen = 2131296832;

        public static final int mtrl_picker_header = 2131296833;

        public static final int mtrl_picker_header_selection_text = 2131296834;

        public static final int mtrl_picker_header_title_and_selection = 2131296835;

        public static final int mtrl_picker_header_toggle = 2131296836;

        public static final int mtrl_picker_text_input_date = 2131296837;

        public static final int mtrl_picker_text_input_range_end = 2131296838;

        public static final int mtrl_picker_text_input_range_start = 2131296839;

        public static final int mtrl_picker_title_text = 2131296840;

        public static final int mtrl_view_tag_bottom_padding = 2131296841;

        public static final int multiply = 2131296842;

        public static final int navigation_header_container = 2131296843;

        public static final int never = 2131296844;

        public static final int never_display = 2131296845;

        public static final int noScroll = 2131296846;

        public static final int none = 2131296847;

        public static final int normal = 2131296848;

        /**
         * The three notif_setting_ blank finals take 2131296849 to 2131296851.
         * notif_setting_title_text is declared with 2131296852.
         */
        public static final int notif_setting_back_btn;

        public static final int notif_setting_battery_switch;

        public static final int notif_setting_expires_switch;

        public static final int notif_setting_title_text = 2131296852;

        public static final int notification_background = 2131296853;

        public static final int notification_main_column = 2131296854;

        public static final int notification_main_column_container = 2131296855;

        public static final int off = 2131296856;

        public static final int on = 2131296857;

        public static final int open_graph = 2131296858;

        public static final int outgoing = 2131296859;

        public static final int outline = 2131296860;

        public static final int packed = 2131296861;

        public static final int page = 2131296862;

        public static final int parallax = 2131296863;

        public static final int parent = 2131296864;

        public static final int parentPanel = 2131296865;

        public static final int parentRelative = 2131296866;

        public static final int parent_matrix = 2131296867;

        /**
         * Unlike fingerprint_add_ and smartcard_add_, every passcode_add_ field is a blank final,
         * including door_avatar, share_layout and title. With passcode_add_share_spinner, they
         * take 2131296868 to 2131296877 in the static block.
         */
        public static final int passcode_add_fragment_back_btn;

        public static final int passcode_add_fragment_codes_text;

        public static final int passcode_add_fragment_date_input;

        public static final int passcode_add_fragment_door_avatar;

        public static final int passcode_add_fragment_door_name;

        public static final int passcode_add_fragment_label_text;

        public static final int passcode_add_fragment_save_btn;

        public static final int passcode_add_fragment_share_layout;

        public static final int passcode_add_fragment_title;

        public static final int passcode_add_share_spinner;

        /**
         * passcode_list_fragment_loading_page is declared with 2131296882. The other six
         * passcode_list_fragment_ fields are assigned 2131296878 to 2131296881, 2131296883 and
         * 2131296884 in the static block.
         */
        public static final int passcode_list_fragment_add_image;

        public static final int passcode_list_fragment_api_status;

        public static final int passcode_list_fragment_back_btn;

        public static final int passcode_list_fragment_flipper;

        public static final int passcode_list_fragment_loading_page = 2131296882;

        public static final int passcode_list_fragment_loading_progress;

        public static final int passcode_list_fragment_recycle_view;

        /**
         * The passcode_list_row_ fields are declared constants from 2131296885 to 2131296894. They
         * sort after the passcode_list_fragment_ names because f (102) precedes r (114).
         */
        public static final int passcode_list_row_code = 2131296885;

        public static final int passcode_list_row_delete_btn = 2131296886;

        public static final int passcode_list_row_divider = 2131296887;

        public static final int passcode_list_row_edit_btn = 2131296888;

        public static final int passcode_list_row_header_layout = 2131296889;

        public static final int passcode_list_row_header_text = 2131296890;

        public static final int passcode_list_row_layout = 2131296891;

        public static final int passcode_list_row_share_btn = 2131296892;

        public static final int passcode_list_row_super_header_view = 2131296893;

        public static final int passcode_list_row_type = 2131296894;

        public static final int password_toggle = 2131296895;

        public static final int path = 2131296896;

        public static final int pathRelative = 2131296897;

        public static final int peekHeight = 2131296898;

        public static final int percent = 2131296899;

        public static final int phone_btn_yes = 2131296900;

        public static final int phone_user_text = 2131296901;

        public static final int photo_dialog_camera_btn = 2131296902;

        public static final int photo_dialog_gallery_btn = 2131296903;

        public static final int photo_image_status = 2131296904;

        public static final int photo_selector_btn = 2131296905;

        public static final int pin = 2131296906;

        public static final int position = 2131296907;

        public static final int postLayout = 2131296908;

        /**
         * The five privacy_ blank finals take 2131296909 to 2131296913. They are followed directly
         * by profile_fragment_avatar and profile_fragment_back_btn, which are also blank finals,
         * at 2131296914 and 2131296915.
         */
        public static final int privacy_error_text;

        public static final int privacy_fragment_back_btn;

        public static final int privacy_fragment_flipper;

        public static final int privacy_web_layout;

        public static final int privacy_web_webview;

        public static final int profile_fragment_avatar;

        public static final int profile_fragment_back_btn;

        /**
         * Within profile_fragment_, this is the only declared constant, at 2131296916. The fields
         * after it, email_text to save_btn, take 2131296917 to 2131296921 from the static block.
         */
        public static final int profile_fragment_email_layout = 2131296916;

        public static final int profile_fragment_email_text;

        public static final int profile_fragment_gender_spinner;

        public static final int profile_fragment_name_text;

        public static final int profile_fragment_phone_text;

        public static final int profile_fragment_save_btn;

        public static final int progress_bar = 2131296922;

        public static final int progress_circular = 2131296923;

        public static final int progress_horizontal = 2131296924;

        public static final int radio = 2131296925;

        /**
         * range_date_ precedes range_end_ because d (100) sorts before e (101). Within
         * range_date_, three fields are declared constants: end_time_text (2131296931),
         * selector_layout (2131296934) and start_time_text (2131296936). The rest, from back_btn
         * to start_date_text, are blank finals.
         */
        public static final int range_date_back_btn;

        public static final int range_date_calendar_view;

        public static final int range_date_days_text;

        public static final int range_date_done_btn;

        public static final int range_date_end_date_text;

        public static final int range_date_end_time_text = 2131296931;

        public static final int range_date_flipper;

        public static final int range_date_save_btn;

        public static final int range_date_selector_layout = 2131296934;

        public static final int range_date_start_date_text;

        public static final int range_date_start_time_text = 2131296936;

        /**
         * The four range_end_ and range_start_ fields are blank finals assigned 2131296937 to
         * 2131296940. range_end_ precedes range_start_ because e (101) sorts before s (115).
         */
        public static final int range_end_date_text;

        public static final int range_end_time_picker;

        public static final int range_start_date_text;

        public static final int range_start_time_picker;

        public static final int ratio = 2131296941;

        public static final int rectangles = 2131296942;

        public static final int register_btn_register = 2131296943;

        public static final int register_email_error = 2131296944;

        public static final int register_email_text = 2131296945;

        /**
         * From 2131296946 to 2131296971, the register_fragment_ fields are blank finals, with one
         * exception: register_fragment_verifyByEmail_btn is declared with 2131296962.
         * register_email_error and register_email_text (2131296944 and 2131296945) come first
         * because e (101) precedes f (102).
         */
        public static final int register_fragment_confrim_pass_layout;

        public static final int register_fragment_confrim_pass_text;

        public static final int register_fragment_email_layout;

        public static final int register_fragment_email_text;

        public static final int register_fragment_fullname_text;

        public static final int register_fragment_password_layout;

        public static final int register_fragment_password_text;

        public static final int register_fragment_phone_layout;

        public static final int register_fragment_phone_text;

        public static final int register_fragment_register_btn;

        public static final int register_fragment_step1_text;

        public static final int register_fragment_step2_text;

        public static final int register_fragment_step3_text;

        public static final int register_fragment_step_indicator;

        public static final int register_fragment_subscribe_btn;

        public static final int register_fragment_subscribe_check;

        /**
         * A declared constant at 2131296962 among register_fragment_ blank finals.
         * verifyByEmail_btn and verifyByEmail_check (2131296963) sort ahead of verify_btn
         * (2131296964) because uppercase B (66) is lower than underscore (95).
         */
        public static final int register_fragment_verifyByEmail_btn = 2131296962;

        public static final int register_fragment_verifyByEmail_check;

        public static final int register_fragment_verify_btn;

        public static final int register_fragment_verify_change_text;

        public static final int register_fragment_verify_content_text;

        public static final int register_fragment_verify_finish_button;

        public static final int register_fragment_verify_passcode_text;

        public static final int register_fragment_verify_resend_text;

        public static final int register_fragment_verify_token_text;

        public static final int register_fragment_view_flipper;

        public static final int register_mobile_error = 2131296972;

        public static final int register_mobile_text = 2131296973;

        public static final int register_password_error = 2131296974;

        public static final int register_password_text = 2131296975;

        public static final int register_repeat_error = 2131296976;

        public static final int register_repeat_text = 2131296977;

        public static final int register_username_error = 2131296978;

        public static final int register_username_text = 2131296979;

        public static final int reverseSawtooth = 2131296980;

        public static final int right = 2131296981;

        public static final int right_bottom = 2131296982;

        public static final int right_icon = 2131296983;

        public static final int right_side = 2131296984;

        public static final int right_top = 2131296985;

        public static final int rm_switch_view_bkg = 2131296986;

        public static final int rm_switch_view_container = 2131296987;

        public static final int rm_switch_view_toggle = 2131296988;

        public static final int rounded = 2131296989;

        public static final int row_index_key = 2131296990;

        public static final int rvly_header = 2131296991;

        public static final int save_non_transition_alpha = 2131296992;

        public static final int save_overlay_view = 2131296993;

        public static final int sawtooth = 2131296994;

        public static final int scale = 2131296995;

        public static final int screen = 2131296996;

        /**
         * A blank final assigned 2131296997, between screen (2131296996) and scroll (2131296998).
         * It precedes scroll because i (105) sorts before o (111) at the fourth character.
         */
        public static final int scrimInsetsFrameLayout;

        public static final int scroll = 2131296998;

        public static final int scrollIndicatorDown = 2131296999;

        public static final int scrollIndicatorUp = 2131297000;

        public static final int scrollView = 2131297001;

        public static final int scrollable = 2131297002;

        public static final int search_badge = 2131297003;

        public static final int search_bar = 2131297004;

        public static final int search_button = 2131297005;

        public static final int search_close_btn = 2131297006;

        public static final int search_edit_frame = 2131297007;

        public static final int search_go_btn = 2131297008;

        public static final int search_mag_icon = 2131297009;

        public static final int search_plate = 2131297010;

        public static final int search_search_icon = 2131297011;

        public static final int search_src_text = 2131297012;

        public static final int search_voice_btn = 2131297013;

        public static final int select_dialog_listview = 2131297014;

        public static final int selected = 2131297015;

        public static final int selection_type = 2131297016;

        public static final int shortcut = 2131297017;

        public static final int showCustom = 2131297018;

        public static final int showHome = 2131297019;

        public static final int showTitle = 2131297020;

        public static final int sign_in_content_view = 2131297021;

        public static final int sin = 2131297022;

        public static final int skipCollapsed = 2131297023;

        public static final int slide = 2131297024;

        public static final int slim = 2131297025;

        public static final int small = 2131297026;

        public static final int smallLabel = 2131297027;

        /**
         * Follows the fingerprint_add_ pattern. door_avatar (2131297030), share_layout
         * (2131297034) and title (2131297035) are declared constants. back_btn, date_input,
         * door_name, label_text, save_btn and smartcard_add_share_spinner take 2131297028,
         * 2131297029, 2131297031 to 2131297033 and 2131297036 from the static block.
         */
        public static final int smartcard_add_fragment_back_btn;

        public static final int smartcard_add_fragment_date_input;

        public static final int smartcard_add_fragment_door_avatar = 2131297030;

        public static final int smartcard_add_fragment_door_name;

        public static final int smartcard_add_fragment_label_text;

        public static final int smartcard_add_fragment_save_btn;

        public static final int smartcard_add_fragment_share_layout = 2131297034;

        public static final int smartcard_add_fragment_title = 2131297035;

        public static final int smartcard_add_share_spinner;

        /**
         * Follows the fingerprint_edit_ pattern: only door_avatar (2131297039) is declared with a
         * number. The other eight smartcard_edit_ fields are assigned 2131297037, 2131297038 and
         * 2131297040 to 2131297045.
         */
        public static final int smartcard_edit_fragment_back_btn;

        public static final int smartcard_edit_fragment_date_input;

        public static final int smartcard_edit_fragment_door_avatar = 2131297039;

        public static final int smartcard_edit_fragment_door_name;

        public static final int smartcard_edit_fragment_label_text;

        public static final int smartcard_edit_fragment_save_btn;

        public static final int smartcard_edit_fragment_share_layout;

        public static final int smartcard_edit_fragment_title;

        public static final int smartcard_edit_share_spinner;

        /**
         * Same layout as fingerprint_list_. loading_page is declared with 2131297050. The static
         * block assigns 2131297046 to 2131297049, 2131297051 and 2131297052 to the rest. The
         * smartcard_list_row_ constants continue from 2131297053.
         */
        public static final int smartcard_list_fragment_add_image;

        public static final int smartcard_list_fragment_api_status;

        public static final int smartcard_list_fragment_back_btn;

        public static final int smartcard_list_fragment_flipper;

        public static final int smartcard_list_fragment_loading_page = 2131297050;

        public static final int smartcard_list_fragment_loading_progress;

        public static final int smartcard_list_fragment_recycle_view;

        public static final int smartcard_list_row_code = 2131297053;

        public static final int smartcard_list_row_delete_btn = 2131297054;

        public static final int smartcard_list_row_divider = 2131297055;

        public static final int smartcard_list_row_edit_btn = 2131297056;

        public static final int smartcard_list_row_layout = 2131297057;

        public static final int smartcard_list_row_super_header_view = 2131297058;

        public static final int smartcard_list_row_type = 2131297059;

        public static final int snackbar_action = 2131297060;

        public static final int snackbar_text = 2131297061;

        public static final int snap = 2131297062;

        public static final int snapMargins = 2131297063;

        public static final int spacer = 2131297064;

        public static final int special_effects_controller_view_tag = 2131297065;

        public static final int spinner_border = 2131297066;

        public static final int spinner_dialog_empty = 2131297067;

        public static final int spinner_divider = 2131297068;

        public static final int spinner_label = 2131297069;

        public static final int spinner_label_error = 2131297070;

        public static final int spinner_main_layout = 2131297071;

        public static final int spinner_row_text = 2131297072;

        public static final int spinner_text_data = 2131297073;

        public static final int spline = 2131297074;

        public static final int split_action_bar = 2131297075;

        public static final int spread = 2131297076;

        public static final int spread_inside = 2131297077;

        public static final int square = 2131297078;

        public static final int src_atop = 2131297079;

        public static final int src_in = 2131297080;

        public static final int src_over = 2131297081;

        public static final int standard = 2131297082;

        public static final int start = 2131297083;

        public static final int startHorizontal = 2131297084;

        public static final int startVertical = 2131297085;

        public static final int staticLayout = 2131297086;

        public static final int staticPostLayout = 2131297087;

        public static final int status_bar_latest_event_content = 2131297088;

        public static final int stop = 2131297089;

        public static final int stretch = 2131297090;

        public static final int submenuarrow = 2131297091;

        public static final int submit_area = 2131297092;

        public static final int swipe_load_more_footer = 2131297093;

        public static final int swipe_refresh_header = 2131297094;

        public static final int swipe_target = 2131297095;

        public static final int tabMode = 2131297096;

        public static final int tab_door_button = 2131297097;

        public static final int tab_door_image_icon = 2131297098;

        public static final int tab_door_name = 2131297099;

        public static final int tab_door_selected_layout = 2131297100;

        public static final int tab_door_subtitle = 2131297101;

        public static final int tag_accessibility_actions = 2131297102;

        public static final int tag_accessibility_clickable_spans = 2131297103;

        public static final int tag_accessibility_heading = 2131297104;

        public static final int tag_accessibility_pane_title = 2131297105;

        public static final int tag_screen_reader_focusable = 2131297106;

        public static final int tag_state_description = 2131297107;

        public static final int tag_transition_group = 2131297108;

        public static final int tag_unhandled_key_event_manager = 2131297109;

        public static final int tag_unhandled_key_listeners = 2131297110;

        public static final int test_checkbox_android_button_tint = 2131297111;

        public static final int test_checkbox_app_button_tint = 2131297112;

        public static final int test_dialog_edit_text = 2131297113;

        public static final int test_dialog_edit_text_layout = 2131297114;

        public static final int test_dialog_save_btn = 2131297115;

        public static final int test_dialog_text_title = 2131297116;

        public static final int test_radiobutton_android_button_tint = 2131297117;

        public static final int test_radiobutton_app_button_tint = 2131297118;

        public static final int testing_auto_off_btn = 2131297119;

        public static final int testing_auto_on_btn = 2131297120;

        public static final int testing_battery = 2131297121;

        public static final int testing_delete_btn = 2131297122;

        public static final int testing_device_info_btn = 2131297123;

        public static final int testing_flipper = 2131297124;

        public static final int testing_guest_btn = 2131297125;

        public static final int testing_key_name_text = 2131297126;

        public static final int testing_list_view = 2131297127;

        public static final int testing_lock_btn = 2131297128;

        public static final int testing_master_code = 2131297129;

        public static final int testing_pass_list = 2131297130;

        public static final int testing_record_btn = 2131297131;

        public static final int testing_row_add_btn = 2131297132;

        public static final int testing_row_address = 2131297133;

        public static final int testing_row_nama = 2131297134;

        public static final int testing_row_rssi = 2131297135;

        public static final int testing_set_master_kode_btn = 2131297136;

        public static final int testing_set_name_btn = 2131297137;

        public static final int testing_unlock_btn = 2131297138;

        public static final int text = 2131297139;

        public static final int text2 = 2131297140;

        public static final int textEnd = 2131297141;

        public static final int textSpacerNoButtons = 2131297142;

        public static final int textSpacerNoTitle = 2131297143;

        public static final int textStart = 2131297144;

        public static final int textTop = 2131297145;

        public static final int text_input_end_icon = 2131297146;

        public static final int text_input_error_icon = 2131297147;

        public static final int text_input_start_icon = 2131297148;

        public static final int textinput_counter = 2131297149;

        public static final int textinput_error = 2131297150;

        public static final int textinput_helper_text = 2131297151;

        public static final int textinput_placeholder = 2131297152;

        public static final int textinput_prefix_text = 2131297153;

        public static final int textinput_suffix_text = 2131297154;

        public static final int time = 2131297155;

        public static final int title = 2131297156;

        public static final int titleDividerNoCustom = 2131297157;

        public static final int title_template = 2131297158;

        public static final int toggle = 2131297159;

        public static final int top = 2131297160;

        public static final int topPanel = 2131297161;

        public static final int touch_outside = 2131297162;

        public static final int transitionToEnd = 2131297163;

        public static final int transitionToStart = 2131297164;

        public static final int transition_current_scene = 2131297165;

        public static final int transition_layout_save = 2131297166;

        public static final int transition_position = 2131297167;

        public static final int transition_scene_layoutid_cache = 2131297168;

        public static final int transition_transform = 2131297169;

        public static final int triangle = 2131297170;

        /**
         * The seven tutorial_ blank finals from tutorial_add_btn to tutorial_setting_button_layout
         * take 2131297171 to 2131297177. tutorial_unlock_button is declared with 2131297178 and
         * follows them because u (117) sorts after s (115).
         */
        public static final int tutorial_add_btn;

        public static final int tutorial_bluetooth_icon;

        public static final int tutorial_door_button;

        public static final int tutorial_favorite_btn;

        public static final int tutorial_guest_list_btn;

        public static final int tutorial_more_btn;

        public static final int tutorial_setting_button_layout;

        public static final int tutorial_unlock_button = 2131297178;

        public static final int tv_spinner_item = 2131297179;

        /**
         * The last blank final, assigned 2131297180 in the static block. That is the number
         * between tv_spinner_item (2131297179) and unchecked (2131297181).
         */
        public static final int txt_version;

        public static final int unchecked = 2131297181;

        public static final int uniform = 2131297182;

        public static final int unknown = 2131297183;

        public static final int unlabeled = 2131297184;

        public static final int up = 2131297185;

        public static final int useLogo = 2131297186;

        /**
         * The lowercase view_dialog_date_ fields, 2131297187 to 2131297191, are separate from
         * View_dialog_date_close at 2131296282. The capitalised name sorts with the uppercase
         * block at the start of the table.
         */
        public static final int view_dialog_date_btn_no = 2131297187;

        public static final int view_dialog_date_btn_yes = 2131297188;

        public static final int view_dialog_date_header_layout = 2131297189;

        public static final int view_dialog_date_header_text = 2131297190;

        public static final int view_dialog_date_picker = 2131297191;

        public static final int view_offset_helper = 2131297192;

        public static final int view_tab_text = 2131297193;

        public static final int view_tree_lifecycle_owner = 2131297194;

        public static final int view_tree_saved_state_registry_owner = 2131297195;

        public static final int view_tree_view_model_store_owner = 2131297196;

        public static final int visible = 2131297197;

        public static final int visible_removing_fragment_view_tag = 2131297198;

        public static final int wide = 2131297199;

        public static final int withText = 2131297200;

        public static final int withinBounds = 2131297201;

        public static final int wrap = 2131297202;

        public static final int wrap_content = 2131297203;

        /**
         * The highest number in the table, 2131297204, which is 948 above ALT's 2131296256. It is
         * still 16186443 below Integer.MAX_VALUE (2147483647), so it fits in an int with room to
         * spare.
         */
        public static final int zero_corner_chip = 2131297204;

        // Assigned at class initialisation, so these are not compile-time constants
        static {
                // Runs once, when the JVM first initialises the class, for example on the first
                // read of any field assigned here. Reading a declared constant such as ALT does
                // not trigger it, because that number is already compiled into the reading class.
                // Each statement stores a literal and reads no other field, so the order of the
                // assignments changes no result. Each blank final must be assigned exactly once
                // here, or compilation fails.
                about_us_error_text = 2131296285;
                about_us_fragment_back_btn = 2131296286;
                about_us_fragment_flipper = 2131296287;
                about_us_web_layout = 2131296288;
                about_us_web_webview = 2131296289;
                // The add_contact_ numbers skip 2131296351, which
                // add_contact_fragment_loading_page already carries as a declared constant. Giving
                // that number to a second field would make the two indistinguishable to any code
                // that compares them.
                add_contact_add_btn = 2131296347;
                add_contact_fragment_api_status = 2131296348;
                add_contact_fragment_back_btn = 2131296349;
                add_contact_fragment_flipper = 2131296350;
                add_contact_fragment_loading_progress = 2131296352;
                add_contact_fragment_recycle_view = 2131296353;
                add_contact_search_text = 2131296354;
                change_pass_fragment_avatar = 2131296400;
                change_pass_fragment_back_btn = 2131296401;
                change_pass_fragment_confirm_pass = 2131296402;
                change_pass_fragment_new_pass = 2131296403;
                change_pass_fragment_old_pass = 2131296404;
                change_pass_fragment_save_btn = 2131296405;
                change_pass_fragment_username = 2131296406;
                contact_us_fragment_back_btn = 2131296446;
                contact_us_fragment_call_btn = 2131296447;
                contact_us_fragment_contact_text = 2131296448;
                contact_us_fragment_email_text = 2131296449;
                contact_us_fragment_message_text = 2131296450;
                contact_us_fragment_send_btn = 2131296451;
                contact_us_fragment_subject_text = 2131296452;
                // Fills 2131296466, the single number skipped between the dashboard_door_page and
                // dashboard_setting_page constants.
                dashboard_drawer_layout = 2131296466;
                // The two data_ list groups skip 2131296470 and 2131296475, which belong to their
                // declared loading_page fields.
                data_key_list_fragment_api_status = 2131296468;
                data_key_list_fragment_flipper = 2131296469;
                data_key_list_fragment_loading_progress = 2131296471;
                data_key_list_fragment_recycle_view = 2131296472;
                data_passcode_list_fragment_api_status = 2131296473;
                data_passcode_list_fragment_flipper = 2131296474;
                data_passcode_list_fragment_loading_progress = 2131296476;
                data_passcode_list_fragment_recycle_view = 2131296477;
                // Starts the longest unbroken run in this block: 23 consecutive numbers,
                // 2131296503 to 2131296525, across door_detail_, door_main_ and door_time_.
                door_detail_back_btn = 2131296503;
                door_detail_battery_text = 2131296504;
                door_detail_delete_lock_btn = 2131296505;
                door_detail_ekey_btn = 2131296506;
                door_detail_fp_btn = 2131296507;
                door_detail_get_time = 2131296508;
                door_detail_ic_btn = 2131296509;
                door_detail_lock_id_text = 2131296510;
                door_detail_lock_master_layout = 2131296511;
                door_detail_lock_profile_btn = 2131296512;
                door_detail_lock_time_btn = 2131296513;
                door_detail_logs_btn = 2131296514;
                door_detail_passcode_btn = 2131296515;
                door_detail_remove_access_btn = 2131296516;
                door_detail_set_time_to_epoch = 2131296517;
                door_detail_smart_unlock_switch = 2131296518;
                door_detail_title_text = 2131296519;
                door_main_add_btn = 2131296520;
                door_main_more_btn = 2131296521;
                door_time_fragment_back_btn = 2131296522;
                door_time_fragment_save_btn = 2131296523;
                door_time_fragment_seconds = 2131296524;
                door_time_fragment_seekbar = 2131296525;
                // The ekey_ run covers 2131296538 to 2131296568, skipping only 2131296566, which
                // belongs to the declared ekey_list_fragment_loading_page.
                ekey_add_fragment_avatar = 2131296538;
                ekey_add_fragment_back_btn = 2131296539;
                ekey_add_fragment_date_input = 2131296540;
                ekey_add_fragment_door_name = 2131296541;
                ekey_add_fragment_email_text = 2131296542;
                ekey_add_fragment_phone_text = 2131296543;
                ekey_add_fragment_save_btn = 2131296544;
                ekey_add_fragment_user_name_text = 2131296545;
                ekey_add_share_spinner = 2131296546;
                ekey_detail_fragment_admin_layout = 2131296547;
                ekey_detail_fragment_avatar = 2131296548;
                ekey_detail_fragment_back_btn = 2131296549;
                ekey_detail_fragment_content = 2131296550;
                ekey_detail_fragment_date = 2131296551;
                ekey_detail_fragment_edit_btn = 2131296552;
                ekey_detail_fragment_remove_btn = 2131296553;
                ekey_detail_fragment_status = 2131296554;
                ekey_edit_fragment_avatar = 2131296555;
                ekey_edit_fragment_back_btn = 2131296556;
                ekey_edit_fragment_date_input = 2131296557;
                ekey_edit_fragment_door_name = 2131296558;
                ekey_edit_fragment_name = 2131296559;
                ekey_edit_fragment_save_btn = 2131296560;
                ekey_edit_share_spinner = 2131296561;
                ekey_list_fragment_add_image = 2131296562;
                ekey_list_fragment_api_status = 2131296563;
                ekey_list_fragment_back_btn = 2131296564;
                ekey_list_fragment_flipper = 2131296565;
                ekey_list_fragment_loading_progress = 2131296567;
                ekey_list_fragment_recycle_view = 2131296568;
                // The four email_login_fragment_ fields fill 2131296574 to 2131296577, directly
                // after the declared ekey_row_layout at 2131296573.
                email_login_fragment_forgot_pass_btn = 2131296574;
                email_login_fragment_next_icon = 2131296575;
                email_login_fragment_pass_text = 2131296576;
                email_login_fragment_welcome_text = 2131296577;
                // The faq_ assignments come in two runs, 2131296586 to 2131296588 and 2131296594
                // to 2131296595. The declared faq_row_ constants occupy the numbers in between.
                faq_error_text = 2131296586;
                faq_fragment_back_btn = 2131296587;
                faq_fragment_flipper = 2131296588;
                faq_web_layout = 2131296594;
                faq_web_webview = 2131296595;
                // The fingerprint_ assignments skip 2131296602, 2131296606, 2131296607, 2131296611
                // and 2131296622, which are the declared constants in those groups. Between the
                // add and edit groups, share_layout and title switch from declared to assigned
                // here.
                fingerprint_add_fragment_back_btn = 2131296600;
                fingerprint_add_fragment_date_input = 2131296601;
                fingerprint_add_fragment_door_name = 2131296603;
                fingerprint_add_fragment_label_text = 2131296604;
                fingerprint_add_fragment_save_btn = 2131296605;
                fingerprint_add_share_spinner = 2131296608;
                fingerprint_edit_fragment_back_btn = 2131296609;
                fingerprint_edit_fragment_date_input = 2131296610;
                fingerprint_edit_fragment_door_name = 2131296612;
                fingerprint_edit_fragment_label_text = 2131296613;
                fingerprint_edit_fragment_save_btn = 2131296614;
                fingerprint_edit_fragment_share_layout = 2131296615;
                fingerprint_edit_fragment_title = 2131296616;
                fingerprint_edit_share_spinner = 2131296617;
                fingerprint_list_fragment_add_image = 2131296618;
                fingerprint_list_fragment_api_status = 2131296619;
                fingerprint_list_fragment_back_btn = 2131296620;
                fingerprint_list_fragment_flipper = 2131296621;
                fingerprint_list_fragment_loading_progress = 2131296623;
                fingerprint_list_fragment_recycle_view = 2131296624;
                // The fragment_door_ fields and fragment_landing_content_image take 2131296639 to
                // 2131296652 without a gap.
                fragment_door_bluetooth_icon = 2131296639;
                fragment_door_desc = 2131296640;
                fragment_door_favorite_btn = 2131296641;
                fragment_door_favorite_icon = 2131296642;
                fragment_door_guest_list_btn = 2131296643;
                fragment_door_guest_list_total = 2131296644;
                fragment_door_name = 2131296645;
                fragment_door_setting_button = 2131296646;
                fragment_door_setting_button_layout = 2131296647;
                fragment_door_switchLoop = 2131296648;
                fragment_door_unlock_button = 2131296649;
                fragment_door_unlock_image_gif = 2131296650;
                fragment_door_unlock_image_static = 2131296651;
                fragment_landing_content_image = 2131296652;
                // The general_setting_ and general_settings_ fields take 2131296654 to 2131296665
                // without a gap.
                general_setting_about_btn = 2131296654;
                general_setting_contact_btn = 2131296655;
                general_setting_faq_btn = 2131296656;
                general_setting_logout_btn = 2131296657;
                general_setting_name_text = 2131296658;
                general_setting_notification_btn = 2131296659;
                general_setting_pasword_btn = 2131296660;
                general_setting_phone_text = 2131296661;
                general_setting_privacy_btn = 2131296662;
                general_setting_profile_btn = 2131296663;
                general_settings_info = 2131296664;
                general_settings_user_related = 2131296665;
                // The history_list_ assignments skip 2131296691, which the declared
                // history_list_fragment_loading_page holds.
                history_list_data_last_synced = 2131296686;
                history_list_data_layout = 2131296687;
                history_list_fragment_api_status = 2131296688;
                history_list_fragment_back_btn = 2131296689;
                history_list_fragment_flipper = 2131296690;
                history_list_fragment_loading_progress = 2131296692;
                history_list_fragment_recycle_view = 2131296693;
                history_list_fragment_refresh_btn = 2131296694;
                // The hub_ assignments skip 2131296704, which the declared hub_mode_label holds.
                hub_mode_id = 2131296703;
                hub_more_btn = 2131296705;
                hub_notif_add_btn = 2131296706;
                // The init_lock_ assignments jump from 2131296722 to 2131296727 because the
                // declared init_lock_row_ fields and init_lock_skip_btn occupy 2131296723 to
                // 2131296726.
                init_lock_address_text = 2131296717;
                init_lock_back_btn = 2131296718;
                init_lock_city_text = 2131296719;
                init_lock_flipper = 2131296720;
                init_lock_lock_name_text = 2131296721;
                init_lock_recycle_view = 2131296722;
                init_lock_step1_next_btn = 2131296727;
                init_lock_step3_save_btn = 2131296728;
                key_list_fragment_back_btn = 2131296735;
                keylist_tab_layout = 2131296736;
                keylist_viewpager = 2131296737;
                // The landing_fragment_ assignments skip 2131296744, which the declared
                // landing_fragment_hub holds.
                landing_fragment_facebook_btn = 2131296741;
                landing_fragment_facebook_login = 2131296742;
                landing_fragment_gplus_btn = 2131296743;
                landing_fragment_hub_switch = 2131296745;
                landing_fragment_next_icon = 2131296746;
                landing_fragment_username_text = 2131296747;
                lock_profile_fragment_address_text = 2131296765;
                lock_profile_fragment_back_btn = 2131296766;
                lock_profile_fragment_city_text = 2131296767;
                lock_profile_fragment_lock_name_text = 2131296768;
                lock_profile_fragment_save_btn = 2131296769;
                // Fills 2131296774, the only number login_ leaves unassigned in its declarations.
                login_root_layout = 2131296774;
                // The main_door_fragment_ assignments skip 2131296777 and 2131296781, the declared
                // avatar and loading_page fields.
                main_door_fragment_api_status = 2131296776;
                main_door_fragment_flipper = 2131296778;
                main_door_fragment_init_lock_btn = 2131296779;
                main_door_fragment_init_lock_btn2 = 2131296780;
                main_door_fragment_loading_progress = 2131296782;
                main_door_fragment_tab_layout = 2131296783;
                main_door_fragment_viewpager = 2131296784;
                notif_setting_back_btn = 2131296849;
                notif_setting_battery_switch = 2131296850;
                notif_setting_expires_switch = 2131296851;
                // Ten passcode_add_ numbers, 2131296868 to 2131296877, with no gap, followed by
                // the passcode_list_fragment_ fields, which skip 2131296882.
                passcode_add_fragment_back_btn = 2131296868;
                passcode_add_fragment_codes_text = 2131296869;
                passcode_add_fragment_date_input = 2131296870;
                passcode_add_fragment_door_avatar = 2131296871;
                passcode_add_fragment_door_name = 2131296872;
                passcode_add_fragment_label_text = 2131296873;
                passcode_add_fragment_save_btn = 2131296874;
                passcode_add_fragment_share_layout = 2131296875;
                passcode_add_fragment_title = 2131296876;
                passcode_add_share_spinner = 2131296877;
                passcode_list_fragment_add_image = 2131296878;
                passcode_list_fragment_api_status = 2131296879;
                passcode_list_fragment_back_btn = 2131296880;
                passcode_list_fragment_flipper = 2131296881;
                passcode_list_fragment_loading_progress = 2131296883;
                passcode_list_fragment_recycle_view = 2131296884;
                // The privacy_ and profile_fragment_ assignments run from 2131296909 to
                // 2131296921, skipping 2131296916, which is the declared
                // profile_fragment_email_layout.
                privacy_error_text = 2131296909;
                privacy_fragment_back_btn = 2131296910;
                privacy_fragment_flipper = 2131296911;
                privacy_web_layout = 2131296912;
                privacy_web_webview = 2131296913;
                profile_fragment_avatar = 2131296914;
                profile_fragment_back_btn = 2131296915;
                profile_fragment_email_text = 2131296917;
                profile_fragment_gender_spinner = 2131296918;
                profile_fragment_name_text = 2131296919;
                profile_fragment_phone_text = 2131296920;
                profile_fragment_save_btn = 2131296921;
                // The range_ assignments skip 2131296931, 2131296934 and 2131296936, the three
                // declared range_date_ time and layout fields.
                range_date_back_btn = 2131296926;
                range_date_calendar_view = 2131296927;
                range_date_days_text = 2131296928;
                range_date_done_btn = 2131296929;
                range_date_end_date_text = 2131296930;
                range_date_flipper = 2131296932;
                range_date_save_btn = 2131296933;
                range_date_start_date_text = 2131296935;
                range_end_date_text = 2131296937;
                range_end_time_picker = 2131296938;
                range_start_date_text = 2131296939;
                range_start_time_picker = 2131296940;
                // The register_fragment_ assignments run 2131296946 to 2131296971, skipping
                // 2131296962, which the declared verifyByEmail_btn holds.
                register_fragment_confrim_pass_layout = 2131296946;
                register_fragment_confrim_pass_text = 2131296947;
                register_fragment_email_layout = 2131296948;
                register_fragment_email_text = 2131296949;
                register_fragment_fullname_text = 2131296950;
                register_fragment_password_layout = 2131296951;
                register_fragment_password_text = 2131296952;
                register_fragment_phone_layout = 2131296953;
                register_fragment_phone_text = 2131296954;
                register_fragment_register_btn = 2131296955;
                register_fragment_step1_text = 2131296956;
                register_fragment_step2_text = 2131296957;
                register_fragment_step3_text = 2131296958;
                register_fragment_step_indicator = 2131296959;
                register_fragment_subscribe_btn = 2131296960;
                register_fragment_subscribe_check = 2131296961;
                register_fragment_verifyByEmail_check = 2131296963;
                register_fragment_verify_btn = 2131296964;
                register_fragment_verify_change_text = 2131296965;
                register_fragment_verify_content_text = 2131296966;
                register_fragment_verify_finish_button = 2131296967;
                register_fragment_verify_passcode_text = 2131296968;
                register_fragment_verify_resend_text = 2131296969;
                register_fragment_verify_token_text = 2131296970;
                register_fragment_view_flipper = 2131296971;
                scrimInsetsFrameLayout = 2131296997;
                // The smartcard_ assignments skip 2131297030, 2131297034, 2131297035, 2131297039
                // and 2131297050, mirroring the gaps in the fingerprint_ assignments.
                smartcard_add_fragment_back_btn = 2131297028;
                smartcard_add_fragment_date_input = 2131297029;
                smartcard_add_fragment_door_name = 2131297031;
                smartcard_add_fragment_label_text = 2131297032;
                smartcard_add_fragment_save_btn = 2131297033;
                smartcard_add_share_spinner = 2131297036;
                smartcard_edit_fragment_back_btn = 2131297037;
                smartcard_edit_fragment_date_input = 2131297038;
                smartcard_edit_fragment_door_name = 2131297040;
                smartcard_edit_fragment_label_text = 2131297041;
                smartcard_edit_fragment_save_btn = 2131297042;
                smartcard_edit_fragment_share_layout = 2131297043;
                smartcard_edit_fragment_title = 2131297044;
                smartcard_edit_share_spinner = 2131297045;
                smartcard_list_fragment_add_image = 2131297046;
                smartcard_list_fragment_api_status = 2131297047;
                smartcard_list_fragment_back_btn = 2131297048;
                smartcard_list_fragment_flipper = 2131297049;
                smartcard_list_fragment_loading_progress = 2131297051;
                smartcard_list_fragment_recycle_view = 2131297052;
                // The tutorial_ assignments end at 2131297177. The declared tutorial_unlock_button
                // takes the next number, 2131297178.
                tutorial_add_btn = 2131297171;
                tutorial_bluetooth_icon = 2131297172;
                tutorial_door_button = 2131297173;
                tutorial_favorite_btn = 2131297174;
                tutorial_guest_list_btn = 2131297175;
                tutorial_more_btn = 2131297176;
                tutorial_setting_button_layout = 2131297177;
                txt_version = 2131297180;
        }
}
