package app.cymenia;

import org.json.JSONObject;

/**
 * One purchased item of a conversion the page reports.
 */
public final class ConversionItem {
    private final String id;
    private final String name;
    private final String url;
    private final Double price;
    private final Integer count;

    public ConversionItem(String id, String name, String url, Double price, Integer count) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.price = price;
        this.count = count;
    }

    /** Reads "id", "name", "url", "price" and "count"; a missing or null key gives null. */
    public static ConversionItem parse(JSONObject json) {
        return new ConversionItem(ConversionData.optString(json, "id"), ConversionData.optString(json, "name"),
                ConversionData.optString(json, "url"), ConversionData.optDouble(json, "price"),
                ConversionData.optInt(json, "count"));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public Double getPrice() {
        return price;
    }

    public Integer getCount() {
        return count;
    }
}
