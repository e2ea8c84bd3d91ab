/*
 * Runs the reset-password screen, which asks for a new password and a confirmation. onCreateView
 * inflates and colours the layout. Both a button click and the editor action of the confirm field
 * lead to submit. submit runs its checks in a fixed order and shows the first failure in an info
 * dialog. A password that passes all checks goes to the inherited loginActivity when it is
 * present.
 */
package com.welviro.sdk.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.sdk.NovoSessionOptions;
import com.welviro.sdk.ResourceIds;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.util.StringUtils;

/**
 * Look and feel for the reset-password page.
 */
public class ResetPasswordFragment extends BaseLoginFragment
        implements View.OnClickListener, TextView.OnEditorActionListener {

    private EditText newPasswordInput;
    private EditText confirmPasswordInput;

    public ResetPasswordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(ResourceIds.layout.fragment_reset_pwd, container, false);

        // Get configuration options.
        NovoSessionOptions options = getSessionOptions();

        // Set page background.
        tintBackground(root, options.getPwdResetPageColor());

        // Show your logo.
        ImageView logoView = (ImageView) root.findViewById(ResourceIds.id.logo_view);
        int logoResId = options.getLogoResourceId();
        if (logoResId > 0) {
            logoView.setImageResource(logoResId);
        }

        // Add events on input fields.
        newPasswordInput = (EditText) root.findViewById(ResourceIds.id.new_pwd_input);
        confirmPasswordInput = (EditText) root.findViewById(ResourceIds.id.conf_pwd_input);
        // The editor listener is on the confirm field, the last input, so the keyboard action
        // submits the form.
        confirmPasswordInput.setOnEditorActionListener(this);

        // Add style and click listeners for buttons.
        styleButton(root, ResourceIds.id.reset_pwd_button, options.getPwdResetBtnColor(),
                Color.WHITE, this);

        return root;
    }

    @Override
    public void onClick(View v) {
        // Every click this fragment receives submits the form, because no view id is checked.
        submit();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Submits on every editor action from the confirm field, whatever the action id or key
        // event.
        if(v.getId() == ResourceIds.id.conf_pwd_input) {
            submit();
            return true;
        }
        return false;
    }

    private void submit() {
        String password = newPasswordInput.getText().toString();
        String confirm = confirmPasswordInput.getText().toString();
        // Runs before the length check, so an empty field shows the "required" message and not the
        // "too short" one.
        if(StringUtils.isAnyBlank(new String[]{password})) {
            showMessage(ResourceIds.string.msg_password_reqd);
            newPasswordInput.requestFocus();
            return;
        }
        // A minimum of 8 characters: "abc1234" has 7 and is rejected, while "abc12345" passes. The
        // same 8 is formatted into the message.
        if(password.length() < 8) {
            String message = getResources().getString(ResourceIds.string.reset_pwd_too_short, 8);
            showMessage(message);
            newPasswordInput.requestFocus();
            return;
        }
        // equals compares case and every character, so "Secret12" and "secret12" do not match.
        // Focus moves to the confirm field so only that field needs to be retyped.
        if(!password.equals(confirm)) {
            showMessage(ResourceIds.string.reset_pwd_mismatch);
            confirmPasswordInput.requestFocus();
            return;
        }

        if(loginActivity != null) {
            loginActivity.resetPassword(password);
        }
    }

    private void showMessage(int resId) {
        OptionDialogFragment.newInfoDialog(getFragmentManager(), -1, resId);
    }

    /**
     * Overload for messages already formatted at runtime, such as the length message that contains
     * the minimum.
     */
    private void showMessage(String message) {
        OptionDialogFragment.newInfoDialog(getFragmentManager(), -1, message);
    }

}
