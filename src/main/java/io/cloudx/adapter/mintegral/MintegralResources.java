/*
 * Holds the generated Android resource ID for the raw resource named keep.
 */
package io.cloudx.adapter.mintegral;

public final class MintegralResources {

	private MintegralResources() {
	}

	public static final class raw {
		public static int keep = 0x7f110006;

		private raw() {
		}
	}
}
