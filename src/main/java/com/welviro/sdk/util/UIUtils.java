/*
 * Static Android UI helpers: app version lookup, filling fields marked with UIOutlet with views,
 * orientation and SDK-level checks, keyboard hiding, editor-action detection, list item height and
 * tinting. View injection runs through injectOutlets, which walks the container's class chain and
 * asks a ViewFinder, built from either an Activity or an inflated View, to look up each annotated
 * field's id. The tint helpers share a rule that a color resource id of zero or less means no
 * tint. tintCompoundDrawables builds on tintDrawable, so its null results become empty drawable
 * slots.
 */
package com.welviro.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

public abstract class UIUtils
{
    /**
     * Returns the application version name as defined in the manifest.
     * @return The application version name, or "Unknown" if the version name cannot be obtained.
     */
    public static String getAppVersionName(Context context)
    {
        // Starts as "Unknown" so the caller still gets this string when the package lookup throws
        // NameNotFoundException.
        String retVal = "Unknown";
        try
        {
            retVal = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // It should be impossible to get here!
        }

        return retVal;
    }

    /**
     * Injects UI Outlets in the Fragment by looking up the {@link UIOutlet} annotation on all fields in the Fragment/parent classes.
     * @param fragView The inflated view.
     */
    public static void injectViews(View fragView, Object object)
    {
        // The lookup is limited to fragView's subtree, while the fields are set on object, so the
        // two can be different objects.
        injectOutlets(new ViewFinder(fragView), object);
    }

    /**
     * Injects UI Outlets in the Activity by looking up the {@link UIOutlet} annotation on all fields in the Activity/parent classes.
     * @param activity The activity to inject into
     */
    public static void injectViews(Activity activity)
    {
        // The activity is both the source of views and the object whose fields are set.
        injectOutlets(new ViewFinder(activity), activity);
    }

    @SuppressWarnings({"ConstantConditions", "TypeParameterExplicitlyExtendsObject"})
    private static void injectOutlets(ViewFinder finder, Object outletContainer)
    {
        try
        {
            // Iterate through the type and its parent classes looking for outlets.
            Class<? extends Object> containerClazz = outletContainer.getClass();
            while (containerClazz != null)
            {
                Field[] declaredFields = containerClazz.getDeclaredFields();
                for (Field field : declaredFields)
                {
                    UIOutlet ctrl = field.getAnnotation(UIOutlet.class);
                    if (ctrl != null)
                    {
                        // A nonzero viewId wins over value; with viewId 0, value is used. An id of
                        // zero or below skips the field entirely, so its required flag is never
                        // checked.
                        int resId = ctrl.viewId() != 0 ? ctrl.viewId() : ctrl.value();
                        if (resId > 0)
                        {
                            View v = finder.findViewById(resId);
                            if (v != null)
                            {
                                // The field's type must be the view's runtime class or a supertype
                                // of it: a TextView field accepts an EditText, but a Button field
                                // given a plain TextView throws. That exception is caught below
                                // and only logged, so fields after it stay unset while earlier
                                // ones keep their views.
                                if (!field.getType().isAssignableFrom(v.getClass()))
                                {
                                    throw new RuntimeException(String.format("Invalid component type for field: %s", field.getName()));
                                }

                                // Needed so private and protected fields can be written.
                                field.setAccessible(true);
                                field.set(outletContainer, v);
                            }
                            else if (ctrl.required())
                            {
                                // Like the type mismatch, this ends the whole walk and is only
                                // logged.
                                throw new RuntimeException(String.format("View component for Field: %s was not found", field.getName()));
                            }
                        }
                    }
                }

                // The container's own class is always scanned; the walk ends when a superclass
                // sits in a package whose name starts with "android" (framework and support
                // classes) or when getSuperclass returns null past Object.
                containerClazz = containerClazz.getSuperclass();
                if (containerClazz != null)
                {
                    Package pack = containerClazz.getPackage();
                    if (pack != null && pack.getName().startsWith("android"))
                    {
                        containerClazz = null;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Reflection errors and the RuntimeExceptions above all end here, so callers get no
            // failure signal.
            Log.e("sdk-UIUtils", "Error connecting UIOutlets", e);
        }
    }

    /**
     * Holds exactly one of an Activity or a View; findViewById asks whichever is set and returns
     * null if neither is.
     */
    private static class ViewFinder
    {
        private Activity activity;
        private View view;

        public ViewFinder(Activity act)
        {
            activity = act;
            view = null;
        }

        public ViewFinder(View v)
        {
            view = v;
            activity = null;
        }

        public View findViewById(int id)
        {
            View v = null;
            if (activity != null)
            {
                v = activity.findViewById(id);
            }
            else if (view != null)
            {
                v = view.findViewById(id);
            }

            return v;
        }
    }

    /**
     * Returns true when the device display is landscape, false when portrait.
     */
    public static boolean isLandscape(Context fragActivity)
    {
        // Square or undefined orientations also return false.
        return fragActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isSdkAtLeast9()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
    public static boolean isSdkAtLeast11()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
    public static boolean isSdkAtLeast12()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }
    public static boolean isSdkAtLeast16()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
    public static boolean isSdkAtLeast21()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static String getText(TextView view)
    {
        // A null view yields null rather than an empty string.
        return view == null ? null : view.getText().toString();
    }

    /**
     * Hide the keyboard if the specified EditText view is focused.
     */
    public static void hideKeyboard(EditText view, Context context)
    {
        // Only acts while the field has focus; after hiding, it also clears that focus.
        if (view != null && view.hasFocus())
        {
            InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            view.clearFocus();
        }
    }

    /**
     * Hides the soft-keyboard if the view of the fragment have focus.
     */
    public static void hideKeyboard(Fragment fragment)
    {
        // Uses the fragment root's window token, so it hides whatever view inside holds focus, and
        // unlike the EditText overload it leaves focus in place.
        if (fragment != null && fragment.getActivity() != null && fragment.getView() != null)
        {
            InputMethodManager mgr = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(fragment.getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns true for the search action, or for an enter key press without an action.
     */
    public static boolean isEditorDoneAction(int actionId, KeyEvent event)
    {
        boolean handled = false;
        switch (actionId)
        {
            // IME_NULL is treated as an Enter key press; only the first ACTION_DOWN with repeat
            // count 0 counts, so the matching ACTION_UP and auto-repeats do not fire again. A null
            // event also counts as done.
            case EditorInfo.IME_NULL:
                if (event == null ||
                        (event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                                event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getRepeatCount() == 0))
                {
                    handled = true;
                }
                break;
            // Search is the only IME action accepted; others such as IME_ACTION_DONE fall through
            // and return false.
            case EditorInfo.IME_ACTION_SEARCH:
                handled = true;
                break;
        }

        return handled;
    }

    /**
     * Resolves the theme's listPreferredItemHeight and converts it to pixels using the display
     * metrics; a 64dp value at density 2.0 gives 128, and the int cast drops any fraction.
     */
    public static int getListItemHeight(Activity activity, int pixel)
    {
        TypedValue mTypedValue = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, mTypedValue, true);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return (int) mTypedValue.getDimension(metrics);
    }

    public static void tintMenuIcon(Context context, MenuItem item, @ColorRes int colorResId)
    {
        if (context != null && item != null)
        {
            Drawable icon = item.getIcon();
            // With no icon or an id of zero or below, the item keeps its current icon.
            if (icon != null && colorResId > 0)
            {
                // mutate gives this icon its own state, so the tint does not spread to other
                // drawables loaded from the same resource.
                icon = DrawableCompat.wrap(icon).mutate();
                DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorResId));
                item.setIcon(icon);
            }
        }
    }

    public static void tintImageView(Context context, ImageView imageView, @ColorRes int colorResId)
    {
        if (context != null && imageView != null)
        {
            if (colorResId > 0)
            {
                int color = ContextCompat.getColor(context, colorResId);
                // SRC_IN keeps the image's alpha shape and replaces its colors with the tint.
                imageView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
            else
            {
                // An id of zero or below clears any earlier tint.
                imageView.setColorFilter(null);
            }
        }
    }

    public static Drawable tintDrawable(Context context, Drawable drawable, @ColorRes int colorResId)
    {
        // Returns null, not the original drawable, when any argument is missing or the id is zero
        // or below.
        Drawable tinted = null;
        if (context != null && drawable != null && colorResId > 0)
        {
            tinted =  DrawableCompat.wrap(drawable).mutate();
            DrawableCompat.setTint(tinted, ContextCompat.getColor(context, colorResId));
        }

        return tinted;
    }

    public static void tintCompoundDrawables(Context context, TextView textView, @ColorRes int colorResId)
    {
        Drawable[] existingDrawables = textView.getCompoundDrawables();
        // Slots are left, top, right and bottom. An empty slot stays empty, and an id of zero or
        // below turns every slot null, which removes the existing drawables.
        textView.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(context, existingDrawables[0], colorResId),
                tintDrawable(context, existingDrawables[1], colorResId),
                tintDrawable(context, existingDrawables[2], colorResId),
                tintDrawable(context, existingDrawables[3], colorResId));
    }
}
