package app.coordinator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Parameter names the SDK reads from links and payloads.
 */
public final class UtmParams {
    /** The UTM parameters of a link. */
    public static final String[] UTM_KEYS = {
            "utm_source", "utm_medium", "utm_campaign", "utm_term", "utm_content"
    };

    /** The UTM parameters copied from a Universal Analytics link ("dl" parameter). */
    public static final String[] UTM_KEYS_ALT = UTM_KEYS;

    /** The parameters a deep link is tracked and recorded with: the UTM parameters and "asi". */
    public static final String[] UTM_KEYS_EXTENDED = {
            "utm_source", "utm_medium", "utm_campaign", "utm_term", "utm_content", "asi"
    };

    /**
     * The attribution a deep link gives to later events: its UTM parameters, and its "asi" with
     * the time it was recorded ("asi_timestamp").
     */
    public static final String[] ATTRIBUTION_KEYS = {
            "utm_source", "utm_medium", "utm_campaign", "utm_term", "utm_content", "asi", "asi_timestamp"
    };

    /** The attribution keys an event carries nested under "ads" rather than at its top level. */
    public static final Set<String> ATTRIBUTION_KEY_SET =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("asi", "asi_timestamp")));

    /** SDK-internal keys of a notification's qgPayload, taken out before the app sees the data. */
    public static final String[] QG_PARAMS = {"qgTextToCopy", "qgToast"};

    /** Push types this SDK does not show; such a push only gets its received receipt. */
    public static final String[] ASSET_TYPES = {"video", "audio"};

    private UtmParams() {
    }
}
