package com.pelrirex.wallbase;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelrirex.wallbase.ui.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as its users do: Home from the launcher intent, the network through the
 * stand-in of stubs/; once the first page and its thumbnails are shown, the screen is written to
 * target/home.png. Run by the README's start command, not with the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        final Home home = startHome().get();
        final GridView grid = (GridView) home.findViewById(R.id.gridView);
        waitFor(() -> {
            if (grid.getChildCount() == 0) {
                return false;
            }
            for (int i = 0; i < grid.getChildCount(); i++) {
                ImageView image = (ImageView) grid.getChildAt(i).findViewById(R.id.imageView);
                if (image.getDrawable() == null
                        || !image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable")) {
                    return false;
                }
            }
            return true;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View screen = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target", "home.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of Home: " + file);
    }
}
