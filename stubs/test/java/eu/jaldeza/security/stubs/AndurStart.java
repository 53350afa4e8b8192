/* Starts Andur in its host here, Robolectric, as a phone's launcher would: the keystore stand-in and the
 * Valve stand-in are put in place, MainActivity opens through the manifest's launcher entry, the texts on
 * its first screen are printed and the screen is written to target/andur-start.png. Robolectric draws no
 * pixels on this host, so the picture is painted here with Java2D from the laid-out views: each view's
 * solid background and each text in its own colour and size. Run: mvn -B test -Dtest=AndurStart */
package eu.jaldeza.security.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndurStart {
    @Test public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        try (ValveStandIn server = ValveStandIn.start()) {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            BufferedImage image = new BufferedImage(root.getWidth(), root.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D canvas = image.createGraphics();
            System.out.println("Andur started: " + activity.getClass().getSimpleName());
            paint(root, canvas);
            File png = new File("target/andur-start.png");
            ImageIO.write(image, "png", png);
            System.out.println("Screen written to " + png.getAbsolutePath());
        }
    }

    private static void paint(View view, Graphics2D canvas) {
        if (!view.isShown()) return;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        Drawable background = view.getBackground();
        Integer fill = view.getBackgroundTintList() != null ? Integer.valueOf(view.getBackgroundTintList()
                        .getColorForState(view.getDrawableState(), 0))
                : background instanceof ColorDrawable c ? Integer.valueOf(c.getColor())
                : background instanceof GradientDrawable g && g.getColor() != null ? Integer.valueOf(g.getColor().getDefaultColor())
                : null;
        if (fill != null) {
            canvas.setColor(new Color(fill, true));
            canvas.fillRect(at[0], at[1], view.getWidth(), view.getHeight());
        }
        if (view instanceof TextView text && (text.getText().length() > 0 || text.getHint() != null)) {
            boolean hint = text.getText().length() == 0;
            String value = (hint ? text.getHint() : text.getText()).toString();
            System.out.println(value);
            canvas.setColor(new Color(hint ? text.getCurrentHintTextColor() : text.getCurrentTextColor(), true));
            canvas.setFont(new Font(Font.SANS_SERIF, text.getTypeface() != null && text.getTypeface().isBold()
                    ? Font.BOLD : Font.PLAIN, Math.round(text.getTextSize())));
            int x = at[0] + text.getPaddingLeft();
            int width = Math.max(1, view.getWidth() - text.getPaddingLeft() - text.getPaddingRight());
            int y = at[1] + text.getPaddingTop() + canvas.getFontMetrics().getAscent();
            StringBuilder line = new StringBuilder();
            for (String word : value.split(" ")) {
                if (line.length() > 0 && canvas.getFontMetrics().stringWidth(line + " " + word) > width) {
                    canvas.drawString(line.toString(), x, y);
                    y += canvas.getFontMetrics().getHeight();
                    line.setLength(0);
                }
                line.append(line.length() > 0 ? " " : "").append(word);
            }
            canvas.drawString(line.toString(), x, y);
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) paint(group.getChildAt(i), canvas);
        }
    }
}
