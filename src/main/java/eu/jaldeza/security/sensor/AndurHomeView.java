/*
 * Builds the home screen in code as one vertical column: a header with a settings action, a status
 * card with the protection switch, a permission banner, a help row, the emergency hold button with
 * a timed hint, an emergency panel and an owner status line. Taps leave through the Callbacks
 * interface, while outside code pushes state in through bindStatus, setSwitchSilently,
 * showMissingPermissions, flashHint and the public view fields. The binding flag is shared between
 * those setters and the switch listener, so switch changes made in code are not reported back as
 * user choices. Every size goes through dp() to scale with screen density, and a window insets
 * listener adds the system bar sizes to the base padding.
 */
package eu.jaldeza.security.sensor;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import eu.jaldeza.security.sensor.emergency.EmergencyHoldView;

/**
 * The home screen: a status card, a permission banner, a help row and the emergency hold button.
 * Settings open through one "Settings" action in the header.
 */
public final class AndurHomeView extends LinearLayout {

    /**
     * Every user action on this screen reaches the owner only through these methods; the view
     * itself changes no state beyond its own widgets.
     */
    public interface Callbacks {
        void onProtectionChanged(boolean enabled);
        void onSettings();
        void onFixPermissions();
        void onHelp();
        void onEmergencyMistake();
    }

    /**
     * Fixed status colours for the dot and the switch track; unlike the theme colours read in the
     * constructor, they do not change with resources.
     */
    private static final int GREEN = Color.rgb(0x27, 0x80, 0x5D);
    private static final int AMBER = Color.rgb(0xD0, 0x8A, 0x1E);
    private static final int GREY = Color.rgb(0x9A, 0xA4, 0xA9);
    private static final int RED = Color.rgb(0xC6, 0x28, 0x28);

    private final Callbacks callbacks;

    /**
     * Public so outside code can set text and visibility directly, for example filling and showing
     * the emergency panel or the owner status line, which the constructor leaves empty and hidden.
     */
    public final View statusDot;
    public final TextView statusTitle;
    public final TextView statusDetail;
    public final SwitchMaterial protectionSwitch;
    public final LinearLayout permissionBanner;
    public final TextView permissionText;
    public final LinearLayout helpRow;
    public final EmergencyHoldView holdView;
    public final TextView holdHint;
    /**
     * One shared Runnable instance, so removeCallbacks in flashHint can find and cancel the hide
     * that is already queued.
     */
    private final Runnable hideHint;

    public final LinearLayout emergencyPanel;
    public final TextView emergencyHeadline;
    public final TextView emergencySub;
    public final TextView emergencyAction;
    public final TextView ownerStatus;

    /**
     * Theme colours resolved once in the constructor; they must be set before text() and card()
     * are called, since those helpers take them as arguments.
     */
    private final int background;
    private final int surface;
    private final int border;
    private final int foreground;
    private final int muted;
    private final int accent;

    /** Suppresses the switch callback while the state is pushed from outside (prevents loops). */
    private boolean binding;

    /** Last protection level passed to bindStatus. */
    private ProtectionStatus.Level level = ProtectionStatus.Level.OFF;

    public AndurHomeView(
            Context context,
            String accountName,
            EmergencyHoldView.Listener holdListener,
            Callbacks callbacks
    ) {
        super(context);
        this.callbacks = callbacks;
        background = context.getColor(R.color.valve_background);
        surface = context.getColor(R.color.valve_surface);
        border = context.getColor(R.color.valve_border);
        foreground = context.getColor(R.color.valve_text_primary);
        muted = context.getColor(R.color.valve_text_secondary);
        accent = context.getColor(R.color.valve_accent);

        setOrientation(VERTICAL);
        setBackgroundColor(background);
        setPadding(dp(16), dp(8), dp(16), dp(24));
        // The listener rebuilds padding from the same base values as the line above plus the bar
        // sizes, so the two must be changed together; with density 2 and a 48 px status bar, top
        // padding becomes 16 + 48 = 64 px.
        ViewCompat.setOnApplyWindowInsetsListener(this, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(dp(16) + bars.left, dp(8) + bars.top, dp(16) + bars.right, dp(24) + bars.bottom);
            return insets;
        });

        // Header: brand on the left, the single settings entry point on the right.
        LinearLayout logoRow = new LinearLayout(context);
        logoRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView brand = text("Andur", 20, true, foreground);
        // Zero width with weight 1 lets the brand take all spare width, which pushes the Settings
        // button to the right edge.
        logoRow.addView(brand, new LinearLayout.LayoutParams(0, dp(48), 1f));
        brand.setGravity(Gravity.CENTER_VERTICAL);
        MaterialButton settingsButton = new MaterialButton(
                context,
                null,
                com.google.android.material.R.attr.borderlessButtonStyle
        );
        settingsButton.setText("Settings");
        settingsButton.setAllCaps(false);
        settingsButton.setTextColor(context.getColor(R.color.valve_accent_text));
        settingsButton.setTextSize(15);
        settingsButton.setOnClickListener(v -> callbacks.onSettings());
        logoRow.addView(settingsButton, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)));
        addView(logoRow, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Status card: dot + text, protection switch behind an explicit label.
        LinearLayout card = card(surface, border);
        card.setOrientation(HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setMinimumHeight(dp(88));

        statusDot = new View(context);
        statusDot.setContentDescription("Status");
        // An 8dp square with no background yet; its coloured circle appears only after the first
        // bindStatus call.
        card.addView(statusDot, new LinearLayout.LayoutParams(dp(8), dp(8)));

        LinearLayout statusText = new LinearLayout(context);
        statusText.setOrientation(VERTICAL);
        statusText.setPadding(dp(12), 0, dp(8), 0);
        statusTitle = text("", 18, true, foreground);
        statusTitle.setMaxLines(2);
        statusText.addView(statusTitle);
        statusDetail = text("", 13, false, muted);
        // Reserving two lines keeps the card height steady when the detail text is short or empty.
        statusDetail.setMinLines(2);
        statusText.addView(statusDetail, params(MATCH_PARENT, WRAP_CONTENT, 2, 0));
        // A null or blank account name falls back to the brand name, so the line is never empty.
        TextView accountLine = text(
                accountName == null || accountName.isBlank() ? "Andur" : accountName,
                12,
                true,
                muted
        );
        accountLine.setSingleLine(true);
        accountLine.setEllipsize(TextUtils.TruncateAt.END);
        statusText.addView(accountLine, params(MATCH_PARENT, WRAP_CONTENT, 2, 0));
        card.addView(statusText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        protectionSwitch = new SwitchMaterial(context);
        protectionSwitch.setContentDescription("Protection");
        // White knob; green track when on, grey when off.
        protectionSwitch.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        // The checked state spec comes first because the first matching spec wins; the empty spec
        // matches every state, so placed first it would make the track always grey.
        protectionSwitch.setTrackTintList(new ColorStateList(
                new int[][] { new int[] { android.R.attr.state_checked }, new int[] {} },
                new int[] { GREEN, GREY }
        ));
        // setChecked fires this listener synchronously, so while binding is true a change made in
        // code is swallowed and only real taps reach the callback.
        protectionSwitch.setOnCheckedChangeListener((view, checked) -> {
            if (!binding) {
                callbacks.onProtectionChanged(checked);
            }
        });
        card.addView(protectionSwitch, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)));
        addView(card, params(MATCH_PARENT, WRAP_CONTENT, 8, 0));

        // Permission banner, hidden until something is missing, tappable as a whole.
        permissionBanner = card(surface, border);
        permissionBanner.setOrientation(HORIZONTAL);
        permissionBanner.setGravity(Gravity.CENTER_VERTICAL);
        permissionBanner.setPadding(dp(16), dp(10), dp(8), dp(10));
        permissionText = text("Some permissions are missing", 14, true, foreground);
        permissionBanner.addView(permissionText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        MaterialButton allow = new MaterialButton(context);
        allow.setText("Allow");
        allow.setAllCaps(false);
        allow.setBackgroundTintList(ColorStateList.valueOf(accent));
        allow.setOnClickListener(v -> callbacks.onFixPermissions());
        permissionBanner.addView(allow, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)));
        // The Allow button and a tap anywhere else on the banner lead to the same callback.
        permissionBanner.setOnClickListener(v -> callbacks.onFixPermissions());
        // Stays hidden until showMissingPermissions is called with a count above zero.
        permissionBanner.setVisibility(GONE);
        addView(permissionBanner, params(MATCH_PARENT, WRAP_CONTENT, 10, 0));

        // "Help and guide" row.
        helpRow = card(surface, border);
        helpRow.setOrientation(HORIZONTAL);
        helpRow.setGravity(Gravity.CENTER_VERTICAL);
        helpRow.setPadding(dp(16), 0, dp(16), 0);
        helpRow.setMinimumHeight(dp(52));
        TextView helpIcon = text("?", 15, true, Color.WHITE);
        helpIcon.setGravity(Gravity.CENTER);
        helpIcon.setBackground(round(muted, muted, 12));
        helpRow.addView(helpIcon, new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView helpLabel = text("Help and guide", 15, true, foreground);
        helpLabel.setPadding(dp(12), 0, 0, 0);
        helpRow.addView(helpLabel, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        helpRow.addView(text("\u203A", 20, true, muted));
        helpRow.setClickable(true);
        helpRow.setFocusable(true);
        helpRow.setOnClickListener(v -> callbacks.onHelp());
        addView(helpRow, params(MATCH_PARENT, WRAP_CONTENT, 10, 0));

        // The main, largest control: the emergency button.
        holdView = new EmergencyHoldView(context, holdListener);
        FrameLayout holdFrame = new FrameLayout(context);
        // The 176dp button sits centred in a 184dp-high frame, leaving 4dp above and below it.
        holdFrame.addView(holdView, new FrameLayout.LayoutParams(dp(176), dp(176), Gravity.CENTER));
        addView(holdFrame, params(MATCH_PARENT, dp(184), 26, 0));

        holdHint = text("Hold 1 second to alert the owners", 14, false, muted);
        holdHint.setGravity(Gravity.CENTER);
        holdHint.setVisibility(GONE);
        hideHint = () -> holdHint.setVisibility(GONE);
        addView(holdHint, params(MATCH_PARENT, WRAP_CONTENT, 6, 0));

        // Emergency state panel, hidden until shown from outside; notes that 112 is not notified.
        emergencyPanel = card(surface, border);
        emergencyPanel.setOrientation(VERTICAL);
        emergencyPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        emergencyPanel.setPadding(dp(16), dp(12), dp(16), dp(12));
        emergencyHeadline = text("", 17, true, RED);
        emergencyHeadline.setGravity(Gravity.CENTER);
        emergencyPanel.addView(emergencyHeadline, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        emergencySub = text("", 13, false, foreground);
        emergencySub.setGravity(Gravity.CENTER);
        emergencyPanel.addView(emergencySub, params(MATCH_PARENT, WRAP_CONTENT, 2, 0));
        emergencyAction = text("", 14, true, RED);
        emergencyAction.setGravity(Gravity.CENTER);
        emergencyAction.setMinHeight(dp(48));
        emergencyAction.setClickable(true);
        emergencyAction.setOnClickListener(v -> callbacks.onEmergencyMistake());
        emergencyPanel.addView(emergencyAction, params(MATCH_PARENT, WRAP_CONTENT, 4, 0));
        TextView noCallNote = text("Valve does not notify 112 or a security company", 12, false, muted);
        noCallNote.setGravity(Gravity.CENTER);
        emergencyPanel.addView(noCallNote, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        emergencyPanel.setVisibility(GONE);
        addView(emergencyPanel, params(MATCH_PARENT, WRAP_CONTENT, 8, 0));

        // Owner status line, hidden by default.
        ownerStatus = text("", 14, true, foreground);
        ownerStatus.setGravity(Gravity.CENTER);
        ownerStatus.setVisibility(GONE);
        addView(ownerStatus, params(MATCH_PARENT, WRAP_CONTENT, 6, 0));
    }

    /** Pushes the current situation into the card without re-triggering the switch callback. */
    public void bindStatus(ProtectionStatus.Result status, boolean enabled) {
        // The flag must be set before setChecked and cleared after it; bindStatus also stores the
        // level so level() can report it later.
        binding = true;
        level = status.level();
        protectionSwitch.setChecked(enabled);
        binding = false;

        // A switch expression over the enum must cover every constant, so adding a new Level fails
        // to compile until it gets a colour here.
        int color = switch (status.level()) {
            case ON -> GREEN;
            case DEGRADED -> AMBER;
            case OFF -> GREY;
        };
        // Fill and stroke are equal, so round() adds no border; a 7dp radius on the 8dp square
        // draws the dot as a circle.
        statusDot.setBackground(round(color, color, 7));
        statusTitle.setText(ValveLanguage.text(getContext(), status.title()));
        statusDetail.setText(ValveLanguage.text(getContext(), status.detail()));
    }

    /**
     * Returns OFF until bindStatus has run at least once.
     */
    public ProtectionStatus.Level level() {
        return level;
    }

    /** Sets the switch without notifying the callback. */
    public void setSwitchSilently(boolean enabled) {
        binding = true;
        protectionSwitch.setChecked(enabled);
        binding = false;
    }

    /** Shows the permission banner, or hides it again once everything is granted. */
    public void showMissingPermissions(int missing) {
        // Zero or a negative count hides the banner, but the text is still updated, so it is
        // correct the next time the banner appears.
        permissionBanner.setVisibility(missing > 0 ? VISIBLE : GONE);
        // English wording follows the count: 1 gives "1 permission is missing", 3 gives "3
        // permissions are missing"; the Estonian text embeds the number the same way.
        permissionText.setText(ValveLanguage.estonian(getContext())
                ? "Puudu " + missing + " luba · Andur ei tööta täielikult"
                : missing + (missing == 1 ? " permission is" : " permissions are") + " missing");
    }

    public void flashHint() {
        holdHint.setVisibility(VISIBLE);
        // Each call replaces the pending hide, so a second flash within 2.5 s stays its full time.
        holdHint.removeCallbacks(hideHint);
        // Example: a flash at 0 s and another at 2 s hides the hint at 4.5 s, not at 2.5 s.
        holdHint.postDelayed(hideHint, 2500);
    }

    /**
     * setTextSize with a plain number uses sp units, so sizeSp scales with the user's font size
     * setting.
     */
    private TextView text(String value, int sizeSp, boolean bold, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    private LinearLayout card(int fill, int stroke) {
        LinearLayout card = new LinearLayout(getContext());
        card.setBackground(round(fill, stroke, 16));
        return card;
    }

    /**
     * A border is drawn only when the stroke colour differs from the fill; the help icon passes
     * the same colour twice, so its 24dp square with a 12dp radius becomes a plain filled circle.
     */
    private GradientDrawable round(int fill, int stroke, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        if (stroke != fill) {
            drawable.setStroke(dp(1), stroke);
        }
        return drawable;
    }

    /**
     * Sets vertical margins only; side spacing comes from the column's own padding.
     */
    private LinearLayout.LayoutParams params(int width, int height, int marginTopDp, int marginBottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.topMargin = dp(marginTopDp);
        params.bottomMargin = dp(marginBottomDp);
        return params;
    }

    private int dp(int value) {
        // Converts dp to whole pixels by rounding; at density 2.75, dp(8) is 22 px and dp(16) is
        // 44 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
