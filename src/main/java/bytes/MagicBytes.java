/*
 * Static byte helpers for checking file-header signatures.
 */
package bytes;

import java.util.Collections;
import java.util.List;

/** Comparação de assinaturas (magic bytes) no cabeçalho de um arquivo. */
public final class MagicBytes {

    private MagicBytes() {
    }

    /** Verdadeiro quando data traz signature a partir de offset. */
    public static boolean matchesAt(byte[] data, byte[] signature, int offset) {
        // The length check comes first, so a short header gives false instead of an exception: for
        // example, "WEBP" at offset 8 needs at least 12 bytes.
        if (offset + signature.length > data.length) return false;
        for (int i = 0; i < signature.length; i++) {
            if (data[offset + i] != signature[i]) return false;
        }
        return true;
    }

    public static List<Byte> listOf(byte b) {
        return Collections.singletonList(b);
    }
}
