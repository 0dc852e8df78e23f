/*
 * Gives each drawable resource name an int id, held in a public static final field, with no
 * methods and nothing mutable. Fields given a literal in their declaration are compile-time
 * constants, inlined into any class that reads them. The blank finals declared without a value
 * receive theirs in the closing static block, so a read of one of them first initializes this
 * class. Values run from 2131427338 to 2131428748, all below every id in DimenRes.
 */
package app.resources;

// Drawable resource ids.
public final class DrawableRes
{
    /**
     * Blank final; its value of 2131427357 is written in the static block and read at run time.
     * Code compiled against this class therefore sees a changed value without being recompiled
     * itself.
     */
    public static final int abc_dialog_material_background;

    public static final int abc_spinner_mtrl_am_alpha;

    public static final int abc_tab_indicator_material;

    /**
     * Literal initializer, so readers hold 2131427397 inlined and must be recompiled to see a
     * change.
     */
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131427397;

    /**
     * Blank final, set to 2131427416 in the static block. Not being a constant expression, it
     * cannot be used as a switch case label.
     */
    public static final int abc_text_select_handle_right_mtrl_dark;

    public static final int abc_cab_background_internal_bg;

    public static final int abc_popup_background_mtrl_mult;

    public static final int abc_item_background_holo_dark = 2131427378;

    public static final int abc_textfield_search_default_mtrl_alpha;

    public static final int abc_list_selector_disabled_holo_light = 2131427389;

    public static final int abc_ic_star_half_black_48dp = 2131427376;

    public static final int abc_seekbar_thumb_material;

    public static final int abc_switch_track_mtrl_alpha;

    public static final int abc_list_selector_holo_dark = 2131427390;

    public static final int abc_vector_test = 2131427423;

    public static final int abc_ic_menu_cut_mtrl_alpha;

    public static final int abc_ic_search_api_material = 2131427370;

    public static final int abc_ab_share_pack_mtrl_alpha;

    public static final int abc_cab_background_top_material;

    public static final int btn_radio_on_to_off_mtrl_animation = 2131427491;

    /**
     * Holds 2131427343; abc_btn_check_to_on_mtrl_015 follows at 2131427344, and the blank final
     * abc_btn_check_material_anim sits just below at 2131427342.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131427343;

    public static final int abc_ic_ab_back_material;

    public static final int abc_cab_background_top_mtrl_alpha;

    public static final int abc_seekbar_tick_mark_material;

    public static final int abc_list_focused_holo = 2131427382;

    public static final int abc_ratingbar_small_material;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131427344;

    /**
     * Blank final, set to 2131427342 in the static block, one above abc_btn_check_material.
     */
    public static final int abc_btn_check_material_anim;

    public static final int abc_ic_commit_search_api_mtrl_alpha;

    public static final int abc_list_longpressed_holo = 2131427383;

    public static final int abc_btn_radio_material;

    /**
     * Together with tooltip_frame_light (2131428748), holds one of the two highest ids in this
     * class.
     */
    public static final int tooltip_frame_dark = 2131428747;

    public static final int abc_text_select_handle_left_mtrl_dark;

    public static final int abc_text_cursor_material;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131427400;

    public static final int btn_radio_on_mtrl = 2131427490;

    public static final int btn_radio_off_mtrl = 2131427488;

    /**
     * Holds 2131427398; its _005 partner further down holds 2131427399.
     */
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131427398;

    public static final int abc_seekbar_track_material;

    public static final int abc_menu_hardkey_panel_mtrl_mult;

    public static final int abc_ic_clear_material = 2131427361;

    public static final int abc_edit_text_material;

    /**
     * Blank final, set to 2131427341 in the static block.
     */
    public static final int abc_btn_check_material;

    public static final int abc_ratingbar_indicator_material;

    public static final int abc_ic_go_search_api_material = 2131427363;

    public static final int abc_ic_star_half_black_36dp = 2131427375;

    public static final int abc_action_bar_item_background_material = 2131427339;

    public static final int abc_ratingbar_material;

    public static final int btn_checkbox_unchecked_mtrl = 2131427486;

    public static final int tooltip_frame_light = 2131428748;

    /**
     * Part of the notification block of ids from 2131428378 to 2131428389, spread through the file
     * out of numeric order.
     */
    public static final int notification_bg_low_pressed = 2131428382;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131427349;

    public static final int btn_checkbox_checked_mtrl = 2131427484;

    public static final int abc_list_pressed_holo_dark = 2131427384;

    public static final int abc_control_background_material = 2131427356;

    public static final int abc_ic_menu_copy_mtrl_am_alpha;

    public static final int abc_list_selector_background_transition_holo_dark = 2131427386;

    public static final int abc_list_selector_holo_light = 2131427391;

    public static final int abc_list_pressed_holo_light = 2131427385;

    public static final int abc_btn_colored_material;

    /**
     * Holds 2131427351; abc_btn_switch_to_on_mtrl_00012 holds the next id, 2131427352.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131427351;

    public static final int abc_list_divider_material = 2131427380;

    public static final int abc_scrubber_track_mtrl_alpha = 2131427401;

    public static final int abc_btn_borderless_material;

    public static final int abc_text_select_handle_middle_mtrl_dark;

    public static final int abc_btn_default_mtrl_shape;

    public static final int abc_list_divider_mtrl_alpha;

    public static final int abc_text_select_handle_middle_mtrl_light;

    public static final int abc_textfield_search_material;

    /**
     * Holds 2131427485, between btn_checkbox_checked_mtrl (2131427484) and
     * btn_checkbox_unchecked_mtrl (2131427486).
     */
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131427485;

    public static final int abc_text_select_handle_left_mtrl_light;

    public static final int abc_btn_radio_material_anim;

    public static final int abc_item_background_holo_light = 2131427379;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131427350;

    /**
     * Blank final, set to 2131427407 in the static block.
     */
    public static final int abc_switch_thumb_material;

    public static final int abc_textfield_activated_mtrl_alpha;

    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131427487;

    public static final int abc_text_select_handle_right_mtrl_light;

    public static final int abc_textfield_default_mtrl_alpha;

    public static final int abc_textfield_search_activated_mtrl_alpha;

    public static final int abc_spinner_textfield_background_material;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131427399;

    public static final int notification_bg_normal = 2131428383;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131427352;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131427360;

    public static final int abc_ic_menu_overflow_material = 2131427366;

    public static final int abc_ic_menu_paste_mtrl_am_alpha;

    public static final int abc_ic_menu_selectall_mtrl_alpha;

    public static final int abc_ic_menu_share_mtrl_alpha;

    public static final int abc_ic_star_black_16dp = 2131427371;

    public static final int abc_ic_star_black_36dp = 2131427372;

    public static final int abc_ic_star_black_48dp = 2131427373;

    public static final int abc_ic_star_half_black_16dp = 2131427374;

    public static final int abc_ic_voice_search_api_material = 2131427377;

    public static final int abc_list_selector_background_transition_holo_light = 2131427387;

    public static final int abc_list_selector_disabled_holo_dark = 2131427388;

    /**
     * Literal constant 2131427410. The similarly named abc_tab_indicator_material is a blank final
     * holding 2131427409, so the two differ in both value and kind.
     */
    public static final int abc_tab_indicator_mtrl_alpha = 2131427410;

    public static final int btn_radio_off_to_on_mtrl_animation = 2131427489;

    public static final int notification_action_background = 2131428378;

    public static final int notification_bg = 2131428379;

    public static final int notification_bg_low = 2131428380;

    public static final int notification_bg_low_normal = 2131428381;

    public static final int notification_bg_normal_pressed = 2131428384;

    public static final int notification_icon_background = 2131428385;

    public static final int notification_template_icon_bg = 2131428386;

    public static final int notification_template_icon_low_bg = 2131428387;

    public static final int notification_tile_bg = 2131428388;

    public static final int notify_panel_notification_icon_bg = 2131428389;

    // Assigned at class initialisation, so these are not compile-time constants.
    static {
        // Each blank final declared above must be assigned exactly once in this block, or
        // compilation fails. None of these statements reads another field, so their order is free;
        // they are listed by ascending value from 2131427338 to 2131427422.
        abc_ab_share_pack_mtrl_alpha = 2131427338;
        abc_btn_borderless_material = 2131427340;
        abc_btn_check_material = 2131427341;
        abc_btn_check_material_anim = 2131427342;
        abc_btn_colored_material = 2131427345;
        abc_btn_default_mtrl_shape = 2131427346;
        abc_btn_radio_material = 2131427347;
        abc_btn_radio_material_anim = 2131427348;
        abc_cab_background_internal_bg = 2131427353;
        abc_cab_background_top_material = 2131427354;
        abc_cab_background_top_mtrl_alpha = 2131427355;
        abc_dialog_material_background = 2131427357;
        abc_edit_text_material = 2131427358;
        abc_ic_ab_back_material = 2131427359;
        abc_ic_commit_search_api_mtrl_alpha = 2131427362;
        abc_ic_menu_copy_mtrl_am_alpha = 2131427364;
        abc_ic_menu_cut_mtrl_alpha = 2131427365;
        abc_ic_menu_paste_mtrl_am_alpha = 2131427367;
        abc_ic_menu_selectall_mtrl_alpha = 2131427368;
        abc_ic_menu_share_mtrl_alpha = 2131427369;
        abc_list_divider_mtrl_alpha = 2131427381;
        abc_menu_hardkey_panel_mtrl_mult = 2131427392;
        abc_popup_background_mtrl_mult = 2131427393;
        abc_ratingbar_indicator_material = 2131427394;
        abc_ratingbar_material = 2131427395;
        abc_ratingbar_small_material = 2131427396;
        abc_seekbar_thumb_material = 2131427402;
        abc_seekbar_tick_mark_material = 2131427403;
        abc_seekbar_track_material = 2131427404;
        abc_spinner_mtrl_am_alpha = 2131427405;
        abc_spinner_textfield_background_material = 2131427406;
        abc_switch_thumb_material = 2131427407;
        abc_switch_track_mtrl_alpha = 2131427408;
        abc_tab_indicator_material = 2131427409;
        abc_text_cursor_material = 2131427411;
        // The six text-select-handle ids run consecutively from 2131427412 to 2131427417, in left,
        // middle and right order, each with a dark then a light entry.
        abc_text_select_handle_left_mtrl_dark = 2131427412;
        abc_text_select_handle_left_mtrl_light = 2131427413;
        abc_text_select_handle_middle_mtrl_dark = 2131427414;
        abc_text_select_handle_middle_mtrl_light = 2131427415;
        abc_text_select_handle_right_mtrl_dark = 2131427416;
        abc_text_select_handle_right_mtrl_light = 2131427417;
        abc_textfield_activated_mtrl_alpha = 2131427418;
        abc_textfield_default_mtrl_alpha = 2131427419;
        abc_textfield_search_activated_mtrl_alpha = 2131427420;
        abc_textfield_search_default_mtrl_alpha = 2131427421;
        // Sets the last and highest value in this block, 2131427422, one below the literal
        // abc_vector_test (2131427423).
        abc_textfield_search_material = 2131427422;
    }

}
