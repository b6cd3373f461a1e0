/*
 * Holds one cart line item as mutable fields. The PARSER fills the fields from an org.json object
 * through the setters, and toJson writes them back. String fields start as empty strings and
 * numbers start at zero, so the parser's defaults match a freshly built instance. The written form
 * is narrower than the read form: category and currency are never written, and brand and
 * advertiser_id are written only when non-empty.
 */
package ads.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class CartProduct {

    public static final CartProductParser PARSER = new CartProductParser(null);

    public static final class CartProductParser {

        public CartProductParser(DefaultConstructorMarker marker) {
            this();
        }

        public CartProductParser() {
        }

        public final CartProduct parse(JSONObject jsonObject) {
            // A null argument throws here rather than producing a null result.
            Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
            CartProduct product = new CartProduct();
            product.setProductId(jsonObject.optString("product_id", ""));
            product.setBrand(jsonObject.optString("brand", ""));
            product.setAdvertiserId(jsonObject.optString("advertiser_id", ""));
            product.setCategory(jsonObject.optString("category", ""));
            product.setCurrency(jsonObject.optString("currency", ""));
            product.setQuantity(jsonObject.optInt("quantity", 0));
            // unit_price is read as a double and narrowed to float, so 19.99 becomes the nearest
            // float value.
            product.setUnitPrice((float) jsonObject.optDouble("unit_price", 0.0d));
            return product;
        }
    }

    public String advertiserId = "";
    public String brand = "";
    public String category = "";
    public String currency = "";
    public String productId = "";
    public int quantity;
    public float unitPrice;

    public CartProduct(DefaultConstructorMarker marker) {
        this();
    }

    public CartProduct() {
    }

    public final void setAdvertiserId(String advertiserId) {
        this.advertiserId = advertiserId;
    }

    public final void setBrand(String brand) {
        this.brand = brand;
    }

    public final void setCategory(String category) {
        this.category = category;
    }

    public final void setCurrency(String currency) {
        this.currency = currency;
    }

    public final void setProductId(String productId) {
        this.productId = productId;
    }

    public final void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public final void setUnitPrice(float unitPrice) {
        this.unitPrice = unitPrice;
    }

    public final JSONObject toJson() throws JSONException {
        // product_id, quantity and unit_price are always present in the output, even when empty or
        // zero.
        JSONObject json = new JSONObject()
            .put("product_id", this.productId)
            .put("quantity", this.quantity)
            .put("unit_price", Float.valueOf(this.unitPrice));
        CharSequence brand = this.brand;
        // A null or empty brand is left out, so a product parsed without a brand key is also
        // written without one.
        if (brand != null && brand.length() != 0) {
            json.put("brand", this.brand);
        }
        CharSequence advertiserId = this.advertiserId;
        if (advertiserId != null && advertiserId.length() != 0) {
            json.put("advertiser_id", this.advertiserId);
        }
        Intrinsics.checkNotNullExpressionValue(json, "JSONObject()\n           \u2026          }\n            }");
        return json;
    }
}
