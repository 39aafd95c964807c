/*
 * Hosts one JavaScript-enabled WebView and exposes a BlobDownloadBridge to page scripts under the
 * name BlobDownloads. The activity also acts as the bridge's DownloadListener. The bridge gets an
 * OriginPolicy that allows only the start URL's origin, plus a lambda that reads currentOrigin.
 * The WebViewClient rewrites currentOrigin at every page start, so each call is judged against the
 * page showing at that moment. A success opens a dialog whose Open button dismisses it and
 * launches a chooser, and a failure shows a long toast.
 */
package app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import policy.OriginPolicy;

import web.blob.BlobDownloadBridge;
import web.blob.ClickActionListener;

/**
 * Mostra a página inicial num WebView e registra a ponte BlobDownloads.
 */
public final class MainActivity extends Activity implements DownloadListener {

    /** Origem da página mostrada agora, gravada quando cada página começa. */
    private volatile String currentOrigin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Written on the UI thread and read through the bridge lambda from
                // JavaScript-interface calls, which WebView runs on another thread, hence the
                // volatile field.
                currentOrigin = originOf(url);
            }
        });
        String startUrl = getString(R.string.start_url);
        BlobDownloadBridge bridge = new BlobDownloadBridge(this, new OriginPolicy(originOf(startUrl)),
                () -> currentOrigin, this);
        webView.addJavascriptInterface(bridge, "BlobDownloads");
        setContentView(webView);

        // Abaixo do Android 10 a gravação em Download pede a permissão
        if (Build.VERSION.SDK_INT < 29
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        webView.loadUrl(startUrl);
    }

    private static String originOf(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    @Override
    public void onDownloadComplete(String fileName, Uri uri, String mimeType) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.download_saved, fileName))
                .setPositiveButton(R.string.open, null)
                .show();
        // The button is fetched only after show(), since getButton gives null before the dialog
        // exists. A null listener was passed first because the builder's own listener would
        // auto-dismiss, so dismiss is supplied here explicitly.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ClickActionListener(dialog::dismiss, () -> {
            // The read-grant flag lets whichever app the user picks read the content uri.
            Intent view = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mimeType)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // O seletor evita o crash quando nenhum app abre o tipo
            startActivity(Intent.createChooser(view, null));
        }));
    }

    @Override
    public void onDownloadFailed(String fileName) {
        Toast.makeText(this, getString(R.string.download_failed, fileName), Toast.LENGTH_LONG).show();
    }
}
