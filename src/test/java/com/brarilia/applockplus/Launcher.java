/*
 * Opens one activity of the app under Robolectric and reports what it shows. The intent is
 * resolved to a concrete activity class, and the method follows every activity that finishes after
 * starting the next one. It then walks the visible views of the last window to print their texts,
 * and draws the decor view into a PNG.
 */
package com.brarilia.applockplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not a test: surefire's patterns skip this name): `mvn -B -q test -Dtest=Launcher`.
 * Robolectric creates ApplockApp as Android would; then the manifest's launcher activity (or the one
 * that -Dactivity=full.class.Name names) starts, its texts are printed and its screen is saved to
 * target/screenshots/. String extras: -Dextras=key=value,key2=value2.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This is null when the manifest has no MAIN/LAUNCHER activity, and that is checked below
        // only when no activity property was given.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String name = System.getProperty("activity", "");
        if (!name.isEmpty()) {
            intent = new Intent().setClassName(context, name);
            // Each pair splits at its first '=', so "a=b=c" gives key "a" and value "b=c". Entries
            // without '=' are ignored, and extras are added only for a named activity.
            for (String kv : System.getProperty("extras", "").split(",")) if (kv.contains("=")) intent.putExtra(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        } else if (intent == null) {
            throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        }
        ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        // An activity-alias resolves to its target, and the target is the class that must be
        // loaded.
        name = info.targetActivity != null ? info.targetActivity : info.name;
        System.out.println("Launching " + name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Follows screens that start another activity and then finish, until a screen stays open
        // or starts nothing.
        while (activity.isFinishing() && next != null) {
            System.out.println(activity.getClass().getSimpleName() + " opened " + next.getComponent().getClassName());
            // Each hop starts from the intent the previous activity sent, so that intent's extras
            // arrive too.
            cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(cls, next).setup().get();
            next = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("Screen: " + activity.getClass().getName() + ", title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        dump(root, "  ");
        // The qualifiers give a 360 by 640 dp screen at xhdpi, which is 2 pixels per dp, and the
        // bitmap takes the size of the decor view as laid out for that screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Saved " + out.getAbsolutePath());
    }

    private static void dump(View view, String indent) {
        // Hidden and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), indent + "  ");
        }
    }
}
