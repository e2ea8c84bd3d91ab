/*
 * Keeps one process-wide login session in static state and drives login, ship-to selection and
 * re-login through background tasks. startSession, loginWithCustomerId and changeShipTo each
 * configure a LoginTask. On a background thread, that task loads or creates the single settings
 * row through the content provider, fetches the user from the REST endpoint, picks a ship-to and
 * adjusts the cart, then reports to the weakly held listener on the main thread. refreshSession
 * pushes the cart and runs ReloginTask, which clears the stored selection and replaces the session
 * state. startSession must run first, because the other entry points read the session it creates
 * and never create one themselves.
 */
package com.welviro.oetouch.managers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.welviro.oetouch.formatting.LogHelper;
import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.provider.OetContract;
import com.welviro.sdk.NovoApplication;
import com.welviro.sdk.NovoSession;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.rest.Request;
import com.welviro.sdk.rest.RestCall;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.usgsainc.oetouch.R;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class SessionManager
{
    /**
     * Passed to onLoginFinished. NewLogin also resets and restores the cart, ShipToChange clears
     * order overrides, and any mode other than NewLogin syncs cart prices when details are
     * requested.
     */
    public enum LoginMode
    {
        NewLogin, RecalledSession, ShipToChange
    }


    /**
     * onLoginStarted runs on the caller's thread; the rest come from onPostExecute on the main
     * thread. After a login, onError is called first, with null on success, followed on success by
     * exactly one of onShipToRequired, onShipTosLoaded or onLoginFinished.
     */
    public interface SessionListener
    {
        void onLoginStarted();

        void onLoginFinished(LoginMode loginMode);

        void onShipToRequired();

        void onShipTosLoaded(List<Customer> shipTos);

        void onError(Exception error);
    }


    private interface ColumnNames
    {
        /**
         * Order matters: loadSelection reads these columns by position 0, 1 and 2.
         */
        String[] COLUMNS = {
                "_id",
                "sel_shipto",
                "last_interaction"
        };
    }


    /**
     * A rowId of -1 means the settings row has not been read yet, which makes loadSelection query
     * or insert it.
     */
    private static class SessionState
    {
        public long rowId = -1;
        public String customerId;
        public User user;
        public long lastInteraction;
    }


    private static final String TAG = LogHelper.tagFor("UserSessionManager");

    /**
     * Held weakly so a closed screen can be collected; every callback site checks for a cleared
     * reference.
     */
    private static WeakReference<SessionListener> listener;
    private static SessionState session;


    public static synchronized User getUser()
    {
        return (session != null) ? session.user : null;
    }


    public static boolean isSessionStale()
    {
        // Stale means an SDK session object exists but its user is no longer logged in; with no
        // session object at all this returns false.
        return NovoSession.getInstance() != null && !NovoUser.isLoggedIn();
    }


    public static void startSession(Context context, SessionManager.SessionListener listener, boolean resume)
    {
        // Replacing the state drops any previous user, ship-to and row id, so loadSelection reads
        // the stored row again.
        SessionManager.listener = new WeakReference<>(listener);
        SessionManager.session = new SessionState();

        if (listener != null)
        {
            listener.onLoginStarted();
        }

        LoginMode mode = resume ? LoginMode.RecalledSession : LoginMode.NewLogin;
        LoginTask loginTask = new LoginTask();
        loginTask.setMode(mode);
        // A resumed session asks the server to suppress messages by sending no.msg in fetchUser.
        loginTask.setAllowMessage(!resume);
        loginTask.execute(context.getApplicationContext());
    }


    public static void loginWithCustomerId(Context context, String customerId)
    {
        // Clearing the user makes fetchUser request it again for the new customer number; the
        // session must already exist from startSession.
        session.user = null;

        SessionManager.SessionListener listener = getListener();

        if (listener != null)
        {
            listener.onLoginStarted();
        }

        LoginTask loginTask = new LoginTask();
        loginTask.setCustomerId(customerId);
        loginTask.setMode(LoginMode.NewLogin);
        loginTask.setAllowMessage(false);
        loginTask.execute(context.getApplicationContext());
    }


    public static void changeShipTo(Context context, String customerId, boolean newLogin)
    {
        SessionManager.SessionListener listener = getListener();

        if (listener != null)
        {
            listener.onLoginStarted();
        }

        LoginMode mode = newLogin ? LoginMode.NewLogin : LoginMode.ShipToChange;
        LoginTask loginTask = new LoginTask();
        loginTask.setCustomerId(customerId);
        loginTask.setMode(mode);
        loginTask.setAllowMessage(false);
        // Only this path requests details, so cart prices are synced only in ShipToChange mode,
        // since a NewLogin resets the cart instead.
        loginTask.setLoadDetails(true);
        loginTask.execute(context.getApplicationContext());
    }


    public static synchronized String getCustomerId()
    {
        return (session != null) ? session.customerId : null;
    }


    /**
     * Matches the stored customer id against the user's ship-tos by equality; returns null when
     * there is no session, no id, no user, no ship-tos or no match.
     */
    public static synchronized Customer getCurrentShipTo()
    {
        if (session != null && !StringUtils.isAnyBlank(session.customerId))
        {
            List<Customer> elements =
                    (session.user != null) ? session.user.getShipTos() : null;

            if (CollectionUtils.isNotEmpty(elements))
            {
                for (Customer c : elements)
                {
                    if (c.getCustomerId().equals(session.customerId))
                    {
                        return c;
                    }
                }
            }
        }

        return null;
    }


    /**
     * Does nothing before startSession; otherwise the listener sees onLoginStarted now and
     * onError(null) later from ReloginTask.
     */
    public static synchronized void refreshSession(Context context)
    {
        if (session != null)
        {
            SessionManager.SessionListener listener = getListener();

            if (listener != null)
            {
                listener.onLoginStarted();
            }

            // The cart goes to the server while the user is still signed in, so it comes back at
            // the next sign-in; both tasks run on AsyncTask's serial executor, the push first.
            if (!isSessionStale())
            {
                CartManager.saveCartToServer().load(context.getApplicationContext(), null);
            }
            new ReloginTask().execute(context.getApplicationContext());
        }
    }


    /**
     * With no current SDK user this answers true, so fetchUser then sends no customer number.
     */
    public static boolean isCustomerUser()
    {
        NovoUser user = NovoUser.getCurrentUser();
        return (user == null || user.getUserType() == NovoUser.UserType.Customer);
    }


    public static boolean canUseCredits()
    {
        User user = getUser();
        return (user != null && user.getCreditsAllowed());
    }


    public static boolean canChangePrice()
    {
        User user = getUser();
        return (user != null && user.getPriceChangeAllowed());
    }


    /**
     * The timestamp is set in memory at once and written off the main thread; persistSession
     * matches by rowId, so the write reaches the stored row only after loadSelection has set it.
     */
    public static void saveLastInteraction(Context context, final long timestamp)
    {
        if (session != null)
        {
            session.lastInteraction = timestamp;

            new AsyncTask<Context, Object, Void>()
            {
                @Override
                protected Void doInBackground(Context... params)
                {
                    persistSession(params[0]);

                    return null;
                }
            }
            .execute(context.getApplicationContext());
        }
    }


    /**
     * Only non-customer users can have authorized buyers; for customer users this is false without
     * reading the user.
     */
    public static boolean hasAuthorizedBuyers()
    {
        boolean authorized = false;

        if (!isCustomerUser())
        {
            User user = getUser();
            authorized = (user != null &&
                    CollectionUtils.isNotEmpty(user.getAuthorizedBuyers()));
        }

        return authorized;
    }


    private static SessionListener getListener()
    {
        return (SessionManager.listener != null) ? SessionManager.listener.get() : null;
    }


    /**
     * Called from LoginTask's background thread, so the provider write stays off the main thread.
     */
    private static void setShipTo(Context context, String customerId)
    {
        session.customerId = customerId;

        persistSession(context);
    }


    /**
     * Writes the current ship-to and last interaction into the row that loadSelection found or
     * inserted, matched by session.rowId.
     */
    private static void persistSession(Context context)
    {
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("sel_shipto", session.customerId);
        values.put("last_interaction", session.lastInteraction);

        String[] selectionArgs = { Long.toString(session.rowId) };

        resolver.update(
                OetContract.SessionSettings.CONTENT_URI, values,
                "_id = ?", selectionArgs
        );
    }


    /**
     * Inputs are set through the setters before execute; the remaining fields are results written
     * in doInBackground and read in onPostExecute.
     */
    private static class LoginTask extends AsyncTask<Context, Object, Context>
    {
        private String customerId;
        private LoginMode mode;
        private boolean allowMessage;
        private boolean loadDetails;

        private Context context;
        private Exception error;
        private boolean needsShipTo;
        private boolean needsShipToPicker;


        public void setCustomerId(String customerId)
        {
            this.customerId = customerId;
        }


        public void setAllowMessage(boolean allowMessage)
        {
            this.allowMessage = allowMessage;
        }


        public void setMode(LoginMode mode)
        {
            this.mode = mode;
        }


        public void setLoadDetails(boolean loadDetails)
        {
            this.loadDetails = loadDetails;
        }


        @Override
        protected Context doInBackground(Context... params)
        {
            // Every caller passes the application context, so keeping it here does not hold a
            // screen.
            this.context = params[0];

            loadSelection();

            if (!StringUtils.isAnyBlank(customerId))
            {
                // An explicit customer id overrides the one loaded from storage and is persisted
                // at once.
                setShipTo(context, customerId);
            }

            // Non-customer users need a selected ship-to before the user can be loaded
            if (isCustomerUser() || !StringUtils.isAnyBlank(session.customerId))
            {
                fetchUser(allowMessage);

                // Ship-to selection runs only when the user fetch reported no error.
                if (error == null)
                {
                    selectShipTo();
                }
            }
            else
            {
                this.needsShipTo = true;
            }

            // A new login empties the local cart. Otherwise, when details are requested and no
            // earlier error occurred, the price sync result becomes the reported error.
            if (mode == LoginMode.NewLogin)
            {
                CartManager.resetLocalCart(this.context);
                // A new login starts from the cart saved on the server, restored before the login
                // is reported finished.
                try
                {
                    new CartManager.SavedCartFetchTask().buildResult(this.context);
                }
                catch (Exception e)
                {
                    LogHelper.logWarning(TAG, "Error restoring the saved cart", e);
                }
            }
            else if (loadDetails && error == null)
            {
                this.error = CartManager.syncCartPrices(context);
            }

            // Order overrides are cleared after a ship-to change even when the login failed.
            if (mode == LoginMode.ShipToChange)
            {
                OrderManager.clearOrderOverrides(context);
            }

            return context;
        }


        @Override
        protected void onPostExecute(Context context)
        {
            onLoginComplete(context);
        }


        /**
         * When the listener is gone, everything here is skipped, including the cart count notice
         * and the timeout start.
         */
        protected void onLoginComplete(final Context context)
        {
            SessionManager.SessionListener listener = getListener();

            if (listener != null)
            {
                listener.onError(error);

                if (error == null)
                {
                    if (needsShipTo)
                    {
                        listener.onShipToRequired();
                    }
                    else if (needsShipToPicker)
                    {
                        // Reached when selectShipTo found several ship-tos and no usable default
                        // index.
                        listener.onShipTosLoaded(session.user.getShipTos());
                    }
                    else
                    {
                        final boolean newLogin = (mode == LoginMode.NewLogin);

                        // The timeout setup waits until an activity is ready, while
                        // onLoginFinished below is called right away.
                        NovoApplication.fromContext(context).runWhenActivityReady(
                                new NovoApplication.PendingAction()
                                {
                                    @Override
                                    public void run(Context context)
                                    {
                                        // A user without a session timeout passes 0 to
                                        // SessionTimeoutManager.
                                        long timeout = 0;
                                        if (session.user != null
                                                && session.user.getSessionTimeout() != null)
                                        {
                                            timeout = session.user.getSessionTimeout();
                                        }

                                        // Only a new login stamps the interaction time; a recalled
                                        // session keeps the stored lastInteraction, so its timeout
                                        // counts from the last recorded use.
                                        if (newLogin)
                                        {
                                            SessionManager.saveLastInteraction(
                                                    context,
                                                    System.currentTimeMillis());
                                        }

                                        SessionTimeoutManager.start(
                                                context,
                                                session.lastInteraction,
                                                timeout);
                                    }
                                });

                        listener.onLoginFinished(mode);
                    }
                }

                CartManager.notifyCartCount();
            }
        }


        private void loadSelection()
        {
            // Once rowId is set, the stored row is not read again for this session state.
            if (session.rowId < 0)
            {
                ContentResolver resolver = context.getContentResolver();

                Cursor cursor = resolver.query(
                        OetContract.SessionSettings.CONTENT_URI, ColumnNames.COLUMNS,
                        null, null, null
                );

                // Only the first row is used, because the table is treated as holding one settings
                // row.
                if (cursor.moveToNext())
                {
                    session.rowId = cursor.getLong(0);
                    session.customerId = cursor.getString(1);
                    session.lastInteraction = cursor.getLong(2);
                }
                else
                {
                    // With no row yet, an empty ship-to and a zero interaction time are stored,
                    // and the new id is parsed from the returned URI.
                    ContentValues insertValues = new ContentValues();
                    insertValues.put("sel_shipto", "");
                    insertValues.put("last_interaction", 0L);

                    Uri result = resolver.insert(OetContract.SessionSettings.CONTENT_URI, insertValues);

                    session.rowId = OetContract.SessionSettings.parseId(result);
                    session.lastInteraction = 0;
                }

                cursor.close();
            }
        }


        private void fetchUser(boolean allowMsg)
        {
            // An already loaded user is reused, so a changeShipTo call skips the request.
            if (session.user == null)
            {
                Request dataRequest = Request.get(
                        "/commerce/users",
                        User.class
                );

                if (!isCustomerUser())
                {
                    // Non-customer users are looked up for the selected customer number.
                    dataRequest.addQueryParameter("cn", session.customerId);
                }

                if (!allowMsg)
                {
                    dataRequest.addQueryParameter("no.msg", "1");
                }

                RestCall.Result<User> result = new RestCall<>(dataRequest).execute(context);
                session.user = result.value;

                // A missing user, a value of 0 or a value above 3 gives 3 digits: for example 0 or
                // 5 becomes 3, while 2 stays 2.
                int digits = (session != null && session.user != null)
                        ? session.user.getPricingDigits() : 3;
                if (digits == 0 || digits > 3)
                {
                    digits = 3;
                }

                NumberFormatter.setPriceDigits(digits);

                // Stored after the digits are set, so a failed fetch still resets price
                // formatting.
                error = result.error;
            }
        }


        private void selectShipTo()
        {
            // A ship-to that is already chosen, whether stored or passed in, is kept as is.
            if (StringUtils.isAnyBlank(session.customerId))
            {
                Resources resources = context.getResources();

                int shipTo = session.user.getDefaultShipToIndex();
                List<Customer> shipTos = session.user.getShipTos();
                if (shipTos == null)
                {
                    shipTos = Collections.emptyList();
                }

                // An out-of-range default index falls back by count: 0 ship-tos gives an error, 1
                // selects that one, and 2 or more opens the picker. For example, index -1 with
                // three ship-tos sets needsShipToPicker.
                if (shipTo < 0 || shipTo >= shipTos.size())
                {
                    switch (shipTos.size())
                    {
                        case 0:
                            error = new Exception(resources.getString(R.string.msg_no_auth_shiptos));
                            return;

                        case 1:
                            shipTo = 0;
                            break;

                        default:
                            needsShipToPicker = true;
                            return;
                    }
                }

                Customer selection = shipTos.get(shipTo);
                SessionManager.setShipTo(context, selection.getCustomerId());
            }
        }
    }


    /**
     * Clears the stored selection and resets the cart unless the session went stale. Then, on the
     * main thread, it replaces the session state, stops the timeout and reopens the SDK session.
     */
    private static class ReloginTask extends AsyncTask<Context, Object, Void>
    {
        @Override
        protected Void doInBackground(Context... params)
        {
            try
            {
                // Clearing the stored ship-to makes the next LoginTask choose one again through
                // selectShipTo.
                session.customerId = null;
                session.lastInteraction = 0;

                persistSession(params[0]);

                // The local cart is kept when the session has gone stale
                if (!isSessionStale())
                {
                    CartManager.resetLocalCart(params[0]);
                }
            }
            catch (Exception e)
            {
                LogHelper.logWarning(TAG, "Error during relog", e);
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid)
        {
            onReloginDone(aVoid);
        }


        protected void onReloginDone(Void result)
        {
            SessionManager.SessionListener listener = getListener();

            if (listener != null)
            {
                listener.onError(null);
            }

            CartManager.notifyCartCount();

            // The fresh state has rowId -1 and no user, so getUser returns null and the next login
            // reads the stored row again.
            session = new SessionState();
            SessionTimeoutManager.stop();

            NovoSession novoSession = NovoSession.getInstance();
            if (novoSession != null)
            {
                novoSession.reopen();
            }
        }
    }
}
