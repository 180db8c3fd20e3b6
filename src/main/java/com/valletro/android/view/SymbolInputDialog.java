/*
 * Builds the dialog in code as a vertical layout: a single-line number field above an OK button.
 * The button click and the keyboard's done action both lead to submit. submit parses the trimmed
 * text as an int. It marks the field with an error when the text doesn't parse or the listener
 * returns false, and otherwise dismisses, also when no listener is set. show() clears the previous
 * entry and error first, so every opening starts empty.
 */
package com.valletro.android.view;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletro.taishing.R;

/**
 * Asks for a stock code: a number field and an OK button. The code entered goes to the
 * listener; the dialog closes when the listener takes it and stays open, showing an error, when
 * the code is not a number or the listener refuses it.
 */
public class SymbolInputDialog extends Dialog implements View.OnClickListener, TextView.OnEditorActionListener {

    /** Takes the stock code that the user entered. */
    public interface SymbolInputListener {

        /**
         * @param symbol the stock code
         * @return true if the code is taken, false to keep the dialog open
         */
        boolean onSymbolEntered(int symbol);
    }

    private final EditText symbolInput;
    private SymbolInputListener listener;

    public SymbolInputDialog(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        symbolInput = new EditText(context);
        symbolInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        symbolInput.setHint(R.string.input_stock_symbol);
        symbolInput.setSingleLine(true);
        symbolInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        symbolInput.setOnEditorActionListener(this);
        layout.addView(symbolInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        Button okButton = new Button(context);
        okButton.setText(R.string.ok);
        okButton.setOnClickListener(this);
        layout.addView(okButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }

    public void setSymbolInputListener(SymbolInputListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        // One dialog instance can be shown many times, and without this reset it would show the
        // last code and error again.
        symbolInput.setText("");
        symbolInput.setError(null);
        super.show();
    }

    @Override
    public void onClick(View view) {
        submit();
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Returning true consumes every editor action, not only done, so each one submits and the
        // keyboard's default handling is skipped.
        submit();
        return true;
    }

    /** Hands the code entered to the listener and closes the dialog if it is taken. */
    private void submit() {
        int symbol;
        try {
            // Leading zeros are dropped, so "0005" gives 5. Empty text, a decimal point or a value
            // beyond int range such as "99999999999" throws and is reported as an incorrect code.
            symbol = Integer.parseInt(symbolInput.getText().toString().trim());
        }
        catch (NumberFormatException e) {
            symbolInput.setError(getContext().getString(R.string.incorrect_code));
            return;
        }
        // A null listener counts as acceptance, so with no listener any valid number closes the
        // dialog.
        if (listener == null || listener.onSymbolEntered(symbol)) {
            dismiss();
        } else {
            symbolInput.setError(getContext().getString(R.string.incorrect_code));
        }
    }
}
