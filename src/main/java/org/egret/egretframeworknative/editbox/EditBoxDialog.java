/*
 * Shows a dialog with one text field for the engine to edit text. The constructor turns the
 * engine's codes into an input type with inputType and a keyboard action with imeAction, then adds
 * an optional length limit. However the dialog is dismissed, its dismiss listener sends the
 * field's text back through nativeSetEditBoxText, so the engine always gets the final text.
 */
package org.egret.egretframeworknative.editbox;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The engine's text input: a dialog with one text field set from the engine's input mode, input
 * flag, return type and maximum length. The field's text goes back to the engine when the dialog
 * closes, by the keyboard's action key or by back.
 *
 * inputMode: 0 any text (several lines), 1 e-mail, 2 number, 3 phone, 4 url, 5 decimal, 6 one line.
 * inputFlag: 0 password, 1 sensitive (no suggestions), 2 capitals per word, 3 per sentence, 4 all.
 * returnType: 0 default, 1 done, 2 send, 3 search, 4 go. maxLength: no limit when not positive.
 */
public class EditBoxDialog extends Dialog {
    final EditText editText;

    static native void nativeSetEditBoxText(String text);

    public EditBoxDialog(Context context, String title, String text, int inputMode, int inputFlag,
                         int returnType, int maxLength) {
        super(context);
        setTitle(title);
        editText = new EditText(context);
        // The filter is set after the text, so the limit governs later edits and a longer starting
        // text is not cut.
        editText.setText(text);
        editText.setInputType(inputType(inputMode, inputFlag));
        editText.setImeOptions(imeAction(returnType));
        if (maxLength > 0) {
            // This replaces any filters the field had, leaving the length limit as the only one.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        // Every editor action is consumed and closes the dialog, whichever action key was shown.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                dismiss();
                return true;
            }
        });
        setContentView(editText);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Back cancels the dialog, which also dismisses it, so the text is sent by this
                // one path both ways.
                nativeSetEditBoxText(editText.getText().toString());
            }
        });
    }

    /**
     * Builds the type from the mode first, then adds the flag. For example, mode 5 with flag 0
     * keeps the number class with decimal and signed and adds the number password variation. Mode
     * 0 with flag 0 becomes one-line hidden text, dropping the multi-line flag. Modes outside 1 to
     * 6 fall to multi-line text.
     */
    private static int inputType(int inputMode, int inputFlag) {
        int type;
        switch (inputMode) {
            case 1:
                type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case 2:
                type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;
            case 3:
                type = InputType.TYPE_CLASS_PHONE;
                break;
            case 4:
                type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                break;
            case 5:
                type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;
            case 6:
                type = InputType.TYPE_CLASS_TEXT;
                break;
            default:
                type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }
        // Flags outside 0 to 4 leave the type as the mode set it.
        switch (inputFlag) {
            case 0:
                // A password is one line of hidden text, or hidden digits for the number modes.
                type = (type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
                        ? type | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            case 1:
                type |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                break;
            case 2:
                type |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                break;
            case 3:
                type |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                break;
            case 4:
                type |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                break;
        }
        return type;
    }

    /**
     * Codes outside 1 to 4 leave the action unspecified, so the keyboard picks its own.
     */
    private static int imeAction(int returnType) {
        switch (returnType) {
            case 1:
                return EditorInfo.IME_ACTION_DONE;
            case 2:
                return EditorInfo.IME_ACTION_SEND;
            case 3:
                return EditorInfo.IME_ACTION_SEARCH;
            case 4:
                return EditorInfo.IME_ACTION_GO;
            default:
                return EditorInfo.IME_ACTION_UNSPECIFIED;
        }
    }
}
