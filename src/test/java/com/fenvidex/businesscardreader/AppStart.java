/*
 * Drives one launch of the app under Robolectric so a person can look at the result; nothing is
 * asserted. start binds a StandInServer on the two ports and stops it in finally, even when show
 * throws. show builds the launcher activity and follows the one activity it started, if any. It
 * then prints every visible non-empty text of that screen, and of a dialog still showing, through
 * printTexts. Last, it renders the screen's decor view into a PNG.
 */
package com.fenvidex.businesscardreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * Starts the app in its host (Robolectric) as a user opens it, with the stand-in server listening
 * where res/values points the app (gateway 8765, OCR 8766): the launcher, then the screen it
 * opens. Prints the texts on screen and writes target/start.png. Not a test: README's start
 * command runs it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer().start(8765, 8766, 0);
        try {
            show();
        } finally {
            server.stop();
        }
    }

    private void show() throws Exception {
        Activity screen = Robolectric.buildActivity(MainBaseCrmActivity.class).setup().get();
        // The launcher may forward at once to another screen. Only the first started Intent is
        // followed, and its class is loaded by name so that whichever activity it names is built
        // with that Intent.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
        // The latest dialog may already have been dismissed, so only one still showing is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which setup gives it under native
        // graphics.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // FileOutputStream throws if the target directory does not exist, so the run must start
        // where target is present.
        File out = new File("target/start.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Picture of the screen: " + out.getAbsolutePath());
    }

    /**
     * A view that is not VISIBLE cuts off its whole subtree, so texts under a GONE or INVISIBLE
     * parent never print. The walk is depth-first, so texts come out in layout order, each
     * indented by two spaces.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
