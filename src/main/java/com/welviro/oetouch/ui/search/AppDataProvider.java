package com.welviro.oetouch.ui.search;

import android.os.Bundle;

/**
 * This abstract interface is used to provide bundle
 * data when launching a search intent.
 */
public interface AppDataProvider {
    /**
     * A null return makes SearchHandler launch no search activity.
     */
    Bundle getAppData();
}
