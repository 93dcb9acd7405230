// Stand-in for the Open Measurement SDK (com.iab.omid.library.cloudxio), which is not served:
// the enum's constants.
package com.iab.omid.library.cloudxio.adsession;

public enum FriendlyObstructionPurpose {
    VIDEO_CONTROLS, CLOSE_AD, NOT_VISIBLE, OTHER
}
