package com.welviro.sdk.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welviro.sdk.NovoSessionOptions;

/**
 * Base of the pages LoginActivity shows: gives them the activity, the session options and the
 * colouring the options ask for.
 */
public abstract class BaseLoginFragment extends Fragment {

    protected LoginActivity loginActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        loginActivity = context instanceof LoginActivity ? (LoginActivity) context : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        loginActivity = null;
    }

    protected NovoSessionOptions getSessionOptions() {
        NovoSessionOptions options = loginActivity != null ? loginActivity.getSessionOptions() : null;
        return options != null ? options : new NovoSessionOptions();
    }

    /**
     * The remembered user name to fill in, or null.
     */
    protected String getRememberMe() {
        return loginActivity != null ? loginActivity.getRememberedUser() : null;
    }

    protected void tintBackground(View view, int color) {
        if (color != 0) {
            view.setBackgroundColor(resolveColor(color));
        }
    }

    protected void tintText(View root, int viewId, int color) {
        View view = root.findViewById(viewId);
        if (color != 0 && view instanceof TextView) {
            ((TextView) view).setTextColor(resolveColor(color));
        }
    }

    protected void styleButton(View root, int viewId, int background, int text, View.OnClickListener listener) {
        Button button = (Button) root.findViewById(viewId);
        if (background != 0) {
            button.setBackgroundColor(resolveColor(background));
        }
        if (text != 0) {
            button.setTextColor(resolveColor(text));
        }
        button.setOnClickListener(listener);
    }

    /**
     * Session options give colour resources, the pages also pass plain colours (Color.WHITE):
     * an application resource id (package 0x7f) is looked up, anything else is a colour.
     */
    private int resolveColor(int color) {
        return (color >>> 24) == 0x7f ? ContextCompat.getColor(requireContext(), color) : color;
    }
}
