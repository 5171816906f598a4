/*
 * The start command (see the README): runs MainActivity under Robolectric, the app's host here, with
 * the stand-in servers up (surefire's listener standin.Host), prints the visible texts and the model
 * rendered last, and writes the screen to target/start.png. Robolectric's WebView draws no page, so
 * the model stands for what the Dashboard shows.
 */
package tech.calnolix.portal;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 50; i++) { Thread.sleep(40); shadowOf(Looper.getMainLooper()).idle(); }
        View screen = activity.getWindow().getDecorView();
        print(screen);
        System.out.println(activity.model.toString(2));
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView text && text.length() > 0) System.out.println(text.getText());
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
    }
}
