/* Stand-in for the OneStore in-app purchase SDK, which no registry here serves (see PurchaseClient.java). */
package com.gaa.sdk.iap;

import java.util.List;

public class ProductDetailsParams {
    /**
     * Stored but ignored; the stub client makes a detail for each listed id.
     */
    String productType;
    List<String> productIdList;

    public static ProductDetailsParams newBuilder() {
        return new ProductDetailsParams();
    }

    public ProductDetailsParams setProductType(String productType) {
        this.productType = productType;
        return this;
    }

    public ProductDetailsParams setProductIdList(List<String> productIdList) {
        this.productIdList = productIdList;
        return this;
    }

    public ProductDetailsParams build() {
        return this;
    }
}
