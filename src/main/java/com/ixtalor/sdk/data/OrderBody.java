/*
 * Collects recharge order fields into one map keyed by the order API's parameter names, so the map
 * can be passed on as it is. The class is Serializable, and the HashMap serializes with it.
 */
package com.ixtalor.sdk.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 充值订单信息, 以下单接口的参数名保存
 */
public class OrderBody implements Serializable {
    private final HashMap<String, String> params = new HashMap<>();

    /**
     * Returns the live map, not a copy, so changes made through it alter this order.
     */
    public Map<String, String> getParams() {
        return params;
    }

    public String getProductName() {
        return params.get("product_name");
    }

    public void setProductName(String productName) {
        params.put("product_name", productName);
    }

    public String getProductDesc() {
        return params.get("product_desc");
    }

    public void setProductDesc(String productDesc) {
        params.put("product_desc", productDesc);
    }

    public String getProductPrice() {
        return params.get("product_price");
    }

    public void setProductPrice(double productPrice) {
        // Stored as String.valueOf of the double, so a price of 6 becomes "6.0" and 0.1 becomes
        // "0.1". getProductPrice returns that text.
        params.put("product_price", String.valueOf(productPrice));
    }

    public void setCpNumber(String cpNumber) {
        params.put("cp_number", cpNumber);
    }

    public void setGameServerId(String gameServerId) {
        params.put("game_server_id", gameServerId);
    }

    public void setGameServerName(String gameServerName) {
        params.put("game_server_name", gameServerName);
    }

    public void setRoleId(String roleId) {
        params.put("role_id", roleId);
    }

    public void setRoleName(String roleName) {
        params.put("role_name", roleName);
    }
}
