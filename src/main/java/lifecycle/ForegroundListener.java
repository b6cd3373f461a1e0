package lifecycle;

/**
 * Told when the app as a whole comes to the foreground or goes to the background. The sub-SDKs
 * (inbox bridge, RMN ads bridge, CymeNia tracker) each hold one; the SDK core calls them on its
 * session start and stop.
 */
public interface ForegroundListener {

    void onForeground();

    void onBackground();
}
