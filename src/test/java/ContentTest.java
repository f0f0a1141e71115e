/*
 * Drives the postcard, SMS-text, help and editor screens by key presses against a local HTTP site,
 * then checks the static state of GameCanvas, ResourceLoader and the reader after each step. start
 * serves the site before the MIDlet launches so that SiteURL names a live port, and stop ends the
 * site process. The methods run in name order on one shared MIDlet: b_ relies on the postcard that
 * a_ loaded being cached, and each test leaves the phone on the main menu, screen 3, for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Content jobs: postcards and their cache, SMS texts, the help text and the message editor. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContentTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startSite();
        Phone.start("SiteURL: http://localhost:" + Phone.sitePort + "/\n");
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stopSite();
    }

    @Test
    public void a_postcardLoadsFromTheSiteAndOpensTheEditor() throws Exception {
        Phone.openMenuItem(0);
        Phone.waitReady(10);
        // The section list has one row fewer than there are card titles, so with the four titles
        // g_ reads, the count is 3.
        assertEquals(SMSMIX_InLove.resourceReader.cardTitles.length - 1, GameCanvas.scrollCount);
        Phone.press(Phone.FIRE);
        Phone.waitReady(40);
        // Flag 0 marks this list as postcards; c_ sees flag 1 set for SMS texts instead.
        assertTrue(GameCanvas.selectedFlags[0]);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(50);
        // Screen 50 shows before the image is fetched, and subState 2 means the load has ended, so
        // the image and page indicator are read only after it.
        Phone.waitFor(() -> GameCanvas.subState == 2);
        assertNotNull(GameCanvas.loadedImage);
        assertEquals(150, GameCanvas.loadedImage.getWidth());
        assertEquals("<1/3>", GameCanvas.pageIndicator.getLine(0));

        Phone.press(Phone.FIRE);
        Phone.waitReady(51);
        // Opening from the postcard list gives send kind 2; a plain SMS text gives 0 (c_) and an
        // attached card gives 1 (f_).
        assertEquals(2, GameCanvas.sendKind);
        // Section row 0 opens group 1, so the editor holds the first card text of group 1 as
        // formatText lays it out.
        assertEquals(TextItem.formatText(SMSMIX_InLove.resourceReader.getCardTexts(1)[0]), GameCanvas.smsText);
        // Each right soft key steps back one screen: editor, postcard list 40, section list 10,
        // menu 3.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.assertScreen(40);
        Phone.waitReady(40);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.assertScreen(10);
        Phone.waitReady(10);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.assertScreen(3);
    }

    @Test
    public void b_cachedPostcardOpensWithTheSiteStopped() throws Exception {
        // Group 1, item 0 was loaded by a_, and once the site is stopped only the cache can serve
        // it.
        assertTrue(SMSMIX_InLove.resourceReader.isCached(1, 0));
        Phone.stopSite();
        try {
            Phone.openMenuItem(0);
            Phone.openPostcard(0);
            assertEquals(1, ResourceLoader.result);
            assertNotNull(GameCanvas.loadedImage);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitReady(40);
            assertFalse(GameCanvas.selectedFlags[0]);

            // a postcard never loaded fails, and Загрузить tries again
            Phone.backToMenu();
            Phone.openMenuItem(0);
            // Section row 1 opens group 2, which no test has fetched, so with the site down the
            // load has nothing to fall back on.
            Phone.openPostcard(1);
            assertEquals(2, ResourceLoader.result);
            assertEquals("Ошибка загрузки. Попробуйте еще раз.", Phone.text(GameCanvas.messageBox));
            assertEquals("Загрузить", GameCanvas.softKeyItems[0].getLine(0));
        } finally {
            // Restarting in finally keeps the site up for the retry below, for later tests and for
            // stop, even if an assertion above fails.
            Phone.startSite();
        }
        // FIRE on Загрузить retries the same postcard against the restarted site, and the soft key
        // turning to Отправить shows the load passed.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.subState == 2);
        assertEquals(1, ResourceLoader.result);
        assertEquals("Отправить", GameCanvas.softKeyItems[0].getLine(0));
        Phone.backToMenu();
    }

    @Test
    public void c_smsTextOpensInTheEditorAndPagingIsLocked() throws Exception {
        Phone.openMenuItem(1);
        Phone.waitReady(11);
        assertEquals(SMSMIX_InLove.resourceReader.smsTitles.length - 1, GameCanvas.scrollCount);
        Phone.press(Phone.FIRE);
        Phone.waitReady(41);
        assertFalse(GameCanvas.selectedFlags[0]);
        assertTrue(GameCanvas.selectedFlags[1]);
        Phone.press(Phone.FIRE);
        Phone.waitReady(51);
        assertEquals(0, GameCanvas.sendKind);
        assertEquals("<1/3>", GameCanvas.pageIndicator.getLine(0));
        assertEquals(TextItem.formatText(SMSMIX_InLove.resourceReader.getSmsTexts(1)[0]), GameCanvas.smsText);

        // Paging to the next text is locked: RIGHT leads to screen 60, the screen that menu item 2
        // opens, and the text index stays at 0.
        Phone.press(Phone.RIGHT);
        Phone.assertScreen(60);
        Phone.waitReady(60);
        assertEquals(0, GameCanvas.messageIndex);
        Phone.press(Phone.RIGHT_SOFT);
        // Leaving screen 60 returns to the editor it came from rather than to the menu.
        Phone.assertScreen(51);
        Phone.backToMenu();
    }

    @Test
    public void d_registeredListsAreLockedButGroupZeroOpens() throws Exception {
        Phone.openMenuItem(2);
        Phone.assertScreen(60);
        Phone.waitReady(60);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.assertScreen(3);

        Phone.openMenuItem(3);
        Phone.waitReady(13);
        // Unlike screens 10 and 11, this count equals the number of texts in group 0.
        assertEquals(SMSMIX_InLove.resourceReader.getSmsTexts(0).length, GameCanvas.scrollCount);
        Phone.press(Phone.FIRE);
        Phone.waitReady(51);
        assertEquals(TextItem.formatText(SMSMIX_InLove.resourceReader.getSmsTexts(0)[0]), GameCanvas.smsText);
        Phone.backToMenu();
    }

    @Test
    public void e_helpTextScrolls() throws Exception {
        Phone.openMenuItem(5);
        Phone.waitReady(15);
        // Phone.text joins wrapped lines with spaces, so the prompt's newlines become spaces and
        // double spaces are collapsed on both sides before comparing.
        assertEquals(SMSMIX_InLove.resourceReader.readPrompt().replace('\n', ' ').replace("  ", " "),
                Phone.text(GameCanvas.messageBox).replace("  ", " "));
        // Having more lines than visible rows is what lets the scroll keys move; two downs and one
        // up leave the position at 1.
        assertTrue(GameCanvas.messageBox.lineCount > GameCanvas.visibleRows);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, GameCanvas.scrollPos);
        Phone.press(Phone.UP);
        assertEquals(1, GameCanvas.scrollPos);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.assertScreen(3);
    }

    @Test
    public void f_editorEditsTextAndAttachesAPostcard() throws Exception {
        Phone.openSmsText();
        // The highlight is on row 0 each time the editor is shown, so one DOWN reaches the text
        // row and two DOWNs reach the postcard row.
        assertEquals("Отправить SMS", GameCanvas.scrollItems.getLine(0));
        assertEquals("Добавить открытку", GameCanvas.scrollItems.getLine(2));

        // Редактировать текст: blank text keeps the editor open, OK stores the text
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> InputForm.textBox != null);
        assertEquals(30, GameCanvas.screenState);
        // The form starts with the current text, with its newlines turned into spaces.
        assertEquals(SMSMIX_InLove.resourceReader.getSmsTexts(1)[0].replace('\n', ' '), InputForm.textBox.getString());
        InputForm.textBox.setString("   ");
        Phone.answerForm(InputForm.okCommand);
        assertEquals(30, GameCanvas.screenState);
        InputForm.textBox.setString("Новый текст");
        Phone.answerForm(InputForm.okCommand);
        Phone.waitReady(51);
        assertEquals("Новый текст", GameCanvas.smsText);

        // Cancel returns to the message editor, the text unchanged
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> InputForm.textBox != null);
        InputForm.textBox.setString("Другой");
        Phone.answerForm(InputForm.cancelCommand);
        Phone.waitReady(51);
        assertEquals("Новый текст", GameCanvas.smsText);

        // Добавить открытку: a postcard chosen in the list comes back as kind 1
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.openPostcard(0);
        assertEquals("Добавить", GameCanvas.softKeyItems[0].getLine(0));
        Phone.press(Phone.FIRE);
        Phone.waitReady(51);
        assertEquals(1, GameCanvas.sendKind);
        // With a card attached, row 2 becomes Удалить открытку; choosing it drops back to kind 0
        // and keeps the edited text.
        assertEquals("Удалить открытку", GameCanvas.scrollItems.getLine(2));
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitReady(51);
        assertEquals(0, GameCanvas.sendKind);
        assertEquals("Новый текст", GameCanvas.smsText);
        Phone.backToMenu();
    }

    @Test
    public void g_readerParsesSectionsGroupsAndLinks() {
        ResourceReader reader = SMSMIX_InLove.resourceReader;
        // There are four titles each for cards and SMS texts, and a text's first line is its
        // title, separated from the body by a newline.
        assertEquals(4, reader.cardTitles.length);
        assertEquals("Избранные открытки", reader.cardTitles[0]);
        assertEquals(4, reader.smsTitles.length);
        assertEquals(3, reader.getCardTexts(3).length);
        assertEquals("Грущу без тебя\nГрущу без тебя каждую минуту.", reader.getCardTexts(3)[0]);
        assertEquals("Прости меня", TextItem.extractTitle(reader.getSmsTexts(3)[0]));
        // Entries are stored as relative paths; decodeEntry prefixes the SiteURL from the JAD, so
        // the result names the test site's port.
        assertEquals("cards/2_1.png", reader.getRawEntry(2, 1));
        assertEquals("http://localhost:" + Phone.sitePort + "/cards/2_1.png", reader.decodeEntry(reader.getRawEntry(2, 1)));
        assertTrue(reader.readPrompt().startsWith("Выберите открытку"));
        assertFalse(reader.isCached(3, 2));
    }
}
