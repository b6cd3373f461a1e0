/*
 * Immutable description of a catalog product with names, pricing, currency, links and a category
 * hierarchy. The main constructor stores its arguments as given. The masked constructor lets a
 * caller supply only some arguments and substitutes empty strings, an empty list or 0.0 for the
 * rest before delegating. getCategoryPath flattens the category list into one display string.
 * equals, hashCode and toString cover all ten fields, so products act as value objects in sets and
 * maps.
 */
package ads.model;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class Product {

    public static final ProductParser PARSER = new ProductParser(null);

    public static final class ProductParser {

        public ProductParser(DefaultConstructorMarker marker) {
            this();
        }

        public ProductParser() {
        }

    }

    public final String brand;
    public final String category;
    public final String currency;
    public final String name;
    public final String productId;
    public final String productImage;
    public final String productLink;
    public final List<String> productCategories;
    public final float price;
    public final float salePrice;

    public Product(String productId, String name, String brand, String category, List<String> productCategories, float price, float salePrice, String currency, String productLink, String productImage) {
        this.productId = productId;
        this.name = name;
        this.brand = brand;
        this.category = category;
        this.productCategories = productCategories;
        this.price = price;
        this.salePrice = salePrice;
        this.currency = currency;
        this.productLink = productLink;
        this.productImage = productImage;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public Product(String productId, String name, String brand, String category, List productCategories, float price, float salePrice, String currency, String productLink, String productImage, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // Bits follow argument order, from 1 for productId to 512 for productImage. Mask 3 blanks
        // productId and name, and mask 96 zeroes price and salePrice. The salePrice and
        // productImage tests are written with == 0 and swapped branches, but they still pick the
        // default when their bit is set.
        this((mask & 1) != 0 ? "" : productId, (mask & 2) != 0 ? "" : name, (mask & 4) != 0 ? "" : brand, (mask & 8) != 0 ? "" : category, (mask & 16) != 0 ? CollectionsKt.emptyList() : productCategories, (mask & 32) != 0 ? 0.0f : price, (mask & 64) == 0 ? salePrice : 0.0f, (mask & 128) != 0 ? "" : currency, (mask & 256) != 0 ? "" : productLink, (mask & 512) == 0 ? productImage : "");
    }

    public final String getCategoryPath() {
        List<String> list = this.productCategories;
        // A null category list gives null rather than an empty string. An empty list gives "".
        if (list != null) {
            // Joins with " > ", with no prefix, no postfix and no limit, so ["Home", "Kitchen",
            // "Knives"] becomes "Home > Kitchen > Knives". The "..." marker applies only when a
            // limit is set.
            return CollectionsKt.joinToString(list, " > ", "", "", -1, "...", null);
        }
        return null;
    }

    public final String getProductId() {
        return this.productId;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Product)) {
            return false;
        }
        Product product = (Product) other;
        if (!Intrinsics.areEqual(this.productId, product.productId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, product.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.brand, product.brand)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.category, product.category)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.productCategories, product.productCategories)) {
            return false;
        }
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the Float.hashCode used in hashCode.
        if (Float.compare(this.price, product.price) != 0) {
            return false;
        }
        if (Float.compare(this.salePrice, product.salePrice) != 0) {
            return false;
        }
        if (!Intrinsics.areEqual(this.currency, product.currency)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.productLink, product.productLink)) {
            return false;
        }
        return Intrinsics.areEqual(this.productImage, product.productImage);
    }

    public int hashCode() {
        // Fields are folded in constructor order, each step computing previous * 31 + field hash,
        // and a null field adds 0. Any field added to equals must be added here too.
        int result = (((((0 + (this.productId == null ? 0 : this.productId.hashCode())) * 31) + (this.name == null ? 0 : this.name.hashCode())) * 31) + (this.brand == null ? 0 : this.brand.hashCode())) * 31;
        String category = this.category;
        int hashCode = (result + (category == null ? 0 : category.hashCode())) * 31;
        List<String> categories = this.productCategories;
        int i = 0;
        int result2 = (((((hashCode + (categories == null ? 0 : categories.hashCode())) * 31) + Float.hashCode(this.price)) * 31) + Float.hashCode(this.salePrice)) * 31;
        String currency = this.currency;
        int hashCode2 = (result2 + (currency == null ? 0 : currency.hashCode())) * 31;
        String productLink = this.productLink;
        int hashCode3 = (hashCode2 + (productLink == null ? 0 : productLink.hashCode())) * 31;
        String productImage = this.productImage;
        if (productImage != null) {
            i = productImage.hashCode();
        }
        return hashCode3 + i;
    }

    public String toString() {
        return "Product(productId=" + this.productId + ", name=" + this.name + ", brand=" + this.brand + ", " +
               "category=" + this.category + ", " +
               "productCategories=" + this.productCategories + ", price=" + this.price + ", salePrice=" + this.salePrice + ", currency=" + this.currency + ", productLink=" + this.productLink + ", productImage=" + this.productImage + ')';
    }

}
