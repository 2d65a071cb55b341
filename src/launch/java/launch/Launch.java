package launch;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a phone's launcher would: Robolectric creates the manifest's
 * Application, then the launcher activity is started, and every activity the app starts after it
 * is started in turn. When the screen has settled, its texts are printed and a PNG of it is saved
 * to target/screen.png. Run by the README's start command; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Activity top = null;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 4000) {
            if (intent != null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                    // Another app's screen is the host's, not started here.
                    intent = shadowOf(app).getNextStartedActivity();
                    continue;
                }
                Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                top = Robolectric.buildActivity(type, intent).setup().get();
                quietSince = System.currentTimeMillis();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            intent = shadowOf(app).getNextStartedActivity();
        }
        View screen = top.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        System.out.println("Screen: " + top.getClass().getName());
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved target/screen.png");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
