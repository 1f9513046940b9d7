/*
 * Checks two standalone rules: the amount ThirdSdkInfo.TTinfo.calculateMoney derives from a range
 * rule, and which account UserManager keeps as the stored one.
 */
package com.brivovex.h5sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;

import com.brivovex.sdk.union.account.UserInfo;
import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.common.ThirdSdkInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends AppTestBase {

    @Test
    public void calculateMoneyByRule() throws Exception {
        // With no rule set, every amount gives 0.
        ThirdSdkInfo.TTinfo.setRule(null);
        assertEquals(0f, ThirdSdkInfo.TTinfo.calculateMoney(50), 0);
        // Keys are lower-upper ranges, lower bound inclusive and upper exclusive. 50 falls in
        // 0-100, whose value 0.5 is below 1 and taken as a share, giving 25. 100 and 999 fall in
        // 100-1000, whose value 30 is returned as is. 1000 matches no range and gives 0.
        ThirdSdkInfo.TTinfo.setRule(new JSONObject("{\"0-100\":\"0.5\",\"100-1000\":\"30\"}"));
        assertEquals("below 1: a share", 25f, ThirdSdkInfo.TTinfo.calculateMoney(50), 0.001);
        assertEquals("lower bound inside", 30f, ThirdSdkInfo.TTinfo.calculateMoney(100), 0);
        assertEquals("1 or more: a fixed amount", 30f, ThirdSdkInfo.TTinfo.calculateMoney(999), 0);
        assertEquals("upper bound outside", 0f, ThirdSdkInfo.TTinfo.calculateMoney(1000), 0);
    }

    @Test
    public void storedAccountIsTheLastOneLoggedIn() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(UserManager.getInstance().getStoredUSerInfo(context));
        // alpha1 is stored twice with bravo2 between, showing that the kept account is the last
        // one stored, not the first of that name.
        for (String name : new String[]{"alpha1", "bravo2", "alpha1"}) {
            UserInfo user = new UserInfo();
            user.setUserName(name);
            user.setPassword("pw-" + name);
            UserManager.getInstance().storeUserInfo(context, user, null);
        }
        Bundle last = UserManager.getInstance().getStoredUSerInfo(context);
        assertEquals("alpha1", last.getString("user_name"));
        assertEquals("pw-alpha1", last.getString("password"));
    }
}
