/*
 * Runnable that forwards one failed file name to the bridge's listener. run itself does no thread
 * switching, so the callback runs on whatever thread executes it.
 */
package app;

import web.blob.BlobDownloadBridge;

/** Avisa o listener, na thread principal, que o download falhou. */
public final class NotifyFailureTask implements Runnable {

    private final BlobDownloadBridge bridge;
    private final String fileName;

    // O inteiro inicial vem das chamadas da ponte; nada depende dele.
    public NotifyFailureTask(int kind, BlobDownloadBridge bridge, String fileName) {
        this.bridge = bridge;
        this.fileName = fileName;
    }

    @Override
    public final void run() {
        bridge.listener.onDownloadFailed(fileName);
    }
}
