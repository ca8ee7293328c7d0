// Stand-in for SDL's SDLActivity (SDL's Java side, part of the host app): it loads no native SDL
// library and runs no game loop. It only builds what RichDummyEdit reads: the static layout and
// the text field SDL adds when the app shows text input.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    protected static ViewGroup mLayout;
    protected static View mTextEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
        // The field is made in onCreate here, while SDL makes it only when text input is first
        // shown.
        mTextEdit = new DummyEdit(this);
        mLayout.addView(mTextEdit, new RelativeLayout.LayoutParams(1, 1));
        mTextEdit.requestFocus();
    }
}
