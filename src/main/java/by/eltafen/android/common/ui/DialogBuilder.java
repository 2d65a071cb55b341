/*
 * Builds and shows a dialog right away for each call, each on a fresh AlertDialog.Builder with the
 * given context. Choices and text go back through the listener or callback that is passed in.
 */
package by.eltafen.android.common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import by.eltafen.android.common.http.ISuccess;

/**
 * Plain dialogs.
 */
public class DialogBuilder {

    public static void singleChooseOption(Context context, int titleId, int itemsArrayId, int checkedItem, DialogInterface.OnClickListener listener) {
        // Tapping an item calls the listener but leaves the dialog open; the caller must dismiss
        // it.
        new AlertDialog.Builder(context).setTitle(titleId).setSingleChoiceItems(itemsArrayId, checkedItem, listener).show();
    }

    /**
     * Asks for a text, starting from text (may be null); the OK button hands it to success.
     * Without allowEmpty an empty text is not handed on.
     */
    public static void input(Context context, String title, String hint, String text, String okText, final boolean allowEmpty, final ISuccess<String> success) {
        // Made in code and captured by the listener so the click can read what the user typed.
        final EditText editText = new EditText(context);
        editText.setHint(hint);
        editText.setText(text);
        new AlertDialog.Builder(context).setTitle(title).setView(editText)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read at click time, so it holds the user's edit rather than the starting
                        // text.
                        String value = editText.getText().toString();
                        // With allowEmpty false and an empty field, success is not called, but the
                        // dialog still closes.
                        if (allowEmpty || value.length() > 0) {
                            success.success(value);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * A message with an OK button; okListener may be null.
     */
    public static void simple(Context context, String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, okListener).show();
    }

    public static void options(Context context, int titleId, String[] items, DialogInterface.OnClickListener listener) {
        // Tapping an item closes the dialog and passes the item's index to the listener.
        new AlertDialog.Builder(context).setTitle(titleId).setItems(items, listener).show();
    }

}
