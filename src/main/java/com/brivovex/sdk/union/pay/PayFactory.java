/*
 * Maps pay-way numbers to names and names to a pay implementation, through one shared instance and
 * a fixed name table.
 */
package com.brivovex.sdk.union.pay;

import com.brivovex.sdk.union.pay.product.IPay;
import com.brivovex.sdk.union.pay.product.WebPay;

/**
 * 支付方式：编号与名称，及其支付实现
 */
public class PayFactory {
    private static final PayFactory instance = new PayFactory();
    private static final String[] PAY_WAYS = {"", "alipay", "wxpay", "unionpay"}; // 编号即下标

    private PayFactory() {
    }

    public static PayFactory getInstance() {
        return instance;
    }

    /**
     * 支付方式编号对应的名称，未知的编号为null
     */
    public String getPayWay(int type) {
        // Both bounds are checked, so 0 and out-of-range numbers give null; 2 gives "wxpay" and 4
        // gives null.
        return type > 0 && type < PAY_WAYS.length ? PAY_WAYS[type] : null;
    }

    /**
     * 已知的支付方式都走网页支付，其余为null
     */
    public IPay getPay(String payWay) {
        // Starting at 1 keeps the empty name at index 0 from ever matching; a null or unknown name
        // finds no match, and each match returns a new WebPay.
        for (int i = 1; i < PAY_WAYS.length; i++) {
            if (PAY_WAYS[i].equals(payWay)) {
                return new WebPay();
            }
        }
        return null;
    }
}
