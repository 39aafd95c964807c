/*
 * Two outcomes per download: MainActivity shows a dialog on success and a toast on failure.
 */
package app;

import android.net.Uri;

/** Recebe o resultado de cada download da ponte. */
public interface DownloadListener {

    void onDownloadComplete(String fileName, Uri uri, String mimeType);

    void onDownloadFailed(String fileName);
}
