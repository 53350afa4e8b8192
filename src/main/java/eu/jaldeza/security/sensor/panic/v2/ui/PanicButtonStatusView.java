/*
 * Builds a vertical card from a PanicButtonUiState that shows the connection status, the button's
 * name and battery, its queue counts and a row of action buttons. Each render call clears all
 * children and rebuilds them, so the owner pushes a fresh state whenever something changes. Clicks
 * do not reach the Listener directly: they go through the nested ActionController. Removal passes
 * a two-step gate in that controller, armed by the Remove click and settled by the confirmation
 * dialog. The static helpers labelsFor and isConnectedReady derive queue labels and readiness from
 * the state alone, and displayQueueLabel later swaps their fixed prefixes for ValveLanguage text.
 */
package eu.jaldeza.security.sensor.panic.v2.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.jaldeza.security.sensor.ValveLanguage;

import java.util.ArrayList;
import java.util.List;

/**
 * Compact emergency-button status and settings panel.
 *
 * <p>The view renders only presentation-safe state supplied by its owner. It does not talk to BLE,
 * scanner, or queue APIs directly; those integrations stay outside the view. The light palette is
 * kept as fixed presentation constants.</p>
 */
public final class PanicButtonStatusView extends LinearLayout {

    /**
     * Colours are ARGB ints with alpha 0xFF, so all are opaque; ACCENT marks exhausted-queue
     * labels and HEALTHY the status line when isConnectedReady holds.
     */
    private static final int SURFACE = 0xFFFFFFFF;
    private static final int INK = 0xFF192730;
    private static final int MUTED = 0xFF637077;
    private static final int ACCENT = 0xFFE65B36;
    private static final int HEALTHY = 0xFF1D7E5F;
    private static final int BORDER = 0xFFCDD7DA;

    public interface Listener {
        void onPair();

        void onRetry();

        void onRemove();
    }

    /**
     * Starts with no listener, so clicks before setListener do nothing; this one controller
     * outlives render calls, so an armed removal survives a re-render.
     */
    private final ActionController actions = new ActionController(null);

    /**
     * Only styles the container; it has no children until render is first called.
     */
    public PanicButtonStatusView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(dp(16), dp(14), dp(16), dp(14));
        setBackground(background(SURFACE, BORDER));
    }

    public void setListener(Listener listener) {
        actions.setListener(listener);
    }

    public void render(PanicButtonUiState state) {
        removeAllViews();
        // A null state becomes a disconnected default with battery -1 and provisioningRequired
        // true: "Disconnected", no identity row, no queue labels, the provisioning note, Pair and
        // a disabled Retry, and no Remove.
        PanicButtonUiState display = state != null ? state
                : new PanicButtonUiState(PanicButtonUiState.Connection.DISCONNECTED, "", -1, 0, 0, 0, true, false, false, false);

        TextView title = label(ValveLanguage.text(getContext(), "EMERGENCY BUTTON"), 11, true, MUTED);
        title.setLetterSpacing(0.08f);
        addView(title, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView status = label(ValveLanguage.text(getContext(), connectionLabel(display)), 17, true,
                isConnectedReady(display) ? HEALTHY : INK);
        LayoutParams statusParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dp(5);
        addView(status, statusParams);

        if (display.name() != null && !display.name().isBlank()) {
            // A battery of -1 means unknown and is left off; for example, name "Hall" with 80
            // gives "Hall · 80%".
            String identity = display.batteryPercent() >= 0
                    ? display.name() + " · " + display.batteryPercent() + "%" : display.name();
            TextView identityView = label(identity, 14, false, MUTED);
            LayoutParams identityParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            identityParams.topMargin = dp(2);
            addView(identityView, identityParams);
        }

        for (String queueLabel : labelsFor(display)) {
            TextView queue = label(displayQueueLabel(queueLabel), 14, true,
                    queueLabel.startsWith("Exhausted") ? ACCENT : MUTED);
            LayoutParams queueParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            queueParams.topMargin = dp(8);
            addView(queue, queueParams);
        }

        if (display.provisioningRequired()) {
            TextView provisioning = label(ValveLanguage.text(getContext(), "Provisioning required"), 13, false, MUTED);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(8);
            addView(provisioning, params);
        }

        LinearLayout actionRow = new LinearLayout(getContext());
        actionRow.setOrientation(HORIZONTAL);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = dp(12);
        addView(actionRow, rowParams);

        // Shows "Pair" while provisioning is required and "Add" otherwise; both call onPair.
        TextView pair = button(ValveLanguage.text(getContext(), display.provisioningRequired() ? "Pair" : "Add"));
        pair.setOnClickListener(v -> actions.pair());
        // Zero width with weight 1 makes the two or three buttons share the row evenly.
        actionRow.addView(pair, new LayoutParams(0, dp(44), 1));

        TextView retry = button(ValveLanguage.text(getContext(), "Retry"));
        // Delivered entries alone do not enable Retry; a disabled Retry is dimmed to 45% opacity.
        boolean retryable = display.pendingCount() > 0 || display.exhaustedCount() > 0;
        retry.setEnabled(retryable);
        retry.setAlpha(retryable ? 1f : .45f);
        LayoutParams retryParams = new LayoutParams(0, dp(44), 1);
        retryParams.leftMargin = dp(8);
        retry.setOnClickListener(v -> actions.retry());
        actionRow.addView(retry, retryParams);

        if (!display.provisioningRequired()) {
            TextView remove = button(ValveLanguage.text(getContext(), "Remove"));
            LayoutParams removeParams = new LayoutParams(0, dp(44), 1);
            removeParams.leftMargin = dp(8);
            remove.setOnClickListener(v -> {
                // Arm the removal gate before showing the confirmation dialog.
                actions.requestRemove();
                // Cancel, Confirm and dismissing the dialog all call confirmRemove; because the
                // first call disarms the gate, any later call is a no-op and onRemove runs at most
                // once per Remove click.
                new AlertDialog.Builder(getContext())
                        .setTitle(ValveLanguage.text(getContext(), "Remove panic button?"))
                        .setMessage(ValveLanguage.text(getContext(), "Remove this button? Alerts from it will stop."))
                        .setNegativeButton(ValveLanguage.text(getContext(), "Cancel"), (dialog, which) -> actions.confirmRemove(false))
                        .setPositiveButton(ValveLanguage.text(getContext(), "Confirm remove"), (dialog, which) -> actions.confirmRemove(true))
                        .setOnCancelListener(dialog -> actions.confirmRemove(false))
                        .show();
            });
            actionRow.addView(remove, removeParams);
        }
    }

    /**
     * Lets the owner settle a removal without the dialog; it has an effect only after a Remove
     * click has armed the gate.
     */
    public void confirmRemove(boolean accepted) {
        actions.confirmRemove(accepted);
    }

    private String connectionLabel(PanicButtonUiState display) {
        if (isConnectedReady(display)) {
            return "Connected";
        }
        // A CONNECTED state missing any of the three BLE flags lands here and reads
        // "Disconnected"; for example, CONNECTED with mtuNegotiated false.
        return switch (display.connection()) {
            case SCANNING -> "Scanning";
            case PAIRING -> "Pairing";
            case CONNECTED, DISCONNECTED -> "Disconnected";
        };
    }

    private String displayQueueLabel(String queueLabel) {
        if (queueLabel.startsWith("Pending · ")) {
            // The cut lengths match the prefixes: "Pending · " is 7+3=10 characters and "Exhausted
            // · " is 9+3=12, so "Pending · 3" becomes the translated "Pending" followed by " · 3".
            return ValveLanguage.text(getContext(), "Pending") + " · " + queueLabel.substring(10);
        }
        if (queueLabel.startsWith("Exhausted · ")) {
            return ValveLanguage.text(getContext(), "Exhausted") + " · " + queueLabel.substring(12);
        }
        return ValveLanguage.text(getContext(), queueLabel);
    }

    /**
     * Labels come in the order Pending, Delivered, Exhausted, with zero counts skipped; a null
     * state gives an empty list, and the result from List.copyOf cannot be modified.
     */
    public static java.util.List<String> labelsFor(PanicButtonUiState state) {
        List<String> labels = new ArrayList<>();
        if (state == null) {
            return labels;
        }
        if (state.pendingCount() > 0) {
            labels.add("Pending · " + state.pendingCount());
        }
        if (state.deliveredCount() > 0) {
            labels.add("Delivered");
        }
        if (state.exhaustedCount() > 0) {
            labels.add("Exhausted · " + state.exhaustedCount());
        }
        return List.copyOf(labels);
    }

    /**
     * All four conditions must hold; a null state is never ready.
     */
    public static boolean isConnectedReady(PanicButtonUiState state) {
        return state != null && state.connection() == PanicButtonUiState.Connection.CONNECTED
                && state.bleConnected() && state.mtuNegotiated() && state.notificationsSubscribed();
    }

    private TextView label(String text, int sp, boolean bold, int color) {
        TextView view = new TextView(getContext());
        view.setText(text);
        // The single-argument setTextSize takes scaled pixels (sp); turning off font padding keeps
        // the dp margins as the visible gaps.
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        view.setIncludeFontPadding(false);
        return view;
    }

    private TextView button(String text) {
        TextView view = label(text, 14, true, INK);
        view.setGravity(Gravity.CENTER);
        // The light fill sets buttons apart from the white card surface.
        view.setBackground(background(0xFFF4F7F6, BORDER));
        view.setClickable(true);
        view.setFocusable(true);
        return view;
    }

    private GradientDrawable background(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        // Card and buttons share this shape: 4dp corners and a 1dp border.
        drawable.setCornerRadius(dp(4));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private int dp(int value) {
        // Converts dp to pixels using the screen density and rounds; for example, at density 1.5,
        // dp(5) is 7.5, which rounds to 8.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Interaction state machine for the panel's action buttons.
     *
     * <p>Removal only reaches the listener after {@link #requestRemove()} is followed by
     * {@link #confirmRemove(boolean)} with an affirmative answer. Cancelling clears the pending gate
     * and does not invoke the listener.</p>
     */
    public static final class ActionController {

        private Listener listener;
        /**
         * True from a Remove click until the next confirmRemove call.
         */
        private boolean removePending;

        public ActionController(Listener listener) {
            this.listener = listener;
        }

        private void setListener(Listener listener) {
            this.listener = listener;
        }

        public void pair() {
            if (listener != null) {
                listener.onPair();
            }
        }

        public void retry() {
            if (listener != null) {
                listener.onRetry();
            }
        }

        public void requestRemove() {
            // Repeated requests keep the gate armed; they do not queue more removals.
            removePending = true;
        }

        public void confirmRemove(boolean accepted) {
            // Confirmations without a preceding removal request are ignored.
            if (!removePending) {
                return;
            }
            // The gate is cleared before the listener runs, so an accept, a decline, or an accept
            // with no listener each use up the request.
            removePending = false;
            if (accepted && listener != null) {
                listener.onRemove();
            }
        }
    }
}
