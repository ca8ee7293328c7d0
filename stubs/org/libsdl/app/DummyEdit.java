// Stand-in for SDL's DummyEdit (SDL's Java side, part of the host app): the focusable view that
// takes keyboard input for SDL, with a plain text input connection.
package org.libsdl.app;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class DummyEdit extends View {
    public DummyEdit(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
        // Text committed through this plain BaseInputConnection reaches no native code, unlike
        // SDL's own connection.
        return new BaseInputConnection(this, true);
    }
}
