/*
 * Parses a creative template into its size, its action buttons and one image URL, reading each
 * once in the constructor. A nested value that is absent or not an object gives a null field. The
 * nested ActionSet and ActionItem classes turn the actionSet items into an unmodifiable list of
 * name and deep-link pairs.
 */
package app.inapp.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The template of a creative: {"size": "small"|"medium"|"large", "actionSet": {"items":
 * [{"name", "deepLink"}]}, "html": {"image": {"url"}}}.
 */
public final class CreativeTemplate {
    private final String size;
    private final ActionSet actionSet;
    private final String imageUrl;

    public CreativeTemplate(JSONObject json) {
        // has() tells an absent size, kept as null, from a present one, which optString turns into
        // text even when it is not a string.
        size = json.has("size") ? json.optString("size") : null;
        JSONObject actionSetJson = json.optJSONObject("actionSet");
        actionSet = actionSetJson == null ? null : new ActionSet(actionSetJson);
        JSONObject html = json.optJSONObject("html");
        JSONObject image = html == null ? null : html.optJSONObject("image");
        // The URL is null when html, html.image or image.url is missing; for example {"html": {}}
        // gives null.
        imageUrl = image == null || !image.has("url") ? null : image.optString("url");
    }

    public String getSize() {
        return size;
    }

    public ActionSet getActionSet() {
        return actionSet;
    }

    /**
     * The template's image, fetched into the cache before display; null when there is none.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    public static final class ActionSet {
        private final List<ActionItem> items;

        public ActionSet(JSONObject json) {
            List<ActionItem> list = new ArrayList<>();
            JSONArray array = json.optJSONArray("items");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // Entries that are not objects are skipped, so an items array of [1, {"name":
                    // "Buy"}] yields one item.
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        list.add(new ActionItem(item));
                    }
                }
            }
            items = Collections.unmodifiableList(list);
        }

        public List<ActionItem> getItems() {
            return items;
        }
    }

    public static final class ActionItem {
        private final String name;
        private final String deepLink;

        /**
         * Unlike size, missing fields here become empty strings rather than null.
         */
        public ActionItem(JSONObject json) {
            name = json.optString("name", "");
            deepLink = json.optString("deepLink", "");
        }

        public String getName() {
            return name;
        }

        public String getDeepLink() {
            return deepLink;
        }

        @Override
        public String toString() {
            return "ActionItem(" + name + ", " + deepLink + ")";
        }
    }
}
