/*
 * Builds IntroActivity2 on its own and checks its pro layout and both of its exits. Next stores
 * IntroViewShowed=true in the Prefs preferences and finishes the page. Back starts IntroActivity
 * and finishes the page. The process comes from AppTestSupport.newProcess, and the flag is read
 * through the returned Application.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The last intro page of the no-CRM edition, started directly. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivity2Test {

    @Test
    public void nextEndsTheIntroAndBackReturnsToTheFirstPage() throws Exception {
        Application app = AppTestSupport.newProcess();
        IntroActivity2 page = Robolectric.buildActivity(IntroActivity2.class).setup().get();
        // app_type pro: the two notes are hidden, the text stays
        assertEquals(View.GONE, page.findViewById(R.id.Intro_2_1_Title).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.Intro_2_Note).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.Intro_2_Text).getVisibility());

        page.findViewById(R.id.NextBtn).performClick();
        assertTrue(app.getSharedPreferences("Prefs", 0).getBoolean("IntroViewShowed", false));
        assertTrue(page.isFinishing());

        // A second instance is needed because the first one is already finishing after Next.
        page = Robolectric.buildActivity(IntroActivity2.class).setup().get();
        page.onBackPressed();
        assertEquals(IntroActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
