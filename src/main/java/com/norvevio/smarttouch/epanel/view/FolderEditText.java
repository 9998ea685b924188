/*
 * Text field that catches the back and d-pad center keys before the input method sees them, hides
 * the soft keyboard and moves focus to the view given by setGridView, consuming the key. Other
 * keys take the normal EditText path.
 */
package com.norvevio.smarttouch.epanel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class FolderEditText extends EditText {

    View gridView;


    public FolderEditText(Context context) {
        super(context);
    }

    public FolderEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FolderEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The check is on the key code alone, so both the down and the up event of a press match,
        // and returning true keeps each of them from reaching the input method.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            // If no grid view was set, only the keyboard is hidden and focus stays in this field.
            if (gridView != null) gridView.requestFocus();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setGridView(View view) {
        gridView = view;
    }
}
