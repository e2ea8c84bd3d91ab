package com.welviro.sdk;

import com.usgsainc.oetouch.R;

/**
 * The resources the SDK's own code uses, taken from the application's R (the SDK is built into the
 * app).
 */
public final class ResourceIds {

    public static final class StringIds {
        public static final int cancel = R.string.cancel;
        public static final int discard = R.string.discard;
        public static final int keep_editing = R.string.keep_editing;
        public static final int msg_auth_denied = R.string.msg_auth_denied;
        public static final int msg_auth_failed = R.string.msg_auth_failed;
        public static final int msg_discard_changes = R.string.msg_discard_changes;
        public static final int msg_no_content = R.string.msg_no_content;
        public static final int msg_no_subscription = R.string.msg_no_subscription;
        public static final int msg_unknown_error = R.string.msg_unknown_error;
        public static final int no = R.string.no;
        public static final int ok = R.string.ok;
        public static final int proceed = R.string.proceed;
        public static final int yes = R.string.yes;
    }

    public static final class StyleableIds {
        public static final int[] ContentHost = R.styleable.ContentHost;
        public static final int ContentHost_emptyCaption = R.styleable.ContentHost_emptyCaption;
        public static final int ContentHost_emptyImage = R.styleable.ContentHost_emptyImage;
        public static final int ContentHost_errorCaption = R.styleable.ContentHost_errorCaption;
        public static final int ContentHost_errorImage = R.styleable.ContentHost_errorImage;
        public static final int[] ContentHostLP = R.styleable.ContentHostLP;
        public static final int ContentHostLP_layout_contentStatus = R.styleable.ContentHostLP_layout_contentStatus;
    }

    public static final class DrawableIds {
        public static final int ic_content_error = R.drawable.ic_content_error;
        public static final int loading_indicator_shadow = R.drawable.loading_indicator_shadow;
    }

    public static final class layout {
        public static final int activity_login = R.layout.activity_login;
        public static final int fragment_login = R.layout.fragment_login;
        public static final int fragment_reset_pwd = R.layout.fragment_reset_pwd;
    }

    public static final class id {
        public static final int anon_button = R.id.anon_button;
        public static final int conf_pwd_input = R.id.conf_pwd_input;
        public static final int forgot_pwd_button = R.id.forgot_pwd_button;
        public static final int login_button = R.id.login_button;
        public static final int login_container = R.id.login_container;
        public static final int logo_view = R.id.logo_view;
        public static final int new_pwd_input = R.id.new_pwd_input;
        public static final int password_input = R.id.password_input;
        public static final int reset_pwd_button = R.id.reset_pwd_button;
        public static final int signup_button = R.id.signup_button;
        public static final int signup_desc_view = R.id.signup_desc_view;
        public static final int username_input = R.id.username_input;
    }

    public static final class string {
        public static final int email_hint = R.string.email_hint;
        public static final int msg_password_reqd = R.string.msg_password_reqd;
        public static final int msg_reset_requested = R.string.msg_reset_requested;
        public static final int msg_username_reqd = R.string.msg_username_reqd;
        public static final int reset_pwd_mismatch = R.string.reset_pwd_mismatch;
        public static final int reset_pwd_too_short = R.string.reset_pwd_too_short;
        public static final int title_forgot_pwd = R.string.title_forgot_pwd;
    }
}
