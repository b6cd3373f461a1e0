package api;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.webkit.WebView;

/**
 * CymeNia behaviour tracking as the app sees it: start logging a WebView or a native screen (with or
 * without its scrollable view), and report user actions.
 */
public interface Tracker {
    void logAction(ActionType actionType);

    void queueActivityLog(Activity activity, View view, ViewAttributes attributes);

    void queueActivityWithoutView(Activity activity, ViewAttributes attributes);

    void queueFragmentLog(Fragment fragment, View view, ViewAttributes attributes);

    void queueFragmentWithoutView(Fragment fragment, ViewAttributes attributes);

    void queueWebViewLog(WebView webView);

    void queueSupportFragmentLog(androidx.fragment.app.Fragment fragment, View view, ViewAttributes attributes);

    void queueSupportFragmentWithoutView(androidx.fragment.app.Fragment fragment, ViewAttributes attributes);
}
