package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.navigation.NavigationRequest;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

/**
 * Opened from the ship-to row of the checkout review: changes the address this order ships to.
 * The address is kept in order_addl when the page is left, so the review and the submitted order
 * carry it; the ship-to's own address is not changed.
 */
public class ShippingAddressFragment extends BasePageFragment implements LoaderManager.LoaderCallbacks<OrderSubmittal> {

    @UIOutlet(viewId = R.id.addr1_input)
    private EditText addressLine1Input;
    @UIOutlet(viewId = R.id.addr2_input)
    private EditText addressLine2Input;
    @UIOutlet(viewId = R.id.city_input)
    private EditText cityInput;
    @UIOutlet(viewId = R.id.state_input)
    private EditText stateInput;
    @UIOutlet(viewId = R.id.zip_input)
    private EditText zipInput;

    private OrderSubmittal submittal;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflatePage(inflater, container, R.layout.page_shipping_address);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void configureToolbar(ToolbarConfig config) {
        config.setTitle(R.string.section_ship_addr);
    }

    @Override
    public void startNavigation(NavigationRequest request) {
        UIUtils.hideKeyboard(this);
        if (submittal != null) {
            Address address = submittal.getShippingAddress() != null ? submittal.getShippingAddress() : new Address();
            address.setAddressLine1(addressLine1Input.getText().toString());
            address.setAddressLine2(addressLine2Input.getText().toString());
            address.setLocality(cityInput.getText().toString());
            address.setRegion(stateInput.getText().toString());
            address.setPostalCode(zipInput.getText().toString());
            submittal.setShippingAddress(address);
            request.runTaskWithIds(OrderManager.saveOrderOffline(submittal), false, -1, R.string.msg_addl_upd_error);
        } else {
            request.continueNavigation();
        }
    }

    @Override
    public Loader<OrderSubmittal> onCreateLoader(int id, Bundle args) {
        return OrderManager.getOrderSubmittal(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<OrderSubmittal> loader, OrderSubmittal data) {
        submittal = data;
        Address address = data.getShippingAddress() != null ? data.getShippingAddress() : new Address();
        addressLine1Input.setText(address.getAddressLine1());
        addressLine2Input.setText(address.getAddressLine2());
        cityInput.setText(address.getLocality());
        stateInput.setText(address.getRegion());
        zipInput.setText(address.getPostalCode());
    }

    @Override
    public void onLoaderReset(Loader<OrderSubmittal> loader) {
        submittal = null;
    }
}
