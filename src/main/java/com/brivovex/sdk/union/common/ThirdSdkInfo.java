/*
 * Holds process-wide static settings for a third-party reporting SDK: whether it is switched on,
 * and a payout rule that calculateMoney applies. setInit forwards initialisation to UnionSDK's
 * TTSDK, but only when the switch is on. setTT and setRule must run before setInit and
 * calculateMoney. Until then, those two see the defaults: switched off, and no rule, which yields
 * 0.
 */
package com.brivovex.sdk.union.common;

import com.brivovex.sdk.union.UnionSDK;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * 三方SDK初始化信息
 */
public class ThirdSdkInfo {

    // 头条信息
    public static class TTinfo {
        private static boolean ttUp = false;
        private static JSONObject calculateRule;
        public static boolean isTtUp() {
            return ttUp;
        }
        public static void setTT(boolean up){
            ttUp = up;
        }
        // 规则键为"下限-上限"，值小于1时按比例折算，否则为固定金额
        public static float calculateMoney(float f){
            if(calculateRule!=null){
                Iterator<String> iterator = calculateRule.keys();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    float value = Float.parseFloat(calculateRule.optString(key));
                    String[] splitRule = key.split("-");
                    float min = Float.parseFloat(splitRule[0]);
                    float max = Float.parseFloat(splitRule[1]);
                    if(min<=f && f<max){
                        if (value < 1) {
                            f *= value;
                        } else {
                            f = value;
                        }
                        return f;
                    }
                }
                return 0.0f;
            }
            else{
                return 0.0f;
            }
        }
        public static void setRule(JSONObject rule){
            calculateRule = rule;
        }

        public static void setInit(int ttId, String ttName) {
            // When the switch is off this does nothing and nothing retries it, so setTT(true) has
            // to come first.
            if (ttUp) {
                UnionSDK.getInstance().getTTSDK().initToutiao(UnionSDK.getInstance().getInitContext(), ttId, ttName);
            }
        }
    }
}
