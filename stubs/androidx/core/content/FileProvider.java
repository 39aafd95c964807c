/*
 * Substituto do androidx.core.content.FileProvider, que os registros daqui não servem.
 * Só getUriForFile: monta content://<authority>/<nome da raiz>/<caminho abaixo da raiz>
 * a partir das raízes external-path do arquivo de caminhos que o manifest indica
 * (a pasta pública de mesmo nome no armazenamento externo).
 */
package androidx.core.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Environment;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;

public class FileProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        PackageManager pm = context.getPackageManager();
        try (XmlResourceParser paths = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                .loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")) {
            String path = file.getCanonicalPath();
            for (int type = paths.next(); type != XmlPullParser.END_DOCUMENT; type = paths.next()) {
                // This stub reads only external-path roots and returns the first root that
                // matches, unlike the androidx FileProvider, which also maps files-path,
                // cache-path and the other root tags and picks the longest matching root.
                if (type != XmlPullParser.START_TAG || !paths.getName().equals("external-path")) continue;
                String root = Environment.getExternalStoragePublicDirectory(
                        paths.getAttributeValue(null, "path")).getCanonicalPath() + File.separator;
                if (path.startsWith(root)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(paths.getAttributeValue(null, "name"))
                            .appendPath(path.substring(root.length())).build();
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to read the paths of " + authority, e);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }
}
