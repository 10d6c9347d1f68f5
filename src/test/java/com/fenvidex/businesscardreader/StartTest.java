/*
 * Checks a fresh start: the application is a BaseBusinessCardReaderApplication,
 * MainBaseCrmActivity starts IntroActivity at once, and the intro built from that very Intent
 * shows its Next button.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallOpensTheIntro() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseBusinessCardReaderApplication);
        MainBaseCrmActivity main = Robolectric.buildActivity(MainBaseCrmActivity.class).setup().get();

        // getNextStartedActivity gives the first Intent the activity started, or null when there
        // was none, hence the null check before its component is read.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
        // R.layout.intro is on screen: its Next button
        assertNotNull(intro.findViewById(R.id.NextBtn));
    }
}
