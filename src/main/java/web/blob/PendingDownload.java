/*
 * Immutable holder for one open download. The test reads fileName and mimeType back as the name
 * and type chosen at start, for example "arquivo.png" and "image/png" for a PNG header opened as
 * "arquivo".
 */
package web.blob;

import android.net.Uri;

import java.io.File;
import java.io.OutputStream;

/** Download aberto: a linha do MediaStore (uri) ou o arquivo, e o stream de escrita. */
public final class PendingDownload {

    public final String fileName;
    public final String mimeType;
    public final Uri uri;
    public final File file;
    public final OutputStream output;

    public PendingDownload(String fileName, String mimeType, Uri uri, File file, OutputStream output) {
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.uri = uri;
        this.file = file;
        this.output = output;
    }
}
