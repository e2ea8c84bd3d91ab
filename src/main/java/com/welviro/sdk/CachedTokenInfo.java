/*
 * Holds the session details kept between launches: token, subscriber and account ids, the last
 * license check time and the remembered user id. The whole record is stored and read through
 * SdkSetup settings under this class, so cache, recallToken and clearToken all act on one stored
 * copy.
 */
package com.welviro.sdk;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;

@JsonModel
public class CachedTokenInfo {

    private String token;
    private String subscriberId;
    private String accountId;

    private Date licenseCheckDate;
    private String cachedUserId;

    /**
     * A token counts as valid only when a non-blank account id is set; the token string itself is
     * not checked. It is excluded from JSON so it is never stored as a field.
     */
    @JsonIgnore
    public boolean isValidToken(){
        return !StringUtils.isAnyBlank(accountId);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Date getLicenseCheckDate() {
        return licenseCheckDate;
    }

    public void setLicenseCheckDate(Date licenseCheckDate) {
        this.licenseCheckDate = licenseCheckDate;
    }

    public String getCachedUserId() {
        return cachedUserId;
    }

    public void setCachedUserId(String cachedUserId) {
        this.cachedUserId = cachedUserId;
    }

    public void cache() {
        SdkSetup.getSettings().cacheObject(this);
    }

    public static CachedTokenInfo recallToken() {
        CachedTokenInfo token = SdkSetup.getSettings().loadObject(CachedTokenInfo.class);
        // Never returns null: when nothing is stored, an empty instance comes back, and its
        // isValidToken is false.
        return token != null ? token : new CachedTokenInfo();
    }

    public static void clearToken() {
        SdkSetup.getSettings().clearObject(CachedTokenInfo.class);
    }
}
