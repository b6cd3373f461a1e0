package app.log;

/**
 * Told once when an asynchronous SDK step (such as the user-server profile refresh) has
 * completed.
 */
public interface CompletionCallback {
    void onComplete();
}
