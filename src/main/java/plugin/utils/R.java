package plugin.utils;

/**
 * Wrapper class that exposes the resource IDs packaged for this plugin.
 */
public final class R {
	private R() {}
	
	public static final class drawable {
		private drawable () { }

		public static final int banner = 0x7f070053;
		public static final int corona_statusbar_icon_default = 0x7f070072;
		public static final int ic_maps_indicator_current_position = 0x7f070098;
		public static final int ic_maps_indicator_current_position_anim1 = 0x7f070099;
		public static final int ic_maps_indicator_current_position_anim2 = 0x7f07009a;
		public static final int ic_maps_indicator_current_position_anim3 = 0x7f07009b;
		public static final int ic_menu_camera = 0x7f07009c;
		public static final int ic_menu_refresh = 0x7f07009d;
	}


	public static final class mipmap {
		private mipmap () { }

		public static final int ic_launcher = 0x7f0c0000;
	}


	public static final class raw {
		private raw () { }

		public static final int corona_asset_widget_theme_android = 0x7f0d0003;
		public static final int corona_asset_widget_theme_android_2x = 0x7f0d0004;
		public static final int corona_asset_widget_theme_android_holo_dark = 0x7f0d0005;
		public static final int corona_asset_widget_theme_android_holo_dark_2x = 0x7f0d0006;
		public static final int corona_asset_widget_theme_android_holo_dark_4x = 0x7f0d0007;
		public static final int corona_asset_widget_theme_android_holo_light = 0x7f0d0008;
		public static final int corona_asset_widget_theme_android_holo_light_2x = 0x7f0d0009;
		public static final int corona_asset_widget_theme_android_holo_light_4x = 0x7f0d000a;
		public static final int corona_asset_widget_theme_ios = 0x7f0d000b;
		public static final int corona_asset_widget_theme_ios7 = 0x7f0d000c;
		public static final int corona_asset_widget_theme_ios7_2x = 0x7f0d000d;
		public static final int corona_asset_widget_theme_ios7_4x = 0x7f0d000e;
		public static final int corona_asset_widget_theme_ios_2x = 0x7f0d000f;
		public static final int corona_asset_widget_theme_onoff_mask = 0x7f0d0010;
		public static final int corona_asset_widget_theme_onoff_mask_android_holo = 0x7f0d0011;
		public static final int corona_asset_widget_theme_pickerwheel_mask = 0x7f0d0012;

        public static final int corona_map_view2                          = 0x7f0d0014;
    }

	
	public static final class xml {
		private xml () { }

		public static final int file_paths = 0x7f110002;
		public static final int network_security_config = 0x7f110006;
	}
}
