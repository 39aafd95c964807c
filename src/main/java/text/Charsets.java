package text;

import java.nio.charset.Charset;

/** Conjuntos de caracteres usados pela ponte. */
public final class Charsets {

    public static final Charset UTF_8 = kotlin.text.Charsets.UTF_8;
    public static final Charset ISO_8859_1 = kotlin.text.Charsets.ISO_8859_1;

    private Charsets() {
    }
}
