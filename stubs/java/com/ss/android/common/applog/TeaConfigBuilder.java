/*
 * Stand-in for an analytics service SDK's config builder.
 * Local stand-in only: it just holds the values it is given.
 */
package com.ss.android.common.applog;

import android.content.Context;

public class TeaConfigBuilder {

    private String appName;
    private String channel;
    private int aid;

    private TeaConfigBuilder() {
    }

    public static TeaConfigBuilder create(Context context) {
        return new TeaConfigBuilder();
    }

    public TeaConfigBuilder setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public TeaConfigBuilder setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public TeaConfigBuilder setAid(int aid) {
        this.aid = aid;
        return this;
    }

    public TeaConfig createTeaConfig() {
        return new TeaConfig(appName, channel, aid);
    }

    /** The values given to the builder. */
    public static final class TeaConfig {
        private final String appName;
        private final String channel;
        private final int aid;

        private TeaConfig(String appName, String channel, int aid) {
            this.appName = appName;
            this.channel = channel;
            this.aid = aid;
        }

        public String getAppName() {
            return appName;
        }

        public String getChannel() {
            return channel;
        }

        public int getAid() {
            return aid;
        }

        @Override
        public String toString() {
            return "TeaConfig{appName=" + appName + ", channel=" + channel + ", aid=" + aid + "}";
        }
    }
}
