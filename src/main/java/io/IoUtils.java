/*
 * Static helpers for closing streams and for cleaning file names.
 */
package io;

import java.io.Closeable;

/** Utilidades de arquivo da ponte. */
public final class IoUtils {

    private IoUtils() {
    }

    /** Fecha; uma falha ao fechar vira suprimida de cause, quando houver. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        kotlin.io.CloseableKt.closeFinally(closeable, cause);
    }

    /** Troca por '_' o que um nome de arquivo não aceita e tira os brancos das pontas. */
    public static String sanitizeFileName(String fileName) {
        // Trimming happens after replacement, so an inner tab becomes '_' instead of being
        // trimmed. For example, "a/b:c.pdf" gives "a_b_c.pdf", and "   " falls through to
        // "download".
        String safe = fileName.replaceAll("[/\\\\:*?\"<>|\\p{Cntrl}]", "_").trim();
        return safe.isEmpty() ? "download" : safe;
    }
}
