/*
 * Shows a native LCDUI input screen over the game canvas and feeds the result back into GameCanvas
 * state. The constructor suspends GameCanvas, then builds either a TextBox for the text editor or
 * a Form with a phone field and makes it current. commandAction acts on OK or Back according to
 * screenType, and returnToMain restores the canvas. All fields are static, so each new instance
 * replaces the commands and fields of the previous one, and setText reaches whichever editor box
 * is open.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class InputForm implements CommandListener {

    public static GameCanvas canvas = null;
    /**
     * Index into titles, okLabels and cancelLabels, so it must be 0, 1 or 2.
     */
    public static int screenType = 0;
    private static final int DEBUG_SCREEN = 0;
    private static final int EDITOR_SCREEN = 1;
    private static final int ADD_NUMBER_SCREEN = 2;
    public static final String[] titles = {
        "DEBUG ERROR!!!", "Редактирование текста", "Ввод номера"
    };

    public static Command okCommand = null;
    public static Command cancelCommand = null;
    public static final String[] okLabels = {
        "ОК", "Далее", "Добавить"
    };
    public static final String[] cancelLabels = {
        "Назад", "Отмена", "Отмена"
    };

    public static TextField phoneField = null;

    public static TextBox textBox = null;

    public InputForm(GameCanvas canvas, int screenType) {
        InputForm.canvas = canvas;
        InputForm.screenType = screenType;
        // The canvas stays suspended until returnToMain clears the flag after OK or Back.
        GameCanvas.suspended = true;

        // A Form is built for every screen type but shown only when no TextBox exists, so the
        // debug screen appears as an empty form.
        final Form form = new Form(titles[screenType]);

        switch (screenType) {
            case EDITOR_SCREEN:
                textBox = new TextBox(titles[screenType], "", 512, TextField.ANY);
                break;
            case ADD_NUMBER_SCREEN:
                // Prefilled with "+7" and limited to 15 characters under the phone-number
                // constraint.
                phoneField = new TextField("Номер", "+7", 15, TextField.PHONENUMBER);
                form.append(phoneField);
                break;
        }

        // Commands are recreated for each instance and kept statically, so commandAction tells OK
        // from Back by identity against the current pair.
        okCommand = new Command(okLabels[screenType], Command.OK, 1);
        cancelCommand = new Command(cancelLabels[screenType], Command.BACK, 1);

        // редактор текста показывается отдельным TextBox, остальные экраны - формой
        if (textBox != null) {
            textBox.addCommand(okCommand);
            textBox.addCommand(cancelCommand);
            textBox.setCommandListener(this);
            SMSMIX_InLove.display.setCurrent(textBox);
        } else {
            form.addCommand(okCommand);
            form.addCommand(cancelCommand);
            form.setCommandListener(this);
            SMSMIX_InLove.display.setCurrent(form);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            switch (screenType) {
                case DEBUG_SCREEN:
                    break;
                case EDITOR_SCREEN: {
                    // A trimmed empty text leaves the editor on screen and changes nothing.
                    String text = textBox.getString().trim();

                    if (text.length() != 0) {
                        GameCanvas.smsText = text;
                        textBox = null;
                        // The target screen is set before control returns to the canvas.
                        GameCanvas.setScreen((byte) 51);

                        returnToMain();
                    }
                }
                break;
                case ADD_NUMBER_SCREEN: {
                    // The entered text is used without validation, even if it is still only the
                    // prefilled prefix, and is passed as both of the first two contact arguments.
                    String phone = phoneField.getString();

                    phoneField = null;

                    // The contact list is created on first use by splitting an empty string.
                    if (GameCanvas.contacts == null) {
                        GameCanvas.contacts = GameCanvas.splitContacts("");
                    }
                    GameCanvas.addContact(GameCanvas.contacts, phone, phone, "O", true);

                    GameCanvas.setScreen((byte) 20);

                    returnToMain();
                }
                break;
            }

        } else if (c == cancelCommand) {
            // Back from the editor restores the screen saved in prevScreenState, while Back from
            // number entry goes to the same screen 20 used after adding.
            switch (screenType) {
                case DEBUG_SCREEN:
                    break;
                case EDITOR_SCREEN:
                    GameCanvas.setScreen(GameCanvas.prevScreenState);
                    returnToMain();
                    break;
                case ADD_NUMBER_SCREEN:
                    GameCanvas.setScreen((byte) 20);
                    returnToMain();
                    break;
            }
            // Both fields are cleared after every Back, the debug screen included, so a later
            // constructor starts with no stale TextBox.
            phoneField = null;
            textBox = null;
        }
    }

    private static void returnToMain() {
        // Undoes the suspension set in the constructor, makes the stored canvas current again and
        // re-enables full-screen mode.
        GameCanvas.suspended = false;
        SMSMIX_InLove.display.setCurrent(canvas);
        canvas.setFullScreenMode(true);
    }

    public static void setText(String text) {
        // Does nothing unless the editor TextBox is open.
        if (textBox != null) {
            textBox.setString(text);
        }
    }
}
