/*
 * Static Java-callable wrappers over kotlin.text functions that fix the arguments the bridge
 * needs. contains is always case-sensitive, and substringBefore returns the whole string when the
 * delimiter is missing.
 */
package text;

/** Funções de texto usadas pela ponte, servidas pela kotlin-stdlib. */
public final class StringsKt {

    private StringsKt() {
    }

    public static boolean isBlank(CharSequence s) {
        return kotlin.text.StringsKt.isBlank(s);
    }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        return kotlin.text.StringsKt.startsWith(s, prefix, ignoreCase);
    }

    public static boolean contains(CharSequence s, CharSequence other) {
        return kotlin.text.StringsKt.contains(s, other, false);
    }

    public static CharSequence trim(CharSequence s) {
        return kotlin.text.StringsKt.trim(s);
    }

    public static String substringAfterLast(String s, char delimiter, String missing) {
        // The missing argument is returned when there is no delimiter, so ("a.b.pdf", '.', x)
        // gives "pdf" but ("notas", '.', x) gives x.
        return kotlin.text.StringsKt.substringAfterLast(s, delimiter, missing);
    }

    public static String substringBefore(String s, char delimiter) {
        return kotlin.text.StringsKt.substringBefore(s, delimiter, s);
    }

    public static String substringAfter(String s, char delimiter, String missing) {
        return kotlin.text.StringsKt.substringAfter(s, delimiter, missing);
    }

    /**
     * The count comes first, the reverse of Kotlin's order: takeLast(3, "foto.png") gives "png".
     */
    public static String takeLast(int n, String s) {
        return kotlin.text.StringsKt.takeLast(s, n);
    }

    /** O nome sem a última ".ext"; igual quando não tem extensão. */
    public static String removeExtension(String s) {
        // Cuts at the last dot, so "foto.tar.gz" gives "foto.tar" and "notas" stays "notas".
        return kotlin.text.StringsKt.substringBeforeLast(s, '.', s);
    }
}
