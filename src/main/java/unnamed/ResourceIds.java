/*
 * Holds fixed integer resource ids, grouped into nested holder classes by resource kind, plus
 * attribute arrays for font families. Every member is a public static final int, except the two
 * int arrays in FontFamilyAttrs, whose slots are read through that class's index constants. The
 * int constants are compile-time constants, so Java copies their values into the code that uses
 * them. Changing one here takes effect in other classes only after they are recompiled.
 */
package unnamed;

/**
 * Resource ids of the support library's notification and font resources.
 */
public final class ResourceIds {
	/**
	 * Within each holder the values rise in declaration order but are not consecutive.
	 * notification_action_tombstone is 2131296308 and the next constant is 2131296315, so ids must
	 * be referred to by name and never derived by adding offsets.
	 */
	public static final class NotificationIds {
		public static final int notification_action = 2131296307;
		public static final int notification_action_tombstone = 2131296308;
		public static final int notification_template_custom_big = 2131296315;
		public static final int notification_template_icon_group = 2131296316;
		public static final int notification_template_part_chronometer = 2131296320;
		public static final int notification_template_part_time = 2131296321;
	}

	public static final class StatusBarStringIds {
		public static final int status_bar_notification_info_overflow = 2131493085;
	}

	/**
	 * These are ids, not sizes: the int itself is not a dimension, and the real value has to be
	 * looked up through the app's Resources.
	 */
	public static final class DimenIds {
		public static final int compat_button_inset_horizontal_material = 2131034187;
		public static final int compat_button_inset_vertical_material = 2131034188;
		public static final int compat_button_padding_horizontal_material = 2131034189;
		public static final int compat_button_padding_vertical_material = 2131034190;
		public static final int compat_control_corner_material = 2131034191;
		public static final int notification_action_icon_size = 2131034201;
		public static final int notification_action_text_size = 2131034202;
		public static final int notification_big_circle_margin = 2131034203;
		public static final int notification_content_margin_start = 2131034204;
		public static final int notification_large_icon_height = 2131034205;
		public static final int notification_large_icon_width = 2131034206;
		public static final int notification_main_column_padding_top = 2131034207;
		public static final int notification_media_narrow_margin = 2131034208;
		public static final int notification_right_icon_size = 2131034209;
		public static final int notification_right_side_padding_top = 2131034210;
		public static final int notification_small_icon_background_padding = 2131034211;
		public static final int notification_small_icon_size_as_large = 2131034212;
		public static final int notification_subtext_size = 2131034213;
		public static final int notification_top_pad = 2131034214;
		public static final int notification_top_pad_large_text = 2131034215;
	}

	public static final class DrawableIds {
		public static final int notification_action_background = 2131099862;
		public static final int notification_bg = 2131099863;
		public static final int notification_bg_low = 2131099864;
		public static final int notification_bg_low_normal = 2131099865;
		public static final int notification_bg_low_pressed = 2131099866;
		public static final int notification_bg_normal = 2131099867;
		public static final int notification_bg_normal_pressed = 2131099868;
		public static final int notification_icon_background = 2131099869;
		public static final int notification_template_icon_bg = 2131099870;
		public static final int notification_template_icon_low_bg = 2131099871;
		public static final int notification_tile_bg = 2131099872;
		public static final int notify_panel_notification_icon_bg = 2131099873;
	}

	public static final class ViewIds {
		public static final int action_container = 2131165202;
		public static final int action_divider = 2131165204;
		public static final int action_image = 2131165205;
		public static final int action_text = 2131165211;
		public static final int actions = 2131165212;
		public static final int async = 2131165223;
		public static final int blocking = 2131165229;
		public static final int chronometer = 2131165273;
		public static final int forever = 2131165298;
		public static final int icon = 2131165321;
		public static final int icon_group = 2131165322;
		public static final int info = 2131165330;
		public static final int italic = 2131165332;
		public static final int line1 = 2131165334;
		public static final int line3 = 2131165335;
		public static final int normal = 2131165349;
		public static final int notification_background = 2131165350;
		public static final int notification_main_column = 2131165351;
		public static final int notification_main_column_container = 2131165352;
		public static final int right_icon = 2131165376;
		public static final int right_side = 2131165377;
		public static final int tag_transition_group = 2131165420;
		public static final int text = 2131165423;
		public static final int text2 = 2131165424;
		public static final int time = 2131165432;
		public static final int title = 2131165433;
	}

	public static final class ColorIds {
		public static final int notification_action_color_filter = 2130968653;
		public static final int notification_icon_bg_color = 2130968654;
		public static final int ripple_material_light = 2130968665;
		public static final int secondary_text_default_material_light = 2130968667;
	}

	public static final class StatusBarIntegerIds {
		public static final int status_bar_notification_info_maxnum = 2131230725;
	}

	/**
	 * Pairs attribute arrays with index constants; each FontFamilyFont_ or FontFamily_ constant
	 * names a position in the array whose name it starts with.
	 */
	public static final class FontFamilyAttrs {
		public static final int[] FontFamily = { 2130837628, 2130837629, 2130837630, 2130837631,
				2130837632, 2130837633 };
		/**
		 * FontFamilyFont_font is 3 and so selects the fourth entry, 2130837626. The order of
		 * entries here must stay in step with the index constants below, or lookups read the wrong
		 * slot.
		 */
		public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095,
				2130837626, 2130837634, 2130837635 };
		public static final int FontFamilyFont_android_font = 0;
		/**
		 * The indexes do not follow the declaration order of the names: android_fontWeight is 1
		 * and android_fontStyle is 2. Always index through the constant, never by where the name
		 * appears.
		 */
		public static final int FontFamilyFont_android_fontStyle = 2;
		public static final int FontFamilyFont_android_fontWeight = 1;
		public static final int FontFamilyFont_font = 3;
		public static final int FontFamilyFont_fontStyle = 4;
		public static final int FontFamilyFont_fontWeight = 5;
		/**
		 * FontFamily has six entries, and its six index constants cover 0 to 5 once each, so a new
		 * entry needs a new constant with the next index.
		 */
		public static final int FontFamily_fontProviderAuthority = 0;
		public static final int FontFamily_fontProviderCerts = 1;
		public static final int FontFamily_fontProviderFetchStrategy = 2;
		public static final int FontFamily_fontProviderFetchTimeout = 3;
		public static final int FontFamily_fontProviderPackage = 4;
		public static final int FontFamily_fontProviderQuery = 5;
	}
}
