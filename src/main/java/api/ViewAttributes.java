package api;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app tells CymeNia about a native screen it starts logging: the screen types, which play the
 * part a web page's init data plays for a WebView.
 */
public final class ViewAttributes {
    private final ArrayList<ScreenType> screenTypes;

    public ViewAttributes(List<ScreenType> screenTypes) {
        this.screenTypes = screenTypes != null ? new ArrayList<>(screenTypes) : new ArrayList<>();
    }

    public ArrayList<ScreenType> getScreenTypes() {
        return new ArrayList<>(screenTypes);
    }

    @Override
    public String toString() {
        return "ViewAttributes(screenTypes=" + screenTypes + ")";
    }
}
