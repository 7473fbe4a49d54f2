/*
 * Runs the app as its launcher would against a StandIn server, lets it run for about six seconds,
 * then prints every visible text of the screen and of each showing dialog and writes the screen as
 * a PNG. The activity comes from the package manager's launch intent, so whatever the manifest
 * marks as launcher is what starts.
 */
package com.raldebex.marseille;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command of the README (mvn test -Pstart): launches the app's launcher activity as a
 * phone's launcher would, with the stand-in server, lets it settle, prints the texts on screen and
 * saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @ClassRule
    public static StandIn server = new StandIn();

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class is loaded by the name in the launch intent's component, and setup takes it
        // through create, start and resume.
        Activity activity = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        // A deadline six thousand milliseconds ahead, checked by the condition handed to
        // StandIn.until.
        long settled = System.currentTimeMillis() + 6000;
        StandIn.until(() -> System.currentTimeMillis() > settled);

        View screen = activity.getWindow().getDecorView();
        print(screen);
        // Dialogs have windows of their own, so the walk over the decor view above never reaches
        // them.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("--- dialog");
                print(dialog.getWindow().getDecorView());
            }
        }
        // Drawing into this bitmap gives real pixels because the class runs in native graphics
        // mode.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("--- screen saved to target/screen.png");
    }

    private static void print(View view) {
        // An invisible or gone view hides its whole subtree, so its children are skipped even when
        // they are visible themselves; buttons and edit fields are TextViews and print too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
