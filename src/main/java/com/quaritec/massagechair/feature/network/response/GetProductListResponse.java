/*
 * Gson target for the product-list reply: the annotated fields take their JSON keys, and the
 * getters and setters pass them through unchanged. Every field is a wrapper or reference type, so
 * any key missing from the reply leaves that field null, and unboxing such an Integer throws
 * NullPointerException.
 */
package com.quaritec.massagechair.feature.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetProductListResponse {
    @SerializedName("messageCode")
    @Expose
    private Integer messageCode;
    @SerializedName("appId")
    @Expose
    private Integer appId;
    @SerializedName("productType")
    @Expose
    private Integer productType;
    /**
     * Stays null, not an empty list, when the reply has no productList key, so callers must check
     * before iterating.
     */
    @SerializedName("productList")
    @Expose
    private List<ProductList> productList = null;

    public Integer getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(Integer messageCode) {
        this.messageCode = messageCode;
    }

    public Integer getAppId() {
        return appId;
    }

    public void setAppId(Integer appId) {
        this.appId = appId;
    }

    public Integer getProductType() {
        return productType;
    }

    public void setProductType(Integer productType) {
        this.productType = productType;
    }

    public List<ProductList> getProductList() {
        return productList;
    }

    public void setProductList(List<ProductList> productList) {
        this.productList = productList;
    }
}
