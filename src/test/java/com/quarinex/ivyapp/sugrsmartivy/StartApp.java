/*
 * Launches the app the way a user does: it asks the package manager for the package's launcher
 * activity, builds it and then follows each screen that the previous one started. The sequence is
 * splash, then guide after 1600 ms of main-looper time, then the guide's third page, then main
 * after the start text is clicked. At each step show prints the visible texts depth-first and
 * saves a PNG of the whole window. next throws if the previous screen started nothing, so a
 * changed flow fails at the step where it broke.
 */
package com.quarinex.ivyapp.sugrsmartivy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command of the README (mvn test -Dtest=StartApp): opens the app from the manifest's
 * launcher activity as a user does, prints each screen's texts and writes screenshots to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) takes the first match; if the manifest declares no launcher activity the list is
        // empty and get(0) throws IndexOutOfBoundsException.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> first = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() runs the lifecycle through resume and makes the activity visible, so the decor
        // view has a laid-out size before show draws it.
        Activity activity = show(Robolectric.buildActivity(first, launch).setup().get(), "splash");
        // Moves the main looper's clock on by 1600 ms so that messages the splash delayed by up to
        // that time run; if the splash waits longer, next finds no started screen and throws.
        ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS);
        Activity guide = show(next(activity), "guide");
        ViewPager pager = guide.findViewById(R.id.vp_guide);
        // Index 2 is the third page, set without smooth scrolling; the idle that follows lets the
        // pager settle before the screenshot.
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        show(guide, "guide-3");
        guide.findViewById(R.id.tv_guide_third_started).performClick();
        // Runs whatever the click posted, so the started activity is queued before next reads it.
        ShadowLooper.idleMainLooper();
        show(next(guide), "main");
    }

    private static Activity next(Activity from) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen is followed once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new IllegalStateException(from.getClass().getSimpleName() + " opened no screen");
        }
        // The intent is passed to the new activity so its extras reach it, as in a real start.
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The intent must name an explicit component; asSubclass throws ClassCastException if
            // that class is not an Activity.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Activity show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName());
        printTexts(root);
        // The bitmap takes the laid-out size of the decor view; createBitmap rejects a width or
        // height of zero, so the screen must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must exist or
        // FileOutputStream throws FileNotFoundException.
        File file = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot " + file.getAbsolutePath());
        return activity;
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so invisible and
        // gone parts print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; views are printed in pre-order, parents before children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
