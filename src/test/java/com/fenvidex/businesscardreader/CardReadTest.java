/*
 * Checks the two parsers of CardData with no UI or server involved: fromText reads lines of
 * recognised text and fromVcard reads vCard text. assertCard joins the fifteen fields and the
 * expected values with a vertical bar and compares the two strings. A failure therefore shows
 * every field at once, and a missing expected value shifts all the ones after it.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reading a card from recognised text and from a vCard. */
@RunWith(RobolectricTestRunner.class)
public class CardReadTest {

    private static void assertCard(CardData cd, String... fields) {
        // The order of fields here sets the order of expected values in every call. A null field
        // prints as "null" in the joined string.
        String[] got = {cd.firstName, cd.lastName, cd.company, cd.title, cd.email, cd.workPhone, cd.mobilePhone,
                cd.fax, cd.web, cd.address, cd.city, cd.state, cd.zip, cd.country, cd.note};
        assertEquals(String.join("|", fields), String.join("|", got));
    }

    @Test
    public void readsACardFromText() {
        // The Tel and Fax markers split one line into work phone and fax, and Mobile marks the
        // cell number. The city line splits into city, state and zip. A middle name stays with the
        // first name, and the unmatched last line becomes the note.
        CardData cd = CardData.fromText("Example Ltd\n\n  Jane Mary Doe  \nSales Manager\n12 High Street\n"
                + "Springfield, IL 62701\nTel: +1 555 010 2000   Fax: +1 555 010 2009\nMobile +1 (555) 010-2001\n"
                + "jane@example.com  www.example.com\nBest coffee in town");
        assertCard(cd, "Jane Mary", "Doe", "Example Ltd", "Sales Manager", "jane@example.com", "+1 555 010 2000",
                "+1 (555) 010-2001", "+1 555 010 2009", "www.example.com", "12 High Street", "Springfield", "IL",
                "62701", "", "Best coffee in town");

        // without a marker word the first line of letters that is no name is the company
        cd = CardData.fromText("John Smith\nAcme Widgets\n555 0102 and 555 0103");
        // With no markers, the first number goes to work phone and the second to mobile.
        assertCard(cd, "John", "Smith", "Acme Widgets", "", "", "555 0102", "555 0103", "", "", "", "", "", "", "", "");
    }

    @Test
    public void readsACardFromAVcard() {
        // The card covers an escaped comma, a folded TITLE line whose continuation starts with
        // whitespace, a group prefix before EMAIL, TEL types given as a list, and an escaped
        // newline in NOTE. Only the first part of ORG is kept.
        CardData cd = CardData.fromVcard("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;Jane;;;\r\nFN:Jane Doe\r\n"
                + "ORG:Example\\, Inc.;Sales\r\nTITLE:Head of\r\n  Sales\r\nitem1.EMAIL;type=INTERNET:jane@example.com\r\n"
                + "TEL;TYPE=WORK,VOICE:+1 555 010 2000\r\nTEL;TYPE=WORK,FAX:+1 555 010 2009\r\nTEL;CELL:+1 555 010 2001\r\n"
                + "URL:https://example.com\r\nADR;TYPE=WORK:;;12 High Street;Springfield;IL;62701;USA\r\n"
                + "NOTE:Met at the fair\\nBooth 4\r\nEND:VCARD\r\n");
        assertCard(cd, "Jane", "Doe", "Example, Inc.", "Head of Sales", "jane@example.com", "+1 555 010 2000",
                "+1 555 010 2001", "+1 555 010 2009", "https://example.com", "12 High Street", "Springfield", "IL",
                "62701", "USA", "Met at the fair\nBooth 4");

        // only a formatted name: its last word is the last name
        cd = CardData.fromVcard("BEGIN:VCARD\nVERSION:3.0\nFN:Jean Paul Sartre\nTEL:555 0102\nEND:VCARD");
        assertCard(cd, "Jean Paul", "Sartre", "", "", "", "555 0102", "", "", "", "", "", "", "", "", "");
    }
}
