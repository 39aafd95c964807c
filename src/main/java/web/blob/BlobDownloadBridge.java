/*
 * Receives files from page JavaScript through WebView-exposed methods and writes them to the
 * device's Downloads area. A streamed download begins with start or startWithDetection: they check
 * the page origin, settle a MIME type and file name, and open an output through createDownload and
 * createOutput. The returned id keys the shared downloads map; write appends decoded base64 chunks
 * to that entry until finish or abort removes it. finish closes the stream, clears the MediaStore
 * pending flag, then publishFile resolves the final URI and name and hands them to the main
 * thread. saveFile instead passes a whole base64 payload to a background executor, and failures
 * post a notice task to the main-looper handler.
 */
package web.blob;

import app.NotifyFailureTask;

import app.DownloadListener;

import tasks.CleanupTask;

import collections.ArrayUtils;

import text.StringsKt;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.internal.Intrinsics;

import policy.OriginPolicy;

import provider.OriginProvider;

import result.UriNamePair;
import kotlin.Result.Failure;
import result.Results;
import kotlin.ResultKt;

import io.IoUtils;

import kotlin.text.Charsets;

import kotlin.collections.EmptyList;

import bytes.MagicBytes;

/**
 * Ponte JavaScript para downloads via blob.
 * Expõe métodos @JavascriptInterface que o JS chama
 * para gravar arquivos enviados em base64.
 */
public final class BlobDownloadBridge {

    public final Context context;
    public final OriginPolicy originGuard;
    public final OriginProvider originProvider;
    public final DownloadListener listener;
    /**
     * Open downloads keyed by the UUID string returned to the script. It is a concurrent map
     * because JavascriptInterface methods run on a WebView background thread rather than the main
     * thread.
     */
    public final ConcurrentHashMap<String, PendingDownload> downloads = new ConcurrentHashMap<>();
    /**
     * Main-thread handler: failure notices, the publish task and the delayed cleanup task are all
     * posted here.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so saveFile payloads are processed one at a time in the order they
     * arrive.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public BlobDownloadBridge(Context context, OriginPolicy originGuard,
                              OriginProvider originProvider, DownloadListener listener) {
        Intrinsics.checkNotNullParameter(originGuard, "originGuard");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.context = context;
        this.originGuard = originGuard;
        this.originProvider = originProvider;
        this.listener = listener;

        // Agenda a tarefa de limpeza para daqui a 10 minutos
        handler.postDelayed(new CleanupTask(11, this), 600_000L);
    }

    /** Valida se a origem atual está autorizada */
    public final boolean isOriginAllowed(String action) {
        // The origin is read at call time, so each interface call is judged against the page that
        // is loaded at that moment.
        String currentOrigin = (String) originProvider.get();
        if (!originGuard.isAllowed(currentOrigin)) {
            // The refused action is logged by name, and every caller returns early on false.
            Log.w("BlobDownloads", "Refused " + action + ": origin not allowed");
            return false;
        }
        return true;
    }

    @JavascriptInterface
    public final String start(String fileName, String mimeType) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");

        // An empty string tells the script no download was opened; UUID ids are never empty, so
        // later write or finish calls with it find no entry and do nothing.
        if (!isOriginAllowed("start")) return "";

        return createDownload(fileName, mimeType);
    }

    /**
     * Inicia download com detecção automática de extensão via magic bytes.
     */
    @JavascriptInterface
    public final String startWithDetection(String fileName, String mimeType, String magicBytesB64) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        Intrinsics.checkNotNullParameter(magicBytesB64, "magicBytesB64");

        if (!isOriginAllowed("startWithDetection")) return "";

        // Stays null when the header string is blank or not valid base64; the supplied MIME type,
        // or octet-stream, is then used unchanged.
        byte[] magicBytes = null;
        if (!StringsKt.isBlank(magicBytesB64)) {
            Object decoded;
            try {
                // Flag 0 is Base64.DEFAULT.
                decoded = Base64.decode(magicBytesB64, 0);
            } catch (Throwable t) {
                decoded = ResultKt.createFailure(t);
            }
            // The catch stores a failure object instead of bytes, so only a real decoded array
            // passes this check.
            if (!(decoded instanceof Failure)) {
                magicBytes = (byte[]) decoded;
            }
        }

        // Parte do MIME informado; os magic bytes, quando reconhecidos, o substituem.
        String upMime = (mimeType != null) ? mimeType : "application/octet-stream";
        String mime = upMime;

        // Signatures are tested in order and the first match wins. Where two formats share a
        // prefix, later bytes decide: the RIFF container is told apart by WEBP or WAVE at offset
        // 8.
        if (magicBytes != null && magicBytes.length > 0) {
            byte[] header = magicBytes;
            if (MagicBytes.matchesAt(header, new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, 0)) {
                mime = "image/jpeg";
            } else if (MagicBytes.matchesAt(header, new byte[]{(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A}, 0)) {
                mime = "image/png";
            } else if (MagicBytes.matchesAt(header, new byte[]{'G', 'I', 'F', '8'}, 0)) {
                mime = "image/gif";
            } else if (MagicBytes.matchesAt(header, new byte[]{'B', 'M'}, 0)) {
                mime = "image/bmp";
            } else if (MagicBytes.matchesAt(header, new byte[]{'I', 'I', 0x2A, 0x00}, 0)
                    || MagicBytes.matchesAt(header, new byte[]{'M', 'M', 0x00, 0x2A}, 0)) {
                mime = "image/tiff";
            } else if (MagicBytes.matchesAt(header, new byte[]{'R', 'I', 'F', 'F'}, 0) && MagicBytes.matchesAt(header, new byte[]{'W', 'E', 'B', 'P'}, 8)) {
                mime = "image/webp";
            } else if (header.length >= 12 && (MagicBytes.matchesAt(header, new byte[]{'f', 't', 'y', 'p', 'i', 's', 'o', 'm'}, 4)
                    || MagicBytes.matchesAt(header, new byte[]{'f', 't', 'y', 'p', 'm', 'p', '4', '1'}, 4)
                    || MagicBytes.matchesAt(header, new byte[]{'f', 't', 'y', 'p', 'm', 'p', '4', '2'}, 4)
                    || MagicBytes.matchesAt(header, new byte[]{'f', 't', 'y', 'p', 'M', '4', 'V', ' '}, 4))
                    || MagicBytes.matchesAt(header, new byte[]{0x00, 0x00, 0x00, 0x18, 'f', 't', 'y', 'p'}, 0)) {
                // The 12-byte minimum guards only the four brand checks at offset 4; the
                // alternative header at offset 0 is tested on its own.
                mime = "video/mp4";
            } else if (MagicBytes.matchesAt(header, new byte[]{0x1A, 0x45, (byte) 0xDF, (byte) 0xA3}, 0)) {
                mime = "video/webm";
            } else if (MagicBytes.matchesAt(header, new byte[]{'F', 'L', 'V', 0x01}, 0)) {
                mime = "video/x-flv";
            } else if (MagicBytes.matchesAt(header, new byte[]{'I', 'D', '3'}, 0)
                    || MagicBytes.matchesAt(header, new byte[]{(byte) 0xFF, (byte) 0xFB}, 0)
                    || MagicBytes.matchesAt(header, new byte[]{(byte) 0xFF, (byte) 0xF3}, 0)
                    || MagicBytes.matchesAt(header, new byte[]{(byte) 0xFF, (byte) 0xF2}, 0)) {
                mime = "audio/mpeg";
            } else if (MagicBytes.matchesAt(header, new byte[]{'R', 'I', 'F', 'F'}, 0) && MagicBytes.matchesAt(header, new byte[]{'W', 'A', 'V', 'E'}, 8)) {
                mime = "audio/wav";
            } else if (MagicBytes.matchesAt(header, new byte[]{'O', 'g', 'g', 'S'}, 0)) {
                mime = "audio/ogg";
            } else if (MagicBytes.matchesAt(header, new byte[]{'f', 'L', 'a', 'C'}, 0)) {
                mime = "audio/flac";
            } else if (MagicBytes.matchesAt(header, new byte[]{'%', 'P', 'D', 'F'}, 0)) {
                mime = "application/pdf";
            } else if (MagicBytes.matchesAt(header, new byte[]{'P', 'K', 0x03, 0x04}, 0)) {
                // ZIP / DOCX / XLSX / PPTX / APK — distinguir por conteúdo interno
                String headStr = new String(header, Charsets.ISO_8859_1);
                // ZIP-based formats are told apart by searching the supplied header bytes for
                // entry path text, so the specific Office or APK type is found only when the
                // script sends enough of the archive for those names to appear; otherwise plain
                // zip is chosen. ISO-8859-1 maps each byte to exactly one char, so no byte is lost
                // in the search.
                if (StringsKt.contains(headStr, "word/")) {
                    mime = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                } else if (StringsKt.contains(headStr, "xl/")) {
                    mime = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                } else if (StringsKt.contains(headStr, "ppt/")) {
                    mime = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                } else if (StringsKt.contains(headStr, "AndroidManifest.xml")) {
                    mime = "application/vnd.android.package-archive";
                } else {
                    mime = "application/zip";
                }
            } else if (MagicBytes.matchesAt(header, new byte[]{(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1}, 0)) {
                mime = "application/msword";
            } else if (MagicBytes.matchesAt(header, new byte[]{'R', 'a', 'r', '!', 0x1A, 0x07}, 0)) {
                mime = "application/x-rar-compressed";
            } else if (MagicBytes.matchesAt(header, new byte[]{0x1F, (byte) 0x8B}, 0)) {
                mime = "application/gzip";
            } else if (MagicBytes.matchesAt(header, new byte[]{'7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C}, 0)) {
                mime = "application/x-7z-compressed";
            } else {
                // No known signature matched, so a printable-character ratio decides whether the
                // header is text.
                if (header.length != 0) {
                    // Amostra de no máximo 512 bytes para avaliar se é texto
                    List sample;
                    // Only the first 512 bytes are sampled; for example, a 2000-byte header yields
                    // a 512-entry sample, while a 300-byte header is copied whole.
                    if (512 < header.length) {
                        List arrayList = new ArrayList(512);
                        int taken = 0;
                        for (byte b : header) {
                            arrayList.add(Byte.valueOf(b));
                            taken++;
                            if (taken == 512) {
                                break;
                            }
                        }
                        sample = arrayList;
                    } else {
                        switch (header.length) {
                            case 0:
                                sample = EmptyList.INSTANCE;
                                break;
                            case 1:
                                sample = MagicBytes.listOf(header[0]);
                                break;
                            default:
                                List arrayList2 = new ArrayList(header.length);
                                for (byte b : header) {
                                    arrayList2.add(Byte.valueOf(b));
                                }
                                sample = arrayList2;
                                break;
                        }
                    }

                    int printable = 0;
                    int total = 0;
                    Iterator iterator = sample.iterator();
                    while (iterator.hasNext()) {
                        byte current = (byte) ((Number) iterator.next()).byteValue();
                        total++;
                        int value = current & 255;
                        // Bytes 9 to 13, 32 to 126 and every byte of 128 or more count as
                        // printable, so UTF-8 multibyte text also scores as text.
                        if ((9 <= value && value < 14) || ((32 <= value && value < 127) || value >= 128)) {
                            printable++;
                        }
                    }

                    // For example, 100 sampled bytes with 90 counted give 0.9, above the 0.85
                    // threshold, so the header is treated as text; 85 of 100 gives exactly 0.85
                    // and is not.
                    float ratio = total > 0 ? ((float) printable) / total : 0f;
                    if (total > 0 && ratio > 0.85f) {
                        // The whole header, not just the sample, is decoded as UTF-8 and trimmed.
                        // A leading brace or bracket selects JSON, a leading '<' selects XML, HTML
                        // markers select HTML, and anything else is plain text.
                        String headerText = new String(header, Charsets.UTF_8);
                        String headerTextTrimmed = StringsKt.trim(headerText).toString();
                        if (StringsKt.startsWith(headerTextTrimmed, "{", false) || StringsKt.startsWith(headerTextTrimmed, "[", false)) {
                            mime = "application/json";
                        } else {
                            String headerTextTrimmed2 = StringsKt.trim(new String(header, Charsets.UTF_8)).toString();
                            if (StringsKt.startsWith(headerTextTrimmed2, "<?xml", false) || StringsKt.startsWith(headerTextTrimmed2, "<", false)) {
                                mime = "application/xml";
                            } else {
                                String lower = StringsKt.trim(new String(header, Charsets.UTF_8)).toString().toLowerCase(Locale.ROOT);
                                Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
                                if (StringsKt.startsWith(lower, "<!doctype html", false) || StringsKt.startsWith(lower, "<html", false) || StringsKt.contains(lower, "<html>")) {
                                    mime = "text/html";
                                } else {
                                    mime = "text/plain";
                                }
                            }
                        }
                    }
                }
            }
        }

        // Determina extensão correta pelo mime
        String originalExt = StringsKt.substringAfterLast(fileName, '.', "");
        // Maps the chosen MIME to the extension used when the name must be rebuilt; octet-stream,
        // meaning no detection and no MIME given, becomes bin. Any other MIME takes its subtype
        // before any ';' and keeps at most four trailing characters, for example "text/csv;
        // charset=utf-8" gives "csv".
        String ext = switch (mime) {
            case "image/jpeg" -> "jpg";
            case "image/png" -> "png";
            case "image/gif" -> "gif";
            case "image/bmp" -> "bmp";
            case "image/tiff" -> "tiff";
            case "image/webp" -> "webp";
            case "video/mp4" -> "mp4";
            case "video/webm" -> "webm";
            case "video/x-flv" -> "flv";
            case "audio/mpeg" -> "mp3";
            case "audio/wav" -> "wav";
            case "audio/ogg" -> "ogg";
            case "audio/flac" -> "flac";
            case "application/pdf" -> "pdf";
            case "application/zip" -> "zip";
            case "application/msword" -> "doc";
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> "docx";
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> "xlsx";
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> "pptx";
            case "application/vnd.android.package-archive" -> "apk";
            case "application/x-rar-compressed" -> "rar";
            case "application/gzip" -> "gz";
            case "application/x-7z-compressed" -> "7z";
            case "application/json" -> "json";
            case "application/xml" -> "xml";
            case "text/plain" -> "txt";
            case "text/html" -> "html";
            case "application/octet-stream" -> "bin";
            default -> StringsKt.takeLast(4, StringsKt.substringBefore(StringsKt.substringAfter(mime, '/', mime), ';'));
        };

        // Se o nome do arquivo já tem uma extensão válida E ela é coerente com o mime detectado, mantém o nome.
        boolean extValida = !originalExt.isEmpty() && originalExt.length() <= 5;
        // Starts false, so a missing extension or one longer than five characters always leads to
        // a rebuilt name.
        boolean extConsistente = false;
        if (extValida) {
            String extLower = originalExt.toLowerCase(Locale.ROOT);
            // MIME types with no list below keep any valid extension; for example, "data.dat"
            // detected as application/gzip stays "data.dat".
            extConsistente = true;
            // For example, "photo.png" detected as image/jpeg keeps its name, because png is in
            // the image list even though the bytes are JPEG.
            if (mime.startsWith("image/")) {
                String[] extsImagens = {"jpg", "jpeg", "png", "gif", "bmp", "webp", "tiff", "svg"};
                extConsistente = ArrayUtils.listOf(extsImagens).contains(extLower);
            } else if (mime.startsWith("video/")) {
                String[] extsVideos = {"mp4", "m4v", "webm", "flv", "mkv", "mov"};
                extConsistente = ArrayUtils.listOf(extsVideos).contains(extLower);
            } else if (mime.startsWith("audio/")) {
                String[] extsAudios = {"mp3", "wav", "ogg", "flac", "m4a", "aac"};
                extConsistente = ArrayUtils.listOf(extsAudios).contains(extLower);
            } else if (mime.equals("application/pdf")) {
                extConsistente = extLower.equals("pdf");
            } else if (StringsKt.contains(mime, "word")) {
                extConsistente = ArrayUtils.listOf(new String[]{"doc", "docx"}).contains(extLower);
            } else if (StringsKt.contains(mime, "excel") || StringsKt.contains(mime, "spreadsheet")) {
                extConsistente = ArrayUtils.listOf(new String[]{"xls", "xlsx"}).contains(extLower);
            } else if (StringsKt.contains(mime, "powerpoint") || StringsKt.contains(mime, "presentation")) {
                extConsistente = ArrayUtils.listOf(new String[]{"ppt", "pptx"}).contains(extLower);
            } else if (mime.equals("application/zip")) {
                extConsistente = extLower.equals("zip");
            } else if (mime.equals("application/vnd.android.package-archive")) {
                extConsistente = extLower.equals("apk");
            }
        }

        String finalName;
        // For example, "song.txt" detected as audio/mpeg fails the audio list, so the extension is
        // stripped and "mp3" is appended.
        if (extConsistente) {
            finalName = fileName;
        } else {
            String base = StringsKt.removeExtension(fileName);
            // Só usa o nome completo como base quando não havia extensão válida
            if (!extValida && base.length() == 0) base = fileName;
            finalName = base + "." + ext;
        }

        // The name is sanitized later, in createOutput, not here.
        return createDownload(finalName, mime);
    }

    /** Cria um download pendente e retorna seu ID, ou vazio em caso de erro */
    public final String createDownload(String fileName, String mimeType) {
        String id;
        // Any failure while opening the output is logged, reported through notifyFailed and turned
        // into an empty id for the script.
        try {
            id = UUID.randomUUID().toString();
            Intrinsics.checkNotNullExpressionValue(id, "toString(...)");
            PendingDownload pending = createOutput(fileName, mimeType);
            // The entry is registered only after the stream is open, so write never sees a
            // half-created download.
            downloads.put(id, pending);
        } catch (Exception e) {
            Log.e("BlobDownloads", "could not create the download file", e);
            notifyFailed(fileName);
            return "";
        }
        return id;
    }

    @JavascriptInterface
    public final void write(String id, String base64Chunk) {
        Intrinsics.checkNotNullParameter(id, "");
        Intrinsics.checkNotNullParameter(base64Chunk, "");

        // Chunks for unknown, finished or aborted ids are dropped without notice.
        PendingDownload pending = downloads.get(id);
        if (pending == null) return;

        if (StringsKt.isBlank(base64Chunk)) return;

        try {
            // Chunks are appended in call order with no offset, so the script must send them
            // sequentially.
            pending.output.write(Base64.decode(base64Chunk, 0));
        } catch (Exception e) {
            Log.e("BlobDownloads", "write failed; the download is dropped", e);
            // One failed chunk ends the whole download: the stream is closed and the partial file
            // or MediaStore row is deleted before the failure notice.
            removeDownload(id);
            notifyFailed(pending.fileName);
        }
    }

    @JavascriptInterface
    public final void finish(String id) {
        Intrinsics.checkNotNullParameter(id, "");

        // Removing the entry first means a racing write or second finish finds nothing and cannot
        // touch the stream while it closes.
        PendingDownload pending = downloads.remove(id);
        if (pending == null) return;

        try {
            OutputStream out = pending.output;
            try {
                // Garante flush antes de fechar
                out.flush();
            } catch (Throwable th) {
                // closeFinally receives the flush error, so the stream is still closed before the
                // error reaches the outer catch.
                IoUtils.closeFinally(out, th);
                throw th;
            }
            // Fecha ANTES de publishFile
            IoUtils.closeFinally(out, null);
            // The pending flag is cleared only after the stream is closed, so the entry stays
            // hidden until its bytes are complete.
            finalizePending(pending);
            publishFile(pending);
        } catch (Exception e) {
            Log.e("BlobDownloads", "finish failed", e);
            // On failure the incomplete output is deleted so no partial file stays in Downloads.
            deleteDownloadFile(pending);
            notifyFailed(pending.fileName);
        }
    }

    @JavascriptInterface
    public final void abort(String id) {
        Intrinsics.checkNotNullParameter(id, "");
        // Closes the stream and deletes the partial output; unknown ids are ignored.
        removeDownload(id);
    }

    @JavascriptInterface
    public final void saveFile(String fileName, String base64Data, String mimeType) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        Intrinsics.checkNotNullParameter(base64Data, "");
        if (!isOriginAllowed("saveFile")) return;
        // The whole payload goes to the single-thread executor, so decoding and saving happen off
        // the JavaScript thread, one save at a time.
        executor.execute(new DownloadTask(base64Data,this, fileName,mimeType));
    }

    public final PendingDownload createOutput(String fileName, String mimeType) throws FileNotFoundException {
        // The sanitized name is what the MediaStore row or file uses and what PendingDownload
        // carries.
        String safeName = IoUtils.sanitizeFileName(fileName);
        String mime;
        if (mimeType != null) {
            // A null MIME and a blank MIME both become application/octet-stream.
            mime = StringsKt.isBlank(mimeType) ? null : mimeType;
            if (mime == null) mime = "application/octet-stream";
        } else {
            mime = "application/octet-stream";
        }

        Uri uri;
        // From API 29 the file goes through MediaStore into the Downloads collection; older
        // versions write a File directly in the public Downloads directory.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("_display_name", safeName);
            values.put("mime_type", mime);
            values.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
            // is_pending=1 keeps the new row hidden from other apps until finalizePending sets it
            // to 0 after finish.
            values.put("is_pending", Integer.valueOf(1));

            uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IllegalStateException("MediaStore insert returned null");
            }

            try {
                OutputStream out = resolver.openOutputStream(uri, "w");
                if (out == null) {
                    throw new IllegalStateException("openOutputStream returned null");
                }
                return new PendingDownload(safeName, mime, uri, null, out);
            } catch (Exception e) {
                // If the stream cannot be opened, the just-inserted row is deleted so no empty
                // pending entry remains, then the error goes back to createDownload.
                resolver.delete(uri, null, null);
                throw e;
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, safeName);
            // Não sobrescreve um arquivo que já existe: numera o nome, como o MediaStore faz
            String base = StringsKt.removeExtension(safeName);
            if (base.isEmpty()) base = safeName;
            String dotExt = safeName.substring(base.length());
            // For example, if "a.pdf" exists and the base is "a", the loop tries "a (1).pdf", then
            // "a (2).pdf", until a free name is found.
            for (int n = 1; file.exists(); n++) file = new File(dir, base + " (" + n + ")" + dotExt);
            // PendingDownload gets safeName, not the numbered name; publishFile reads the real
            // name from the File itself.
            return new PendingDownload(safeName, mime, null, file, new FileOutputStream(file));
        }
    }

    public final void notifyFailed(String fileName) {
        // Posted to the main thread so the notice runs there whatever thread reported the failure.
        handler.post(new NotifyFailureTask(13,this, fileName));
    }

    public final void removeDownload(String id) {
        PendingDownload removed = downloads.remove(id);
        // Null when the id was already finished, aborted or never created.
        if (removed == null) return;

        try {
            removed.output.close();
        } catch (Throwable t) {
            // A close error is swallowed so the output is still deleted below.
            ResultKt.createFailure(t);
        }
        deleteDownloadFile(removed);
    }

    public final void deleteDownloadFile(PendingDownload pending) {
        try {
            // A download has either a MediaStore URI or a File, never both, and deletion follows
            // whichever is set; errors are swallowed.
            if (pending.uri != null) {
                context.getContentResolver().delete(pending.uri, null, null);
            } else if (pending.file != null) {
                pending.file.delete();
            }
        } catch (Throwable t) {
            ResultKt.createFailure(t);
        }
    }

    public final void finalizePending(PendingDownload pending) {
        // Only MediaStore-backed downloads carry a pending flag; file-based ones need nothing
        // here.
        if (pending.uri != null && Build.VERSION.SDK_INT >= 29) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("is_pending", Integer.valueOf(0));
            resolver.update(pending.uri, values, null, null);
        }
    }

    public final void publishFile(PendingDownload pending) {
        String resolvedName;
        Uri fileUri;
        String displayName = pending.fileName;

        if (pending.uri != null) {
            // Lê o nome salvo no MediaStore
            Uri mediaUri = pending.uri;
            String mediaName = null;
            try {
                Cursor cursor = context.getContentResolver().query(
                        mediaUri, new String[]{"_display_name"}, null, null, null);
                if (cursor != null) {
                    String storedName = null;
                    try {
                        if (cursor.moveToFirst()) {
                            String n = cursor.getString(0);
                            if (n != null && !StringsKt.isBlank(n)) storedName = n;
                        }
                    } catch (Throwable th) {
                        // A cursor error closes the cursor and is then swallowed by the outer
                        // catch, so the requested name is used instead.
                        IoUtils.closeFinally(cursor, th);
                        throw th;
                    }
                    cursor.close();
                    mediaName = storedName;
                }
            } catch (Throwable t) {
                ResultKt.createFailure(t);
            }

            // Usa o nome do registro; cai para o solicitado se não houver um
            resolvedName = (mediaName != null) ? mediaName : displayName;
            UriNamePair uriName = new UriNamePair(mediaUri, resolvedName);
            fileUri = (Uri) uriName.first;
            resolvedName = (String) uriName.second;
        } else if (pending.file != null) {
            // Para FileProvider, o nome real é o do arquivo
            Object providerUriResult;
            try {
                // The authority must match a FileProvider the app declares with a path that covers
                // the public Downloads directory; otherwise getUriForFile throws and the download
                // is reported as failed.
                String authority = context.getPackageName() + ".fileprovider";
                providerUriResult = FileProvider.getUriForFile(context, authority, pending.file);
            } catch (Throwable t) {
                providerUriResult = ResultKt.createFailure(t);
            }

            Throwable error = Results.exceptionOrNull(providerUriResult);
            if (error != null) {
                Log.e("BlobDownloads", "no FileProvider URI for the saved file", error);
                notifyFailed(displayName);
                return;
            }

            fileUri = (Uri) providerUriResult;
            resolvedName = pending.file.getName();
        } else {
            // createOutput always sets either a URI or a File, so this branch is a guard.
            notifyFailed(displayName);
            return;
        }

        // The resolved URI and name, with the pending entry, are handed to a task on the main
        // thread.
        handler.post(new DownloadTask(this, resolvedName, fileUri, pending));

    }


}
