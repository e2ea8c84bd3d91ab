package com.welviro.sdk.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import com.welviro.sdk.task.BaseActivity;
import android.text.InputType;
import android.widget.EditText;

import com.welviro.sdk.NovoSessionOptions;
import com.welviro.sdk.NovoSubscription;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.ResourceIds;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.loader.Loader;
import com.welviro.sdk.model.Subscriber;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.util.StringUtils;

/**
 * The sign-in screen NovoSession opens. It signs the user in against the platform and hands the
 * user to the LoginCompletion it was started with; refused attempts are shown and may be retried.
 */
public class LoginActivity extends BaseActivity {

    public static final String EXTRA_APPID = "com.welviro.sdk.APPID";
    public static final String EXTRA_SESSION_OPTS = "com.welviro.sdk.SESSION_OPTS";
    public static final String EXTRA_LOGIN_COMPLETION = "com.welviro.sdk.LOGIN_COMPLETION";
    public static final String EXTRA_REM_ME = "com.welviro.sdk.REM_ME";
    public static final String EXTRA_INIT_ERR = "com.welviro.sdk.INIT_ERR";

    /**
     * Told how the sign-in ended: a user (null when the screen was left without one) or an error.
     */
    public interface LoginCompletion extends Parcelable {
        void onLoginComplete(LoginActivity activity, NovoUser user, boolean userEdited, Exception e);
    }

    private NovoSessionOptions options;
    private LoginCompletion completion;
    private String rememberedUser;
    /** The sign-in that asked for a new password, which resetPassword sends it with. */
    private String username;
    private String password;

    /**
     * A signed-in user who must reset the password gets the new-password form; the user is
     * handed on only once the platform has stored a new one.
     */
    private final Loader.LoadListener signInListener = new Loader.LoadListener() {
        @Override
        public void onComplete(Loader loader, LoadResult result) {
            NovoUser user = result.getData();
            if (result.isFailure()) {
                showError(result.getError());
            } else if (user.isPasswordResetRequired()) {
                NovoUser.logOut();
                getSupportFragmentManager().beginTransaction()
                        .replace(ResourceIds.id.login_container, new ResetPasswordFragment()).commit();
            } else {
                complete(user);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.activity_login);

        Intent intent = getIntent();
        options = intent.getParcelableExtra(EXTRA_SESSION_OPTS);
        if (options == null) {
            options = new NovoSessionOptions();
        }
        completion = intent.getParcelableExtra(EXTRA_LOGIN_COMPLETION);
        rememberedUser = intent.getStringExtra(EXTRA_REM_ME);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(ResourceIds.id.login_container, new LoginFragment()).commit();
            String initError = intent.getStringExtra(EXTRA_INIT_ERR);
            if (!StringUtils.isAnyBlank(initError)) {
                OptionDialogFragment.newInfoDialog(getSupportFragmentManager(), -1, initError);
            }
        } else {
            username = savedInstanceState.getString("username");
            password = savedInstanceState.getString("password");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("username", username);
        outState.putString("password", password);
    }

    NovoSessionOptions getSessionOptions() {
        return options;
    }

    String getRememberedUser() {
        return rememberedUser;
    }

    public void login(String username, String password) {
        this.username = username;
        this.password = password;
        NovoUser.createLoginTask(username, password, options.getDomain()).load(this, signInListener);
    }

    public void loginAsGuest() {
        NovoSubscription.getSubscriberTask(options.getDomain()).load(this, new Loader.LoadListener() {
            @Override
            public void onComplete(Loader loader, LoadResult result) {
                Subscriber subscriber = result.getData();
                if (subscriber == null) {
                    showError(result.getError());
                } else {
                    NovoUser.loginAsAnonymous(subscriber.getSubscriberId());
                    complete(NovoUser.getCurrentUser());
                }
            }
        });
    }

    /**
     * Asks for the e-mail address and requests the platform's password-reset e-mail for it.
     */
    public void showForgotPassword() {
        final EditText email = new EditText(this);
        email.setHint(ResourceIds.string.email_hint);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        new AlertDialog.Builder(this)
                .setTitle(ResourceIds.string.title_forgot_pwd)
                .setView(email)
                .setPositiveButton(ResourceIds.StringIds.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPasswordReset(email.getText().toString().trim());
                    }
                })
                .setNegativeButton(ResourceIds.StringIds.cancel, null)
                .show();
    }

    void requestPasswordReset(String email) {
        Loader task = options.useApiPasswordReset()
                ? NovoUser.createRequestAPIPasswordResetTask(email, options.getDomain())
                : NovoUser.createRequestPasswordResetTask(email, options.getDomain());
        task.load(this, new Loader.LoadListener() {
            @Override
            public void onComplete(Loader loader, LoadResult result) {
                if (result.isFailure()) {
                    showError(result.getError());
                } else {
                    OptionDialogFragment.newInfoDialog(getSupportFragmentManager(), -1,
                            ResourceIds.string.msg_reset_requested);
                }
            }
        });
    }

    /**
     * Sign-up has no platform call in this SDK; the button shows only when the app allows sign-up.
     */
    public void showSignUp() {
    }

    /**
     * Sends the new password from ResetPasswordFragment for the user who just signed in.
     */
    public void resetPassword(String password) {
        NovoUser.createResetPasswordTask(username, this.password, password, options.getDomain()).load(this, signInListener);
    }

    /**
     * Closes the screen once the session has taken the user.
     */
    public void onCancel() {
        finish();
    }

    /**
     * Sign-in can't be skipped: back leaves the app with this screen on top, as it was.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    private void complete(NovoUser user) {
        if (completion != null) {
            completion.onLoginComplete(this, user, false, null);
        }
    }

    private void showError(Exception error) {
        if (!isFinishing()) {
            OptionDialogFragment.newErrorDialog(getSupportFragmentManager(), -1, error);
        }
    }
}
