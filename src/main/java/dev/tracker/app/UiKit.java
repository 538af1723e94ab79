/*
 * Builds the app's views in code from a shared palette: a top bar, circular icon buttons, text
 * views and a rounded action style. Sizes go through dp, which scales by display density.
 * configureSystemBars gives a white status bar with dark icons.
 */
package dev.tracker.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Views and colours shared by the screens, which draw their own top bar. */
final class UiKit {
    static final int INK = 0xFF1F2933;
    /**
     * INK at alpha 0x33, which is 51 of 255, or about 20% opacity, used for press feedback.
     */
    static final int RIPPLE = 0x331F2933;
    static final int ACCENT = 0xFF0B6BCB;
    private static final int PRESSED = 0xFF08508F;
    private static final int DISABLED = 0xFF7B8794;
    /**
     * ColorStateList uses the first row that matches, so a disabled view shows its disabled colour
     * even while pressed. The empty last row is the default. Each colour array in actionStyle
     * lines up with these four rows.
     */
    private static final int[][] STATES = {
            {-android.R.attr.state_enabled},
            {android.R.attr.state_checked},
            {android.R.attr.state_pressed},
            {}};

    private UiKit() {
    }

    static void configureSystemBars(Activity activity) {
        activity.getWindow().setStatusBarColor(Color.WHITE);
        // The light-status-bar flag draws dark status icons so they stay visible on the white bar.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** A bar with a back control and the title; callers may add controls after the title. */
    static LinearLayout topBar(Activity activity, String title, View.OnClickListener back) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(activity, 4), dp(activity, 4), dp(activity, 12), dp(activity, 4));
        // The back control is a text arrow. Its content description reuses the platform cancel
        // string, so screen readers announce it.
        TextView backView = text(activity, "←", 22, INK, false);
        backView.setContentDescription(activity.getString(android.R.string.cancel));
        backView.setGravity(Gravity.CENTER);
        // With neither content nor mask, the ripple draws only the press feedback, with no
        // background.
        backView.setBackground(new RippleDrawable(ColorStateList.valueOf(RIPPLE), null, null));
        backView.setOnClickListener(back);
        bar.addView(backView, new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
        // Zero width with weight 1 lets the title take all remaining width, which pushes controls
        // added later by callers to the right end.
        bar.addView(text(activity, title, 20, INK, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return bar;
    }

    /** An icon tinted with tint; filled puts it on an accent circle, else on a plain ripple. */
    static ImageButton iconButton(Context context, int icon, int tint, int ripple, boolean filled) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(icon);
        button.setImageTintList(ColorStateList.valueOf(tint));
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(filled ? ACCENT : Color.TRANSPARENT);
        // The circle is the content layer under the ripple. When filled is false it is
        // transparent, so only the ripple is visible.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(ripple), circle, null));
        // The params are LinearLayout ones at 48 dp square, matching the top bar's container.
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)));
        return button;
    }

    static TextView text(Context context, String value, int sp, int colour, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        // The int overload of setTextSize treats the value as sp.
        view.setTextSize(sp);
        view.setTextColor(colour);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /** Primary: white on accent. Secondary: ink on a light outline. Disabled: grey on both. */
    static void actionStyle(TextView view, boolean primary) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(view.getContext(), 12));
        // Colours follow STATES: disabled, checked, pressed, default. For example, a primary view
        // being pressed shows PRESSED, and a disabled one shows DISABLED.
        shape.setColor(new ColorStateList(STATES, primary
                ? new int[]{DISABLED, PRESSED, PRESSED, ACCENT}
                : new int[]{0xFFF2F4F7, 0xFFDDE7F3, 0xFFDDE7F3, Color.WHITE}));
        if (!primary) shape.setStroke(dp(view.getContext(), 1), DISABLED);
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(RIPPLE), shape, null));
        // Text has just two states, disabled then default; primary text is white in both.
        view.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                primary ? new int[]{Color.WHITE, Color.WHITE} : new int[]{DISABLED, INK}));
        view.setTextSize(16);
        view.setPadding(dp(view.getContext(), 16), 0, dp(view.getContext(), 16), 0);
        view.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    }

    static int dp(Context context, int value) {
        // Rounds to the nearest pixel. At density 2.75, 12 dp becomes 33 px and 1 dp becomes 3 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
