package org.galdenix.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Relance le service de notification au démarrage de l'appareil (ou après mise à jour de
 * l'app), pour que l'app capte à nouveau les appels et messages sans que l'utilisateur
 * ne la relance lui-même.
 *
 * <p>Le service a besoin du chemin du dossier privé de l'app (où vit {@code settings.json},
 * la session persistée) et des titre/texte de la notification persistante. On cherche
 * {@code settings.json} à la racine de {@code files/} puis dans le sous-dossier
 * {@code app/} ; seul un fichier contenant une session non vide compte. Sans session
 * enregistrée, rien n'est relancé.</p>
 *
 * <p>La classe du service est chargée par réflexion ({@code Class.forName(...)}) à partir
 * du nom de paquet réel ({@code <paquet>.ServiceAirpushnotifier}), sans référence compilée.</p>
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "AirPushBoot";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        // Only boot completion, QUICKBOOT_POWERON and an update of this package restart the
        // service. Any other action, or a null intent, returns at once.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                && !"android.intent.action.QUICKBOOT_POWERON".equals(action)) return;
        try {
            File filesDir = ctx.getFilesDir();
            // files/settings.json et files/app/settings.json sont couverts : le premier
            // qui contient une vraie session gagne.
            File[] candidates = {filesDir, new File(filesDir, "app")};
            // Stays null unless a candidate holds a non-empty session. files/ is checked before
            // files/app/, so the root file wins when both qualify.
            File dataDir = null;
            for (int i = 0; i < candidates.length; i++) {
                if (hasSession(new File(candidates[i], "settings.json"))) {
                    dataDir = candidates[i];
                    break;
                }
            }
            if (dataDir == null) {
                Log.i(TAG, "Aucune session enregistrée : le service n'est pas relancé.");
                return;
            }
            // Nom de classe reconstruit à l'exécution à partir du nom de paquet.
            Class<?> clazz = Class.forName(ctx.getPackageName() + ".ServiceAirpushnotifier");
            // start must be static, since it is invoked with a null receiver, and take a Context
            // followed by four Strings. The last argument is the folder where the session was
            // found.
            Method start = clazz.getMethod("start", Context.class,
                    String.class, String.class, String.class, String.class);
            start.invoke(null, ctx, "",
                    "AirPush", "Notifications de messages et d'appels actives",
                    dataDir.getAbsolutePath());
            Log.i(TAG, "Service de notification relancé (" + action + ").");
        } catch (Throwable t) {
            // Any failure, including a missing service class or a different start signature, is
            // only logged, so the receiver never throws at boot.
            Log.w(TAG, "Relance du service impossible", t);
        }
    }

    /** Oui si settings.json contient un champ "session" non vide. */
    private static boolean hasSession(File settings) {
        if (!settings.isFile()) return false;
        FileInputStream in = null;
        try {
            in = new FileInputStream(settings);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            // The whole file is read before parsing. Malformed JSON or a read error falls into the
            // catch and counts as no session.
            JSONObject j = new JSONObject(bos.toString("UTF-8"));
            Object s = j.opt("session");
            // A missing key, JSON null or a value whose text form is empty counts as no session. A
            // number or an object counts as present.
            return s != null && s != JSONObject.NULL && !String.valueOf(s).isEmpty();
        } catch (Throwable t) {
            return false;
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
        }
    }
}
