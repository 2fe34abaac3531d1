/*
 * Runs the app end to end under Robolectric with native graphics on a 360x640 dp xhdpi screen, as
 * a manual start rather than a check. It asserts nothing and returns quietly when the country list
 * stays empty or the tap starts no screen. Each screen goes through show, which walks the view
 * tree with print and renders the decor view to a PNG.
 */
package com.sellenor.afriquelive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sellenor.afriquelive.activities.CountryActivity;
import com.sellenor.afriquelive.premium.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn test -Dtest=StartApp`. Runs the back-end stand-in, launches the launcher as a
 * device would, prints what each screen shows and saves screenshots under target/. With no ad to
 * wait for, the splash gives way at once to the country list; then a user taps the first country,
 * and the screen it opens is shown the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws IOException {
        TestBackend.start();
        // visible() attaches the window so the decor view is laid out with a real size, which the
        // bitmap in show needs; a zero width or height would make Bitmap.createBitmap throw.
        final CountryActivity launcher = Robolectric.buildActivity(CountryActivity.class).setup().visible().get();
        // The wait's result is ignored; the list is checked again below.
        TestBackend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = launcher.findViewById(R.id.countries_list);
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        TestBackend.settle(500);
        show(launcher, "target/start.png");

        ListView list = launcher.findViewById(R.id.countries_list);
        // An empty list leaves nothing to tap, so the run ends without failing.
        if (list.getAdapter() == null || list.getAdapter().getCount() == 0) {
            return;
        }
        // getChildAt(0) is the first row on screen, which is position 0 on a list that has not
        // been scrolled.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        TestBackend.settle(500);
        // A null result means the tap started no activity.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (next == null) {
            return;
        }
        Activity main = Robolectric.buildActivity(FragmentsController.class, next).setup().visible().get();
        TestBackend.settle(4000);
        show(main, "target/start-home.png");
    }

    /**
     * Prints the class name and visible texts, then renders the whole decor view into an ARGB_8888
     * bitmap of its laid-out size and writes it as a PNG. The quality value 100 is ignored because
     * PNG is lossless. The path is relative to the working directory, so target/ must exist or
     * FileOutputStream throws.
     */
    private static void show(Activity activity, String png) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    /**
     * Depth-first walk that stops at any view not shown; because isShown also checks ancestors,
     * whole hidden subtrees are skipped. Every TextView with text prints indented by two spaces,
     * buttons included since they extend TextView.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
