/*
 * Settings bag for login, sign-up and password-reset behavior and screen colors, filled through
 * setters and carried between components as a Parcelable. Parceling is handed to the
 * JsonParcelable base through the CREATOR built from this class. Every color field holds an
 * Android color resource id and the logo holds a drawable resource id, not the color or image
 * itself.
 */
package com.welviro.sdk;

import android.os.Parcelable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import org.codehaus.jackson.annotate.JsonIgnore;

@JsonModel
public class NovoSessionOptions extends JsonParcelable {

    @JsonIgnore
    public static final Parcelable.Creator<NovoSessionOptions> CREATOR = createCreator(NovoSessionOptions.class);

    /**
     * Kept separately from NovoApplication.getDomain, which NovoSession.initialize receives as its
     * own argument; nothing in this class keeps the two equal.
     */
    private String domain;

    /**
     * Feature switches all start as false, so each one must be turned on explicitly.
     */
    private boolean signUpAllowed;
    private boolean anonymousAllowed;
    private boolean aliasAllowed;
    private boolean rememberMe;
    /**
     * Zero, the default, means no drawable was set, since Android never assigns zero as a resource
     * id.
     */
    private int logoResourceId;

    /**
     * Switches for extra sign-up fields, the API password-reset request and cross-domain use.
     */
    private boolean signUpAddlRequired;
    private boolean useApiPasswordReset;
    private boolean crossDomainAllowed;

    /**
     * These fields must hold color resource ids such as R.color values, not ARGB color ints,
     * because they are treated as resource ids.
     */
    private @ColorRes int loginPageColor;
    private @ColorRes int loginButtonColor;
    private @ColorRes int loginSignUpPromptColor;
    private @ColorRes int loginSignUpBtnColor;
    private @ColorRes int loginForgotPwdBtnColor;
    private @ColorRes int loginGuestBtnColor;

    /**
     * Colors for the sign-up screen.
     */
    private @ColorRes int signupPageColor;
    private @ColorRes int signupButtonColor;

    /**
     * Colors for the password-reset screen.
     */
    private @ColorRes int pwdResetPageColor;
    private @ColorRes int pwdResetBtnColor;

    /**
     * Public no-argument constructor, needed by Jackson and other tools that build instances by
     * reflection.
     */
    public NovoSessionOptions() {
    }

    /** SDK Config Functions **/

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public boolean isSignUpAllowed() {
        return signUpAllowed;
    }

    public void setSignUpAllowed(boolean signUpAllowed) {
        this.signUpAllowed = signUpAllowed;
    }

    public boolean isAnonymousAllowed() {
        return anonymousAllowed;
    }

    public void setAnonymousAllowed(boolean anonymousAllowed) {
        this.anonymousAllowed = anonymousAllowed;
    }

    public boolean isAliasAllowed() {
        return aliasAllowed;
    }

    public void setAliasAllowed(boolean aliasAllowed) {
        this.aliasAllowed = aliasAllowed;
    }

    /**
     * This getter lacks the is or get prefix that JavaBeans naming uses, unlike its setter
     * setRememberMe.
     */
    public boolean rememberMe() {
        return rememberMe;
    }

    public void setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
    }

    /**
     * DrawableRes makes lint flag ids of other resource types, such as a color id.
     */
    public void setLogoResourceId(@DrawableRes int logoResourceId) {
        this.logoResourceId = logoResourceId;
    }

    public @DrawableRes
    int getLogoResourceId() {
        return this.logoResourceId;
    }


    public boolean isSignUpAddlRequired() {
        return signUpAddlRequired;
    }

    public void setSignUpAddlRequired(boolean signUpAddlRequired) {
        this.signUpAddlRequired = signUpAddlRequired;
    }

    /**
     * Same prefix-less naming as rememberMe; the setter is setUseApiPasswordReset.
     */
    public boolean useApiPasswordReset() {
        return useApiPasswordReset;
    }

    public void setUseApiPasswordReset(boolean useApiPasswordReset) {
        this.useApiPasswordReset = useApiPasswordReset;
    }

    public boolean isCrossDomainAllowed() {
        return crossDomainAllowed;
    }

    public void setCrossDomainAllowed(boolean crossDomainAllowed) {
        this.crossDomainAllowed = crossDomainAllowed;
    }

    /**
     * Each ColorRes getter returns the stored id unchanged, and zero means no color was set.
     */
    public @ColorRes
    int getLoginPageColor() {
        return this.loginPageColor;
    }

    public void setLoginPageColor(@ColorRes int loginPageColor) {
        this.loginPageColor = loginPageColor;
    }

    public @ColorRes
    int getLoginButtonColor() {
        return this.loginButtonColor;
    }

    public void setLoginButtonColor(@ColorRes int loginButtonColor) {
        this.loginButtonColor = loginButtonColor;
    }

    public @ColorRes int getLoginSignUpPromptColor() {
        return loginSignUpPromptColor;
    }

    public void setLoginSignUpPromptColor(@ColorRes int loginSignUpPromptColor) {
        this.loginSignUpPromptColor = loginSignUpPromptColor;
    }

    public @ColorRes int getLoginSignUpBtnColor() {
        return loginSignUpBtnColor;
    }

    public void setLoginSignUpBtnColor(@ColorRes int loginSignUpBtnColor) {
        this.loginSignUpBtnColor = loginSignUpBtnColor;
    }

    public @ColorRes int getLoginForgotPwdBtnColor() {
        return loginForgotPwdBtnColor;
    }

    public void setLoginForgotPwdBtnColor(@ColorRes int loginForgotPwdBtnColor) {
        this.loginForgotPwdBtnColor = loginForgotPwdBtnColor;
    }

    public @ColorRes int getLoginGuestBtnColor() {
        return loginGuestBtnColor;
    }

    public void setLoginGuestBtnColor(@ColorRes int loginGuestBtnColor) {
        this.loginGuestBtnColor = loginGuestBtnColor;
    }

    public @ColorRes
    int getSignupPageColor() {
        return signupPageColor;
    }

    public void setSignupPageColor(@ColorRes int signupPageColor) {
        this.signupPageColor = signupPageColor;
    }

    public @ColorRes
    int getSignupButtonColor() {
        return signupButtonColor;
    }

    public void setSignupButtonColor(@ColorRes int signupButtonColor) {
        this.signupButtonColor = signupButtonColor;
    }

    public @ColorRes
    int getPwdResetPageColor() {
        return pwdResetPageColor;
    }

    public void setPwdResetPageColor(@ColorRes int pwdResetPageColor) {
        this.pwdResetPageColor = pwdResetPageColor;
    }

    public @ColorRes int getPwdResetBtnColor() {
        return pwdResetBtnColor;
    }

    public void setPwdResetBtnColor(@ColorRes int pwdResetBtnColor) {
        this.pwdResetBtnColor = pwdResetBtnColor;
    }
}
