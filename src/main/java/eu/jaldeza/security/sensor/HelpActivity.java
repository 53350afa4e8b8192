/*
 * Shows the help guide as a scrollable page built in code from a fixed list of titled topics in
 * Estonian or English. topics picks the list by a language flag; build reads the current language,
 * adds a back button and a heading, then one bordered card per topic, and wraps the column in a
 * ScrollView. onCreate uses the result as the activity's whole content, passing finish as the back
 * action. build needs only a Context and a Runnable, so it does not depend on running inside this
 * activity.
 */
package eu.jaldeza.security.sensor;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;

import java.util.List;

/**
 * "Help and guide" destination: a scrollable guide with static text in Estonian or English.
 */
public final class HelpActivity extends AppCompatActivity {

    /** One guide section: a title and its text. */
    public record Topic(String title, String body) {}

    /**
     * Both branches return unmodifiable lists with the same seven topics in the same order, so a
     * change to one language needs a matching change in the other.
     */
    public static List<Topic> topics(boolean estonian) {
        if (estonian) {
            return List.of(
                    new Topic("Mis on Andur?",
                            "Andur muudab selle telefoni valvuriks. Ta kuulab ebatavalisi helisid ja jälgib "
                                    + "kaameraga liikumist. Häire korral saavad Valve rakendusega omanikud kohe "
                                    + "teate koos foto ja asukohaga."),
                    new Topic("Kaitse sisse ja välja",
                            "Avalehe ülemises reas on üks lüliti. Roheline täpp: kaitse on sees ja Andur on "
                                    + "Valvega ühenduses. Kollane täpp: kaitse on sees, aga midagi vajab "
                                    + "tähelepanu (näiteks ühendus puudub). Hall täpp: kaitse on väljas ja "
                                    + "häireid ei saadeta."),
                    new Topic("Hädaabi nupp",
                            "Punane HÄDAABI nupp saadab omanikele hädaabiteate. Hoia nuppu üks sekund, kuni "
                                    + "ring täitub. Lühike puudutus ei saada midagi. Teade läheb ainult Valve "
                                    + "omanikele, mitte 112-le. Kui vajutasid kogemata, vali „See oli eksitus“."),
                    new Topic("Load ja miks neid vaja on",
                            "Kaamera: liikumine ja fotod. Mikrofon: helid. Teavitused: näitab, et kaitse "
                                    + "töötab. Läheduses olevad seadmed: Bluetoothi häired. Täpne asukoht: "
                                    + "GPS-asukoht hädaabiteates. Akupiiranguteta töö: Andur ei jää ekraani "
                                    + "kustudes seisma. Kõik load küsitakse rakenduses ühe puudutusega."),
                    new Topic("Uuendamine",
                            "Ava Seaded → Uuenda Andurit. Andur laadib uue versiooni alla ja Android küsib "
                                    + "paigaldamise kinnitust."),
                    new Topic("Testhäire",
                            "Ava Seaded → Saada testhäire. Kontrolli, et omaniku telefon sai teate."),
                    new Topic("Paigutus ja aku",
                            "Hoia telefon laadijas. Aseta see nii, et kaamera näeb valvatavat ala, eemal "
                                    + "otsesest päikesest ja kütteseadmetest. Akna taga vali seadetes „Akna taga“."));
        }
        // Any language other than Estonian gets the English guide.
        return List.of(
                new Topic("What is Andur?",
                        "Andur turns this phone into a guard. It listens for unusual sounds and watches "
                                + "for movement with the camera. When something happens, the owners get an "
                                + "alarm in the Valve app with a photo and location."),
                new Topic("Protection on and off",
                        "The top row of the home screen has one switch. Green dot: protection is on and "
                                + "Andur is connected to Valve. Amber dot: protection is on but something "
                                + "needs attention (for example no connection). Grey dot: protection is off "
                                + "and no alarms are sent."),
                new Topic("Emergency button",
                        "The red EMERGENCY button sends an emergency alert to the owners. Hold it for "
                                + "one second until the ring fills. A short tap sends nothing. The alert "
                                + "goes only to the Valve owners, not to 112. If you pressed it by "
                                + "mistake, choose “This was a mistake”."),
                new Topic("Permissions and why",
                        "Camera: movement and photos. Microphone: sounds. Notifications: shows that "
                                + "protection is running. Nearby devices: Bluetooth alerts. Precise "
                                + "location: GPS position in emergency alerts. No battery limits: Andur "
                                + "keeps running with the screen off. Every permission is asked inside "
                                + "the app with one tap."),
                new Topic("Updating",
                        "Open Settings → Update Andur. Andur downloads the new version and Android asks "
                                + "you to confirm the install."),
                new Topic("Test alarm",
                        "Open Settings → Send test alarm. Check that the owner phone received it."),
                new Topic("Placement and battery",
                        "Keep the phone plugged in. Point the camera at the area you want to protect, "
                                + "away from direct sunlight and heaters. Behind glass, choose "
                                + "“Behind a window” in settings."));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish is the back action, so the in-page Back button closes this activity.
        setContentView(build(this, this::finish));
    }

    /** Builds the full guide in the current language; onBack runs when Back is tapped. */
    public static ScrollView build(Context context, Runnable onBack) {
        // The language is read once when building; the views keep that text even if the language
        // setting changes later.
        boolean estonian = ValveLanguage.estonian(context);
        // All pixel sizes below are dp values multiplied by this density and rounded, for example
        // 20dp at density 3 gives 60 px of side padding.
        float d = context.getResources().getDisplayMetrics().density;
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(20 * d);
        column.setPadding(pad, Math.round(12 * d), pad, Math.round(32 * d));
        column.setBackgroundColor(context.getColor(R.color.valve_background));
        // The listener rebuilds padding from the same base values as the line above plus the
        // system bar sizes, so both places must change together.
        ViewCompat.setOnApplyWindowInsetsListener(column, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(pad + bars.left, Math.round(12 * d) + bars.top, pad + bars.right, Math.round(32 * d) + bars.bottom);
            return insets;
        });

        MaterialButton back = new MaterialButton(
                context, null, com.google.android.material.R.attr.borderlessButtonStyle);
        back.setText(estonian ? "‹  Tagasi" : "‹  Back");
        back.setAllCaps(false);
        back.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        back.setTextColor(context.getColor(R.color.valve_accent_text));
        // Runs the caller's Runnable rather than the system back gesture, so the caller decides
        // what leaving means.
        back.setOnClickListener(v -> onBack.run());
        column.addView(back, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(48 * d)));

        TextView intro = new TextView(context);
        intro.setText(estonian ? "Abi ja juhend" : "Help and guide");
        intro.setTextSize(28);
        intro.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        intro.setTextColor(context.getColor(R.color.valve_text_primary));
        column.addView(intro);

        // Each topic becomes a card of its own: a bold title, then the body text below it.
        for (Topic topic : topics(estonian)) {
            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            int cardPad = Math.round(16 * d);
            card.setPadding(cardPad, cardPad, cardPad, cardPad);
            // A new drawable is made per card, because one Drawable instance can serve only one
            // view as its callback.
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(context.getColor(R.color.valve_surface));
            shape.setCornerRadius(16 * d);
            // The border is one dp rounded to pixels: density 1.5 gives 2 px, density 1 gives 1
            // px.
            shape.setStroke(Math.round(d), context.getColor(R.color.valve_border));
            card.setBackground(shape);

            TextView title = new TextView(context);
            title.setText(topic.title());
            title.setTextSize(17);
            title.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
            title.setTextColor(context.getColor(R.color.valve_text_primary));
            card.addView(title);

            TextView body = new TextView(context);
            body.setText(topic.body());
            body.setTextSize(15);
            // No extra spacing is added, but a multiplier of 1.15 opens the body lines a little
            // for easier reading.
            body.setLineSpacing(0, 1.15f);
            body.setTextColor(context.getColor(R.color.valve_text_secondary));
            body.setPadding(0, Math.round(6 * d), 0, 0);
            card.addView(body);

            LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The margin sits only above each card, so the first card is spaced from the heading
            // and each later card from the one before.
            spacing.topMargin = Math.round(12 * d);
            column.addView(card, spacing);
        }

        ScrollView scroll = new ScrollView(context);
        // Filling the viewport stretches the column to at least the screen height, so a short
        // guide still has the background colour to the bottom.
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(context.getColor(R.color.valve_background));
        // A ScrollView holds only one direct child, so the whole guide lives inside the single
        // column.
        scroll.addView(column);
        return scroll;
    }
}
