/*
 * Gives each dimension resource name an int id, held in a public static final field, with no
 * methods or mutable state. Fields given a literal in their declaration are compile-time
 * constants, which javac copies into every class that reads them. The blank finals declared
 * without a value get theirs in the static block at the end, so reading one of them initializes
 * this class and fetches the value at run time. Every value here lies between 2131558401 and
 * 2131559100, above the highest id in DrawableRes (2131428748), so an id from one class never
 * equals one from the other.
 */
package app.resources;

// Dimension resource ids.
public final class DimenRes
{
    /**
     * Because this is a constant variable, readers compiled against it hold 2131558726 directly,
     * and a changed value here reaches them only after they are recompiled.
     */
    public static final int disabled_alpha_material_light = 2131558726;

    public static final int abc_action_bar_default_height_material = 2131558403;

    public static final int abc_edit_text_inset_horizontal_material = 2131558448;

    /**
     * Blank final, set to 2131558444 in the static block. Because it is not a constant expression,
     * it cannot be a switch case label or an annotation element value, unlike the
     * literal-initialized fields around it.
     */
    public static final int abc_dropdownitem_icon_width;

    public static final int abc_control_inset_material = 2131558428;

    /**
     * Not the same id as abc_disabled_alpha_material_dark (2131558442) despite the similar name;
     * this one is 2131558725, and its light counterpart is 2131558726.
     */
    public static final int disabled_alpha_material_dark = 2131558725;

    /**
     * Pairs with hint_alpha_material_dark: light is 2131558848 and dark is 2131558847.
     */
    public static final int hint_alpha_material_light = 2131558848;

    public static final int abc_floating_window_z = 2131558450;

    /**
     * Blank final; the static block gives it 2131559100, the highest id in this class.
     */
    public static final int tooltip_y_offset_touch;

    public static final int abc_alert_dialog_button_dimen = 2131558420;

    public static final int abc_dialog_padding_material = 2131558439;

    public static final int abc_progress_bar_height_material = 2131558456;

    public static final int notification_subtext_size = 2131558921;

    public static final int abc_dialog_fixed_height_major = 2131558431;

    public static final int abc_control_padding_material = 2131558429;

    public static final int abc_dialog_list_padding_top_no_title = 2131558436;

    public static final int abc_text_size_headline_material = 2131558471;

    public static final int abc_panel_menu_list_width = 2131558455;

    public static final int compat_control_corner_material = 2131558605;

    public static final int notification_big_circle_margin = 2131558910;

    public static final int compat_notification_large_icon_max_height = 2131558606;

    public static final int abc_list_item_padding_horizontal_material = 2131558454;

    public static final int notification_large_icon_height = 2131558913;

    /**
     * Blank final, set to 2131558412 in the static block, one below
     * abc_action_bar_stacked_tab_max_width.
     */
    public static final int abc_action_bar_stacked_max_height;

    public static final int hint_pressed_alpha_material_light = 2131558850;

    public static final int abc_button_inset_horizontal_material = 2131558421;

    public static final int abc_action_button_min_width_material = 2131558417;

    public static final int tooltip_margin = 2131559095;

    public static final int abc_action_bar_subtitle_bottom_margin_material = 2131558414;

    public static final int abc_action_bar_content_inset_material = 2131558401;

    public static final int compat_notification_large_icon_max_width = 2131558607;

    /**
     * Blank final; its value of 2131559096 comes from the static block.
     */
    public static final int tooltip_precise_anchor_extra_offset;

    public static final int notification_right_icon_size = 2131558917;

    public static final int compat_button_padding_vertical_material = 2131558604;

    public static final int abc_dialog_fixed_width_major = 2131558433;

    public static final int abc_disabled_alpha_material_dark = 2131558442;

    public static final int abc_action_button_min_width_overflow_material = 2131558418;

    public static final int abc_action_bar_elevation_material = 2131558408;

    public static final int abc_disabled_alpha_material_light = 2131558443;

    public static final int abc_dialog_corner_radius_material = 2131558430;

    public static final int abc_text_size_body_2_material = 2131558464;

    public static final int abc_seekbar_track_progress_height_material = 2131558460;

    public static final int abc_action_bar_default_padding_end_material = 2131558404;

    /**
     * Blank final set to 2131558445, while its right-hand partner
     * abc_dropdownitem_text_padding_right (2131558446) is a literal constant. The two are adjacent
     * ids but differ in kind: only this one is read at run time.
     */
    public static final int abc_dropdownitem_text_padding_left;

    public static final int abc_text_size_body_1_material = 2131558463;

    public static final int abc_text_size_subtitle_material_toolbar = 2131558478;

    public static final int notification_action_text_size = 2131558909;

    public static final int compat_button_inset_horizontal_material = 2131558601;

    public static final int notification_top_pad_large_text = 2131558923;

    /**
     * Blank final, set to 2131558458 in the static block, one above
     * abc_search_view_preferred_height.
     */
    public static final int abc_search_view_preferred_width;

    public static final int notification_media_narrow_margin = 2131558916;

    public static final int abc_seekbar_track_background_height_material = 2131558459;

    public static final int abc_dialog_title_divider_material = 2131558441;

    public static final int abc_text_size_display_4_material = 2131558470;

    public static final int abc_text_size_display_3_material = 2131558469;

    public static final int notification_top_pad = 2131558922;

    public static final int notification_right_side_padding_top = 2131558918;

    public static final int abc_text_size_menu_material = 2131558475;

    public static final int highlight_alpha_material_colored = 2131558844;

    public static final int tooltip_corner_radius = 2131559093;

    public static final int abc_text_size_small_material = 2131558476;

    /**
     * Blank final, set to 2131558425 in the static block.
     */
    public static final int abc_cascading_menus_min_smallest_width;

    /**
     * Blank final; the static block gives it 2131558413.
     */
    public static final int abc_action_bar_stacked_tab_max_width;

    public static final int abc_action_bar_content_inset_with_nav = 2131558402;

    public static final int abc_text_size_medium_material = 2131558473;

    public static final int abc_action_bar_default_padding_start_material = 2131558407;

    public static final int abc_text_size_display_1_material = 2131558467;

    public static final int abc_dialog_list_padding_bottom_no_buttons = 2131558435;

    public static final int abc_list_item_height_small_material = 2131558453;

    public static final int abc_action_bar_icon_vertical_padding_material = 2131558409;

    public static final int abc_text_size_subhead_material = 2131558477;

    public static final int abc_text_size_title_material = 2131558479;

    public static final int abc_action_bar_overflow_padding_end_material = 2131558410;

    /**
     * Blank final; the static block gives it 2131558457.
     */
    public static final int abc_search_view_preferred_height;

    public static final int abc_button_padding_horizontal_material = 2131558423;

    public static final int abc_dialog_min_width_minor = 2131558438;

    public static final int abc_text_size_title_material_toolbar = 2131558480;

    /**
     * Blank final; the static block gives it 2131558426.
     */
    public static final int abc_config_prefDialogWidth;

    public static final int abc_dialog_min_width_major = 2131558437;

    public static final int abc_button_padding_vertical_material = 2131558424;

    public static final int notification_main_column_padding_top = 2131558915;

    public static final int hint_alpha_material_dark = 2131558847;

    public static final int abc_action_bar_subtitle_top_margin_material = 2131558415;

    public static final int abc_text_size_display_2_material = 2131558468;

    public static final int notification_large_icon_width = 2131558914;

    /**
     * Blank final, set to 2131559097 in the static block.
     */
    public static final int tooltip_precise_anchor_threshold;

    public static final int abc_text_size_button_material = 2131558465;

    public static final int abc_dropdownitem_text_padding_right = 2131558446;

    /**
     * Blank final, set to 2131559099 in the static block, one below tooltip_y_offset_touch.
     */
    public static final int tooltip_y_offset_non_touch;

    public static final int notification_action_icon_size = 2131558908;

    public static final int abc_list_item_height_material = 2131558452;

    public static final int abc_action_bar_overflow_padding_start_material = 2131558411;

    public static final int abc_text_size_large_material = 2131558472;

    public static final int abc_select_dialog_padding_start_material = 2131558461;

    public static final int compat_button_inset_vertical_material = 2131558602;

    public static final int abc_edit_text_inset_top_material = 2131558449;

    public static final int abc_dialog_fixed_height_minor = 2131558432;

    public static final int hint_pressed_alpha_material_dark = 2131558849;

    public static final int abc_dialog_fixed_width_minor = 2131558434;

    public static final int notification_content_margin_start = 2131558911;

    public static final int notification_small_icon_size_as_large = 2131558920;

    public static final int tooltip_vertical_padding = 2131559098;

    public static final int tooltip_horizontal_padding = 2131559094;

    public static final int compat_button_padding_horizontal_material = 2131558603;

    public static final int abc_dialog_padding_top_material = 2131558440;

    public static final int abc_switch_padding = 2131558462;

    public static final int abc_text_size_caption_material = 2131558466;

    public static final int abc_edit_text_inset_bottom_material = 2131558447;

    public static final int notification_small_icon_background_padding = 2131558919;

    public static final int abc_action_button_min_height_material = 2131558416;

    public static final int abc_alert_dialog_button_bar_height = 2131558419;

    public static final int abc_button_inset_vertical_material = 2131558422;

    public static final int abc_control_corner_material = 2131558427;

    public static final int abc_list_item_height_large_material = 2131558451;

    public static final int abc_text_size_menu_header_material = 2131558474;

    public static final int highlight_alpha_material_dark = 2131558845;

    public static final int highlight_alpha_material_light = 2131558846;

    // Assigned at class initialisation, so these are not compile-time constants.
    static {
        // Each blank final declared above must be assigned exactly once in this block, or the
        // class fails to compile. None of these statements reads another field, so their order
        // does not change any result; they are listed by ascending value from 2131558412 to
        // 2131559100.
        abc_action_bar_stacked_max_height = 2131558412;
        abc_action_bar_stacked_tab_max_width = 2131558413;
        abc_cascading_menus_min_smallest_width = 2131558425;
        abc_config_prefDialogWidth = 2131558426;
        abc_dropdownitem_icon_width = 2131558444;
        abc_dropdownitem_text_padding_left = 2131558445;
        abc_search_view_preferred_height = 2131558457;
        abc_search_view_preferred_width = 2131558458;
        // The four tooltip values (2131559096, 2131559097, 2131559099 and 2131559100) skip
        // 2131559098, which belongs to the literal field tooltip_vertical_padding.
        tooltip_precise_anchor_extra_offset = 2131559096;
        tooltip_precise_anchor_threshold = 2131559097;
        tooltip_y_offset_non_touch = 2131559099;
        tooltip_y_offset_touch = 2131559100;
    }

}
