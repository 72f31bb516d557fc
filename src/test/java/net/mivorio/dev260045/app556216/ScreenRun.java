package net.mivorio.dev260045.app556216;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The screen runner: opens one station screen as the launcher does (its class from -Dscreen,
 * Radio158907 when none is given) with the stand-in server and the device's part, prints the
 * title and the listed tracks, and saves a screenshot to target/screenshots/SCREEN.png.
 *
 * Not part of the normal test run (its name is no test name); run it with
 * mvn -q test -Dtest=ScreenRun -Dscreen=Radio158907
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenRun {

    @Test
    public void run() throws Exception {
        String name = System.getProperty("screen", "Radio158907");
        ScreenHarness harness = new ScreenHarness(ScreenHarness.screenClass(name));
        try {
            Activity screen = harness.open();
            System.out.println(screen.getClass().getSimpleName() + ": " + screen.getTitle());
            List<AudioItem> tracks = harness.tracks();
            for (int i = 0; i < tracks.size(); i++) {
                AudioItem t = tracks.get(i);
                System.out.println(String.format("%3d. %s (%s) %s", i + 1, t.title, t.type, t.uri));
            }

            View decor = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/screenshots/" + screen.getClass().getSimpleName() + ".png");
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            harness.close();
        }
    }
}
