/*
 * Runnable with two modes, chosen by whether pending is null. With a pending download it hands the
 * file name, the given uri and the pending MIME type to the bridge listener. Without one it drives
 * the bridge's chunked path once, using the whole Base64 payload.
 */
package web.blob;

import android.net.Uri;

/**
 * Salva um arquivo inteiro de uma vez (saveFile, no executor da ponte)
 * ou avisa o listener de que o download terminou (na thread principal).
 */
public final class DownloadTask implements Runnable {

    private final BlobDownloadBridge bridge;
    private final String fileName;
    private final String base64Data;
    private final String mimeType;
    private final Uri uri;
    private final PendingDownload pending;

    public DownloadTask(String base64Data, BlobDownloadBridge bridge, String fileName, String mimeType) {
        // Whole-file mode. The Base64 data comes first here, unlike in the other public
        // constructor.
        this(bridge, fileName, base64Data, mimeType, null, null);
    }

    public DownloadTask(BlobDownloadBridge bridge, String fileName, Uri uri, PendingDownload pending) {
        this(bridge, fileName, null, null, uri, pending);
    }

    private DownloadTask(BlobDownloadBridge bridge, String fileName, String base64Data, String mimeType,
                         Uri uri, PendingDownload pending) {
        this.bridge = bridge;
        this.fileName = fileName;
        this.base64Data = base64Data;
        this.mimeType = mimeType;
        this.uri = uri;
        this.pending = pending;
    }

    @Override
    public final void run() {
        // Notification mode ignores base64Data and mimeType; the type passed on comes from
        // pending.
        if (pending != null) {
            bridge.listener.onDownloadComplete(fileName, uri, pending.mimeType);
            return;
        }
        // O arquivo inteiro segue o caminho de start/write/finish, com as mesmas falhas
        String id = bridge.createDownload(fileName, mimeType);
        bridge.write(id, base64Data);
        bridge.finish(id);
    }
}
