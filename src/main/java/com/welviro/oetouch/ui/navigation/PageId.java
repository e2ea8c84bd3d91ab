/*
 * Names the app's top-level pages; Other marks pages pushed directly rather than chosen from the
 * drawer.
 */
package com.welviro.oetouch.ui.navigation;

public enum PageId {
    Home,
    Promos,
    Shop,
    Cart,
    Branches,
    Groups,
    ReorderPad,
    QuickPad,
    Account,
    Photos,
    Videos,
    Help,
    Logout,
    Approval,
    Settings,
    Other
}
