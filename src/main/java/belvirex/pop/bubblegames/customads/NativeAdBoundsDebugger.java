/*
 * Logs geometry diagnostics for a native ad view and its asset views to Logcat, then draws the
 * measured rectangles over the ad, but only while a debug flag file is present on the device.
 * inspect runs runInspect up to three times: at once, after one queued post, and 300 ms after
 * that. Each pass compares every caller-supplied asset against the ad view's screen rectangle, its
 * own visible rectangle, its ancestors' bounds and padding, its transform-mapped rectangle and the
 * window's visible frame. It then walks the whole view tree and the views the SDK's getters
 * return, and prints SUMMARY and SUSPECT_SUMMARY lines. Counts are kept in locals or in
 * one-element arrays passed down; the class holds no mutable static state.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static-only helper: the constructor is private and every member is static, so it is used as
 * NativeAdBoundsDebugger.inspect(...).
 */
public final class NativeAdBoundsDebugger {

    /**
     * Every line this class writes uses this tag, so filtering Logcat by it isolates one full
     * inspection run.
     */
    public static final String TAG = "NativeAdBounds";

    /**
     * Pairs a log label with a view and a flag telling whether the caller registered that view
     * with the ad. Only registered entries feed the failure counters, the result and the suspect
     * list; unregistered ones are still logged and drawn in yellow.
     */
    public static final class NamedView {
        public final String name;
        public final View view;
        public final boolean registered;

        public NamedView(String name, View view, boolean registered) {
            this.name = name;
            this.view = view;
            this.registered = registered;
        }
    }

    /**
     * The first file must exist and its first line, once trimmed, must be exactly "1"; the second
     * file only has to exist, whatever it holds. Both are checked again on every call, so the flag
     * can be switched on the device without restarting the app.
     */
    public static boolean isEnabled() {
        return fileEqualsOne("/data/local/tmp/native_ad_debug")
                || fileExists("/data/local/tmp/force_native_layout.txt");
    }

    /**
     * Nothing happens when the view is null or the flag is off. T_SYNC runs before the view may be
     * laid out, so zero sizes are common there. T0 runs once the post reaches the main queue. T300
     * is posted from inside T0, so it fires 300 ms after T0 rather than after this call. Every
     * phase reads the views again, so it sees any layout done in between.
     */
    public static void inspect(
            final String layoutName,
            final NativeAdView nativeAdView,
            final NamedView... assets
    ) {
        if (nativeAdView == null || !isEnabled()) {
            return;
        }
        runInspect(layoutName, "T_SYNC", nativeAdView, assets);
        nativeAdView.post(new Runnable() {
            @Override
            public void run() {
                runInspect(layoutName, "T0", nativeAdView, assets);
                nativeAdView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runInspect(layoutName, "T300", nativeAdView, assets);
                    }
                }, 300L);
            }
        });
    }

    /**
     * One full pass for a single phase label. It returns early when the ad view has no size.
     * Otherwise it checks each asset, then the view tree and the SDK getters, logs the summaries,
     * and attaches the overlay during T300 only.
     */
    private static void runInspect(
            String layoutName,
            String phase,
            NativeAdView nativeAdView,
            NamedView[] assets
    ) {
        // Screen rectangle built from the on-screen origin plus the current width and height, not
        // the measured size. For example, origin (40,200) and size 1000x600 give
        // [40,200,1040,800].
        int[] navScreen = new int[2];
        nativeAdView.getLocationOnScreen(navScreen);
        Rect nav = new Rect(
                navScreen[0],
                navScreen[1],
                navScreen[0] + nativeAdView.getWidth(),
                navScreen[1] + nativeAdView.getHeight());
        // getGlobalVisibleRect returns false when no part of the view is visible. The rectangle is
        // logged either way, so read it together with the boolean.
        Rect globalVisibleNav = new Rect();
        boolean globalVisibleNavOk = nativeAdView.getGlobalVisibleRect(globalVisibleNav);

        Log.i(TAG, "======== LAYOUT=" + layoutName + " phase=" + phase + " ========");
        Log.i(TAG, "NativeAdView"
                + " screen=[" + nav.left + "," + nav.top + "," + nav.right + "," + nav.bottom + "]"
                + " size=" + nav.width() + "x" + nav.height()
                + " measured=" + nativeAdView.getMeasuredWidth() + "x" + nativeAdView.getMeasuredHeight()
                + " laidOut=" + (nativeAdView.isLaidOut() ? 1 : 0)
                + " attached=" + (nativeAdView.isAttachedToWindow() ? 1 : 0)
                + " pad(L,T,R,B)=(" + nativeAdView.getPaddingLeft() + "," + nativeAdView.getPaddingTop()
                + "," + nativeAdView.getPaddingRight() + "," + nativeAdView.getPaddingBottom() + ")"
                + " clipChildren=" + (nativeAdView.getClipChildren() ? 1 : 0)
                + " scale=(" + nativeAdView.getScaleX() + "," + nativeAdView.getScaleY() + ")"
                + " trans=(" + nativeAdView.getTranslationX() + "," + nativeAdView.getTranslationY() + ")"
                + " globalVisible=" + globalVisibleNavOk
                + " visibleRect=[" + globalVisibleNav.left + "," + globalVisibleNav.top
                + "," + globalVisibleNav.right + "," + globalVisibleNav.bottom + "]");
        // Prints the window's visible frame and how far the ad view reaches past it before any
        // asset checks run.
        dumpWindowFrames(phase, nativeAdView, nav);

        // A zero-width or zero-height ad view makes every containment test meaningless. So only
        // the registered non-null assets are counted as zero, whatever their own size, and outside
        // is fixed at 0. The pass ends without a tree dump, SDK dump or overlay.
        if (nav.width() <= 0 || nav.height() <= 0) {
            StringBuilder zeroBad = new StringBuilder();
            int preLayoutZero = 0;
            if (assets != null) {
                for (NamedView na : assets) {
                    if (na == null || na.view == null) {
                        continue;
                    }
                    if (na.registered) {
                        preLayoutZero++;
                        appendName(zeroBad, na.name);
                    }
                }
            }
            Log.i(TAG, "SUMMARY layout=" + layoutName
                    + " phase=" + phase
                    + " registeredOutsideCount=0"
                    + " outsideAssets=-"
                    + " registeredZeroCount=" + preLayoutZero
                    + " zeroAssets=" + (zeroBad.length() == 0 ? "-" : zeroBad.toString())
                    + " result=PRE_LAYOUT_ZERO");
            Log.i(TAG, "SUSPECT_SUMMARY layout=" + layoutName + " phase=" + phase
                    + " [PRE_LAYOUT_ZERO setNativeAd-before-layout]");
            return;
        }

        // Collects the rectangles the overlay draws later. The ad view goes first in red with the
        // thickest stroke, so assets are painted on top of it.
        List<OverlayRect> overlayRects = new ArrayList<>();
        overlayRects.add(new OverlayRect("NativeAdView", nav, Color.RED, 6f, true));

        // Each counter counts registered assets only, and one asset can raise several of them. The
        // matching StringBuilders hold comma-joined names for the SUMMARY line.
        int regOutside = 0;
        int regZero = 0;
        int regClipped = 0;
        int regParent = 0;
        int regLocal = 0;
        int regMatrix = 0;
        StringBuilder regOutsideNames = new StringBuilder();
        StringBuilder regZeroNames = new StringBuilder();
        StringBuilder regClippedNames = new StringBuilder();
        StringBuilder regParentNames = new StringBuilder();
        StringBuilder regMatrixNames = new StringBuilder();
        StringBuilder regLocalNames = new StringBuilder();
        // Collects bracketed tags such as "[CLIPPED Body clipPx=40] ". Each ends in a space, and
        // the string is trimmed before it is printed.
        StringBuilder suspects = new StringBuilder();

        if (assets != null) {
            for (NamedView na : assets) {
                // A null entry, or one with a null view, is logged as view=NULL and skipped
                // entirely: it is never counted and never drawn.
                if (na == null || na.view == null) {
                    Log.w(TAG, "phase=" + phase + " asset="
                            + (na == null ? "?" : na.name) + " view=NULL");
                    continue;
                }

                int visibility = na.view.getVisibility();
                // Any visibility value other than VISIBLE or INVISIBLE is shown as GONE.
                String visName = visibility == View.VISIBLE ? "VISIBLE"
                        : visibility == View.INVISIBLE ? "INVISIBLE" : "GONE";

                int[] loc = new int[2];
                na.view.getLocationOnScreen(loc);
                Rect view = new Rect(
                        loc[0], loc[1],
                        loc[0] + na.view.getWidth(),
                        loc[1] + na.view.getHeight());

                Rect global = new Rect();
                boolean globalVisibleOk = na.view.getGlobalVisibleRect(global);

                // Each side gives how far the asset reaches past the ad view, or 0 if it stays
                // inside. For nav [40,200,1040,800] and asset [20,700,300,850]: overLeft=20,
                // overBottom=50, overflowPx=70.
                int overLeft = Math.max(0, nav.left - view.left);
                int overTop = Math.max(0, nav.top - view.top);
                int overRight = Math.max(0, view.right - nav.right);
                int overBottom = Math.max(0, view.bottom - nav.bottom);
                // A zero-size asset is never counted as outside, clipped, local-outside or
                // matrix-outside; it is reported only as ZERO_SIZE.
                boolean zeroSize = view.width() <= 0 || view.height() <= 0;
                boolean outside = !zeroSize
                        && (overLeft > 0 || overTop > 0 || overRight > 0 || overBottom > 0);
                int overflowPx = overLeft + overTop + overRight + overBottom;

                int clipLeft = 0;
                int clipTop = 0;
                int clipRight = 0;
                int clipBottom = 0;
                boolean clipMismatch = false;
                // Only a visible asset is tested for clipping. Any side where the visible
                // rectangle is smaller than the full screen rectangle counts. For example, asset
                // [100,500,400,600] with visible [100,500,400,560] gives clipBottom=40 and a
                // mismatch.
                if (!zeroSize && globalVisibleOk && visibility == View.VISIBLE) {
                    clipLeft = Math.max(0, global.left - view.left);
                    clipTop = Math.max(0, global.top - view.top);
                    clipRight = Math.max(0, view.right - global.right);
                    clipBottom = Math.max(0, view.bottom - global.bottom);
                    clipMismatch = global.width() < view.width()
                            || global.height() < view.height()
                            || global.left > view.left
                            || global.top > view.top
                            || global.right < view.right
                            || global.bottom < view.bottom;
                } else if (!zeroSize && !globalVisibleOk && visibility == View.VISIBLE) {
                    clipMismatch = true;
                    clipLeft = view.width();
                    clipTop = view.height();
                }
                int clipPx = clipLeft + clipTop + clipRight + clipBottom;

                // The asset's bounds are mapped into the ad view's own coordinate space.
                // offsetDescendantRectToMyCoords throws IllegalArgumentException for a view
                // outside this subtree; then localOffsetOk stays false and all four localOverflow
                // values log as -1.
                Rect local = new Rect(0, 0, na.view.getWidth(), na.view.getHeight());
                boolean localOffsetOk = false;
                try {
                    nativeAdView.offsetDescendantRectToMyCoords(na.view, local);
                    localOffsetOk = true;
                } catch (IllegalArgumentException ignored) {
                    // not a descendant
                }
                // Same containment test as above, but against 0..width and 0..height of the ad
                // view in its own coordinates, so it does not depend on where the ad sits on
                // screen.
                boolean localOutside = localOffsetOk && !zeroSize
                        && (local.left < 0 || local.top < 0
                        || local.right > nativeAdView.getWidth()
                        || local.bottom > nativeAdView.getHeight());
                int localOver = localOffsetOk ? Math.max(0, -local.left) : -1;
                int localOverTop = localOffsetOk ? Math.max(0, -local.top) : -1;
                int localOverRight = localOffsetOk ? Math.max(0, local.right - nativeAdView.getWidth()) : -1;
                int localOverBottom = localOffsetOk ? Math.max(0, local.bottom - nativeAdView.getHeight()) : -1;

                // The asset's own box is passed through the matrix that transformMatrixToGlobal
                // fills, which folds in scale, rotation and translation of the asset and its
                // ancestors. The result is rounded to whole pixels and then compared with the ad
                // view's screen rectangle.
                RectF mapped = new RectF(0, 0, na.view.getWidth(), na.view.getHeight());
                Matrix globalMatrix = new Matrix();
                na.view.transformMatrixToGlobal(globalMatrix);
                globalMatrix.mapRect(mapped);
                Rect draw = new Rect(
                        Math.round(mapped.left),
                        Math.round(mapped.top),
                        Math.round(mapped.right),
                        Math.round(mapped.bottom));
                int drawOverLeft = Math.max(0, nav.left - draw.left);
                int drawOverTop = Math.max(0, nav.top - draw.top);
                int drawOverRight = Math.max(0, draw.right - nav.right);
                int drawOverBottom = Math.max(0, draw.bottom - nav.bottom);
                boolean drawOutside = !zeroSize
                        && (drawOverLeft > 0 || drawOverTop > 0
                        || drawOverRight > 0 || drawOverBottom > 0);

                // Each helper returns a FIRST_BAD description of the first ancestor that fails to
                // contain the asset, or null if every ancestor walked contains it.
                String parentBad = dumpParentContainment(na.view, nativeAdView, view);
                boolean hasParentBad = parentBad != null;
                String contentBad = dumpContentContainment(na.view, nativeAdView, view);
                boolean hasContentBad = contentBad != null;
                // Window-relative position, logged next to the screen position to show any offset
                // between the window and the screen.
                int[] winP = new int[2];
                na.view.getLocationInWindow(winP);
                Rect inWin = new Rect(winP[0], winP[1], winP[0] + na.view.getWidth(), winP[1] + na.view.getHeight());
                // Position relative to the ad view's top-left corner. right and bottom are
                // measured from the same origin, so asset [140,260,440,360] inside an ad at
                // (40,200) gives rel [100,60,400,160].
                int relLeft = view.left - nav.left;
                int relTop = view.top - nav.top;
                int relRight = view.right - nav.left;
                int relBottom = view.bottom - nav.top;
                // Precedence is zero size, then outside, then clipped, then inside. Parent,
                // content, local and matrix findings never change the verdict; they appear only as
                // separate flags.
                String verdict = zeroSize ? "ZERO_SIZE" : outside ? "OUTSIDE" : clipMismatch ? "CLIPPED_INSIDE" : "INSIDE";

                // The six counters each count registered assets only, each tied to the matching
                // flag computed above.
                if (na.registered && outside) {
                    regOutside++;
                    appendName(regOutsideNames, na.name);
                }
                if (na.registered && zeroSize) {
                    regZero++;
                    appendName(regZeroNames, na.name);
                }
                if (na.registered && clipMismatch) {
                    regClipped++;
                    appendName(regClippedNames, na.name);
                }
                if (na.registered && hasParentBad) {
                    regParent++;
                    appendName(regParentNames, na.name);
                }
                if (na.registered && drawOutside) {
                    regMatrix++;
                    appendName(regMatrixNames, na.name);
                }
                if (na.registered && localOutside) {
                    regLocal++;
                    appendName(regLocalNames, na.name);
                }

                // One line per asset holds every measurement, so a single phase can be diffed
                // against another phase of the same layout.
                Log.i(TAG, "phase=" + phase
                        + " asset=" + na.name
                        + " registered=" + (na.registered ? 1 : 0)
                        + " vis=" + visName
                        + " class=" + na.view.getClass().getSimpleName()
                        + " id=" + safeId(na.view)
                        + " screen=[" + view.left + "," + view.top + "," + view.right + "," + view.bottom + "]"
                        + " rel=[" + relLeft + "," + relTop + "," + relRight + "," + relBottom + "]"
                        + " size=" + view.width() + "x" + view.height()
                        + " measured=" + na.view.getMeasuredWidth() + "x" + na.view.getMeasuredHeight()
                        + " layout(" + na.view.getLeft() + "," + na.view.getTop()
                        + "," + na.view.getRight() + "," + na.view.getBottom() + ")"
                        + " scale=(" + na.view.getScaleX() + "," + na.view.getScaleY() + ")"
                        + " trans=(" + na.view.getTranslationX() + "," + na.view.getTranslationY() + ")"
                        + " globalVisible=" + globalVisibleOk
                        + " gv=[" + global.left + "," + global.top + "," + global.right + "," + global.bottom + "]"
                        + " overflow(L,T,R,B)=(" + overLeft + "," + overTop + "," + overRight + "," + overBottom + ")"
                        + " overflowPx=" + overflowPx
                        + " clip(L,T,R,B)=(" + clipLeft + "," + clipTop + "," + clipRight + "," + clipBottom + ")"
                        + " clipPx=" + clipPx
                        + " clipMismatch=" + (clipMismatch ? 1 : 0)
                        + " local=[" + local.left + "," + local.top + "," + local.right + "," + local.bottom + "]"
                        + " localOverflow=(" + localOver + "," + localOverTop + "," + localOverRight + "," + localOverBottom + ")"
                        + " localOutside=" + (localOutside ? 1 : 0)
                        + " draw=[" + draw.left + "," + draw.top + "," + draw.right + "," + draw.bottom + "]"
                        + " drawOverflow=(" + drawOverLeft + "," + drawOverTop + "," + drawOverRight + "," + drawOverBottom + ")"
                        + " matrixOutside=" + (drawOutside ? 1 : 0)
                        + " parentOverflow=" + (hasParentBad ? 1 : 0)
                        + " contentOverflow=" + (hasContentBad ? 1 : 0)
                        + " win=[" + inWin.left + "," + inWin.top + "," + inWin.right + "," + inWin.bottom + "]"
                        + " verdict=" + verdict);

                // Ancestor walk and text metrics are logged only for registered assets, to keep
                // unregistered decorations from flooding the log.
                if (na.registered) {
                    logAncestorChain(phase, na.name, na.view, nativeAdView, view);
                    logTextMetrics(phase, na.name, na.view);
                }

                // Compares the asset with the window's visible display frame. Any exception is
                // swallowed without a log line, and this check never touches the counters or the
                // result.
                try {
                    Rect windowVisible = new Rect();
                    nativeAdView.getWindowVisibleDisplayFrame(windowVisible);
                    int winOverLeft = Math.max(0, windowVisible.left - view.left);
                    int winOverTop = Math.max(0, windowVisible.top - view.top);
                    int winOverRight = Math.max(0, view.right - windowVisible.right);
                    int winOverBottom = Math.max(0, view.bottom - windowVisible.bottom);
                    boolean winOverflow = !zeroSize && (winOverLeft > 0 || winOverTop > 0
                            || winOverRight > 0 || winOverBottom > 0);
                    if (na.registered && winOverflow) {
                        Log.w(TAG, "phase=" + phase
                                + " SUSPECT_WIN_VISIBLE_OVERFLOW asset=" + na.name
                                + " overflow(L,T,R,B)=(" + winOverLeft + "," + winOverTop
                                + "," + winOverRight + "," + winOverBottom + ")"
                                + " asset=" + view.width() + "x" + view.height()
                                + " winVis=" + windowVisible.width() + "x" + windowVisible.height()
                                + " winVis=[" + windowVisible.left + "," + windowVisible.top
                                + "," + windowVisible.right + "," + windowVisible.bottom + "]");
                        // The ov value is the sum of the four per-side overflows; for instance
                        // 0,0,12,30 gives ov=42.
                        suspects.append("[WIN_VISIBLE ").append(na.name)
                                .append(" ov=").append(winOverLeft + winOverTop + winOverRight + winOverBottom).append("] ");
                    }
                } catch (Throwable ignored) {
                }

                // Parent and content overflow are logged for every asset, but only registered ones
                // add a tag to the suspect summary.
                if (hasParentBad) {
                    Log.w(TAG, "phase=" + phase
                            + " SUSPECT_PARENT_OVERFLOW asset=" + na.name
                            + " registered=" + (na.registered ? 1 : 0) + " " + parentBad);
                    if (na.registered) {
                        suspects.append("[PARENT_OVERFLOW ").append(na.name).append("] ");
                    }
                }
                if (hasContentBad) {
                    Log.w(TAG, "phase=" + phase
                            + " SUSPECT_CONTENT_OVERFLOW asset=" + na.name
                            + " registered=" + (na.registered ? 1 : 0) + " " + contentBad);
                    if (na.registered) {
                        suspects.append("[CONTENT_OVERFLOW ").append(na.name).append("] ");
                    }
                }
                // A clipped registered asset gets a detailed line: per-side clip, visible size and
                // the ancestor containment chain from describeClipChain.
                if (na.registered && clipMismatch) {
                    Log.w(TAG, "phase=" + phase
                            + " SUSPECT_CLIPPED asset=" + na.name
                            + " clip(L,T,R,B)=(" + clipLeft + "," + clipTop + "," + clipRight + "," + clipBottom + ")"
                            + " clipPx=" + clipPx
                            + " screen=" + view.width() + "x" + view.height()
                            + " visible=" + global.width() + "x" + global.height()
                            + " " + describeClipChain(na.view, nativeAdView, view, global));
                    suspects.append("[CLIPPED ").append(na.name).append(" clipPx=").append(clipPx).append("] ");
                }
                if (na.registered && localOutside) {
                    Log.w(TAG, "phase=" + phase
                            + " SUSPECT_LOCAL_OUTSIDE asset=" + na.name
                            + " localOverflow=(" + localOver + "," + localOverTop
                            + "," + localOverRight + "," + localOverBottom + ")");
                    suspects.append("[LOCAL_OUT ").append(na.name).append("] ");
                }
                if (na.registered && drawOutside) {
                    Log.w(TAG, "phase=" + phase
                            + " SUSPECT_MATRIX_OUTSIDE asset=" + na.name
                            + " drawOverflow=(" + drawOverLeft + "," + drawOverTop
                            + "," + drawOverRight + "," + drawOverBottom + ")");
                    suspects.append("[MATRIX_OUT ").append(na.name).append("] ");
                }
                // A registered asset that is INVISIBLE or GONE is flagged, because the SDK still
                // holds a reference to it.
                if (na.registered && visibility != View.VISIBLE) {
                    Log.w(TAG, "phase=" + phase
                            + " SUSPECT_HIDDEN_REGISTERED asset=" + na.name + " vis=" + visName);
                    suspects.append("[HIDDEN_REG ").append(na.name).append("] ");
                }
                // Visible, unregistered views whose label is "Icon" or starts with "Star" or
                // "Store" are noted only as a hint. They add nothing to suspects or counters.
                if (!na.registered && visibility == View.VISIBLE
                        && ("Icon".equals(na.name) || na.name.startsWith("Star")
                        || na.name.startsWith("Store"))) {
                    Log.w(TAG, "phase=" + phase
                            + " NOTE_VISIBLE_UNREGISTERED asset=" + na.name
                            + " (debugger flag only; check setXxxView)");
                }

                // Yellow marks an unregistered asset. Magenta marks a registered one that is
                // outside, zero-size, clipped or has parent overflow. Otherwise green, so local,
                // matrix, content and window findings still draw green.
                int assetColor;
                if (!na.registered) {
                    assetColor = Color.YELLOW;
                } else if (outside || zeroSize || clipMismatch || hasParentBad) {
                    assetColor = Color.MAGENTA;
                } else {
                    assetColor = Color.GREEN;
                }
                // Stores the asset's screen rectangle as it was at this moment; OverlayRect copies
                // it.
                overlayRects.add(new OverlayRect(na.name, view, assetColor, 3f, false));
            }
        }

        // Result precedence: any outside beats any zero size, which beats the four suspect kinds.
        // Content overflow, window overflow and hidden registered assets never change the result.
        String result;
        if (regOutside > 0) {
            result = "FAIL_OUTSIDE";
        } else if (regZero > 0) {
            result = "FAIL_ZERO";
        } else if (regClipped > 0 || regParent > 0 || regLocal > 0 || regMatrix > 0) {
            result = "PASS_GEOM_BUT_SUSPECT";
        } else {
            result = "PASS_GEOM";
        }

        // One-element arrays let the recursive tree walk add to shared totals, since Java passes
        // ints by value.
        int[] totalOutside = {0};
        int[] totalClip = {0};
        // Walks the tree from the ad view itself at depth 0, counting every view, not just the
        // assets.
        dumpViewTree(phase, nativeAdView, nativeAdView, nav, 0, totalOutside, totalClip);
        dumpSdkRegisteredAssets(phase, nativeAdView, nav);
        dumpDisplayMetrics(phase, nativeAdView);

        Log.i(TAG, "SUMMARY layout=" + layoutName
                + " phase=" + phase
                + " registeredOutsideCount=" + regOutside
                + " outsideAssets=" + (regOutside == 0 ? "-" : regOutsideNames.toString())
                + " registeredZeroCount=" + regZero
                + " zeroAssets=" + (regZero == 0 ? "-" : regZeroNames.toString())
                + " clippedRegCount=" + regClipped
                + " clippedAssets=" + (regClipped == 0 ? "-" : regClippedNames.toString())
                + " parentOverflowRegCount=" + regParent
                + " parentOverflowAssets=" + (regParent == 0 ? "-" : regParentNames.toString())
                + " localOutsideRegCount=" + regLocal
                + " localOutsideAssets=" + (regLocal == 0 ? "-" : regLocalNames.toString())
                + " matrixOutsideRegCount=" + regMatrix
                + " matrixOutsideAssets=" + (regMatrix == 0 ? "-" : regMatrixNames.toString())
                + " treeOutsideCount=" + totalOutside[0]
                + " treeClipMismatchCount=" + totalClip[0]
                + " result=" + result);

        if (suspects.length() > 0) {
            Log.w(TAG, "SUSPECT_SUMMARY layout=" + layoutName + " phase=" + phase + " " + suspects.toString().trim());
        } else {
            Log.i(TAG, "SUSPECT_SUMMARY layout=" + layoutName + " phase=" + phase + " none");
        }
        Log.i(TAG, "======== END " + layoutName + " phase=" + phase + " ========");

        // The overlay is attached in the last phase only, after layout has settled. The count
        // shown as outside= in its banner is the sum of four registered counts, not regOutside
        // alone.
        if ("T300".equals(phase)) {
            attachOverlay(nativeAdView, overlayRects, layoutName + " " + result,
                    regOutside + regZero + regClipped + regParent);
        }
    }

    /**
     * Joins names with bare commas: appending "Headline" then "Body" gives "Headline,Body".
     */
    private static void appendName(StringBuilder sb, String name) {
        if (sb.length() > 0) {
            sb.append(',');
        }
        sb.append(name);
    }

    /**
     * Logs density and pixel sizes so pixel values from different devices can be compared.
     */
    private static void dumpDisplayMetrics(String phase, View view) {
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        Log.i(TAG, "phase=" + phase
                + " DISPLAY density=" + dm.density
                + " densityDpi=" + dm.densityDpi
                + " scaledDensity=" + dm.scaledDensity
                + " widthPx=" + dm.widthPixels
                + " heightPx=" + dm.heightPixels
                + " xdpi=" + dm.xdpi
                + " ydpi=" + dm.ydpi);
    }

    /**
     * Reports the window's visible display frame and how far the ad view's screen rectangle
     * extends beyond it on each side. Any throwable becomes a warning line instead of ending the
     * pass.
     */
    private static void dumpWindowFrames(String phase, NativeAdView nativeAdView, Rect nav) {
        try {
            Rect displayFrame = new Rect();
            nativeAdView.getWindowVisibleDisplayFrame(displayFrame);
            int[] winPos = new int[2];
            nativeAdView.getLocationInWindow(winPos);
            Rect navInWindow = new Rect(winPos[0], winPos[1],
                    winPos[0] + nativeAdView.getWidth(), winPos[1] + nativeAdView.getHeight());
            // For example, frame bottom 2200 and ad bottom 2300 give overBottom=100; an ad fully
            // inside gives four zeros.
            int overRight = Math.max(0, nav.right - displayFrame.right);
            int overBottom = Math.max(0, nav.bottom - displayFrame.bottom);
            int overLeft = Math.max(0, displayFrame.left - nav.left);
            int overTop = Math.max(0, displayFrame.top - nav.top);
            Log.i(TAG, "phase=" + phase
                    + " WIN_VISIBLE=[" + displayFrame.left + "," + displayFrame.top
                    + "," + displayFrame.right + "," + displayFrame.bottom + "]"
                    + " size=" + displayFrame.width() + "x" + displayFrame.height()
                    + " navInWindow=[" + navInWindow.left + "," + navInWindow.top
                    + "," + navInWindow.right + "," + navInWindow.bottom + "]"
                    + " navBeyondVisible(L,T,R,B)=(" + overLeft + "," + overTop + "," + overRight + "," + overBottom + ")");
        } catch (Throwable t) {
            Log.w(TAG, "phase=" + phase + " WIN_VISIBLE failed: " + t.getMessage());
        }
    }

    /**
     * Checks the views the ad view itself holds through its getters, independent of the caller's
     * list, so a view registered under the wrong slot still shows up.
     */
    private static void dumpSdkRegisteredAssets(
            String phase,
            NativeAdView nav,
            Rect navRect
    ) {
        // Insertion order is kept, so the ten fixed getters always log first and in this order.
        Map<String, View> map = new LinkedHashMap<>();
        map.put("sdk_headline", nav.getHeadlineView());
        map.put("sdk_body", nav.getBodyView());
        map.put("sdk_cta", nav.getCallToActionView());
        map.put("sdk_icon", nav.getIconView());
        map.put("sdk_image", nav.getImageView());
        map.put("sdk_media", nav.getMediaView());
        map.put("sdk_price", nav.getPriceView());
        map.put("sdk_star", nav.getStarRatingView());
        map.put("sdk_store", nav.getStoreView());
        map.put("sdk_advertiser", nav.getAdvertiserView());
        try {
            // Adds every public no-argument getter named get...View whose return type is a View.
            // Keys are "sdk_" plus the full method name, for example sdk_getHeadlineView. So the
            // containsKey test only skips names this loop already added, and the fixed getters
            // above are listed again under these longer keys. A null result is not added.
            for (Method m : NativeAdView.class.getMethods()) {
                if (m.getParameterTypes().length != 0) {
                    continue;
                }
                Class<?> rt = m.getReturnType();
                if (!View.class.isAssignableFrom(rt)) {
                    continue;
                }
                String mn = m.getName();
                if (!mn.startsWith("get") || !mn.endsWith("View")) {
                    continue;
                }
                String key = "sdk_" + mn;
                if (map.containsKey(key)) {
                    continue;
                }
                Object out = m.invoke(nav);
                if (out instanceof View) {
                    map.put(key, (View) out);
                }
            }
        } catch (Throwable t) {
            // Any failure stops the reflection loop but keeps the entries gathered so far.
            Log.w(TAG, "phase=" + phase + " reflect getters failed: " + t.getMessage());
        }

        int outsideTotal = 0;
        int clippedTotal = 0;
        int contentTotal = 0;
        StringBuilder badNames = new StringBuilder();
        for (Map.Entry<String, View> entry : map.entrySet()) {
            View v = entry.getValue();
            if (v == null) {
                Log.i(TAG, "phase=" + phase + " SDK_ASSET name=" + entry.getKey() + " view=NULL");
                continue;
            }
            int[] loc = new int[2];
            v.getLocationOnScreen(loc);
            Rect vr = new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
            Rect global = new Rect();
            boolean gvOk = v.getGlobalVisibleRect(global);
            int ol = Math.max(0, navRect.left - vr.left);
            int ot = Math.max(0, navRect.top - vr.top);
            int orr = Math.max(0, vr.right - navRect.right);
            int ob = Math.max(0, vr.bottom - navRect.bottom);
            // Zero-size views are not counted as outside. Unlike runInspect, the clip test here
            // ignores visibility and size, and a view with no visible part (gvOk false) counts as
            // not clipped.
            boolean outside = vr.width() > 0 && vr.height() > 0
                    && (ol > 0 || ot > 0 || orr > 0 || ob > 0);
            boolean clipMiss = gvOk && (global.width() < vr.width() || global.height() < vr.height()
                    || global.left > vr.left || global.top > vr.top
                    || global.right < vr.right || global.bottom < vr.bottom);
            String contentBad = dumpContentContainment(v, nav, vr);
            boolean cBad = contentBad != null;
            String visName = v.getVisibility() == View.VISIBLE ? "VISIBLE"
                    : v.getVisibility() == View.INVISIBLE ? "INVISIBLE" : "GONE";

            Log.i(TAG, "phase=" + phase
                    + " SDK_ASSET name=" + entry.getKey()
                    + " id=" + safeId(v)
                    + " class=" + v.getClass().getSimpleName()
                    + " vis=" + visName
                    + " screen=[" + vr.left + "," + vr.top + "," + vr.right + "," + vr.bottom + "]"
                    + " size=" + vr.width() + "x" + vr.height()
                    + " gvOk=" + gvOk
                    + " gv=[" + global.left + "," + global.top + "," + global.right + "," + global.bottom + "]"
                    + " navOverflow=(" + ol + "," + ot + "," + orr + "," + ob + ")"
                    + " outside=" + (outside ? 1 : 0)
                    + " clipped=" + (clipMiss ? 1 : 0)
                    + " contentOverflow=" + (cBad ? 1 : 0));

            if (outside || clipMiss || cBad) {
                Log.w(TAG, "phase=" + phase
                        + " SUSPECT_SDK_ASSET name=" + entry.getKey()
                        + " outside=" + (outside ? 1 : 0)
                        + " clipped=" + (clipMiss ? 1 : 0)
                        + " contentOverflow=" + (cBad ? 1 : 0)
                        + (contentBad == null ? "" : " " + contentBad));
                // Names of SDK views with any problem are comma-joined for the SDK_ASSET_SUMMARY
                // line.
                if (badNames.length() > 0) {
                    badNames.append(',');
                }
                badNames.append(entry.getKey());
            }
            if (outside) {
                outsideTotal++;
            }
            if (clipMiss) {
                clippedTotal++;
            }
            if (cBad) {
                contentTotal++;
            }

            // Only these four fixed keys get ancestor and text detail; the reflection keys never
            // match them.
            if ("sdk_headline".equals(entry.getKey()) || "sdk_cta".equals(entry.getKey())
                    || "sdk_icon".equals(entry.getKey()) || "sdk_media".equals(entry.getKey())) {
                logAncestorChain(phase, entry.getKey(), v, nav, vr);
                logTextMetrics(phase, entry.getKey(), v);
            }
        }
        Log.i(TAG, "phase=" + phase
                + " SDK_ASSET_SUMMARY outside=" + outsideTotal
                + " clipped=" + clippedTotal
                + " contentOverflow=" + contentTotal
                + " bad=" + (badNames.length() == 0 ? "-" : badNames.toString()));
    }

    /**
     * gvDelta gives how far the visible rectangle is inset from the full screen rectangle on each
     * side. For screen [100,500,400,600] and visible [100,500,400,560] it is (0,0,0,40). It also
     * appends the ancestor containment result, or parentContainment=OK.
     */
    private static String describeClipChain(View view, NativeAdView nav, Rect screen, Rect visible) {
        int visLeft = visible.left - screen.left;
        int visTop = visible.top - screen.top;
        int visRight = screen.right - visible.right;
        int visBottom = screen.bottom - visible.bottom;
        String parent = dumpParentContainment(view, nav, screen);
        return "gvDelta(L,T,R,B)=(" + visLeft + "," + visTop + "," + visRight + "," + visBottom + ")"
                + (parent == null ? " parentContainment=OK" : " " + parent);
    }

    /**
     * Walks from the asset's parent upward, including the ad view itself, and stops after it or at
     * a parent that is not a View. Each ancestor's content box is its screen bounds minus padding;
     * a box 500 wide with 16 padding spans 16..484, so an asset starting at 10 gives il=6. Only an
     * ancestor that clips to padding or clips children can be reported, and a non-ViewGroup is
     * treated as clipping to padding. The first such failure is returned.
     */
    private static String dumpContentContainment(View asset, NativeAdView nav, Rect assetScreen) {
        String firstBad = null;
        View current = asset;
        while (current != null && current != nav) {
            ViewParent p = current.getParent();
            if (!(p instanceof View)) {
                break;
            }
            current = (View) p;
            int[] pos = new int[2];
            current.getLocationOnScreen(pos);
            Rect content = new Rect(
                    pos[0] + current.getPaddingLeft(),
                    pos[1] + current.getPaddingTop(),
                    pos[0] + current.getWidth() - current.getPaddingRight(),
                    pos[1] + current.getHeight() - current.getPaddingBottom());
            int il = Math.max(0, content.left - assetScreen.left);
            int it = Math.max(0, content.top - assetScreen.top);
            int ir = Math.max(0, assetScreen.right - content.right);
            int ib = Math.max(0, assetScreen.bottom - content.bottom);
            boolean bad = il > 0 || it > 0 || ir > 0 || ib > 0;
            boolean clipPad = current instanceof ViewGroup
                    ? ((ViewGroup) current).getClipToPadding() : true;
            boolean clipKids = current instanceof ViewGroup
                    ? ((ViewGroup) current).getClipChildren() : false;
            if (bad && (clipPad || clipKids) && firstBad == null) {
                firstBad = "FIRST_BAD=" + safeId(current) + "/" + current.getClass().getSimpleName()
                        + " pad(L,T,R,B)=("
                        + current.getPaddingLeft() + "," + current.getPaddingTop()
                        + "," + current.getPaddingRight() + "," + current.getPaddingBottom() + ")"
                        + " clipToPadding=" + (clipPad ? 1 : 0)
                        + " clipChildren=" + (clipKids ? 1 : 0)
                        + " content=[" + content.left + "," + content.top + "," + content.right + "," + content.bottom + "]"
                        + " contentSize=" + content.width() + "x" + content.height()
                        + " overflow(L,T,R,B)=(" + il + "," + it + "," + ir + "," + ib + ")"
                        + " childScreen=[" + assetScreen.left + "," + assetScreen.top
                        + "," + assetScreen.right + "," + assetScreen.bottom + "]";
            }
        }
        return firstBad;
    }

    /**
     * Same upward walk as the content check, but against full bounds and without regard to clip
     * flags. chain grows with every ancestor visited. FIRST_BAD captures chain as it stands at
     * that point, so it lists ancestors from the asset's parent up to and including the failing
     * one, joined by " <- ".
     */
    private static String dumpParentContainment(View asset, NativeAdView nav, Rect assetScreen) {
        StringBuilder chain = new StringBuilder();
        String firstBad = null;
        View current = asset;
        while (current != null && current != nav) {
            ViewParent p = current.getParent();
            if (!(p instanceof View)) {
                break;
            }
            current = (View) p;
            int[] loc = new int[2];
            current.getLocationOnScreen(loc);
            Rect pr = new Rect(loc[0], loc[1],
                    loc[0] + current.getWidth(), loc[1] + current.getHeight());
            int il = Math.max(0, pr.left - assetScreen.left);
            int it = Math.max(0, pr.top - assetScreen.top);
            int ir = Math.max(0, assetScreen.right - pr.right);
            int ib = Math.max(0, assetScreen.bottom - pr.bottom);
            boolean bad = il > 0 || it > 0 || ir > 0 || ib > 0;
            boolean clip = current instanceof ViewGroup && ((ViewGroup) current).getClipChildren();
            String label = safeId(current) + "/" + current.getClass().getSimpleName()
                    + " size=" + pr.width() + "x" + pr.height()
                    + " clipChildren=" + (clip ? 1 : 0)
                    + " overflow(L,T,R,B)=(" + il + "," + it + "," + ir + "," + ib + ")";
            if (chain.length() > 0) {
                chain.append(" <- ");
            }
            chain.append(label);
            if (bad && firstBad == null) {
                firstBad = "FIRST_BAD=" + label
                        + " childSize=" + assetScreen.width() + "x" + assetScreen.height()
                        + " childScreen=[" + assetScreen.left + "," + assetScreen.top
                        + "," + assetScreen.right + "," + assetScreen.bottom + "]"
                        + " parentScreen=[" + pr.left + "," + pr.top
                        + "," + pr.right + "," + pr.bottom + "]"
                        + " chain={" + chain + "}";
            }
        }
        return firstBad;
    }

    /**
     * Non-TextViews are ignored. Before first layout getLayout is null, so no lines are listed and
     * maxLineW stays 0. Each line records its width, its left and right edges and its ellipsis
     * count.
     */
    private static void logTextMetrics(String phase, String name, View view) {
        if (!(view instanceof TextView)) {
            return;
        }
        TextView tv = (TextView) view;
        Layout layout = tv.getLayout();
        StringBuilder sb = new StringBuilder();
        float maxLineW = 0f;
        if (layout != null) {
            for (int i = 0; i < layout.getLineCount(); i++) {
                float lw = layout.getLineWidth(i);
                maxLineW = Math.max(maxLineW, lw);
                int ell = layout.getEllipsisCount(i);
                if (sb.length() > 0) {
                    sb.append(';');
                }
                sb.append("L").append(i).append("={w=").append(lw)
                        .append(" left=").append(layout.getLineLeft(i))
                        .append(" right=").append(layout.getLineRight(i))
                        .append(" ellipsis=").append(ell).append("}");
            }
        }
        // Newlines are replaced with spaces so the quoted text stays on one log line.
        CharSequence text = tv.getText();
        int textLen = text == null ? 0 : text.length();
        Log.i(TAG, "phase=" + phase
                + " TEXTMETRIC asset=" + name
                + " textLen=" + textLen
                + " text=\"" + (text == null ? "" : text.toString().replace('\n', ' ')) + "\""
                + " viewW=" + tv.getWidth()
                + " pad=(" + tv.getPaddingLeft() + "," + tv.getPaddingRight() + ")"
                + " paintTextSize=" + tv.getTextSize()
                + " maxLineW=" + maxLineW
                + " lineOverflowPx=" + Math.max(0, Math.round(maxLineW) - tv.getWidth())
                + " lines=[" + sb + "]");
        // The widest line is compared with the full view width, padding included, with a
        // half-pixel tolerance. For example, maxLineW=512.3 and viewW=500 warn with overflowPx=12.
        if (layout != null && maxLineW > tv.getWidth() + 0.5f) {
            Log.w(TAG, "phase=" + phase + " SUSPECT_TEXT_OVERFLOW asset=" + name
                    + " maxLineW=" + maxLineW
                    + " viewW=" + tv.getWidth()
                    + " overflowPx=" + Math.round(maxLineW - tv.getWidth()));
        }
    }

    /**
     * Logs every ancestor from the direct parent (d=0) upward. Each line holds screen and padded
     * content boxes, clip flags and both overflow measures. The walk stops after logging the ad
     * view, at a parent that is not a View, or after 21 ancestors (d=0..20).
     */
    private static void logAncestorChain(String phase, String name, View asset, NativeAdView nav, Rect assetScreen) {
        Log.i(TAG, "phase=" + phase + " ANCESTOR_CHAIN asset=" + name
                + " child=[" + assetScreen.left + "," + assetScreen.top
                + "," + assetScreen.right + "," + assetScreen.bottom + "]"
                + " size=" + assetScreen.width() + "x" + assetScreen.height());
        View current = asset;
        int depth = 0;
        while (current != null) {
            ViewParent p = current.getParent();
            if (!(p instanceof View)) {
                break;
            }
            current = (View) p;
            int[] pos = new int[2];
            current.getLocationOnScreen(pos);
            Rect pr = new Rect(pos[0], pos[1], pos[0] + current.getWidth(), pos[1] + current.getHeight());
            Rect content = new Rect(
                    pos[0] + current.getPaddingLeft(),
                    pos[1] + current.getPaddingTop(),
                    pos[0] + current.getWidth() - current.getPaddingRight(),
                    pos[1] + current.getHeight() - current.getPaddingBottom());
            int il = Math.max(0, pr.left - assetScreen.left);
            int it = Math.max(0, pr.top - assetScreen.top);
            int ir = Math.max(0, assetScreen.right - pr.right);
            int ib = Math.max(0, assetScreen.bottom - pr.bottom);
            int layoutIl = Math.max(0, content.left - assetScreen.left);
            int layoutIt = Math.max(0, content.top - assetScreen.top);
            int layoutIr = Math.max(0, assetScreen.right - content.right);
            int layoutIb = Math.max(0, assetScreen.bottom - content.bottom);
            boolean cc = current instanceof ViewGroup && ((ViewGroup) current).getClipChildren();
            // As in the content check, a non-ViewGroup counts as clipping to padding while
            // clipChildren counts as off.
            boolean cp = current instanceof ViewGroup ? ((ViewGroup) current).getClipToPadding() : true;
            Log.i(TAG, "phase=" + phase
                    + " ANCESTOR asset=" + name + " d=" + depth
                    + " id=" + safeId(current)
                    + " class=" + current.getClass().getSimpleName()
                    + " screen=[" + pr.left + "," + pr.top + "," + pr.right + "," + pr.bottom + "]"
                    + " content=[" + content.left + "," + content.top + "," + content.right + "," + content.bottom + "]"
                    + " pad=(" + current.getPaddingLeft() + "," + current.getPaddingTop()
                    + "," + current.getPaddingRight() + "," + current.getPaddingBottom() + ")"
                    + " clipChildren=" + (cc ? 1 : 0)
                    + " clipToPadding=" + (cp ? 1 : 0)
                    + " screenOverflow=(" + il + "," + it + "," + ir + "," + ib + ")"
                    + " contentOverflow=(" + layoutIl + "," + layoutIt + "," + layoutIr + "," + layoutIb + ")"
                    + " trans=(" + current.getTranslationX() + "," + current.getTranslationY() + ")"
                    + " scale=(" + current.getScaleX() + "," + current.getScaleY() + ")");
            if (current == nav) {
                break;
            }
            depth++;
            if (depth > 20) {
                break;
            }
        }
    }

    /**
     * Pre-order recursion over the subtree; recursion depth equals tree depth. The overlay and
     * everything under it are skipped, so a previous T300 overlay never enters the counts. Every
     * view adds to the outside and clip totals, but only the views that pass the filter below are
     * logged.
     */
    private static void dumpViewTree(String phase, NativeAdView nav, View root, Rect nativeNav, int depth, int[] outCount, int[] clipCount) {
        if (root == null) {
            return;
        }
        if (root instanceof BoundsOverlay) {
            return;
        }
        int[] loc = new int[2];
        root.getLocationOnScreen(loc);
        Rect view = new Rect(loc[0], loc[1], loc[0] + root.getWidth(), loc[1] + root.getHeight());
        Rect global = new Rect();
        boolean globalVisibleOk = root.getGlobalVisibleRect(global);
        int overLeft = Math.max(0, nativeNav.left - view.left);
        int overTop = Math.max(0, nativeNav.top - view.top);
        int overRight = Math.max(0, view.right - nativeNav.right);
        int overBottom = Math.max(0, view.bottom - nativeNav.bottom);
        boolean zeroSize = view.width() <= 0 || view.height() <= 0;
        boolean outside = !zeroSize && (overLeft > 0 || overTop > 0 || overRight > 0 || overBottom > 0);
        boolean clipMismatch = !zeroSize && globalVisibleOk && root.getVisibility() == View.VISIBLE && (
                global.width() < view.width() || global.height() < view.height()
                        || global.left > view.left || global.top > view.top
                        || global.right < view.right || global.bottom < view.bottom);
        if (outside) {
            outCount[0]++;
        }
        if (clipMismatch) {
            clipCount[0]++;
        }
        // Walks from this view itself up to, but not including, the ad view, so a MediaView or
        // anything beneath one is always logged.
        boolean inMedia = false;
        View anc = root;
        while (anc != null && anc != nav) {
            if (anc instanceof MediaView) {
                inMedia = true;
                break;
            }
            ViewParent ap = anc.getParent();
            anc = ap instanceof View ? (View) ap : null;
        }
        // Besides problem views, the top three levels and any class whose full name contains "ads"
        // are logged. That includes the ad view itself and SDK classes under an ads package.
        if (outside || clipMismatch || depth <= 2 || inMedia
                || root.getClass().getSimpleName().contains("AdChoices")
                || root.getClass().getSimpleName().contains("Media")
                || root.getClass().getName().contains("ads")) {
            String visName = root.getVisibility() == View.VISIBLE ? "VISIBLE"
                    : root.getVisibility() == View.INVISIBLE ? "INVISIBLE" : "GONE";
            Log.i(TAG, "phase=" + phase
                    + " TREE depth=" + depth
                    + " class=" + root.getClass().getName()
                    + " id=" + safeId(root)
                    + " vis=" + visName
                    + " screen=[" + view.left + "," + view.top + "," + view.right + "," + view.bottom + "]"
                    + " size=" + view.width() + "x" + view.height()
                    + " gvOk=" + globalVisibleOk
                    + " gv=[" + global.left + "," + global.top + "," + global.right + "," + global.bottom + "]"
                    + " overflow(L,T,R,B)=(" + overLeft + "," + overTop + "," + overRight + "," + overBottom + ")"
                    + " outside=" + (outside ? 1 : 0)
                    + " clipMismatch=" + (clipMismatch ? 1 : 0));
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                dumpViewTree(phase, nav, vg.getChildAt(i), nativeNav, depth + 1, outCount, clipCount);
            }
        }
    }

    /**
     * Returns the resource entry name, or NO_ID when the view has no id. When the lookup throws,
     * for example for an id created in code, it falls back to the number.
     */
    private static String safeId(View v) {
        try {
            if (v.getId() == View.NO_ID) {
                return "NO_ID";
            }
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return String.valueOf(v.getId());
        }
    }

    /**
     * Removes earlier overlays, scanning from the end so that removing a child never shifts an
     * index still to be visited. It then adds a full-size overlay as the top child, so repeated
     * inspect calls keep a single overlay.
     */
    private static void attachOverlay(NativeAdView nativeAdView, List<OverlayRect> rects, String tag, int outsideCount) {
        Context ctx = nativeAdView.getContext();
        for (int i = nativeAdView.getChildCount() - 1; i >= 0; i--) {
            View c = nativeAdView.getChildAt(i);
            if (c instanceof BoundsOverlay) {
                nativeAdView.removeViewAt(i);
            }
        }
        BoundsOverlay overlay = new BoundsOverlay(ctx);
        overlay.setData(rects, tag, outsideCount);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        nativeAdView.addView(overlay, lp);
        overlay.bringToFront();
    }

    /**
     * Holds one rectangle to draw. The constructor copies the Rect, so later changes to the
     * caller's object cannot move the drawing.
     */
    private static final class OverlayRect {
        final String label;
        final Rect screenRect;
        final int color;
        final float stroke;
        final boolean isNav;

        OverlayRect(String label, Rect screenRect, int color, float stroke, boolean isNav) {
            this.label = label;
            this.screenRect = new Rect(screenRect);
            this.color = color;
            this.stroke = stroke;
            this.isNav = isNav;
        }
    }

    /**
     * A full-size child view that paints the stored screen rectangles. At each draw it subtracts
     * its own current screen position to turn them into local canvas coordinates.
     */
    private static final class BoundsOverlay extends View {
        private List<OverlayRect> rects = new ArrayList<>();
        private String layoutName = "";
        private int outsideCount;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int[] self = new int[2];

        BoundsOverlay(Context context) {
            super(context);
            // Clears the will-not-draw flag so onDraw is called, and keeps the overlay
            // non-clickable and non-focusable so touches and focus pass to the ad beneath it.
            setWillNotDraw(false);
            setClickable(false);
            setFocusable(false);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(28f);
            textPaint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        }

        /**
         * Keeps the caller's list reference, not a copy, and invalidates to schedule a redraw with
         * the new data.
         */
        void setData(List<OverlayRect> rects, String layoutName, int outsideCount) {
            this.rects = rects;
            this.layoutName = layoutName;
            this.outsideCount = outsideCount;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            getLocationOnScreen(self);
            for (OverlayRect r : rects) {
                float left = r.screenRect.left - self[0];
                float top = r.screenRect.top - self[1];
                float right = r.screenRect.right - self[0];
                float bottom = r.screenRect.bottom - self[1];
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(r.stroke);
                paint.setColor(r.color);
                canvas.drawRect(left, top, right, bottom, paint);
                // The label baseline is at least 24 px from the overlay's top, so rectangles
                // starting above the overlay still show a label: top=-50 draws at 24.
                canvas.drawText(r.label, left + 4f, Math.max(top + 24f, 24f), textPaint);
            }
            paint.setStyle(Paint.Style.FILL);
            // The 48 px top banner is translucent green when the count is zero and translucent red
            // otherwise.
            paint.setColor(outsideCount == 0 ? 0x88008800 : 0x88AA0000);
            canvas.drawRect(0f, 0f, getWidth(), 48f, paint);
            canvas.drawText(layoutName + " outside=" + outsideCount, 12f, 34f, textPaint);
        }
    }

    /**
     * Blocks instantiation; every entry point is static.
     */
    private NativeAdBoundsDebugger() {
    }

    /**
     * Reads only the first line, so "1" followed by more lines still counts. A missing or
     * unreadable file gives false instead of throwing.
     */
    private static boolean fileEqualsOne(String path) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            String line = reader.readLine();
            reader.close();
            return line != null && line.trim().equals("1");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any exception, such as a security error, is treated as the file being absent.
     */
    private static boolean fileExists(String path) {
        try {
            return new File(path).exists();
        } catch (Exception e) {
            return false;
        }
    }
}
