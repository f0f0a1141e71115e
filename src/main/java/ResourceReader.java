/*
 * Parses the bundled content file once, in the constructor, into postcard texts and links per
 * section, SMS texts per group, and a help text, all looked up by section and item index. Titles
 * become arrays, while texts and links stay in Vectors of Vectors in marker order. A read or parse
 * failure is only printed, which leaves whatever was filled in. It also builds postcard URLs from
 * the SiteURL property and maps a section and item to the record id of the postcard cache.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Reads the content from /content.txt (UTF-8): postcard sections ("@card title", then
 * "@link path" before each postcard's text), SMS groups ("@sms title", then "@text" before each
 * text) and the help text ("@help"). Lines starting with '#' are comments.
 */
public final class ResourceReader {

    public byte loadStage = 0;

    public String[] cardTitles;
    public String[] smsTitles;

    // байты последней загруженной открытки
    public byte[] imageData = null;

    private final MIDlet midlet;

    private final Vector cardTexts = new Vector();
    private final Vector cardLinks = new Vector();
    private final Vector smsTexts = new Vector();
    private String prompt = "";

    public ResourceReader(MIDlet midlet) {
        this.midlet = midlet;

        try {
            parse(readText("/content.txt"));
        } catch (Throwable th) {
            System.out.println("ERROR!!! Can't read content: " + th);
        }
    }

    private static String readText(String name) throws Exception {
        // For a missing resource the stream is null, so readAll throws and the constructor catches
        // it.
        return new String(readAll(ResourceReader.class.getResourceAsStream(name)), "UTF-8");
    }

    // всё содержимое потока; поток закрывается
    static byte[] readAll(InputStream in) throws Exception {
        // Reads 1024-byte chunks until end of stream. ResourceLoader also uses this for HTTP
        // bodies.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;

        try {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }

        return out.toByteArray();
    }

    private void parse(String content) {
        Vector sectionTitles = new Vector();
        Vector groupTitles = new Vector();
        Vector texts = null;
        Vector links = null;
        StringBuffer text = null;

        String[] lines = TextItem.splitText(content, "\n");

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Dropping the CR lets CRLF files parse like LF files, so exact markers such as @text
            // still match with equals.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }

            if (line.startsWith("#")) {
                continue;
            }

            if (line.startsWith("@")) {
                // a marker ends the text before it
                addText(texts, text);
                text = null;

                if (line.startsWith("@card ")) {
                    sectionTitles.addElement(line.substring(6).trim());
                    texts = new Vector();
                    links = new Vector();
                    cardTexts.addElement(texts);
                    cardLinks.addElement(links);
                } else if (line.startsWith("@sms ")) {
                    groupTitles.addElement(line.substring(5).trim());
                    texts = new Vector();
                    links = null;
                    smsTexts.addElement(texts);
                } else if (line.startsWith("@link ")) {
                    // Each @link opens the text of a new postcard, so a section's n-th link and
                    // n-th text belong to the same card.
                    links.addElement(line.substring(6).trim());
                    text = new StringBuffer();
                } else if (line.equals("@text")) {
                    text = new StringBuffer();
                } else if (line.equals("@help")) {
                    // Clearing texts makes addText route this block to prompt instead of to a
                    // section.
                    texts = null;
                    text = new StringBuffer();
                }
            } else if (text != null) {
                // Lines are joined with '\n' and no leading one. Blank lines inside a block are
                // kept, and addText trims the ends.
                if (text.length() != 0) {
                    text.append('\n');
                }
                text.append(line);
            }
        }

        // The last block has no later marker to close it.
        addText(texts, text);

        cardTitles = toArray(sectionTitles);
        smsTitles = toArray(groupTitles);
    }

    // текст раздела или, вне раздела, текст справки
    private void addText(Vector texts, StringBuffer text) {
        // text is null when no @link, @text or @help has opened a block since the last marker.
        if (text == null) {
            return;
        }

        if (texts != null) {
            texts.addElement(text.toString().trim());
        } else {
            prompt = text.toString().trim();
        }
    }

    private static String[] toArray(Vector items) {
        String[] result = new String[items.size()];
        items.copyInto(result);

        return result;
    }

    // тексты открыток раздела
    public String[] getCardTexts(int section) {
        return toArray((Vector) cardTexts.elementAt(section));
    }

    // тексты SMS группы
    public String[] getSmsTexts(int group) {
        return toArray((Vector) smsTexts.elementAt(group));
    }

    public String getRawEntry(int section, int item) {
        return (String) ((Vector) cardLinks.elementAt(section)).elementAt(item);
    }

    // ссылка на открытку: SiteURL и путь записи
    public String decodeEntry(String raw) {
        // SiteURL "A/" and path "b.png" give "A/b.png". Without the property the bare path is
        // returned.
        String site = StringUtils.getDecodedAppProperty(midlet, "SiteURL");

        return (site == null ? "" : site) + raw;
    }

    public String readPrompt() {
        return prompt;
    }

    // номер записи открытки в хранилище открыток
    public static int getCardId(int section, int item) {
        // Section 2, item 5 gives 2005. Ids stay distinct only while each section has fewer than
        // 1000 items.
        return section * 1000 + item;
    }

    public boolean isCached(int section, int item) {
        // Record store 1 is the postcard cache that ResourceLoader reads and fills.
        return RecordStorage.hasRecord((byte) 1, getCardId(section, item));
    }
}
