/*
 * Robolectric tests that drive the BlobDownloadBridge the way page script would, through the
 * instance MainActivity registered. They check the results in MediaStore Downloads, the public
 * Download folder, dialogs, toasts and started intents. Each test starts from a fresh activity
 * whose current origin is a page on the start origin. Main-looper work runs only when a test idles
 * the looper. Executor work is awaited by waiting on an empty task submitted after it. Both steps
 * therefore have to come before the assertions.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import web.blob.BlobDownloadBridge;
import web.blob.PendingDownload;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Begins with the "%PDF" signature and is 18 bytes long in ISO-8859-1, so send splits it into
     * 4 and 14 bytes.
     */
    static final byte[] PDF = "%PDF-1.7 relatorio".getBytes(StandardCharsets.ISO_8859_1);

    MainActivity activity;
    WebView webView;
    BlobDownloadBridge bridge;

    @Before
    public void launch() {
        // A new activity per test also means a new bridge, so no download carries over between
        // tests.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (BlobDownloadBridge) shadowOf(webView).getJavascriptInterface("BlobDownloads");
        pageStarted("https://example.com/pagina");
    }

    void pageStarted(String url) {
        // Invokes the installed WebViewClient directly; this callback is what changes
        // currentOrigin.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
    }

    static String b64(byte[] data) {
        // NO_WRAP keeps each chunk's Base64 on a single line with no inserted newlines.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Envia em dois pedaços, como o script da página, e conclui. */
    void send(String id, byte[] data) {
        // The split is fixed at 4 bytes. Data shorter than that makes copyOfRange throw, and
        // ascii("novo") leaves no bytes for the second chunk.
        bridge.write(id, b64(Arrays.copyOf(data, 4)));
        bridge.write(id, b64(Arrays.copyOfRange(data, 4, data.length)));
        bridge.finish(id);
        // Runs the work queued on the main looper, which is where the test expects the listener's
        // dialog or toast to appear.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void save(String name, String mime, byte[] data) {
        send(bridge.start(name, mime), data);
    }

    Cursor rows() {
        // Column order matters: assertSaved reads name, type, relative path, pending flag and id
        // by index 0 to 4.
        return activity.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{"_display_name", "mime_type", "relative_path", "is_pending", "_id"}, null, null, null);
    }

    byte[] read(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** Confere a única linha de Downloads e devolve seus bytes. */
    void assertSaved(String name, String mime, byte[] data) throws Exception {
        try (Cursor c = rows()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(name, c.getString(0));
            assertEquals(mime, c.getString(1));
            assertEquals(Environment.DIRECTORY_DOWNLOADS, c.getString(2));
            // An is_pending value of 0 means the row was published and not left pending.
            assertEquals(0, c.getInt(3));
            // Rebuilds the item uri from _id so the stored bytes can be read back.
            Uri uri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getString(4));
            assertArrayEquals(data, read(uri));
        }
        assertDialogNames(name);
    }

    static void assertDialogNames(String name) {
        // Takes the latest dialog of the test. The message only has to contain the name, so the
        // resource wording can change freely.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains(name));
    }

    void assertNothingSaved() {
        try (Cursor c = rows()) {
            assertEquals(0, c.getCount());
        }
        // No dialog at all means the success listener never ran.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void launchLoadsStartPageAndRegistersBridge() {
        // The launch URL is the start_url resource, which also fixes the single allowed origin.
        assertEquals("https://example.com/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("BlobDownloads") instanceof BlobDownloadBridge);
    }

    @Test
    public void chunkedSaveWritesDownloadAndShowsDialog() throws Exception {
        // Chunked path: start, two writes, then finish.
        save("relatorio.pdf", "application/pdf", PDF);
        assertSaved("relatorio.pdf", "application/pdf", PDF);
    }

    /** Roda o passo com Build.VERSION.SDK_INT em 28 (Android 9). */
    static <T> T onAndroid9(Callable<T> step) throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Changes the static field for the whole JVM, so finally must restore it even when the
        // step throws. SDK 28 puts the activity below the Android 10 check that it uses for
        // storage.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            return step.call();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * O nome e o MIME com que startWithDetection abre o download. Roda no ramo do Android 9:
     * o MediaStore do Robolectric recusa vídeo em Download, o que o Android aceita.
     */
    String[] detect(String name, String mime, byte[] header) throws Exception {
        // The id from startWithDetection keys bridge.downloads. The entry stays open because
        // nothing writes to it or finishes it here.
        PendingDownload pending = onAndroid9(() -> bridge.downloads.get(bridge.startWithDetection(name, mime, b64(header))));
        return new String[]{pending.fileName, pending.mimeType};
    }

    static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        // Each int is cast to byte, so 0x89 and other values above 127 become negative bytes with
        // the same bit pattern.
        for (int i = 0; i < values.length; i++) data[i] = (byte) values[i];
        return data;
    }

    static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void detectionSavesUnderDetectedNameAndType() throws Exception {
        // The 8-byte PNG signature plus four more bytes, 12 in all, so send's chunks carry 4 and 8
        // bytes.
        byte[] png = bytes(0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D);
        // The name has no extension and the type is generic, so the saved row is expected to gain
        // ".png" and image/png from the header alone.
        send(bridge.startWithDetection("foto", "application/octet-stream", b64(png)), png);
        assertSaved("foto.png", "image/png", png);
    }

    @Test
    public void detectionRules() throws Exception {
        // Uma linha por ramo de assinatura (o Word está em extensionRule) e os desfechos de texto
        Object[][] rows = {
                {bytes(0xFF, 0xD8, 0xFF, 0xE0), "jpg", "image/jpeg"},
                {bytes(0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A), "png", "image/png"},
                {ascii("GIF89a"), "gif", "image/gif"},
                {ascii("BM6\0\0\0"), "bmp", "image/bmp"},
                {bytes('I', 'I', 0x2A, 0), "tiff", "image/tiff"},
                {ascii("RIFF\0\0\0\0WEBPVP8 "), "webp", "image/webp"},
                {ascii("\0\0\0 ftypisom\0\0\0\0"), "mp4", "video/mp4"},
                {bytes(0x1A, 0x45, 0xDF, 0xA3), "webm", "video/webm"},
                {ascii("FLV\1\5"), "flv", "video/x-flv"},
                {ascii("ID3\4\0"), "mp3", "audio/mpeg"},
                {ascii("RIFF\0\0\0\0WAVEfmt "), "wav", "audio/wav"},
                {ascii("OggS\0\2"), "ogg", "audio/ogg"},
                {ascii("fLaC\0\0\0\42"), "flac", "audio/flac"},
                {ascii("%PDF-1.4"), "pdf", "application/pdf"},
                {ascii("PK\3\4\24\0xl/workbook.xml"), "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {ascii("PK\3\4\24\0ppt/slides/"), "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
                {ascii("PK\3\4\24\0AndroidManifest.xml"), "apk", "application/vnd.android.package-archive"},
                {ascii("PK\3\4\24\0fotos/a.jpg"), "zip", "application/zip"},
                {bytes(0xD0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1), "doc", "application/msword"},
                {ascii("Rar!\32\7\0"), "rar", "application/x-rar-compressed"},
                {bytes(0x1F, 0x8B, 0x08, 0), "gz", "application/gzip"},
                {bytes('7', 'z', 0xBC, 0xAF, 0x27, 0x1C), "7z", "application/x-7z-compressed"},
                {ascii("  {\"a\": 1}"), "json", "application/json"},
                {ascii("<?xml version=\"1.0\"?><a/>"), "xml", "application/xml"},
                {ascii("pagina <html></html>"), "html", "text/html"},
                {ascii("uma linha de texto\n"), "txt", "text/plain"},
                {bytes(0, 1, 2, 3, 4, 5, 0x10, 0x11), "blob", "application/x-blob"},
        };
        // O nome sem extensão ganha a do tipo detectado
        for (Object[] row : rows) {
            // Each row expects the name to gain the row's extension and its MIME to replace
            // application/x-blob, so the PNG row expects "arquivo.png" and image/png. The four ZIP
            // rows differ only in the entry name after the local header, which is expected to pick
            // xlsx, pptx, apk or plain zip. The last row, with no listed signature and non-text
            // bytes, expects "arquivo.blob" with the given type kept.
            assertArrayEquals(new String[]{"arquivo." + row[1], (String) row[2]},
                    detect("arquivo", "application/x-blob", (byte[]) row[0]));
        }
    }

    @Test
    public void extensionRule() throws Exception {
        // Mantida quando combina com o MIME, trocada quando não (acrescentada: detectionRules)
        assertArrayEquals(new String[]{"a.pdf", "application/pdf"}, detect("a.pdf", null, ascii("%PDF-1.4")));
        // A Word document header inside a ".zip" name is expected to be renamed ".docx" with the
        // Word MIME type.
        assertArrayEquals(new String[]{"contrato.docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                detect("contrato.zip", null, ascii("PK\3\4\24\0word/document.xml")));
        assertArrayEquals(new String[]{"foto.webp", "image/webp"}, detect("foto.webp", null, ascii("RIFF\0\0\0\0WEBPVP8 ")));
    }

    @Test
    public void oneShotSaveWritesOnExecutor() throws Exception {
        // saveFile returns at once; the save itself runs on the bridge executor.
        bridge.saveFile("relatorio.pdf", b64(PDF), "application/pdf");
        // Waits on an empty task submitted after saveFile's work, then idles the looper so the
        // dialog shows.
        bridge.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertSaved("relatorio.pdf", "application/pdf", PDF);
    }

    @Test
    public void abortDropsPendingDownload() {
        String id = bridge.start("relatorio.pdf", "application/pdf");
        bridge.write(id, b64(PDF));
        // Abort after a write leaves no row, no dialog and no failure toast, so an abort is not
        // reported as a failure.
        bridge.abort(id);
        shadowOf(Looper.getMainLooper()).idle();
        assertNothingSaved();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void callsFromAnotherOriginAreRefused() throws Exception {
        pageStarted("https://outro.example.net/");
        // Refused calls yield no usable id, and the refused saveFile still stores nothing once its
        // executor work and the looper have run.
        assertEquals("", bridge.start("a.pdf", "application/pdf"));
        assertEquals("", bridge.startWithDetection("a.pdf", "application/pdf", b64(PDF)));
        bridge.saveFile("a.pdf", b64(PDF), "application/pdf");
        bridge.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNothingSaved();
    }

    @Test
    public void badChunkDropsDownloadAndToastsFailure() {
        String id = bridge.start("relatorio.pdf", "application/pdf");
        // Neither an unknown id nor a lone space drops the download; the size check confirms the
        // entry is still there.
        bridge.write("desconhecido", b64(PDF));
        bridge.write(id, " ");
        assertEquals(1, bridge.downloads.size());
        // "A===" is not valid Base64; this chunk drops the download and leads to a toast naming
        // the file.
        bridge.write(id, "A===");
        shadowOf(Looper.getMainLooper()).idle();
        assertNothingSaved();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("relatorio.pdf"));
    }

    @Test
    public void cleanupDropsDownloadsPendingAfterTenMinutes() {
        bridge.start("relatorio.pdf", "application/pdf");
        // Nine minutes of looper time keep the entry and the tenth removes it, so the cutoff falls
        // after 9 and within 10 minutes of start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertEquals(1, bridge.downloads.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(bridge.downloads.isEmpty());
        assertNothingSaved();
    }

    /** Toca em Abrir e devolve o intent ACTION_VIEW passado ao seletor. */
    Intent open() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the real positive button, exercising the listener MainActivity attached after
        // show.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the ACTION_VIEW intent as EXTRA_INTENT, and the read-grant flag must
        // be set on that inner intent.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return view;
    }

    @Test
    public void openClosesDialogAndViewsFile() throws Exception {
        save("relatorio.pdf", "application/pdf", PDF);
        Intent view = open();
        // The viewer gets the same content uri the file was saved under, so reading it returns the
        // PDF bytes.
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(PDF, read(view.getData()));
    }

    @Test
    public void android9SavesToPublicDownloadAndOpensThroughFileProvider() throws Exception {
        onAndroid9(() -> {
            save("relatorio.pdf", "application/pdf", PDF);
            return null;
        });
        // On Android 9 the file lands in the public Download folder under its own name.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "relatorio.pdf");
        assertArrayEquals(PDF, Files.readAllBytes(file.toPath()));
        assertDialogNames("relatorio.pdf");
        Uri uri = open().getData();
        // Built from the provider authority, the root name "downloads" and the path below the
        // Download folder.
        assertEquals("content://web.blob.downloads.fileprovider/downloads/relatorio.pdf", uri.toString());
        // Um nome que já existe ganha um número; o arquivo que estava lá fica intacto, também num abort
        onAndroid9(() -> {
            save("relatorio.pdf", "application/pdf", ascii("novo"));
            bridge.abort(bridge.start("relatorio.pdf", "application/pdf"));
            return null;
        });
        assertArrayEquals(PDF, Files.readAllBytes(file.toPath()));
        // The latest dialog names the numbered file from the second save, since the abort shows
        // none.
        assertDialogNames("relatorio (1).pdf");
    }

    @Test
    public void sameNameTwiceNamesTheStoredFile() {
        // O MediaStore do Robolectric repete o nome; ele só muda o nome que não combina com o MIME
        save("notas", "text/plain", ascii("primeiro"));
        save("notas", "text/plain", ascii("segundo"));
        try (Cursor c = rows()) {
            // Two rows, so the second save does not replace the first.
            assertEquals(2, c.getCount());
            c.moveToLast();
            // text/plain with no extension gives the stored name "notas.txt"; moveToLast reads the
            // last row returned.
            assertEquals("notas.txt", c.getString(0));
        }
        assertDialogNames("notas.txt");
    }
}
