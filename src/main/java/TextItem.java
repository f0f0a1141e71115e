import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text split into lines and drawn with one of two fonts: 0 for the soft-key labels, 1 for
 * everything else. Style 0 word-wraps each line to the width; the other styles keep lines whole.
 */
public final class TextItem {

    private static final Font[] fonts = {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
    };

    // высота строки каждого шрифта
    public static final int[] lineHeights = { fonts[0].getHeight(), fonts[1].getHeight() };

    // отступ по стилю
    public static final int[] paddings = { 3, 0, 0, 0 };

    public int lineCount = 0;
    public byte style = 0;

    private final Font font;
    private final int width;
    private final Vector lines = new Vector();

    public TextItem(String text, int font, int width, byte style) {
        this.font = fonts[font];
        this.width = width;
        this.style = style;

        String[] parts = splitText(text, "\n");
        for (int i = 0; i < parts.length; i++) {
            if (style == 0) {
                wrapLine(parts[i]);
            } else {
                lines.addElement(parts[i]);
            }
        }
        lineCount = lines.size();
    }

    // разбивка строки по словам на строки не шире width
    private void wrapLine(String line) {
        int start = 0;

        do {
            int end = start;
            int next = start;

            // grow the line word by word while it fits
            while (next < line.length()) {
                int space = line.indexOf(' ', next + 1);
                int wordEnd = space == -1 ? line.length() : space;

                if (font.substringWidth(line, start, wordEnd - start) > width) {
                    break;
                }
                end = wordEnd;
                next = wordEnd;
            }

            // a word wider than the line is cut by characters
            if (end == start && start < line.length()) {
                end = start + 1;
                while (end < line.length() && font.substringWidth(line, start, end + 1 - start) <= width) {
                    end++;
                }
            }

            lines.addElement(line.substring(start, end).trim());

            start = end;
            while (start < line.length() && line.charAt(start) == ' ') {
                start++;
            }
        } while (start < line.length());
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int getWidth(int line) {
        return font.stringWidth(getLine(line));
    }

    public String getLine(int i) {
        return (String) lines.elementAt(i);
    }

    // первый символ строки (буква иконки контакта)
    public char getIconChar(int i) {
        String line = getLine(i);

        return line.length() == 0 ? ' ' : line.charAt(0);
    }

    // первая строка, начинающаяся с символа c (без учёта регистра), или -1
    public int findChar(char c) {
        char lower = Character.toLowerCase(c);

        for (int i = 0; i < lineCount; i++) {
            String line = getLine(i);
            if (line.length() != 0 && Character.toLowerCase(line.charAt(0)) == lower) {
                return i;
            }
        }

        return -1;
    }

    // добавляет текст последней строкой
    public void addLine(String text, boolean reset) {
        lines.addElement(text);
        lineCount = lines.size();
    }

    public void removeLine(int i) {
        lines.removeElementAt(i);
        lineCount = lines.size();
    }

    public void draw(Graphics g, int x, int y, int line, int anchor) {
        draw(g, x, y, line, line, anchor);
    }

    public void draw(Graphics g, int x, int y, int from, int to, int anchor) {
        draw(g, x, y, from, to, anchor, getHeight());
    }

    // y is the top of the first line; anchor is HCENTER, LEFT or RIGHT
    public void draw(Graphics g, int x, int y, int from, int to, int anchor, int rowHeight) {
        g.setFont(font);
        g.setColor(0xffffff);

        for (int i = Math.max(from, 0); i <= to && i < lineCount; i++) {
            g.drawString(getLine(i), x, y + (i - from) * rowHeight, anchor | Graphics.TOP);
        }
    }

    // освобождает массив (и его элементы), возвращает null
    public static Object releaseArray(Object array) {
        if (array instanceof Object[]) {
            Object[] items = (Object[]) array;
            for (int i = 0; i < items.length; i++) {
                items[i] = null;
            }
        }

        return null;
    }

    // текст в том виде, в котором он отправляется: переводы строк заменены пробелами
    public static String formatText(String text) {
        return text.replace('\n', ' ');
    }

    public static String extractTitle(String entry) {
        int end = entry.indexOf('\n');

        return end == -1 ? entry : entry.substring(0, end);
    }

    /**
     * The pieces between separators. A trailing separator adds no empty piece, a leading one
     * does, and "" gives none.
     */
    public static String[] splitText(String text, String separator) {
        Vector pieces = new Vector();
        int start = 0;

        while (start < text.length()) {
            int end = text.indexOf(separator, start);
            if (end == -1) {
                end = text.length();
            }
            pieces.addElement(text.substring(start, end));
            start = end + separator.length();
        }

        String[] result = new String[pieces.size()];
        pieces.copyInto(result);

        return result;
    }
}
