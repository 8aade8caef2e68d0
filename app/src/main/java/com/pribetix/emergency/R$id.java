/*
 * Gives each named element a fixed int identifier, kept as static constants in one final holder
 * class so that other code can use a checked Java name instead of a bare number. The constants
 * fall into two listed groups. In the first, the values rise one step at a time in sorted name
 * order, starting at 2131230720, and now and then skip a value. The second group, listed after the
 * first, takes those skipped values, each at the position its name would sort into. Sorting
 * compares character codes one by one, so upper-case letters rank below lower-case ones, and
 * digits rank below the underscore, which ranks below lower-case letters. The class holds no state
 * beyond these constants and has no methods, so nothing depends on call order.
 */
package com.pribetix.emergency;

/**
 * Each field is a static final int set from a literal, so Java treats it as a compile-time
 * constant and copies its value into every class that reads it; a value changed here reaches those
 * classes only when they are recompiled as well.
 */
public final class R$id {
  /**
   * Upper-case codes are lower than lower-case ones, so the capitalised names come first: ALT at
   * 2131230720 through Translate at 2131230738 make nineteen entries, and
   * accessibility_action_clickable_span starts the lower-case names at 2131230739.
   */
  public static final int ALT = 2131230720;

  public static final int BOTTOM_END = 2131230721;

  public static final int BOTTOM_START = 2131230722;

  /**
   * BOTTOM_START at 2131230722 sorts ahead of this name because the second characters compare 'O'
   * (79) with 'a' (97); the four BaseQuickAdapter_ names then take 2131230723 to 2131230726 in the
   * order databinding, dragging, swiping, viewholder.
   */
  public static final int BaseQuickAdapter_databinding_support = 2131230723;

  public static final int BaseQuickAdapter_dragging_support = 2131230724;

  public static final int BaseQuickAdapter_swiping_support = 2131230725;

  public static final int BaseQuickAdapter_viewholder_support = 2131230726;

  public static final int CTRL = 2131230727;

  public static final int FUNCTION = 2131230728;

  /**
   * Comes after FUNCTION rather than before it: both start with 'F', and the second character 'U'
   * (85) has a lower code than 'i' (105), so FUNCTION gets 2131230728 and FixedBehind gets
   * 2131230729; META and MatchLayout are ordered the same way.
   */
  public static final int FixedBehind = 2131230729;

  public static final int FixedFront = 2131230730;

  public static final int META = 2131230731;

  public static final int MatchLayout = 2131230732;

  public static final int SHIFT = 2131230733;

  public static final int SYM = 2131230734;

  /**
   * Java names are case-sensitive, so this Scale (2131230735) and the lower-case scale
   * (2131231293) are separate constants with different values; writing one in place of the other
   * still compiles but refers to a different element.
   */
  public static final int Scale = 2131230735;

  public static final int TOP_END = 2131230736;

  public static final int TOP_START = 2131230737;

  public static final int Translate = 2131230738;

  public static final int accessibility_action_clickable_span = 2131230739;

  /**
   * The 32 numbered entries from _0 to _31 hold 2131230740 through 2131230771 in text order, not
   * numeric order: _1 is 2131230741, then _10 to _19 take 2131230742 to 2131230751, and _2 only
   * follows at 2131230752. Adding an index to the _0 value therefore gives the matching entry only
   * for indexes 0 and 1; index 2 gives 2131230742, which is _10.
   */
  public static final int accessibility_custom_action_0 = 2131230740;

  public static final int accessibility_custom_action_1 = 2131230741;

  public static final int accessibility_custom_action_10 = 2131230742;

  public static final int accessibility_custom_action_11 = 2131230743;

  public static final int accessibility_custom_action_12 = 2131230744;

  public static final int accessibility_custom_action_13 = 2131230745;

  public static final int accessibility_custom_action_14 = 2131230746;

  public static final int accessibility_custom_action_15 = 2131230747;

  public static final int accessibility_custom_action_16 = 2131230748;

  public static final int accessibility_custom_action_17 = 2131230749;

  public static final int accessibility_custom_action_18 = 2131230750;

  public static final int accessibility_custom_action_19 = 2131230751;

  /**
   * Follows _19 (2131230751) because the character '2' ranks above '1' whatever comes after it;
   * the same rule puts _20 to _29 next, then _3, _30 and _31, and only then _4.
   */
  public static final int accessibility_custom_action_2 = 2131230752;

  public static final int accessibility_custom_action_20 = 2131230753;

  public static final int accessibility_custom_action_21 = 2131230754;

  public static final int accessibility_custom_action_22 = 2131230755;

  public static final int accessibility_custom_action_23 = 2131230756;

  public static final int accessibility_custom_action_24 = 2131230757;

  public static final int accessibility_custom_action_25 = 2131230758;

  public static final int accessibility_custom_action_26 = 2131230759;

  public static final int accessibility_custom_action_27 = 2131230760;

  public static final int accessibility_custom_action_28 = 2131230761;

  public static final int accessibility_custom_action_29 = 2131230762;

  public static final int accessibility_custom_action_3 = 2131230763;

  public static final int accessibility_custom_action_30 = 2131230764;

  public static final int accessibility_custom_action_31 = 2131230765;

  public static final int accessibility_custom_action_4 = 2131230766;

  public static final int accessibility_custom_action_5 = 2131230767;

  public static final int accessibility_custom_action_6 = 2131230768;

  public static final int accessibility_custom_action_7 = 2131230769;

  public static final int accessibility_custom_action_8 = 2131230770;

  public static final int accessibility_custom_action_9 = 2131230771;

  /**
   * Sorts before action_bar because the digit '0' (48) has a lower code than the underscore (95),
   * so action0 takes 2131230772 and action_bar takes 2131230773.
   */
  public static final int action0 = 2131230772;

  public static final int action_bar = 2131230773;

  public static final int action_bar_activity_content = 2131230774;

  public static final int action_bar_container = 2131230775;

  public static final int action_bar_root = 2131230776;

  public static final int action_bar_spinner = 2131230777;

  public static final int action_bar_subtitle = 2131230778;

  public static final int action_bar_title = 2131230779;

  public static final int action_container = 2131230780;

  public static final int action_context_bar = 2131230781;

  public static final int action_divider = 2131230782;

  public static final int action_image = 2131230783;

  public static final int action_menu_divider = 2131230784;

  public static final int action_menu_presenter = 2131230785;

  public static final int action_mode_bar = 2131230786;

  public static final int action_mode_bar_stub = 2131230787;

  public static final int action_mode_close_button = 2131230788;

  /**
   * As compile-time constants these values can serve as case labels in a switch on an int, and the
   * compiler rejects two labels with the same value, so a switch over several of these names is
   * checked against duplicates.
   */
  public static final int action_settings = 2131230789;

  public static final int action_text = 2131230790;

  /**
   * Comes after action_text (2131230790) rather than among the other action_ names, because at the
   * seventh character 'b' (98) follows the underscore (95); it opens a block of actionbarex_ names
   * that runs to actionbarex_title_bar at 2131230817.
   */
  public static final int actionbarex_action_bar = 2131230791;

  public static final int actionbarex_bottom_line = 2131230792;

  /**
   * The five left slots take 2131230793 to 2131230797 and the five right slots take 2131230798 to
   * 2131230802, so on each side the suffix and the value rise together; this holds only while the
   * suffix is a single digit.
   */
  public static final int actionbarex_common_av_left1 = 2131230793;

  public static final int actionbarex_common_av_left2 = 2131230794;

  public static final int actionbarex_common_av_left3 = 2131230795;

  public static final int actionbarex_common_av_left4 = 2131230796;

  public static final int actionbarex_common_av_left5 = 2131230797;

  public static final int actionbarex_common_av_right1 = 2131230798;

  public static final int actionbarex_common_av_right2 = 2131230799;

  public static final int actionbarex_common_av_right3 = 2131230800;

  public static final int actionbarex_common_av_right4 = 2131230801;

  public static final int actionbarex_common_av_right5 = 2131230802;

  public static final int actionbarex_common_et_title = 2131230803;

  public static final int actionbarex_common_fl_title_bar_super = 2131230804;

  public static final int actionbarex_common_iv_left = 2131230805;

  public static final int actionbarex_common_iv_right = 2131230806;

  public static final int actionbarex_common_ll_left = 2131230807;

  public static final int actionbarex_common_ll_right = 2131230808;

  public static final int actionbarex_common_ll_title = 2131230809;

  public static final int actionbarex_common_rl_title_bar_search = 2131230810;

  public static final int actionbarex_common_rl_title_bar_simple = 2131230811;

  public static final int actionbarex_common_tv_left = 2131230812;

  public static final int actionbarex_common_tv_right = 2131230813;

  public static final int actionbarex_common_tv_subtitle = 2131230814;

  public static final int actionbarex_common_tv_title = 2131230815;

  public static final int actionbarex_status_bar = 2131230816;

  public static final int actionbarex_title_bar = 2131230817;

  public static final int actions = 2131230818;

  public static final int activity_chooser_view_content = 2131230819;

  public static final int add = 2131230820;

  public static final int alertTitle = 2131230821;

  public static final int all = 2131230822;

  public static final int always = 2131230823;

  public static final int async = 2131230824;

  public static final int auto = 2131230825;

  /**
   * Between automatic at 2131230826 and barrier at 2131230828, the value 2131230827 is absent from
   * this group; it goes to the first constant of the later group, whose name sorts between these
   * two.
   */
  public static final int automatic = 2131230826;

  public static final int barrier = 2131230828;

  public static final int beginning = 2131230829;

  public static final int blocking = 2131230830;

  public static final int bold = 2131230831;

  public static final int bottom = 2131230832;

  public static final int bottom_toolbar = 2131230833;

  public static final int bottom_view = 2131230834;

  public static final int breadcrumbs_view = 2131230835;

  /**
   * From here the group jumps from 2131230836 to btn_bread at 2131230838; 2131230837 is the later
   * group's btn_back, which sorts before btn_bread because 'a' precedes 'r'.
   */
  public static final int browser_select_count = 2131230836;

  /**
   * After btn_bread (2131230838) this group resumes at buttonPanel with 2131230848, leaving nine
   * values; the later group's names from btn_check to btn_skip fill exactly 2131230839 to
   * 2131230847.
   */
  public static final int btn_bread = 2131230838;

  /**
   * Sorts after every btn_ name because the second letters compare 'u' above 't', and it precedes
   * button_apply (2131230849) because 'P' (80) ranks below the underscore (95).
   */
  public static final int buttonPanel = 2131230848;

  public static final int button_apply = 2131230849;

  public static final int button_back = 2131230850;

  public static final int button_complete = 2131230851;

  public static final int button_preview = 2131230852;

  public static final int cancel_action = 2131230853;

  public static final int cancel_button = 2131230854;

  public static final int center = 2131230855;

  public static final int center_horizontal = 2131230856;

  public static final int center_vertical = 2131230857;

  public static final int chains = 2131230858;

  public static final int check_view = 2131230859;

  public static final int checkbox = 2131230860;

  public static final int checkbox_item_file_list = 2131230861;

  public static final int checked = 2131230862;

  public static final int chip = 2131230863;

  public static final int chip_group = 2131230864;

  /**
   * The four values from 2131230866 to 2131230869 between chronometer and cl_file go to the later
   * group's circularButton, cl_about, cl_area and cl_explain, which all sort into that gap.
   */
  public static final int chronometer = 2131230865;

  public static final int cl_file = 2131230870;

  public static final int cl_nine = 2131230875;

  /**
   * Sorts before clear_text because the underscore (95) precedes 'e' (101), giving 2131230879 and
   * 2131230880; the later group's cl_scan, cl_signature and cl_update take 2131230876 to
   * 2131230878, between cl_nine and cl_voice.
   */
  public static final int cl_voice = 2131230879;

  public static final int clear_text = 2131230880;

  public static final int clip_horizontal = 2131230881;

  public static final int clip_vertical = 2131230882;

  public static final int clv = 2131230883;

  public static final int collapseActionView = 2131230884;

  public static final int confirm_button = 2131230885;

  public static final int container = 2131230886;

  /**
   * content, contentLayout, contentPanel and the later group's content_layout hold 2131230887 to
   * 2131230890. The next characters 'L' (76), 'P' (80) and '_' (95) set their order, and the bare
   * name comes first because it is a prefix of the others. contentLayout and content_layout are
   * separate constants one value apart.
   */
  public static final int content = 2131230887;

  public static final int contentLayout = 2131230888;

  public static final int contentPanel = 2131230889;

  public static final int coordinator = 2131230891;

  public static final int coordinator_layout = 2131230892;

  public static final int custom = 2131230893;

  public static final int customPanel = 2131230894;

  public static final int cut = 2131230895;

  public static final int dark = 2131230896;

  public static final int date_picker_actions = 2131230897;

  public static final int decor_content_parent = 2131230898;

  public static final int default_activity_button = 2131230899;

  public static final int design_bottom_sheet = 2131230900;

  public static final int design_menu_item_action_area = 2131230901;

  public static final int design_menu_item_action_area_stub = 2131230902;

  public static final int design_menu_item_text = 2131230903;

  public static final int design_navigation_view = 2131230904;

  public static final int dialog_button = 2131230905;

  public static final int dimensions = 2131230906;

  public static final int direct = 2131230907;

  public static final int disableHome = 2131230908;

  public static final int dot = 2131230909;

  public static final int dropdown_menu = 2131230910;

  /**
   * The later group's ed_answer takes 2131230912, just before this entry, because a name sorts
   * ahead of any longer name it is a prefix of; ed_answer1 to ed_answer3 then run from 2131230913
   * to 2131230915.
   */
  public static final int ed_answer1 = 2131230913;

  public static final int ed_answer2 = 2131230914;

  public static final int ed_answer3 = 2131230915;

  /**
   * The jump from ed_answer3 (2131230915) to edit_query (2131230924) is filled by the later
   * group's eight ed_ entries, from ed_content at 2131230916 to ed_verification_introduce at
   * 2131230923.
   */
  public static final int edit_query = 2131230924;

  /**
   * The value one below this entry, 2131230925, is the later group's elEmotion, which sorts
   * between edit_query and empty_view.
   */
  public static final int empty_view = 2131230926;

  public static final int empty_view_content = 2131230927;

  public static final int end = 2131230928;

  public static final int end_padder = 2131230929;

  public static final int enterAlways = 2131230930;

  public static final int enterAlwaysCollapsed = 2131230931;

  public static final int exitUntilCollapsed = 2131230932;

  public static final int expand_activities_button = 2131230933;

  public static final int expanded_menu = 2131230934;

  public static final int fade = 2131230935;

  public static final int fg_content = 2131230936;

  public static final int fill = 2131230937;

  public static final int fill_horizontal = 2131230938;

  public static final int fill_vertical = 2131230939;

  public static final int filled = 2131230940;

  public static final int filter_chip = 2131230941;

  public static final int fitToContents = 2131230942;

  /**
   * After fixed at 2131230943, the values 2131230944 to 2131230948 go to the later group's
   * fl_action, fl_add, fl_add_friend, fl_amplification and fl_back, which all sort before
   * fl_broadcast_count at 2131230949.
   */
  public static final int fixed = 2131230943;

  public static final int fl_broadcast_count = 2131230949;

  public static final int fl_button_back = 2131230950;

  public static final int fl_button_complete = 2131230951;

  public static final int fl_change_camera = 2131230952;

  public static final int fl_content = 2131230955;

  public static final int fl_count = 2131230956;

  public static final int fl_date = 2131230957;

  public static final int fl_flex = 2131230964;

  public static final int fl_hand_up = 2131230968;

  public static final int fl_location = 2131230973;

  /**
   * The digit '1' (49) ranks below the underscore (95), so the later group's fl_map (2131230975)
   * comes before the three numbered lines and its fl_map_type (2131230979) comes after them;
   * together the five names fill 2131230975 to 2131230979.
   */
  public static final int fl_map1_line = 2131230976;

  public static final int fl_map2_line = 2131230977;

  public static final int fl_map3_line = 2131230978;

  public static final int fl_microphone_hint = 2131230981;

  public static final int fl_new_friend = 2131230986;

  /**
   * The nine fl_nine_ entries hold consecutive values from 2131230987 to 2131230995, so each
   * equals 2131230986 plus its single-digit suffix; for example, fl_nine_4 is 2131230990.
   */
  public static final int fl_nine_1 = 2131230987;

  public static final int fl_nine_2 = 2131230988;

  public static final int fl_nine_3 = 2131230989;

  public static final int fl_nine_4 = 2131230990;

  public static final int fl_nine_5 = 2131230991;

  public static final int fl_nine_6 = 2131230992;

  public static final int fl_nine_7 = 2131230993;

  public static final int fl_nine_8 = 2131230994;

  public static final int fl_nine_9 = 2131230995;

  /**
   * The later group's fl_question at 2131230997 comes just before; the three numbered questions
   * follow at 2131230998 to 2131231000. The values 2131231001 to 2131231008 then go to the later
   * group's names from fl_real_time to fl_stop_all, before fl_text at 2131231009.
   */
  public static final int fl_question1 = 2131230998;

  public static final int fl_question2 = 2131230999;

  public static final int fl_question3 = 2131231000;

  public static final int fl_text = 2131231009;

  public static final int fl_video = 2131231010;

  public static final int fl_video_call = 2131231011;

  /**
   * forever at 2131231014 and ghost_view at 2131231016 bracket the later group's
   * friend_recyclerview at 2131231015.
   */
  public static final int forever = 2131231014;

  public static final int ghost_view = 2131231016;

  public static final int ghost_view_holder = 2131231017;

  public static final int gif = 2131231018;

  public static final int glide_custom_view_target_tag = 2131231019;

  public static final int gone = 2131231020;

  /**
   * group_divider (2131231021) and groups (2131231023) leave 2131231022 for the later group's
   * group_recyclerview, since the underscore (95) sorts below 's' (115).
   */
  public static final int group_divider = 2131231021;

  public static final int groups = 2131231023;

  public static final int hardware = 2131231024;

  public static final int hideable = 2131231025;

  public static final int hint = 2131231026;

  public static final int home = 2131231027;

  public static final int homeAsUp = 2131231028;

  public static final int icon = 2131231029;

  public static final int icon_group = 2131231030;

  public static final int id_recycler = 2131231031;

  public static final int ifRoom = 2131231032;

  public static final int image = 2131231033;

  public static final int image_view = 2131231034;

  public static final int image_view_crop = 2131231035;

  public static final int imb_bread = 2131231036;

  public static final int imb_select_sdcard = 2131231037;

  public static final int immersed = 2131231038;

  public static final int immersion_fits_layout_overlap = 2131231039;

  public static final int immersion_navigation_bar_view = 2131231040;

  /**
   * The two values after this one, 2131231042 and 2131231043, belong to the later group's
   * in_service_recyclerview and indicator, which both sort before info at 2131231044.
   */
  public static final int immersion_status_bar_view = 2131231041;

  public static final int info = 2131231044;

  public static final int invisible = 2131231045;

  public static final int italic = 2131231046;

  public static final int item_touch_helper_previous_elevation = 2131231047;

  public static final int ivIcon = 2131231048;

  public static final int iv_arrow = 2131231049;

  public static final int iv_arrow2 = 2131231050;

  public static final int iv_arrow3 = 2131231051;

  public static final int iv_arrow4 = 2131231052;

  /**
   * The values 2131231053 and 2131231054, between iv_arrow4 and this entry, belong to the later
   * group's iv_back and iv_big_head.
   */
  public static final int iv_broadcast_mute = 2131231055;

  public static final int iv_bucket_cover = 2131231056;

  public static final int iv_checkbox = 2131231058;

  public static final int iv_city_arrow = 2131231059;

  public static final int iv_dot = 2131231060;

  public static final int iv_down = 2131231061;

  public static final int iv_empty = 2131231063;

  public static final int iv_file = 2131231065;

  public static final int iv_icon = 2131231069;

  public static final int iv_icon2 = 2131231070;

  public static final int iv_icon3 = 2131231071;

  public static final int iv_icon4 = 2131231072;

  public static final int iv_item_file_select_left = 2131231074;

  public static final int iv_item_file_select_right = 2131231075;

  public static final int iv_mute = 2131231082;

  /**
   * Each slot pairs a plain name with a _load name on adjacent values, from iv_nine_1 at
   * 2131231083 to iv_nine_8_load at 2131231098. For slot n from 1 to 8, the plain value is
   * 2131231081 plus 2n and the _load value is one higher: slot 3 gives 2131231087 and 2131231088.
   */
  public static final int iv_nine_1 = 2131231083;

  public static final int iv_nine_1_load = 2131231084;

  public static final int iv_nine_2 = 2131231085;

  public static final int iv_nine_2_load = 2131231086;

  public static final int iv_nine_3 = 2131231087;

  public static final int iv_nine_3_load = 2131231088;

  public static final int iv_nine_4 = 2131231089;

  public static final int iv_nine_4_load = 2131231090;

  public static final int iv_nine_5 = 2131231091;

  public static final int iv_nine_5_load = 2131231092;

  public static final int iv_nine_6 = 2131231093;

  public static final int iv_nine_6_load = 2131231094;

  public static final int iv_nine_7 = 2131231095;

  public static final int iv_nine_7_load = 2131231096;

  public static final int iv_nine_8 = 2131231097;

  public static final int iv_nine_8_load = 2131231098;

  /**
   * The later group's iv_not_disturb (2131231099) sorts between iv_nine_8_load and this entry,
   * because after the shared 'iv_n' the letter 'o' follows 'i'.
   */
  public static final int iv_open_camera = 2131231100;

  public static final int iv_photo = 2131231101;

  public static final int iv_signature_arrow = 2131231107;

  public static final int iv_wait_anim = 2131231115;

  public static final int labeled = 2131231116;

  public static final int largeLabel = 2131231117;

  public static final int left = 2131231118;

  public static final int light = 2131231119;

  /**
   * The later group's line (2131231120) is a prefix of line1 and so sits just below it. line1 and
   * line3 take 2131231121 and 2131231122, and line_account follows at 2131231123 because digits
   * sort below the underscore.
   */
  public static final int line1 = 2131231121;

  public static final int line3 = 2131231122;

  public static final int line_account = 2131231123;

  /**
   * The four values from 2131231124 to 2131231127, before this entry, belong to the later group's
   * line_domestic, line_friends, line_in_service and line_international.
   */
  public static final int line_nickname = 2131231128;

  public static final int line_pwd = 2131231129;

  public static final int listMode = 2131231130;

  public static final int list_item = 2131231131;

  public static final int literal = 2131231132;

  public static final int llPageNumber = 2131231133;

  public static final int llTabContainer = 2131231134;

  public static final int ll_action = 2131231135;

  public static final int ll_detail = 2131231142;

  public static final int ll_information = 2131231155;

  public static final int ll_input_long_lat = 2131231156;

  public static final int ll_mute = 2131231161;

  public static final int ll_open_camera = 2131231162;

  public static final int ll_right = 2131231167;

  public static final int ll_satellite_map = 2131231168;

  public static final int ll_target_long_lat = 2131231169;

  public static final int ll_three_d_map = 2131231170;

  public static final int ll_two_d_map = 2131231171;

  /**
   * ll_two_d_map (2131231171) and ll_voice (2131231174) bracket the later group's ll_user and
   * ll_video at 2131231172 and 2131231173.
   */
  public static final int ll_voice = 2131231174;

  public static final int load_more_load_end_view = 2131231175;

  public static final int load_more_load_fail_view = 2131231176;

  public static final int load_more_loading_view = 2131231177;

  public static final int loadimag = 2131231178;

  public static final int loading_progress = 2131231179;

  public static final int loading_text = 2131231180;

  public static final int loadtext = 2131231181;

  public static final int longImg = 2131231182;

  public static final int lottie_layer_name = 2131231183;

  /**
   * The value 2131231184, between lottie_layer_name and masked, is the later group's main_root.
   */
  public static final int masked = 2131231185;

  public static final int md_button_layout = 2131231186;

  public static final int md_button_negative = 2131231187;

  public static final int md_button_neutral = 2131231188;

  public static final int md_button_positive = 2131231189;

  public static final int md_checkbox_prompt = 2131231190;

  public static final int md_content_layout = 2131231191;

  public static final int md_control = 2131231192;

  public static final int md_icon_title = 2131231193;

  public static final int md_recyclerview_content = 2131231194;

  public static final int md_root = 2131231195;

  public static final int md_scrollview_content = 2131231196;

  public static final int md_scrollview_frame_content = 2131231197;

  public static final int md_text_message = 2131231198;

  public static final int md_text_title = 2131231199;

  public static final int md_title = 2131231200;

  public static final int md_title_layout = 2131231201;

  public static final int media_actions = 2131231202;

  public static final int media_thumbnail = 2131231203;

  public static final int menu_crop = 2131231204;

  public static final int menu_delete = 2131231205;

  public static final int menu_loader = 2131231206;

  public static final int menu_logout = 2131231207;

  public static final int menu_more = 2131231208;

  public static final int message = 2131231209;

  public static final int middle = 2131231210;

  public static final int mini = 2131231211;

  public static final int month_grid = 2131231212;

  public static final int month_navigation_bar = 2131231213;

  public static final int month_navigation_fragment_toggle = 2131231214;

  public static final int month_navigation_next = 2131231215;

  public static final int month_navigation_previous = 2131231216;

  public static final int month_title = 2131231217;

  public static final int mtrl_calendar_day_selector_frame = 2131231218;

  public static final int mtrl_calendar_days_of_week = 2131231219;

  public static final int mtrl_calendar_frame = 2131231220;

  public static final int mtrl_calendar_main_pane = 2131231221;

  public static final int mtrl_calendar_months = 2131231222;

  public static final int mtrl_calendar_selection_frame = 2131231223;

  public static final int mtrl_calendar_text_input_frame = 2131231224;

  public static final int mtrl_calendar_year_selector_frame = 2131231225;

  public static final int mtrl_card_checked_layer_id = 2131231226;

  public static final int mtrl_child_content_container = 2131231227;

  public static final int mtrl_internal_children_alpha_tag = 2131231228;

  public static final int mtrl_picker_fullscreen = 2131231229;

  public static final int mtrl_picker_header = 2131231230;

  public static final int mtrl_picker_header_selection_text = 2131231231;

  public static final int mtrl_picker_header_title_and_selection = 2131231232;

  public static final int mtrl_picker_header_toggle = 2131231233;

  public static final int mtrl_picker_text_input_date = 2131231234;

  public static final int mtrl_picker_text_input_range_end = 2131231235;

  public static final int mtrl_picker_text_input_range_start = 2131231236;

  public static final int mtrl_picker_title_text = 2131231237;

  public static final int multiply = 2131231238;

  public static final int navigation_header_container = 2131231239;

  public static final int never = 2131231240;

  public static final int noScroll = 2131231241;

  public static final int none = 2131231242;

  public static final int normal = 2131231243;

  public static final int notification_background = 2131231244;

  public static final int notification_main_column = 2131231245;

  public static final int notification_main_column_container = 2131231246;

  public static final int off = 2131231247;

  public static final int on = 2131231248;

  public static final int ordinary = 2131231249;

  public static final int original = 2131231250;

  public static final int original_layout = 2131231251;

  public static final int outline = 2131231252;

  public static final int packed = 2131231253;

  public static final int pager = 2131231254;

  public static final int parallax = 2131231255;

  public static final int parent = 2131231256;

  public static final int parentPanel = 2131231257;

  public static final int parent_matrix = 2131231258;

  public static final int password_toggle = 2131231259;

  public static final int peekHeight = 2131231260;

  public static final int percent = 2131231261;

  /**
   * Sits at 2131231264, after the later group's pg_progress and photoView (2131231262 and
   * 2131231263) and before its playerView (2131231265); after the shared 'p', the letters order as
   * 'g', 'h', 'i', 'l'.
   */
  public static final int pin = 2131231264;

  public static final int preview_image = 2131231266;

  public static final int progress_circular = 2131231267;

  /**
   * Precedes the later group's progressbar at 2131231269 because the underscore (95) sorts below
   * 'b' (98); the later group's publishView then takes 2131231270, before radio at 2131231271.
   */
  public static final int progress_horizontal = 2131231268;

  public static final int radio = 2131231271;

  public static final int rb_selected = 2131231272;

  public static final int rcv_child = 2131231273;

  public static final int rcv_file_list = 2131231276;

  public static final int rcv_pop_select_sdcard = 2131231277;

  public static final int realTime = 2131231279;

  public static final int restart = 2131231282;

  public static final int reverse = 2131231283;

  public static final int right = 2131231284;

  public static final int right_icon = 2131231285;

  public static final int right_side = 2131231286;

  public static final int rlEmotionAdd = 2131231287;

  public static final int rotate_scroll_wheel = 2131231289;

  public static final int rounded = 2131231290;

  public static final int save_non_transition_alpha = 2131231291;

  public static final int save_overlay_view = 2131231292;

  /**
   * Distinct from the capitalised Scale at 2131230735; the lower-case name sorts here, at
   * 2131231293, among the other lower-case names that start with 's'.
   */
  public static final int scale = 2131231293;

  public static final int scale_scroll_wheel = 2131231294;

  public static final int screen = 2131231295;

  public static final int scroll = 2131231296;

  public static final int scrollIndicatorDown = 2131231297;

  public static final int scrollIndicatorUp = 2131231298;

  public static final int scrollView = 2131231299;

  public static final int scrollable = 2131231300;

  public static final int search_badge = 2131231301;

  public static final int search_bar = 2131231302;

  public static final int search_button = 2131231303;

  public static final int search_close_btn = 2131231304;

  public static final int search_edit_frame = 2131231305;

  public static final int search_go_btn = 2131231306;

  public static final int search_mag_icon = 2131231307;

  public static final int search_plate = 2131231308;

  public static final int search_src_text = 2131231309;

  public static final int search_voice_btn = 2131231310;

  public static final int select_dialog_listview = 2131231311;

  public static final int selected = 2131231312;

  /**
   * The eight sfv_nine_ entries run from 2131231313 to 2131231320, so sfv_nine_n equals 2131231312
   * plus n for n from 1 to 8; 2131231312 itself is selected, just before them.
   */
  public static final int sfv_nine_1 = 2131231313;

  public static final int sfv_nine_2 = 2131231314;

  public static final int sfv_nine_3 = 2131231315;

  public static final int sfv_nine_4 = 2131231316;

  public static final int sfv_nine_5 = 2131231317;

  public static final int sfv_nine_6 = 2131231318;

  public static final int sfv_nine_7 = 2131231319;

  public static final int sfv_nine_8 = 2131231320;

  /**
   * The later group's shade takes 2131231321, between sfv_nine_8 and shortcut.
   */
  public static final int shortcut = 2131231322;

  public static final int showCustom = 2131231323;

  public static final int showHome = 2131231324;

  public static final int showTitle = 2131231325;

  public static final int skipCollapsed = 2131231326;

  public static final int slide = 2131231327;

  public static final int smallLabel = 2131231328;

  public static final int snackbar_action = 2131231330;

  public static final int snackbar_text = 2131231331;

  public static final int snap = 2131231332;

  public static final int snapMargins = 2131231333;

  public static final int software = 2131231334;

  public static final int spacer = 2131231335;

  public static final int split_action_bar = 2131231336;

  public static final int spread = 2131231337;

  public static final int spread_inside = 2131231338;

  public static final int src_atop = 2131231339;

  public static final int src_in = 2131231340;

  public static final int src_over = 2131231341;

  public static final int srl_classics_arrow = 2131231342;

  public static final int srl_classics_center = 2131231343;

  public static final int srl_classics_progress = 2131231344;

  public static final int srl_classics_title = 2131231345;

  public static final int srl_classics_update = 2131231346;

  public static final int standard = 2131231347;

  public static final int start = 2131231348;

  public static final int status_bar_latest_event_content = 2131231349;

  public static final int stretch = 2131231351;

  public static final int submenuarrow = 2131231352;

  public static final int submit_area = 2131231353;

  public static final int surfaceview = 2131231354;

  public static final int tabMode = 2131231355;

  public static final int tag_accessibility_actions = 2131231356;

  public static final int tag_accessibility_clickable_spans = 2131231357;

  public static final int tag_accessibility_heading = 2131231358;

  public static final int tag_accessibility_pane_title = 2131231359;

  public static final int tag_screen_reader_focusable = 2131231360;

  public static final int tag_transition_group = 2131231361;

  public static final int tag_unhandled_key_event_manager = 2131231362;

  public static final int tag_unhandled_key_listeners = 2131231363;

  public static final int test_checkbox_android_button_tint = 2131231364;

  public static final int test_checkbox_app_button_tint = 2131231365;

  public static final int text = 2131231366;

  public static final int text2 = 2131231367;

  public static final int textEnd = 2131231368;

  public static final int textSpacerNoButtons = 2131231369;

  public static final int textSpacerNoTitle = 2131231370;

  public static final int textStart = 2131231371;

  public static final int text_input_end_icon = 2131231372;

  public static final int text_input_start_icon = 2131231373;

  public static final int text_view_rotate = 2131231374;

  public static final int text_view_scale = 2131231375;

  public static final int textinput_counter = 2131231376;

  public static final int textinput_error = 2131231377;

  public static final int textinput_helper_text = 2131231378;

  public static final int textureView = 2131231379;

  public static final int textview = 2131231380;

  public static final int time = 2131231381;

  public static final int title = 2131231382;

  public static final int title2 = 2131231383;

  public static final int title3 = 2131231384;

  public static final int titleDividerNoCustom = 2131231385;

  public static final int title_template = 2131231386;

  /**
   * The later group's toolbar, toolbar_sub and toolbar_title take 2131231387 to 2131231389,
   * between title_template (2131231386) and top (2131231390).
   */
  public static final int top = 2131231390;

  public static final int topPanel = 2131231391;

  public static final int top_tootle = 2131231392;

  public static final int touch_outside = 2131231393;

  public static final int transition_current_scene = 2131231394;

  public static final int transition_layout_save = 2131231395;

  public static final int transition_position = 2131231396;

  public static final int transition_scene_layoutid_cache = 2131231397;

  public static final int transition_transform = 2131231398;

  /**
   * The later group's tv_action, tv_add_friend, tv_agree and tv_area follow at 2131231408 to
   * 2131231411, and tv_arrow to tv_arrow4 come next at 2131231412 to 2131231415.
   */
  public static final int tv_accept = 2131231407;

  public static final int tv_arrow = 2131231412;

  public static final int tv_arrow2 = 2131231413;

  public static final int tv_arrow3 = 2131231414;

  public static final int tv_arrow4 = 2131231415;

  public static final int tv_bind_late = 2131231416;

  public static final int tv_broadcast_content = 2131231418;

  public static final int tv_broadcast_count = 2131231419;

  public static final int tv_broadcast_date = 2131231420;

  public static final int tv_bucket_name = 2131231421;

  public static final int tv_cancel = 2131231422;

  public static final int tv_city_title = 2131231425;

  public static final int tv_content = 2131231426;

  public static final int tv_content1 = 2131231427;

  public static final int tv_content2 = 2131231428;

  public static final int tv_date = 2131231432;

  public static final int tv_delete_conversation = 2131231434;

  /**
   * tv_down (2131231437), tv_down_all (2131231438), tv_down_status (2131231439) and tv_down_time
   * (2131231440) interleave the two groups in sorted order; tv_down_all and tv_down_time belong to
   * the later group.
   */
  public static final int tv_down = 2131231437;

  public static final int tv_down_status = 2131231439;

  public static final int tv_empty = 2131231441;

  public static final int tv_gif = 2131231449;

  public static final int tv_hand_free = 2131231451;

  public static final int tv_help = 2131231452;

  public static final int tv_hint = 2131231453;

  public static final int tv_item_file_list = 2131231457;

  public static final int tv_item_file_list_desc = 2131231458;

  public static final int tv_item_select_sdcard = 2131231459;

  public static final int tv_left_action = 2131231461;

  public static final int tv_line = 2131231462;

  public static final int tv_look = 2131231465;

  public static final int tv_member = 2131231466;

  public static final int tv_mute = 2131231471;

  public static final int tv_open_camera = 2131231479;

  public static final int tv_prompt = 2131231484;

  public static final int tv_question1 = 2131231487;

  public static final int tv_question2 = 2131231488;

  public static final int tv_question3 = 2131231489;

  public static final int tv_retry = 2131231491;

  public static final int tv_right_action = 2131231492;

  public static final int tv_satellite_map = 2131231493;

  public static final int tv_select = 2131231495;

  public static final int tv_signature_title = 2131231498;

  public static final int tv_size = 2131231499;

  public static final int tv_text = 2131231502;

  public static final int tv_three_map = 2131231503;

  /**
   * The later group's tv_title at 2131231504 is a prefix of tv_title2, so it comes first;
   * tv_title2 to tv_title4 follow at 2131231505 to 2131231507.
   */
  public static final int tv_title2 = 2131231505;

  public static final int tv_title3 = 2131231506;

  public static final int tv_title4 = 2131231507;

  public static final int tv_two_d_map = 2131231508;

  /**
   * The seven values between tv_two_d_map (2131231508) and this entry (2131231516) go to the later
   * group's names from tv_updata to tv_version.
   */
  public static final int tv_voice_duration = 2131231516;

  public static final int ucrop = 2131231517;

  public static final int ucrop_frame = 2131231518;

  public static final int ucrop_mulit_photobox = 2131231519;

  public static final int ucrop_photobox = 2131231520;

  public static final int unchanged = 2131231521;

  public static final int unchecked = 2131231522;

  public static final int uniform = 2131231523;

  public static final int unlabeled = 2131231524;

  public static final int up = 2131231525;

  public static final int upper = 2131231526;

  public static final int useLogo = 2131231527;

  public static final int v_action_line = 2131231528;

  public static final int v_unread = 2131231530;

  public static final int video_duration = 2131231531;

  public static final int video_play_button = 2131231532;

  public static final int view_offset_helper = 2131231533;

  public static final int view_overlay = 2131231534;

  /**
   * The later group's viewpager takes 2131231535, between view_overlay (2131231534) and visible
   * (2131231536), because the underscore sorts below 'p'.
   */
  public static final int visible = 2131231536;

  public static final int vpEmotioin = 2131231537;

  public static final int withText = 2131231538;

  public static final int wrap = 2131231539;

  public static final int wrap_content = 2131231540;

  public static final int wrapper_reset_rotate = 2131231541;

  /**
   * Holds the highest value in the class, 2131231542, which is 822 above ALT at 2131230720.
   */
  public static final int wrapper_rotate_by_angle = 2131231542;

  /**
   * Opens the second group. Its entries are listed in their own sorted order, but their values
   * fall into the first group's gaps; this one takes 2131230827, between automatic and barrier.
   */
  public static final int baidu_map = 2131230827;

  /**
   * Java gives the order of declarations no meaning here; each field's value comes only from its
   * own literal, so listing this group apart from the first does not change what any name resolves
   * to.
   */
  public static final int btn_back = 2131230837;

  public static final int btn_check = 2131230839;

  public static final int btn_experience_immediately = 2131230840;

  public static final int btn_find_pwd = 2131230841;

  public static final int btn_finish = 2131230842;

  public static final int btn_forget_pwd = 2131230843;

  public static final int btn_login = 2131230844;

  public static final int btn_next = 2131230845;

  public static final int btn_register = 2131230846;

  public static final int btn_skip = 2131230847;

  public static final int circularButton = 2131230866;

  public static final int cl_about = 2131230867;

  public static final int cl_area = 2131230868;

  public static final int cl_explain = 2131230869;

  /**
   * The first group's cl_file (2131230870) splits this group's cl_ names: cl_explain ends at
   * 2131230869 and cl_gender resumes at 2131230871. The first group's cl_nine (2131230875) splits
   * them again, before cl_scan at 2131230876.
   */
  public static final int cl_gender = 2131230871;

  public static final int cl_group_name = 2131230872;

  public static final int cl_help = 2131230873;

  public static final int cl_nickname = 2131230874;

  public static final int cl_scan = 2131230876;

  public static final int cl_signature = 2131230877;

  public static final int cl_update = 2131230878;

  public static final int content_layout = 2131230890;

  /**
   * Sorts ahead of ed_answer (2131230912) because, after the shared 'ed_a', 'c' precedes 'n'.
   */
  public static final int ed_account = 2131230911;

  public static final int ed_answer = 2131230912;

  public static final int ed_content = 2131230916;

  public static final int ed_latitude = 2131230917;

  public static final int ed_longitude = 2131230918;

  public static final int ed_nickname = 2131230919;

  public static final int ed_pwd = 2131230920;

  public static final int ed_search = 2131230921;

  public static final int ed_signature = 2131230922;

  public static final int ed_verification_introduce = 2131230923;

  public static final int elEmotion = 2131230925;

  public static final int fl_action = 2131230944;

  public static final int fl_add = 2131230945;

  public static final int fl_add_friend = 2131230946;

  public static final int fl_amplification = 2131230947;

  public static final int fl_back = 2131230948;

  /**
   * Takes 2131230953, right after the first group's fl_change_camera at 2131230952, since 'v'
   * follows 'c' after the shared 'fl_change_'; the later group's fl_city then takes 2131230954.
   */
  public static final int fl_change_video = 2131230953;

  public static final int fl_city = 2131230954;

  public static final int fl_domestic = 2131230958;

  public static final int fl_down_all = 2131230959;

  public static final int fl_encryption = 2131230960;

  public static final int fl_equipment_name = 2131230961;

  public static final int fl_equipment_pwd = 2131230962;

  public static final int fl_expression = 2131230963;

  public static final int fl_friend_add = 2131230965;

  public static final int fl_friends = 2131230966;

  public static final int fl_gender = 2131230967;

  public static final int fl_head = 2131230969;

  public static final int fl_head_image = 2131230970;

  public static final int fl_in_service = 2131230971;

  public static final int fl_international = 2131230972;

  public static final int fl_man = 2131230974;

  public static final int fl_map = 2131230975;

  public static final int fl_map_type = 2131230979;

  public static final int fl_menu = 2131230980;

  public static final int fl_modify_pwd = 2131230982;

  public static final int fl_my_location = 2131230983;

  public static final int fl_nav_left = 2131230984;

  public static final int fl_nav_right = 2131230985;

  /**
   * Follows the first group's fl_nine_9 (2131230995) at 2131230996, since after 'fl_' the letter
   * 'p' comes after 'n'.
   */
  public static final int fl_personage = 2131230996;

  public static final int fl_question = 2131230997;

  public static final int fl_real_time = 2131231001;

  public static final int fl_recorder = 2131231002;

  public static final int fl_scan = 2131231003;

  public static final int fl_search = 2131231004;

  public static final int fl_shrink = 2131231005;

  public static final int fl_signature = 2131231006;

  public static final int fl_skip = 2131231007;

  public static final int fl_stop_all = 2131231008;

  public static final int fl_voice = 2131231012;

  public static final int fl_woman = 2131231013;

  public static final int friend_recyclerview = 2131231015;

  public static final int group_recyclerview = 2131231022;

  public static final int in_service_recyclerview = 2131231042;

  public static final int indicator = 2131231043;

  public static final int iv_back = 2131231053;

  public static final int iv_big_head = 2131231054;

  public static final int iv_change_video = 2131231057;

  public static final int iv_down_all = 2131231062;

  public static final int iv_encryption = 2131231064;

  public static final int iv_hand_free = 2131231066;

  public static final int iv_head = 2131231067;

  public static final int iv_head_image = 2131231068;

  public static final int iv_image = 2131231073;

  /**
   * iv_keybroad1 and iv_keybroad2 take 2131231076 and 2131231077, between the first group's
   * iv_item_file_select_right (2131231075) and this group's iv_location (2131231078).
   */
  public static final int iv_keybroad1 = 2131231076;

  public static final int iv_keybroad2 = 2131231077;

  public static final int iv_location = 2131231078;

  public static final int iv_message = 2131231079;

  public static final int iv_microphone = 2131231080;

  public static final int iv_mine = 2131231081;

  public static final int iv_not_disturb = 2131231099;

  public static final int iv_progress = 2131231102;

  public static final int iv_protocol_switch = 2131231103;

  public static final int iv_real_time = 2131231104;

  public static final int iv_return = 2131231105;

  public static final int iv_scan = 2131231106;

  public static final int iv_stop_all = 2131231108;

  public static final int iv_switch = 2131231109;

  public static final int iv_top = 2131231110;

  public static final int iv_user = 2131231111;

  /**
   * iv_voice (2131231112) is a prefix of iv_voice1 and iv_voice2, so it comes just before them at
   * 2131231113 and 2131231114; iv_wait_anim in the first group then takes 2131231115.
   */
  public static final int iv_voice = 2131231112;

  public static final int iv_voice1 = 2131231113;

  public static final int iv_voice2 = 2131231114;

  public static final int line = 2131231120;

  public static final int line_domestic = 2131231124;

  public static final int line_friends = 2131231125;

  public static final int line_in_service = 2131231126;

  public static final int line_international = 2131231127;

  /**
   * Follows the first group's ll_action (2131231135) at 2131231136, since after 'll_a' the letter
   * 'n' comes after 'c'.
   */
  public static final int ll_answer = 2131231136;

  public static final int ll_bottom = 2131231137;

  public static final int ll_change_camera = 2131231138;

  public static final int ll_connect_equipment = 2131231139;

  public static final int ll_connect_late = 2131231140;

  public static final int ll_content = 2131231141;

  public static final int ll_download_completes = 2131231143;

  public static final int ll_downloading = 2131231144;

  public static final int ll_equipment = 2131231145;

  public static final int ll_file = 2131231146;

  public static final int ll_friend = 2131231147;

  public static final int ll_friend_added = 2131231148;

  public static final int ll_friend_apply = 2131231149;

  public static final int ll_function = 2131231150;

  public static final int ll_group = 2131231151;

  public static final int ll_hand_free = 2131231152;

  public static final int ll_hand_up = 2131231153;

  public static final int ll_in_service = 2131231154;

  public static final int ll_list = 2131231157;

  public static final int ll_location = 2131231158;

  public static final int ll_message = 2131231159;

  public static final int ll_mine = 2131231160;

  public static final int ll_photo = 2131231163;

  public static final int ll_progress = 2131231164;

  public static final int ll_protocol = 2131231165;

  public static final int ll_reject = 2131231166;

  public static final int ll_user = 2131231172;

  public static final int ll_video = 2131231173;

  public static final int main_root = 2131231184;

  public static final int pg_progress = 2131231262;

  public static final int photoView = 2131231263;

  public static final int playerView = 2131231265;

  public static final int progressbar = 2131231269;

  public static final int publishView = 2131231270;

  public static final int rcv_download_completes = 2131231274;

  public static final int rcv_downloading = 2131231275;

  public static final int rcv_search = 2131231278;

  /**
   * recyclerView (2131231280) and recyclerview (2131231281) differ only in the case of one letter,
   * with 'V' (86) sorting before 'v' (118); they are separate constants, and swapping them refers
   * to a different element.
   */
  public static final int recyclerView = 2131231280;

  public static final int recyclerview = 2131231281;

  /**
   * Sits at 2131231288, between the first group's rlEmotionAdd (2131231287) and
   * rotate_scroll_wheel (2131231289), because 'o' precedes 't' after the shared 'ro'.
   */
  public static final int root = 2131231288;

  public static final int shade = 2131231321;

  public static final int smartRefreshLayout = 2131231329;

  public static final int status_bar_view = 2131231350;

  public static final int toolbar = 2131231387;

  public static final int toolbar_sub = 2131231388;

  public static final int toolbar_title = 2131231389;

  /**
   * The numbered names tv1 to tv7 hold 2131231399 to 2131231406 in text order: tv1, then tv11,
   * then tv2 up to tv7. They sort after the first group's transition_transform and before every
   * tv_ name, because digits rank below the underscore.
   */
  public static final int tv1 = 2131231399;

  public static final int tv11 = 2131231400;

  public static final int tv2 = 2131231401;

  public static final int tv3 = 2131231402;

  public static final int tv4 = 2131231403;

  public static final int tv5 = 2131231404;

  public static final int tv6 = 2131231405;

  public static final int tv7 = 2131231406;

  public static final int tv_action = 2131231408;

  public static final int tv_add_friend = 2131231409;

  public static final int tv_agree = 2131231410;

  public static final int tv_area = 2131231411;

  public static final int tv_bottom_line = 2131231417;

  /**
   * tv_chat and tv_city take 2131231423 and 2131231424; the first group's tv_city_title follows at
   * 2131231425 because tv_city is a prefix of it.
   */
  public static final int tv_chat = 2131231423;

  public static final int tv_city = 2131231424;

  public static final int tv_copy = 2131231429;

  public static final int tv_count = 2131231430;

  public static final int tv_count_time = 2131231431;

  public static final int tv_delete = 2131231433;

  public static final int tv_delete_member = 2131231435;

  public static final int tv_domestic = 2131231436;

  public static final int tv_down_all = 2131231438;

  public static final int tv_down_time = 2131231440;

  public static final int tv_equipment_name = 2131231442;

  public static final int tv_equipment_state = 2131231443;

  public static final int tv_file_name = 2131231444;

  public static final int tv_file_size = 2131231445;

  public static final int tv_friend_count = 2131231446;

  public static final int tv_friends = 2131231447;

  public static final int tv_gender = 2131231448;

  public static final int tv_group_name = 2131231450;

  public static final int tv_in_service = 2131231454;

  public static final int tv_international = 2131231455;

  public static final int tv_introduce = 2131231456;

  /**
   * Takes 2131231460, between the first group's tv_item_select_sdcard (2131231459) and
   * tv_left_action (2131231461).
   */
  public static final int tv_latlong = 2131231460;

  public static final int tv_line_distance = 2131231463;

  public static final int tv_location = 2131231464;

  public static final int tv_message = 2131231467;

  public static final int tv_message_count = 2131231468;

  public static final int tv_microphone_hint = 2131231469;

  public static final int tv_mine = 2131231470;

  public static final int tv_name = 2131231472;

  public static final int tv_nav_left = 2131231473;

  public static final int tv_nav_right = 2131231474;

  public static final int tv_new_version = 2131231475;

  public static final int tv_nickname = 2131231476;

  public static final int tv_nickname_pwd = 2131231477;

  public static final int tv_open = 2131231478;

  public static final int tv_orientation = 2131231480;

  public static final int tv_password = 2131231481;

  public static final int tv_path = 2131231482;

  public static final int tv_progress = 2131231483;

  public static final int tv_protocol_text = 2131231485;

  /**
   * Comes just before the first group's tv_question1 at 2131231487, because it is a prefix of that
   * name; its own value is 2131231486.
   */
  public static final int tv_question = 2131231486;

  public static final int tv_quit = 2131231490;

  public static final int tv_say = 2131231494;

  public static final int tv_send = 2131231496;

  public static final int tv_signature = 2131231497;

  public static final int tv_speed = 2131231500;

  public static final int tv_stop_all = 2131231501;

  public static final int tv_title = 2131231504;

  public static final int tv_updata = 2131231509;

  public static final int tv_user = 2131231510;

  public static final int tv_user_count = 2131231511;

  public static final int tv_user_information = 2131231512;

  public static final int tv_vedio_call = 2131231513;

  public static final int tv_verification_information = 2131231514;

  public static final int tv_version = 2131231515;

  /**
   * Fills 2131231529, between the first group's v_action_line (2131231528) and v_unread
   * (2131231530).
   */
  public static final int v_bottom_line = 2131231529;

  public static final int viewpager = 2131231535;

  /**
   * The only constructor is empty and private, and the class is final, so it can neither be
   * subclassed nor instantiated from outside; the constants are reached only through the class
   * name.
   */
  private R$id() {}
}
