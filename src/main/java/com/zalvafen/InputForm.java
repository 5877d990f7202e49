package com.zalvafen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import zenmeren.PlayerScreen;

/**
 * A class which creates the input form.
 */
public final class InputForm extends Form implements CommandListener {

    /**
     * Applies only to forms built after a change; text longer than this makes the TextField
     * constructor throw IllegalArgumentException.
     */
    public static int maxLength = 255;

    private int requestId;
    private Display display;
    private Displayable previous;
    private Command okCommand = new Command("Ok", Command.OK, 0);
    private Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    private TextField input;
    private PlayerScreen listener;

    /**
     * CTOR
     * 
     * @param requestId The id which will be
     *                  delivered to the PlayerScreen object when dialog
     *                  completes.
     * @param display The display manager
     * @param listener The PlayerScreen object which will get the dialog result
     * @param title The text string to use for the window title
     * @param text Text to use for the input field, or information dialog text
     * @param buttons The low four bits select the buttons to show, the higher
     *                bits select the input constraints
     * @param isInput Whether to show an input field or just display and
     *                dismiss dialog
     */
    public InputForm(final int requestId, final Display display, final PlayerScreen listener, final String title, final String text, final int buttons, final boolean isInput) {
        super(title);
        this.requestId = requestId;
        this.display = display;
        this.listener = listener;
        if (isInput) {
            int kind = 0;
            // PASSWORD is a modifier flag, but the others are constraint values. Setting several
            // of 0x10, 0x20 and 0x80 ORs their codes, e.g. PHONENUMBER 3 | NUMERIC 2 gives 3.
            if ((buttons & 0x10) != 0) {
                kind = TextField.PHONENUMBER;
            }
            if ((buttons & 0x20) != 0) {
                kind |= TextField.NUMERIC;
            }
            if ((buttons & 0x40) != 0) {
                kind |= TextField.PASSWORD;
            }
            if ((buttons & 0x80) != 0) {
                kind |= TextField.URL;
            }
            input = new TextField(null, text, maxLength, kind);
            append(input);
        } else {
            input = null;
            append(text);
        }
        // 0 shows Ok, 1 shows Cancel and 2 shows both; other low-nibble values add no command.
        switch (buttons & 0xf) {
            case 0: {
                addCommand(okCommand);
                break;
            }
            case 1: {
                addCommand(cancelCommand);
                break;
            }
            case 2: {
                addCommand(cancelCommand);
                addCommand(okCommand);
                break;
            }
        }
        setCommandListener(this);
        // Must be read before setCurrent(this), or the form would record itself as the screen to
        // return to.
        previous = display.getCurrent();
        display.setCurrent(this);
    }

    public final void commandAction(final Command command, final Displayable screen) {
        // The previous screen is restored before notifying, so the listener may switch screens
        // itself. Information dialogs report an empty string. Ok maps to 1 and Cancel to 2.
        display.setCurrent(previous);
        String result = "";
        if (input != null) {
            result = input.getString();
        }
        if (command == okCommand) {
            listener.handleDialogResult(requestId, 1, result);
        } else if (command == cancelCommand) {
            listener.handleDialogResult(requestId, 2, result);
        }
    }

}
