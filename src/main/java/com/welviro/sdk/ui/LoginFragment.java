/*
 * Builds and runs the login screen. onCreateView inflates the layout, colours the page and buttons
 * from the session options, fills in a remembered username and shows or hides the guest and
 * sign-up controls. Button clicks and the password field's editor action are sent to onClick and
 * onEditorAction, which call private helpers. The helpers pass the request to the inherited
 * loginActivity and do nothing while it is null. submit checks the fields first and stops at the
 * first failed check with an info dialog.
 */
package com.welviro.sdk.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.sdk.NovoSessionOptions;
import com.welviro.sdk.ResourceIds;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.util.StringUtils;

/**
 * Look and feel for the login flow.
 */
public class LoginFragment extends BaseLoginFragment
        implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Both fields are set in onCreateView, so submit must not run before the view has been
     * created.
     */
    private EditText usernameInput;
    private EditText passwordInput;

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(ResourceIds.layout.fragment_login, container, false);

        // Get configuration options.
        NovoSessionOptions options = getSessionOptions();

        // Set page background.
        tintBackground(root, options.getLoginPageColor());

        // Preloaded username.
        String preloadedUsername = getRememberMe();

        // Show your logo.
        ImageView logoView = (ImageView) root.findViewById(ResourceIds.id.logo_view);
        // A resource id of zero or below means no logo is configured, and the layout's own image
        // is left in place.
        int logoResId = options.getLogoResourceId();
        if (logoResId > 0) {
            logoView.setImageResource(logoResId);
        }

        // Add events on input fields.
        usernameInput = (EditText) root.findViewById(ResourceIds.id.username_input);
        // Fills in the username returned by getRememberMe so a returning user only has to type the
        // password.
        usernameInput.setText(preloadedUsername);
        passwordInput = (EditText) root.findViewById(ResourceIds.id.password_input);
        // Only the password field gets an editor listener, so the keyboard action submits only
        // from the last field.
        passwordInput.setOnEditorActionListener(this);

        // Add click listeners for buttons.
        styleButton(root, ResourceIds.id.login_button, options.getLoginButtonColor(),
                Color.WHITE, this);
        styleButton(root, ResourceIds.id.signup_button, options.getLoginSignUpBtnColor(),
                Color.WHITE, this);
        // This button's colours are reversed compared with the others: a white background with the
        // configured colour as the text colour.
        styleButton(root, ResourceIds.id.forgot_pwd_button, Color.WHITE,
                options.getLoginForgotPwdBtnColor(), this);
        styleButton(root, ResourceIds.id.anon_button, options.getLoginGuestBtnColor(),
                Color.WHITE, this);

        // Add sign-up prompt.
        tintText(root, ResourceIds.id.signup_desc_view, options.getLoginSignUpPromptColor());

        // Setup views based on configuration.
        Button anonBtn = (Button) root.findViewById(ResourceIds.id.anon_button);
        // When guests are not allowed, the guest button keeps the visibility set in the layout and
        // gets no listener here.
        if(options.isAnonymousAllowed()) {
            anonBtn.setVisibility(View.VISIBLE);
            anonBtn.setOnClickListener(this);
        }
        // The prompt and the button are hidden together so the prompt never points to a missing
        // button.
        if(!options.isSignUpAllowed()) {
            root.findViewById(ResourceIds.id.signup_desc_view).setVisibility(View.GONE);
            root.findViewById(ResourceIds.id.signup_button).setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ids that match none of the four buttons are ignored.
        if(id == ResourceIds.id.login_button) {
            submit();
        }
        else if(id == ResourceIds.id.signup_button) {
            openSignUp();
        }
        else if(id == ResourceIds.id.forgot_pwd_button) {
            forgotPassword();
        }
        else if(id == ResourceIds.id.anon_button) {
            continueAsGuest();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(v.getId() == ResourceIds.id.password_input) {
            // A soft keyboard action passes a null event. A hardware Enter key sends both a down
            // and an up event, so accepting only ACTION_DOWN submits once per key press.
            if(event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                submit();
                return true;
            }
        }
        // Returning false lets the default editor handling run for other fields and for the key-up
        // event.
        return false;
    }

    private void submit() {
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        // The username is checked first, so when both fields are empty only the username message
        // appears and that field gets focus.
        if(StringUtils.isAnyBlank(new String[]{username})) {
            showMessage(ResourceIds.string.msg_username_reqd);
            usernameInput.requestFocus();
            return;
        }
        if(StringUtils.isAnyBlank(new String[]{password})) {
            showMessage(ResourceIds.string.msg_password_reqd);
            passwordInput.requestFocus();
            return;
        }

        // The trimmed-free field text is passed as typed, and nothing is sent while the fragment
        // has no loginActivity.
        if(loginActivity != null) {
            loginActivity.login(username, password);
        }
    }

    /**
     * Open the sign up screen.
     */
    private void openSignUp() {
        if(loginActivity != null) {
            loginActivity.showSignUp();
        }
    }

    /**
     * Open forgot password screen.
     */
    private void forgotPassword() {
        if(loginActivity != null) {
            loginActivity.showForgotPassword();
        }
    }

    /**
     * Continue as a guest user.
     */
    private void continueAsGuest() {
        if(loginActivity != null) {
            loginActivity.loginAsGuest();
        }
    }

    private void showMessage(int resId) {
        OptionDialogFragment.newInfoDialog(getFragmentManager(), -1, resId);
    }
}
