/*
 * Groups integer Android resource IDs by resource type, in the layout of a generated R class. Each
 * nested class holds only public static int fields and has a private constructor, so neither it
 * nor the outer class can be instantiated, and callers read the IDs as static fields.
 */
package io.cloudx.sdk;

public final class CloudXResources {

	private CloudXResources() {
	}

	public static final class bool {
		public static int isTablet = 0x7f050005;

		private bool() {
		}
	}

	/**
	 * cloudx_nib_media_placeholder appears both here and under drawable; the two share a name but
	 * differ in type and ID, so callers must pick the right class.
	 */
	public static final class color {
		public static int cloudx_debugger_background = 0x7f060047;
		public static int cloudx_debugger_button_outline = 0x7f060048;
		public static int cloudx_debugger_chevron = 0x7f060049;
		public static int cloudx_debugger_divider = 0x7f06004a;
		public static int cloudx_debugger_error = 0x7f06004b;
		public static int cloudx_debugger_ok = 0x7f06004c;
		public static int cloudx_debugger_primary = 0x7f06004d;
		public static int cloudx_debugger_primary_dark = 0x7f06004e;
		public static int cloudx_debugger_row_background = 0x7f06004f;
		public static int cloudx_debugger_row_text = 0x7f060050;
		public static int cloudx_debugger_section_text = 0x7f060051;
		public static int cloudx_debugger_warning = 0x7f060052;
		public static int cloudx_nib_media_placeholder = 0x7f060053;

		private color() {
		}
	}

	public static final class drawable {
		public static int cloudx_ic_debugger_check = 0x7f08009b;
		public static int cloudx_ic_debugger_chevron = 0x7f08009c;
		public static int cloudx_ic_debugger_warning = 0x7f08009d;
		public static int cloudx_ic_debugger_x = 0x7f08009e;
		public static int cloudx_nib_media_placeholder = 0x7f08009f;

		private drawable() {
		}
	}

	public static final class id {
		/**
		 * These view IDs are separate from the layout IDs below; a view is looked up by one of
		 * these IDs inside a layout inflated from one of those.
		 */
		public static int cloudx_native_image_asset_uri = 0x7f0a00ae;
		public static int cloudx_nib_body = 0x7f0a00af;
		public static int cloudx_nib_cta = 0x7f0a00b0;
		public static int cloudx_nib_icon = 0x7f0a00b1;
		public static int cloudx_nib_media = 0x7f0a00b2;
		public static int cloudx_nib_options = 0x7f0a00b3;
		public static int cloudx_nib_title = 0x7f0a00b4;

		private id() {
		}
	}

	public static final class layout {
		public static int cloudx_native_in_banner_compact = 0x7f0d0031;
		public static int cloudx_native_in_banner_compact_visible_media = 0x7f0d0032;
		public static int cloudx_native_in_banner_mrec = 0x7f0d0033;

		private layout() {
		}
	}

	public static final class string {
		public static int cloudx_end_card_position = 0x7f120048;

		private string() {
		}
	}

	public static final class style {
		public static int CloudXMediationDebuggerTheme = 0x7f1300a5;

		private style() {
		}
	}
}
