/*
 * Starts the emulated game once for the whole class, drives it with key presses and reads the
 * game's static fields (menuIndex, screenState) to check menu moves and the flash screen's
 * timeout. The TextItem tests build items directly and use no screen. All tests share that one
 * running game, and name order runs the flash test first, which ends back at the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Build-and-start jobs: splashes to the menu, the menu grid, the flash screen; text rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("");
    }

    @Test
    public void menuMovesWithWrapAround() throws Exception {
        Phone.backToMenu();
        // Right wraps from the last item to the first, so pressing it until menuIndex is 0 reaches
        // the first item whatever state the game was left in.
        while (GameCanvas.menuIndex != 0) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.LEFT);
        assertEquals(8, GameCanvas.menuIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(0, GameCanvas.menuIndex);
        Phone.press(Phone.RIGHT, 50);       // right, then key 2 (up) wraps to the bottom row
        // Item 1 is in the top row and up lands on 7, which fits three rows of three: 1 + 3 + 3.
        assertEquals(7, GameCanvas.menuIndex);
        Phone.press(56);                    // key 8 (down) wraps back to the top row
        assertEquals(1, GameCanvas.menuIndex);
        Phone.press(52);                    // key 4 (left)
        assertEquals(0, GameCanvas.menuIndex);
    }

    @Test
    public void flashReturnsToMenuAndTurnsToDemoAfter30Seconds() throws Exception {
        Phone.openMenuItem(4);
        Phone.waitReady(14);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.assertScreen(3);

        Phone.openMenuItem(4);
        Phone.waitReady(14);
        // 28 seconds is just under the 30-second limit, so state 14 must still show; 3 more
        // seconds pass it.
        Thread.sleep(28000);
        assertEquals(14, GameCanvas.screenState);
        Thread.sleep(3000);
        Phone.assertScreen(60);
        Phone.backToMenu();
    }

    @Test
    public void linesSplitOnNewlines() {
        // Empty text gives no lines; in the popup a leading newline makes an empty first line and
        // the trailing one adds no fourth, while "один\n\nдва" keeps its empty middle line.
        assertEquals(0, new TextItem("", 1, 100, (byte) 3).lineCount);
        TextItem popup = new TextItem("\nб\nв\n", 1, 100, (byte) 0);
        assertEquals(3, popup.lineCount);
        assertEquals("", popup.getLine(0));
        assertEquals("в", popup.getLine(2));
        TextItem paragraphs = new TextItem("один\n\nдва", 1, 100, (byte) 3);
        assertEquals(3, paragraphs.lineCount);
    }

    @Test
    public void paragraphTextWrapsToWidthAndLabelsStayWhole() {
        String text = "слово слово слово слово слово слово слово слово";
        TextItem label = new TextItem(text, 1, 60, (byte) 3);
        assertEquals(1, label.lineCount);

        TextItem paragraph = new TextItem(text, 1, 60, (byte) 0);
        assertEquals(true, paragraph.lineCount > 1);
        for (int i = 0; i < paragraph.lineCount; i++) {
            assertEquals(true, paragraph.getWidth(i) <= 60);
        }
        // Phone.text of the wrapped item must equal the input, so wrapping loses no words.
        assertEquals(text, Phone.text(paragraph));

        // a word wider than the line is cut by characters
        TextItem longWord = new TextItem("ааааааааааааааааааааааааааааа", 1, 40, (byte) 0);
        assertEquals(true, longWord.lineCount > 1);
        assertEquals(true, longWord.getWidth(0) <= 40);
    }

    @Test
    public void findCharIgnoresCaseAndRemoveLineShifts() {
        TextItem rows = new TextItem("Анна\nборис\nВера\n", 1, 140, (byte) 3);
        assertEquals(1, rows.findChar('Б'));
        assertEquals(0, rows.findChar('а'));
        assertEquals(-1, rows.findChar('я'));

        rows.removeLine(0);
        assertEquals(2, rows.lineCount);
        assertEquals(1, rows.findChar('в'));
        rows.addLine("Яна", true);
        assertEquals(2, rows.findChar('я'));
        assertFalse(rows.findChar('а') == 0);
    }
}
