package org.galdenix.ime;

/**
 * Pont clavier : onCommitContent() mémorise l'URI du dernier GIF validé
 * et incrémente un compteur de séquence.
 */
public class GifBridge {
    public static volatile String lastUri = null;
    public static volatile long seq = 0;   // incremente a chaque nouveau GIF

    public static void onCommitContent(String uri) {
        lastUri = uri;
        // seq changes even when the same URI is committed twice.
        seq += 1;
    }
}
