package com.welviro.oetouch.ui.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.welviro.oetouch.formatting.LogHelper;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;

import java.util.List;

/**
 * Defines intents that the MainActivity can respond to.
 */
public class MainActivityIntents {
    private static final String logTag = LogHelper.tagFor("MainActivityIntents");

    /**
     * Command values used with the command intent.
     */
    public enum MainActivityCommand {
        SelectCustomer, SelectShipTo, SearchForProducts,
        SearchForOrders, SearchForOrdersAdv,
        AutoLogOut, PromptForLogout, RelogUser, AddOrderComment, UnknownCommand
    }

    /**
     * Commands are stored by enum name, so renaming a MainActivityCommand constant makes older
     * intents resolve to UnknownCommand.
     */
    static final String ACTION_MAIN_ACTIVITY_COMMAND = "com.welviro.oetouch.actions.main_command";
    static final String EXTRA_COMMAND_NAME = "com.welviro.oetouch.extra.command_name";
    static final String EXTRA_SHIPTO_LIST = "com.welviro.oetouch.extra.shipto_list";
    static final String EXTRA_SEARCH_INFO = "com.welviro.oetouch.extra.search_info";

    /**
     * Create an intent that will execute the specified main activity command.
     * @param command Command to execute.
     * @param context Context to use for the new intent.
     * @return Intent set with the command information.
     */
    public static Intent createIntent(MainActivityCommand command, Context context) {
        Intent intent = new Intent(ACTION_MAIN_ACTIVITY_COMMAND, null, context, MainActivity.class);
        // With these flags an existing MainActivity is brought to the front and the activities
        // above it are finished. The intent goes to that running instance instead of a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_COMMAND_NAME, command.toString());
        return intent;
    }

    /**
     * Only the action is compared; the command extra may still be missing or invalid.
     */
    public static boolean isMainCommand(Intent intent) {
        return ACTION_MAIN_ACTIVITY_COMMAND.equals(intent.getAction());
    }

    /**
     * Get the command from an intent.
     * @param intent Intent to evaluate.
     * @return Command extracted from the intent. Will be {@link MainActivityCommand#UnknownCommand}
     * if the intent does not have an command extra attached.
     */
    public static MainActivityCommand getCommand(Intent intent) {
        MainActivityCommand command = MainActivityCommand.UnknownCommand;
        String commandName = intent.getStringExtra(EXTRA_COMMAND_NAME);
        if (!StringUtils.isAnyBlank(commandName)) {
            try {
                // valueOf is case-sensitive. A name that matches no constant is logged and treated
                // as UnknownCommand rather than thrown.
                command = MainActivityCommand.valueOf(commandName);
            } catch (Exception e) {
                LogHelper.logError(logTag, "Invalid MainActivityCommand: " + commandName, e);
                command = MainActivityCommand.UnknownCommand;
            }
        }

        return command;
    }

    /**
     * Retrieves the list of ship tos attached to the intent.
     * @param intent Intent to extract the list from.
     * @return List of Customer instances for the available ship tos.
     */
    public static List<Customer> getShipToList(Intent intent) {
        // Returns null when no list was attached.
        return intent.getParcelableArrayListExtra(EXTRA_SHIPTO_LIST);
    }

    /**
     * Add a list of ship tos to an intent.
     * @param intent Intent to attach the list to.
     * @param customers List of Customer instances to set as the list of ship tos.
     */
    public static void setShipToList(Intent intent, List<Customer> customers) {
        // Customer must be Parcelable for it to be stored as a parcelable list extra.
        intent.putParcelableArrayListExtra(EXTRA_SHIPTO_LIST, CollectionUtils.toArrayList(customers));
    }

    /**
     * Store search information in the intent.
     * @param intent Intent to add the information to.
     * @param searchInfo Search information details to store in the intent.
     */
    public static void setSearchInfo(Intent intent, Parcelable searchInfo) {
        // A null value leaves any search info already in the intent unchanged.
        if (searchInfo != null) {
            intent.putExtra(EXTRA_SEARCH_INFO, searchInfo);
        }
    }

    /**
     * Retrieve the search information details from the intent.
     * @param intent Intent to get the information from.
     * @param <T> Expected type of the search information.
     * @return Search information object, or null if none found.
     */
    public static <T extends Parcelable> T getSearchInfo(Intent intent) {
        // The type is unchecked. If T differs from the stored object's class, a ClassCastException
        // is thrown where the result is assigned.
        return intent.getParcelableExtra(EXTRA_SEARCH_INFO);
    }
}
