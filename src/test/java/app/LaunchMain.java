/*
 * Robolectric smoke run that prints what it finds instead of asserting anything. After the
 * launcher activity has gone through setup, it reports the activity's short component name and
 * title, the URL its WebView last loaded, and the object registered as BlobDownloads.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Inicia o app como o Android faz: resolve a atividade MAIN/LAUNCHER do manifest e a abre.
 * Roda só com -Dtest=LaunchMain.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMain {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Null when the manifest declares no launcher activity for this package, and the next line
        // then dereferences it.
        ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup drives create, start, resume and visible, so onCreate has already registered the
        // bridge and called loadUrl.
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        // Depends on setContentView having made the WebView the first child of
        // android.R.id.content, as MainActivity does.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(webView);
        System.out.println("Launched " + activity.getComponentName().flattenToShortString()
                + " \"" + activity.getTitle() + "\"");
        System.out.println("WebView loaded " + shadow.getLastLoadedUrl());
        System.out.println("JavaScript interface BlobDownloads: " + shadow.getJavascriptInterface("BlobDownloads"));
    }
}
