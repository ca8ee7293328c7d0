package org.libsdl.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;
import android.view.inputmethod.InputMethodManager;

import org.galdenix.ime.GifBridge;

/**
 * RichDummyEdit — remplace le DummyEdit de SDL par un champ dont
 * l'{@link InputConnection} accepte le contenu riche envoyé par le clavier.
 *
 * <h3>Ce que fait la surcharge</h3>
 * On intercepte le contenu dans {@code commitContent} et on le route vers
 * {@link GifBridge}. On déclare aussi les types MIME acceptés pour que le
 * clavier propose l'insertion d'images.
 *
 * <h3>Robustesse</h3>
 * Les erreurs sont journalisées et absorbées plutôt que de faire planter l'app.
 */
public class RichDummyEdit extends DummyEdit {

    private static final String TAG = "RichDummyEdit";

    /**
     * Remplace, sur le thread UI, l'instance courante de
     * {@code SDLActivity.mTextEdit} par une RichDummyEdit au même emplacement,
     * puis relance la saisie (restartInput).
     *
     * Retourne un code d'état :
     *   1 = OK ou déjà installé, 0 = mTextEdit pas encore créé, 2 = échec.
     */
    public static int install(final Context ctx) {
        // Returns 1 as soon as the swap is posted, before it has run, so a 1 does not mean the
        // field is already replaced.
        try {
            // Lecture par réflexion du champ statique mTextEdit de SDLActivity.
            java.lang.reflect.Field f = SDLActivity.class.getDeclaredField("mTextEdit");
            f.setAccessible(true);
            Object cur = f.get(null);

            // Pas encore créé : rien à remplacer pour l'instant.
            if (cur == null) return 0;
            // Déjà remplacé (double install) : rien à faire.
            if (cur instanceof RichDummyEdit) return 1;

            // Le remplacement d'une vue doit se faire sur le thread UI.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() { swapTextEdit(ctx); }
            });
            return 1;
        } catch (Throwable t) {
            Log.e(TAG, "remplacement de mTextEdit impossible", t);
            return 2; // échec
        }
    }

    /** S'exécute sur le thread UI. */
    private static void swapTextEdit(Context ctx) {
        try {
            // 1) Localiser l'instance courante et la remplacer, sauf si déjà fait.
            java.lang.reflect.Field f = SDLActivity.class.getDeclaredField("mTextEdit");
            f.setAccessible(true);
            Object cur = f.get(null);
            // Checked again because the field may have changed between posting and running. A
            // second posted swap then does nothing.
            if (cur == null || cur instanceof RichDummyEdit) return;

            // 2) Son parent est le mLayout statique de SDLActivity.
            java.lang.reflect.Field fl = SDLActivity.class.getDeclaredField("mLayout");
            fl.setAccessible(true);
            ViewGroup layout = (ViewGroup) fl.get(null);

            // 3) Garder les mêmes LayoutParams que l'ancien champ.
            ViewGroup.LayoutParams lp = (cur instanceof View)
                    ? ((View) cur).getLayoutParams() : null;
            // The LayoutParams must be read before removeView so the new field can take over the
            // old one's size and position.
            layout.removeView((View) cur);

            // 4) Insérer NOTRE champ avec les MÊMES LayoutParams.
            RichDummyEdit nv = new RichDummyEdit(ctx);
            if (lp == null)
                layout.addView(nv);
            else
                layout.addView(nv, lp);

            // 5) Pointer SDL dessus et relancer la saisie.
            f.set(null, nv);
            nv.requestFocus();
            InputMethodManager imm =
                    (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            // restartInput makes the keyboard ask for a new connection, so it sees the MIME types
            // declared in onCreateInputConnection.
            if (imm != null) imm.restartInput(nv);
            Log.i(TAG, "champ de saisie SDL remplacé (mTextEdit → RichDummyEdit)");
        } catch (Throwable t) {
            Log.e(TAG, "remplacement de mTextEdit impossible (UI thread)", t);
        }
    }

    private InputContentInfo grantedContent;

    public RichDummyEdit(Context context) {
        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        // Signaler qu'on accepte l'insertion de GIF et d'images.
        try {
            // Keyboards only offer image insertion for listed types. This field exists from API
            // 25, so on older systems the error is logged and text input still works.
            outAttrs.contentMimeTypes = new String[] {
                "image/gif", "image/webp", "image/png", "image/jpeg"
            };
        } catch (Throwable t) {
            Log.w(TAG, "contentMimeTypes indisponible", t);
        }
        // On enveloppe la connexion SDL pour intercepter l'insertion de contenu.
        return new InputConnectionWrapper(ic, true) {
            @Override
            public boolean commitContent(InputContentInfo info, int flags, Bundle opts) {
                try {
                    // Only the URI string is passed on. Returning false, when info or its URI is
                    // null or the call throws, tells the keyboard the content was not accepted.
                    if (info != null && info.getContentUri() != null) {
                        // The keyboard's read grant is taken up, and info kept until the next
                        // commit, because the grant ends once info is no longer referenced.
                        if ((flags & InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                            info.requestPermission();
                            grantedContent = info;
                        }
                        // On route l'URI du contenu collé vers GifBridge.
                        GifBridge.onCommitContent(info.getContentUri().toString());
                        return true; // on a géré, inutile d'aller plus loin
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "commitContent a échoué", t);
                }
                return false;
            }
        };
    }
}
