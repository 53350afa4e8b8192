/*
 * Builds an update-status dialog entirely in code: a vertical root holding a row with a spinner
 * and a status text, followed by a right-aligned borderless close button. Callers construct it
 * with an Activity, call show, and then pass state names to update, which maps each name to a
 * fixed Estonian message and shows or hides the spinner. All sizes come from one density-scaled
 * padding value, so the layout scales with screen density.
 */
package eu.jaldeza.security.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Update progress dialog built in code, with a status line, a spinner
 * and a single close button.
 */
public final class UpdateProgressDialog {
    private final TextView status;
    private final ProgressBar progress;
    private final AlertDialog dialog;

    public UpdateProgressDialog(Activity activity) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout content = new LinearLayout(activity);
        content.setGravity(Gravity.CENTER_VERTICAL);
        // Converts 24dp to pixels; at density 2.0 this gives padding 48 and spacing 24, so the
        // spinner box is 72 by 48 and the close button's minimum height is 96.
        int padding = Math.round(24f * activity.getResources().getDisplayMetrics().density);
        int spacing = padding / 2;
        root.setPadding(padding, padding, padding, spacing);
        root.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progress = new ProgressBar(activity);
        content.addView(progress, new LinearLayout.LayoutParams(padding + spacing, padding));

        status = new TextView(activity);
        status.setTextSize(16f);
        status.setText("Otsime uuendusi…");
        // Width 0 with weight 1 lets the status text take all horizontal space left after the
        // spinner, so long messages wrap instead of pushing the spinner out of the row.
        LinearLayout.LayoutParams statusLayout = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        status.setPadding(0, 0, 0, spacing);
        progress.setPadding(0, 0, spacing, 0);
        content.addView(status, statusLayout);

        dialog = new AlertDialog.Builder(activity)
                .setTitle("Rakenduse uuendus")
                .setView(root)
                .create();

        // The button is created after the dialog because its click listener reads the final dialog
        // field, which must already be assigned. It is added to root after create, which still
        // works because root is the same view already passed to setView.
        Button close = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        close.setText("Sulge");
        close.setAllCaps(false);
        close.setMinHeight(padding * 2);
        close.setOnClickListener(v -> dialog.dismiss());
        LinearLayout.LayoutParams closeLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeLayout.gravity = Gravity.END;
        root.addView(close, closeLayout);
    }

    public void show() {
        dialog.show();
    }

    /**
     * Any state name not listed, including unexpected spellings, falls through to the failure
     * message. A null stateName throws NullPointerException from the string switch.
     */
    public void update(String stateName, boolean terminal) {
        String message;
        switch (stateName) {
            case "CHECKING":
            case "BUSY":
                message = "Otsime uuendusi…";
                break;
            case "DOWNLOADING":
                message = "Laadime uuendust alla…";
                break;
            case "READY":
                message = "Uuendus on valmis.";
                break;
            case "INSTALL_PROMPTED":
                message = "Kinnita paigaldamine Androidi aknas.";
                break;
            case "ACTION_REQUIRED":
                message = "Luba Androidi seadetes sellest rakendusest paigaldada.";
                break;
            case "UP_TO_DATE":
                message = "Sul on uusim versioon.";
                break;
            default:
                message = "Uuendamine ebaõnnestus. Proovi uuesti.";
                break;
        }
        status.setText(message);
        // The terminal flag is independent of the message, so for example READY with terminal
        // false keeps the spinner visible.
        progress.setVisibility(terminal ? View.GONE : View.VISIBLE);
    }
}
