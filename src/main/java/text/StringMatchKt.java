package text;

/** Comparação de prefixos, servida pela kotlin-stdlib. */
public final class StringMatchKt {

    private StringMatchKt() {
    }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        return kotlin.text.StringsKt.startsWith(s, prefix, ignoreCase);
    }
}
