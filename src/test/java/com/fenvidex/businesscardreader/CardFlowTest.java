/*
 * Runs the three card jobs end to end against a StandInServer that holds one account with an empty
 * user name and an API key. setUp builds a fresh process through CardSupport.start and signs a
 * connection in through the connections screen, saving contacts. tearDown stops the server so the
 * next test can bind the gateway port. Each test starts MainBaseCrmActivity, waits for it to
 * launch EditBaseCrmActivity, then reads or edits the editor's fields.
 */
package com.fenvidex.businesscardreader;

import static com.fenvidex.businesscardreader.CardSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appcoins.billing.AppcoinsBilling;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The card jobs: an image or a vCard to the editor, the edited card to the CRM. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardFlowTest {

    /**
     * The lines end in CRLF. The TYPE=CELL number is the one the editor shows as Mobile, and ORG
     * fills Company. CardRulesTest opens the editor with this card as well.
     */
    static final String VCARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Smith;John;;;\r\nFN:John Smith\r\n"
            + "ORG:Example Ltd\r\nEMAIL;TYPE=WORK:john@example.com\r\nTEL;TYPE=CELL:+1 555 010 2001\r\nEND:VCARD\r\n";

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The last argument false picks contacts, which is why the saved record's lead flag is
        // false later on.
        server = CardSupport.start(new StandInServer().account("hubspotcrm", "", "apikey"));
        CardSupport.connect("HubSpot CRM", null, "", "apikey", false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void imageOpensTheEditorWithTheRecognisedCard() throws Exception {
        // The billing answer is set to paid before buying, so the credit pack is booked and the
        // recognition has a credit to spend.
        AppcoinsBilling.setAnswerPaidForTest(true);
        CardSupport.buyCredits();
        MainBaseCrmActivity main = Robolectric.buildActivity(MainBaseCrmActivity.class).setup().get();
        CardSupport.pickImage(main, CardSupport.cardImage("John Smith", "john@example.com", "+1 555 010 2000"));

        EditBaseCrmActivity editor = CardSupport.openEditor(CardSupport.waitForEditor(main));
        assertEquals("John", text(editor, R.id.FirstName));
        assertEquals("Smith", text(editor, R.id.LastName));
        assertEquals("john@example.com", text(editor, R.id.Email));
        // A phone recognised from an image lands in Work, whereas the vCard's cell number lands in
        // Mobile.
        assertEquals("+1 555 010 2000", text(editor, R.id.Work));
    }

    @Test
    public void vcardOpensTheEditor() throws Exception {
        MainBaseCrmActivity main = Robolectric.buildActivity(MainBaseCrmActivity.class,
                CardSupport.vcardIntent(VCARD)).setup().get();

        EditBaseCrmActivity editor = CardSupport.openEditor(CardSupport.waitForEditor(main));
        assertEquals("John", text(editor, R.id.FirstName));
        assertEquals("Smith", text(editor, R.id.LastName));
        assertEquals("Example Ltd", text(editor, R.id.Company));
        assertEquals("+1 555 010 2001", text(editor, R.id.Mobile));
    }

    @Test
    public void editedCardIsSavedInTheCrm() throws Exception {
        MainBaseCrmActivity main = Robolectric.buildActivity(MainBaseCrmActivity.class,
                CardSupport.vcardIntent(VCARD)).setup().get();
        EditBaseCrmActivity editor = CardSupport.openEditor(CardSupport.waitForEditor(main));
        CardSupport.setText(editor, R.id.Title, "Sales Manager");
        // Save sends the card through the gateway. idle then runs the posted result, which shows
        // the toast and finishes the editor.
        editor.findViewById(R.id.SaveBtn).performClick();
        AppTestSupport.idle();

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.card_saved_crm), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        // Exactly one record is saved, and its contact map carries the edited title beside the
        // fields that came from the vCard.
        List<Map<String, Object>> saved = server.savedRecords();
        assertEquals(1, saved.size());
        assertEquals("hubspotcrm", saved.get(0).get("crm"));
        assertEquals(false, saved.get(0).get("lead"));
        Map<?, ?> contact = (Map<?, ?>) saved.get(0).get("contact");
        assertEquals("John", contact.get("firstName"));
        assertEquals("Sales Manager", contact.get("title"));
        assertEquals("john@example.com", contact.get("email"));
        // countsuccsaved lives in prefs, which start empty in a fresh process, so one successful
        // save gives 1.
        assertEquals(1, Crm.getIntPrefsByKey(editor, "countsuccsaved"));
    }
}
