/*
 * Runnable that passes every id in the bridge's downloads map to removeDownload, so each pending
 * entry is dropped the way that method drops a single one.
 */
package tasks;

import web.blob.BlobDownloadBridge;

/** Descarta os downloads que ainda estão pendentes. */
public final class CleanupTask implements Runnable {

    private final BlobDownloadBridge bridge;

    // O inteiro inicial vem da chamada da ponte; nada depende dele.
    public CleanupTask(int kind, BlobDownloadBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        for (String id : bridge.downloads.keySet()) {
            bridge.removeDownload(id);
        }
    }
}
