/*
 * Keeps one full-screen, transparent dialog per Context, whose single panel holds whichever custom
 * view was set last. getInstance reuses the cached dialog while the theme matches. The with/set
 * methods change the panel and the flags in place and return the same object for chaining. show
 * displays the dialog, resets the panel's position and alpha, then hands the panel to the chosen
 * effect. Two click listeners, one on the screen-wide root and one on the panel, read the cancel
 * flags when the click happens, so flags set after construction still apply.
 */
package com.evvovia.coolme.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A dialog that shows one custom view at a time with an entrance effect. One builder per Context
 * serves that activity's dialogs in turn: each setCustomView replaces the view shown before, and
 * the flags stay as last set.
 * <p>
 * The window fills the screen and is transparent; the custom view sits centered in a panel as wide
 * as the window less a margin.
 * Touching the screen around the panel cancels when isCancelableOnTouchOutside(true), touching
 * the panel itself outside the custom view's own clickable views cancels when
 * setCancelableOnTouchCustomView(true).
 */
public class NiftyDialogBuilder extends Dialog {

    /**
     * Effect length in milliseconds, used until withDuration changes it.
     */
    private static final int DEFAULT_DURATION = 700;
    /**
     * Panel padding and side margin in density-independent pixels; the constructor converts it to
     * pixels.
     */
    private static final int FRAME_PADDING_DP = 16;

    /**
     * Weak keys let an entry drop out once its Context is no longer reachable elsewhere; lookups
     * match keys with the Context's equals.
     */
    private static final Map<Context, WeakReference<NiftyDialogBuilder>> sInstances = new WeakHashMap<>();

    /**
     * The theme as the caller passed it, before resolveTheme, so getInstance can compare it with
     * the caller's next value.
     */
    private final int mTheme;
    private final FrameLayout mPanel;

    /**
     * Null means show plays no effect.
     */
    private Effectstype mEffect;
    private int mDuration = DEFAULT_DURATION;
    /**
     * Read by the root's click listener; isCancelableOnTouchOutside keeps it in step with Dialog's
     * own flag.
     */
    private boolean mCancelableOnTouchOutside = true;
    /**
     * False by default, so clicks on the panel do nothing until
     * setCancelableOnTouchCustomView(true).
     */
    private boolean mCancelableOnTouchCustomView;

    /**
     * @param theme a style resource id, or one of AlertDialog's THEME_* constants (2 is
     *              AlertDialog.THEME_HOLO_DARK); 0 takes the context's default dialog theme.
     */
    public static NiftyDialogBuilder getInstance(Context context, int theme) {
        WeakReference<NiftyDialogBuilder> ref = sInstances.get(context);
        NiftyDialogBuilder builder = ref == null ? null : ref.get();
        // A cleared reference or a different theme builds a fresh dialog, and it replaces the old
        // one in the map. Example: getInstance(ctx, 0) twice gives the same object, and a later
        // getInstance(ctx, 2) gives a new one.
        if (builder == null || builder.mTheme != theme) {
            builder = new NiftyDialogBuilder(context, theme);
            // The builder holds its context, so only a weak reference may sit in the map's value.
            sInstances.put(context, new WeakReference<>(builder));
        }
        return builder;
    }

    private NiftyDialogBuilder(Context context, int theme) {
        // The raw value goes through resolveTheme first, because Dialog wants a style resource
        // rather than an AlertDialog constant.
        super(context, resolveTheme(theme));
        mTheme = theme;
        // Must come before setContentView, which installs the window's decor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // getContext() returns the themed context, so views made from it pick up the dialog theme.
        Context ctx = getContext();
        FrameLayout root = new FrameLayout(ctx);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCancelableOnTouchOutside) {
                    cancel();
                }
            }
        });

        mPanel = new FrameLayout(ctx);
        // Example: at density 2.0, 16 dp becomes 32 pixels, used both as the panel's padding and
        // as its side margins; the cast drops any fraction.
        int padding = (int) (FRAME_PADDING_DP * ctx.getResources().getDisplayMetrics().density);
        mPanel.setPadding(padding, padding, padding, padding);
        mPanel.setBackgroundColor(Color.WHITE);
        // Always clickable, so touches on the custom view never reach the root behind it.
        mPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCancelableOnTouchCustomView) {
                    cancel();
                }
            }
        });
        // The panel takes the window's width less a margin, so the custom views that fill their
        // parent get room for their labels.
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        panelParams.leftMargin = padding;
        panelParams.rightMargin = padding;
        // With Gravity.CENTER and WRAP_CONTENT height, the panel sits vertically centred in the
        // full-height root.
        root.addView(mPanel, panelParams);

        setContentView(root);
        Window window = getWindow();
        // A transparent background and a MATCH_PARENT layout make the root cover the whole screen,
        // so taps around the panel reach the root's listener.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Maps AlertDialog's THEME_* constants to the matching platform dialog styles. Any other
     * value, including 0, passes through unchanged as a style id, and Dialog treats 0 as the
     * context's default.
     */
    private static int resolveTheme(int theme) {
        switch (theme) {
            case AlertDialog.THEME_TRADITIONAL:
                return android.R.style.Theme_Dialog;
            case AlertDialog.THEME_HOLO_DARK:
                return android.R.style.Theme_Holo_Dialog;
            case AlertDialog.THEME_HOLO_LIGHT:
                return android.R.style.Theme_Holo_Light_Dialog;
            case AlertDialog.THEME_DEVICE_DEFAULT_DARK:
                return android.R.style.Theme_DeviceDefault_Dialog;
            case AlertDialog.THEME_DEVICE_DEFAULT_LIGHT:
                return android.R.style.Theme_DeviceDefault_Light_Dialog;
            default:
                return theme;
        }
    }

    public NiftyDialogBuilder withEffect(Effectstype effect) {
        mEffect = effect;
        return this;
    }

    /**
     * @param duration the effect's length in milliseconds
     */
    public NiftyDialogBuilder withDuration(int duration) {
        mDuration = duration;
        return this;
    }

    /**
     * Replaces whatever custom view was shown before.
     */
    public NiftyDialogBuilder setCustomView(View view) {
        // Clears the panel first, so only one custom view is ever shown.
        mPanel.removeAllViews();
        // A view can have only one parent, so it is detached from any earlier parent, including
        // this panel, before it is added.
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        mPanel.addView(view);
        return this;
    }

    public NiftyDialogBuilder isCancelableOnTouchOutside(boolean cancelable) {
        mCancelableOnTouchOutside = cancelable;
        // Also sets Dialog's own flag, which covers touches outside the window; because the window
        // fills the screen, the root's listener handles the taps around the panel.
        setCanceledOnTouchOutside(cancelable);
        return this;
    }

    /**
     * Drops the panel's frame (its background and padding), so the custom view alone is what shows.
     */
    public NiftyDialogBuilder setOnlyCustomView() {
        // No method restores the white background or the padding, and the cached instance keeps
        // this look for later dialogs of the same Context.
        mPanel.setBackgroundColor(Color.TRANSPARENT);
        mPanel.setPadding(0, 0, 0, 0);
        return this;
    }

    public NiftyDialogBuilder setCancelableOnTouchCustomView(boolean cancelable) {
        mCancelableOnTouchCustomView = cancelable;
        return this;
    }

    /**
     * Shows the dialog, or keeps it showing with its new custom view, and plays the effect.
     */
    @Override
    public void show() {
        // Calling show on a dialog that is already showing leaves it up, so this also refreshes it
        // after setCustomView.
        super.show();
        // Stops any running animation and restores translationX and alpha, so an earlier effect,
        // whether finished or cut short, does not carry over.
        mPanel.animate().cancel();
        mPanel.setTranslationX(0f);
        mPanel.setAlpha(1f);
        if (mEffect != null) {
            // The effect gets the panel and the duration; with no effect the panel simply appears.
            mEffect.start(mPanel, mDuration);
        }
    }
}
