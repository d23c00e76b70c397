/*
 * Builds two vertical children in code: an AppCompatEditText set up from the layout's hint and
 * inputType, and a red error line that starts hidden. setError shows a message under the field.
 * The single TextWatcher hides that message again after every text change and then calls the
 * optional TextChangeListener. Callers read and write the text through getInputText and
 * setInputText, or reach the field itself through getEditText.
 */
package com.altavel.dating.bbw.wink.presentation.view.input;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatEditText;

/**
 * A text field (android:hint, android:inputType from the layout) with an error line under it; the
 * error hides again as soon as the text changes, and every change is reported to the
 * TextChangeListener.
 */
public class SmartTextInputLayout extends LinearLayout {

    private final EditText editText;
    private final TextView errorView;
    private TextChangeListener textChangeListener;

    public interface TextChangeListener {
        void onTextChanged();
    }

    public SmartTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The order of this attribute array fixes the indexes read below: 0 is the hint and 1 is
        // the input type.
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint, android.R.attr.inputType});
        editText = new AppCompatEditText(context);
        editText.setHint(ta.getText(0));
        // Without android:inputType the field falls back to plain text.
        editText.setInputType(ta.getInt(1, InputType.TYPE_CLASS_TEXT));
        // Recycled only after both values have been read from it.
        ta.recycle();
        errorView = new TextView(context);
        errorView.setTextColor(Color.RED);
        errorView.setVisibility(GONE);
        // The order of the addView calls is the order on screen: the field first, the error line
        // under it.
        addView(editText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(errorView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change, typed or set in code, clears a shown error before the listener runs.
                errorView.setVisibility(GONE);
                if (textChangeListener != null) {
                    textChangeListener.onTextChanged();
                }
            }
        });
    }

    public EditText getEditText() {
        return editText;
    }

    public String getInputText() {
        // Never null, since an empty field yields an empty string.
        return editText.getText().toString();
    }

    public void setInputText(String text) {
        // Text set in code also passes through the watcher, so it hides the error and calls the
        // listener as well.
        editText.setText(text);
    }

    public void setError(@StringRes int messageRes) {
        errorView.setText(messageRes);
        // Stays visible until the next text change.
        errorView.setVisibility(VISIBLE);
    }

    /**
     * Touches on the field itself go to this listener first (pickers open from it).
     */
    public void setInnerOnTouchListener(OnTouchListener listener) {
        // Set on the inner EditText, not on this layout, so it sees touches on the field. If it
        // returns true, the field does not handle the touch itself.
        editText.setOnTouchListener(listener);
    }

    public void setTextChangeListener(TextChangeListener listener) {
        this.textChangeListener = listener;
    }
}
