/*
 * Holds one parsed conversion as immutable fields, any of which may be null, built by
 * Companion.parse from a JSON object. The three static helpers turn a missing key, a JSON null or
 * an unusable number into null rather than a default. ConversionItem.parse uses the same helpers,
 * so items and the conversion read their values alike.
 */
package app.cymenia;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A conversion (an order) the page reports through the bridge's conversion call; CymeNiaManager sends
 * it on the socket as "conversion".
 */
public final class ConversionData {
    public static final Companion Companion = new Companion();

    private final String id;
    private final String name;
    private final ArrayList<ConversionItem> items;
    private final ArrayList<String> couponCodes;
    private final Integer itemCount;
    private final Double price;
    private final String currency;

    public ConversionData(String id, String name, ArrayList<ConversionItem> items, ArrayList<String> couponCodes,
            Integer itemCount, Double price, String currency) {
        this.id = id;
        this.name = name;
        this.items = items;
        this.couponCodes = couponCodes;
        this.itemCount = itemCount;
        this.price = price;
        this.currency = currency;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<ConversionItem> getItems() {
        return items;
    }

    public ArrayList<String> getCouponCodes() {
        return couponCodes;
    }

    public Integer getItemCount() {
        return itemCount;
    }

    public Double getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * isNull is true for a missing key as well as for a JSON null; any other value comes back as
     * text, so a number 42 gives "42".
     */
    static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    static Double optDouble(JSONObject json, String key) {
        if (json.isNull(key)) {
            return null;
        }
        double value = json.optDouble(key);
        // A value that is not a number, such as "abc", reads as NaN and becomes null, while a
        // numeric string "12.5" gives 12.5.
        return Double.isNaN(value) ? null : value;
    }

    static Integer optInt(JSONObject json, String key) {
        Double value = optDouble(json, key);
        // Truncates toward zero: 3.9 gives 3 and -2.7 gives -2, and a value beyond the int range
        // is clamped to Integer.MAX_VALUE or MIN_VALUE.
        return value != null ? value.intValue() : null;
    }

    public static final class Companion {
        /**
         * Reads the same keys the socket message carries: "id", "name", "items" (objects, see
         * ConversionItem.parse), "coupon_codes" (strings), "item_count", "price" and "currency". A
         * missing or null key gives null; a missing list gives null, which is sent as an empty array.
         */
        public ConversionData parse(JSONObject json) {
            ArrayList<ConversionItem> items = null;
            JSONArray itemsJson = json.optJSONArray("items");
            if (itemsJson != null) {
                items = new ArrayList<>();
                for (int i = 0; i < itemsJson.length(); i++) {
                    JSONObject item = itemsJson.optJSONObject(i);
                    // Entries that are not objects are skipped, so [1, {}] yields one item; an
                    // empty array yields an empty list, not null.
                    if (item != null) {
                        items.add(ConversionItem.parse(item));
                    }
                }
            }
            ArrayList<String> couponCodes = null;
            JSONArray codesJson = json.optJSONArray("coupon_codes");
            if (codesJson != null) {
                couponCodes = new ArrayList<>();
                for (int i = 0; i < codesJson.length(); i++) {
                    // Null entries are dropped and numbers are kept as text, so [null, 42] gives
                    // ["42"].
                    if (!codesJson.isNull(i)) {
                        couponCodes.add(codesJson.optString(i));
                    }
                }
            }
            return new ConversionData(optString(json, "id"), optString(json, "name"), items, couponCodes,
                    optInt(json, "item_count"), optDouble(json, "price"), optString(json, "currency"));
        }
    }
}
