package watch.yama.tv;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under its host here (README, "Start the app"): NativeApp launched as the
 * launcher launches it, the catalogue loaded from the stand-in server; prints the home screen's
 * texts and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchHost {
    @Test public void launch() throws Exception {
        NativeApp app = Host.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View screen = app.getWindow().getDecorView();
        for (String text : Host.texts(screen)) System.out.println(text);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
