/*
 * Groups API-level JSON models under an abstract holder; APIVersion carries a version string and a
 * build number as plain properties that the JSON mapper reads and writes.
 */
package com.welviro.sdk;

import com.welviro.sdk.util.JsonModel;

public abstract class NovoAPI {

    @JsonModel
    public static class APIVersion {

        private String version;
        private String buildNumber;

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getBuildNumber() {
            return buildNumber;
        }

        public void setBuildNumber(String buildNumber) {
            this.buildNumber = buildNumber;
        }
    }
}
