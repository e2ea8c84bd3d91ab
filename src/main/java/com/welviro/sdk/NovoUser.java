/*
 * User model read from the platform's login JSON, with static helpers that log in, log out and
 * request password resets. One current user is held in a static field. It is loaded lazily from
 * SdkSetup settings and replaced by LoginTask results or loginAsAnonymous, and getCurrentUser
 * never returns null because it falls back to an empty NovoUser. Tokens are kept on an alias
 * rather than on the user: cacheUserAndToken writes them onto the ERP alias, or the first alias,
 * before saving, and getCurrentSessionToken reads them back. Custom serializers store UserType as
 * its numeric code.
 */
package com.welviro.sdk;

import com.welviro.sdk.loader.Loader;
import com.welviro.sdk.rest.PlatformCall;
import com.welviro.sdk.rest.Request;
import com.welviro.sdk.rest.RestCall;
import com.welviro.sdk.rest.RestTask;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonModel
public class NovoUser {
    /**
     * Loaded lazily; reads and writes go through the class lock in getCurrentUser and
     * setCurrentUser.
     */
    private static NovoUser currentUser;

    private String subscriberId;

    private String username;
    private String userId;
    private String name;
    private String email;
    private UserType userType;
    /**
     * Source of getAlias, getIdentity and the cached token; may be null.
     */
    private List<Alias> aliases;

    private boolean passwordResetRequired;
    private String subDomain;

    private boolean apiUser;

    public NovoUser() {
    }

    /**
     * Username login through /login; the result becomes the current user once the task finishes.
     */
    public static Loader createLoginTask(String username, String password, String domain) {
        return new LoginTask(username, password, domain, false);
    }

    /**
     * The app id and secret travel under the username and password keys to /login/erp, and the
     * user is marked as an API user.
     */
    public static Loader createApiLoginTask(String appId, String secretKey, String domain) {
        return new LoginTask(appId, secretKey, domain, true);
    }

    /**
     * Builds a guest locally with no server call. The empty username makes isAnonymousUser true,
     * so isLoggedIn stays false. The one alias has type ERP, so getAlias and getIdentity return
     * guest. Only the in-memory user changes; nothing is written to settings.
     */
    public static void loginAsAnonymous(String subscriberId) {
        NovoUser user = new NovoUser();
        user.setUsername("");
        user.setSubscriberId(subscriberId);
        user.setUserType(NovoUser.UserType.Customer);

        Alias alias = new Alias();
        alias.setUsername("guest");
        alias.setUserId("guest");
        alias.setType("ERP");

        List<Alias> list = new ArrayList<>();
        list.add(alias);

        user.setAliases(list);

        setCurrentUser(user);
    }

    public static void logOut() {
        // Drops both the in-memory user and the stored copy, so the next getCurrentUser yields a
        // fresh empty NovoUser.
        setCurrentUser(null);
        SdkSetup.getSettings().clearObject(NovoUser.class);
    }

    public static Loader createRequestPasswordResetTask(String emailAddress, String domain) {
        ResetPasswordRequest request = new ResetPasswordRequest();
        request.setEmail(emailAddress);
        request.setDomain(domain);
        // This request and the one below differ only in the apiPasswordReset flag in the body.
        request.setApiPasswordReset(false);

        Request httpRequest = Request.post("/requestPasswordReset", Void.class).setBody(request);

        return new RestTask<>(new PlatformCall<>(httpRequest));
    }

    public static Loader createRequestAPIPasswordResetTask(String emailAddress, String domain) {
        ResetPasswordRequest request = new ResetPasswordRequest();
        request.setEmail(emailAddress);
        request.setDomain(domain);
        request.setApiPasswordReset(true);

        Request httpRequest = Request.post("/requestPasswordReset", Void.class).setBody(request);

        return new RestTask<>(new PlatformCall<>(httpRequest));
    }

    /**
     * Stores a new password for a user who signed in with the old one and must reset it; the
     * platform answers as a login with the new password does.
     */
    public static Loader createResetPasswordTask(String username, String password, String newPassword, String domain) {
        // Credentials go as query parameters, and the reply is parsed as a NovoUser; LoginTask
        // then makes it the current user with apiUser false.
        Request<NovoUser> httpRequest = Request.post("/resetPassword", NovoUser.class)
                .addQueryParameter("username", username)
                .addQueryParameter("password", password)
                .addQueryParameter("newPassword", newPassword)
                .addQueryParameter("domain", domain);

        return new LoginTask(new PlatformCall<>(httpRequest), false);
    }

    public static boolean isLoggedIn() {
        NovoUser user = getCurrentUser();
        // Needs a non-blank userId and a non-empty username, so both the guest user and the empty
        // fallback user return false.
        return user != null && user.isValidUser() && !user.isAnonymousUser();
    }

    public synchronized static NovoUser getCurrentUser() {
        // The first call reads the stored user; if there is none, an empty NovoUser is kept so
        // later calls do not read storage again until logOut or a failed login sets null.
        if (currentUser == null) {
            currentUser = SdkSetup.getSettings().loadObject(NovoUser.class);
        }
        if (currentUser == null) {
            currentUser = new NovoUser();
        }
        return currentUser;
    }

    private synchronized static void setCurrentUser(NovoUser novoUser) {
        currentUser = novoUser;
    }

    /**
     * The token goes onto the ERP alias, or the first alias when none is ERP, and token must be
     * non-null in that case; a user with no aliases is saved without a token. This saves the user
     * passed in, which need not be the current one.
     */
    public static void cacheUserAndToken(NovoUser user, SessionToken token) {
        Alias alias = user.getErpAlias();
        if (alias != null) {
            alias.setToken(token.getAccessToken());
            alias.setTokenExpiresOn(token.getExpiresOn());
        }
        SdkSetup.getSettings().cacheObject(user);
    }

    @JsonIgnore
    public SessionToken getCurrentSessionToken() {
        // Null when the user has no aliases; otherwise the token and expiry fields of the chosen
        // alias, either of which may be null.
        return SessionToken.fromAlias(getErpAlias());
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    @JsonIgnore
    public String getUserClassification() {
        // Throws NullPointerException when userType is unset, as it is on the empty fallback user.
        return getUserType().toString();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The JSON key _id fills userId.
     */
    @JsonProperty("_id")
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Type of the user:
     * - Employee
     * - Customer
     * - Developer
     * - Administrator
     * - Guest
     *
     * @return User type
     */
    @JsonSerialize(using = UserTypeSerializer.class)
    public UserType getUserType() {
        return userType;
    }

    @JsonDeserialize(using = UserTypeDeserializer.class)
    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    /**
     * Accounts associated with this user, such as the ERP account.
     *
     * @return List of aliases tied to user
     */
    public List<Alias> getAliases() {
        return aliases;
    }

    public void setAliases(List<Alias> aliases) {
        this.aliases = aliases;
    }

    /**
     * Convenience attribute returning the ERP alias, or the first alias listed
     * when none is of type ERP.
     *
     * @return Alias's username for ERP
     */
    @JsonIgnore
    public String getAlias() {
        Alias alias = getErpAlias();
        return alias != null ? alias.getUsername() : null;
    }

    /**
     * Convenience attribute returning the ERP alias, or the first alias listed
     * when none is of type ERP.
     *
     * @return Alias's user's id
     */
    @JsonIgnore
    public String getIdentity() {
        Alias alias = getErpAlias();
        return alias != null ? alias.getUserId() : null;
    }

    public boolean isPasswordResetRequired() {
        return passwordResetRequired;
    }

    /**
     * The platform sends this flag under the key resetPassword.
     */
    @JsonProperty("resetPassword")
    public void setPasswordResetRequired(boolean passwordResetRequired) {
        this.passwordResetRequired = passwordResetRequired;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    /**
     * Boolean flag that indicates if the user logged in via the API login.
     *
     * @return boolean with value: true - user logged in using API, false - otherwise
     */
    public boolean isApiUser() {
        return apiUser;
    }

    /**
     * Excluded from JSON reading and package-private, so only LoginTask sets it after a login
     * reply.
     */
    @JsonIgnore
    void setApiUser(boolean apiUser) {
        this.apiUser = apiUser;
    }

    public boolean isReservedUser() {
        // Exact match on the username; users with this name skip the seat check in
        // NovoSubscription.
        return "innovo".equals(username);
    }

    public boolean isAnonymousUser() {
        return "".equals(username);
    }

    public boolean isValidUser() {
        // Validity depends on userId alone.
        return !StringUtils.isAnyBlank(new String[]{userId});
    }

    private Alias getErpAlias() {
        return findAliasByType("ERP");
    }

    private Alias findAliasByType(String type) {
        Alias alias = null;

        // Compares type exactly and case-sensitively, and the first match wins; a null or empty
        // list gives null.
        if (!CollectionUtils.isEmpty(aliases)) {
            for (Alias a : aliases) {
                if (a.getType().equals(type)) {
                    alias = a;
                    break;
                }
            }

            // Still nothing? Select the first one
            if (alias == null) {
                // Callers cannot tell this fallback from a real ERP alias.
                alias = aliases.get(0);
            }
        }
        return alias;
    }

    public enum UserType {
        Employee(0),
        Customer(1),
        Developer(2),
        Administrator(3),
        /**
         * These codes are what appears in JSON, and they are not contiguous.
         */
        Guest(99);

        private final int code;

        UserType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear search; an unknown code, such as 4, throws and aborts reading the whole user.
         */
        public static UserType fromCode(int code) {
            for (UserType type : values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }

            throw new IllegalArgumentException("Invalid UserType: " + Integer.toString(code));
        }
    }

    @JsonModel
    public static class Alias {
        private String id;
        private String type;
        private String username;
        private String userId;
        private String token;
        private Date tokenExpiresOn;

        public Alias() {
        }

        public String getId() {
            return id;
        }

        @JsonProperty("_id")
        public void setId(String id) {
            this.id = id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public Date getTokenExpiresOn() {
            return tokenExpiresOn;
        }

        @JsonIgnore
        public void setTokenExpiresOn(Date tokenExpiresOn) {
            this.tokenExpiresOn = tokenExpiresOn;
        }
    }

    public static class UserTypeSerializer extends JsonSerializer<UserType> {
        @Override
        public void serialize(UserType value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            // Writes the numeric code, so Customer becomes 1.
            jgen.writeNumber(value.getCode());
        }
    }

    public static class UserTypeDeserializer extends JsonDeserializer<UserType> {
        @Override
        public UserType deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            // Reads an int and maps it through fromCode, so 3 gives Administrator.
            return UserType.fromCode(jp.getIntValue());
        }
    }

    @JsonModel
    public static class ResetPasswordRequest {
        private String email;
        private String domain;
        private boolean apiPasswordReset;

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public boolean isApiPasswordReset() {
            return apiPasswordReset;
        }

        public void setApiPasswordReset(boolean apiPasswordReset) {
            this.apiPasswordReset = apiPasswordReset;
        }
    }

    private static class LoginTask extends RestTask<NovoUser> {

        final boolean apiLogin;

        private LoginTask(String username, String password, String domain, boolean apiLogin) {
            this(buildLoginRequest(username, password, domain, apiLogin), apiLogin);
        }

        private LoginTask(RestCall<NovoUser> call, boolean apiLogin) {
            super(call);
            this.apiLogin = apiLogin;
        }

        @Override
        protected void onResult(NovoUser data, Exception error) {
            if (data != null) {
                data.setApiUser(this.apiLogin);
            }
            // The current user is replaced before super.onResult passes the result on.
            setCurrentUser(data);
            super.onResult(data, error);
        }

        private static RestCall<NovoUser> buildLoginRequest(String username, String password, String domain, boolean apiLogin) {
            // The same query keys serve both endpoints; only the path tells a username login from
            // an API login.
            Request request = Request.post(apiLogin ? "/login/erp" : "/login", NovoUser.class)
                    .addQueryParameter("username", username)
                    .addQueryParameter("password", password);

            // A blank domain is left off the query entirely.
            if (!StringUtils.isAnyBlank(new String[]{domain})) {
                request.addQueryParameter("domain", domain);
            }

            return new PlatformCall<>(request);
        }
    }
}
