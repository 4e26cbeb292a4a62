/* Stand-in for the OneStore in-app purchase SDK, which no registry here serves (see PurchaseClient.java). */
package com.gaa.sdk.iap;

public class ProductDetail {

    private final String productId;

    /**
     * Holds only the id; OneStore's detail also has price, title and type.
     */
    ProductDetail(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "ProductDetail{" + productId + "}";
    }
}
