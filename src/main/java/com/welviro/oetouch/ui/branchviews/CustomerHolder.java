/*
 * Fills a customer row from a Customer: display name, customer number, up to two address lines, a
 * formatted city/state/zip line, a bill-to name and an edit indicator. setOptions stores how the
 * name is chosen and styled and which extras show, and bind reads those flags, so setOptions has
 * to run first on each holder. Every view's visibility is recomputed on each bind, which lets a
 * recycled row drop fields left over from an earlier customer.
 */
package com.welviro.oetouch.ui.branchviews;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.Customer;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

public class CustomerHolder extends ViewHolderBase  {
    @UIOutlet(viewId = R.id.name_view)
    public TextView nameView;

    @UIOutlet(viewId = R.id.name_underline)
    public View nameUnderline;

    @UIOutlet(viewId = R.id.cn_view)
    public TextView customerIdView;

    @UIOutlet(viewId = R.id.addr_line1_view)
    public TextView addrLine1View;

    @UIOutlet(viewId = R.id.addr_line2_view)
    public TextView addrLine2View;

    @UIOutlet(viewId = R.id.ctystzip_view)
    public TextView cityStateZipView;

    @UIOutlet(viewId = R.id.editable_indicator)
    public ImageView editableIndicator;

    @UIOutlet(viewId = R.id.bt_name_view)
    public TextView billToNameView;
    
    private boolean useCustomerName;
    private boolean showCustomerId;
    private boolean showEditIndicator;
    /**
     * Null until setOptions runs; bind switches on it, and a switch on a null enum throws
     * NullPointerException.
     */
    private NameStyle nameStyle;

    public enum NameStyle {
        Highlight,
        Underline,
        Plain
    }

    public CustomerHolder(final View view) {
        super(view);
    }

    public static CustomerHolder from(final View view) {
        CustomerHolder holder = (CustomerHolder) view.getTag();
        if(holder == null) {
            holder = new CustomerHolder(view);
            view.setTag(holder);
        }
        
        return holder;
    }

    public void setOptions(NameStyle style, boolean useCustomerName, boolean showCustomerId, boolean showEditIndicator) {
        this.nameStyle = style;
        this.useCustomerName = useCustomerName;
        this.showCustomerId = showCustomerId;
        this.showEditIndicator = showEditIndicator;
    }

    public void bind(final Customer customer) {
        String name;
        String cn;
        Address address;
        String addrLine1;
        String addrLine2;
        String cityStateZip;
        String billToName;

        if(customer != null) {
            cn = customer.getCustomerId();
            name = displayName(customer);
            address = customer.getAddress();
            if(address != null) {
                addrLine1 = address.getAddressLine1();
                addrLine2 = address.getAddressLine2();
                cityStateZip = formatAddress(address);
            } else {
                addrLine1 = addrLine2 = cityStateZip = null;
            }
            billToName = customer.getBillToCustomerName();
        } else {
            // With no customer every text is null and cn is empty, so the address lines, customer
            // number and bill-to name all end up hidden.
            name = addrLine1 = addrLine2 = cityStateZip = billToName = null;
            cn = "";
        }

        final boolean haveAddress = !(StringUtils.isAnyBlank(addrLine1) && StringUtils.isAnyBlank(addrLine2) && StringUtils.isAnyBlank(cityStateZip));
        nameView.setText(name);
        int nameColor;
        boolean underline;
        switch(nameStyle) {
            case Highlight:
                nameColor = R.color.app_primary;
                underline = false;
                break;
            case Underline:
                nameColor = R.color.app_primary;
                underline = true;
                break;
            default: //Plain:
                nameColor = android.R.color.black;
                underline = false;
                break;
        }
        nameView.setTextColor(ContextCompat.getColor(nameView.getContext(), nameColor));
        // The underline needs both Underline style and an address; Highlight and Underline share
        // the primary color and differ only here.
        nameUnderline.setVisibility(haveAddress && underline ? View.VISIBLE : View.GONE);

        addrLine1View.setText(addrLine1);
        addrLine1View.setVisibility(haveAddress ? View.VISIBLE : View.GONE);

        addrLine2View.setText(addrLine2);
        addrLine2View.setVisibility(StringUtils.isAnyBlank(addrLine2) ? View.GONE : View.VISIBLE);

        cityStateZipView.setText(cityStateZip);
        cityStateZipView.setVisibility(haveAddress ? View.VISIBLE : View.GONE);

        // cn_value is a format string taking the customer number; a blank number hides the view
        // even when showCustomerId is set.
        if(showCustomerId && !StringUtils.isAnyBlank(cn)) {
            customerIdView.setVisibility(View.VISIBLE);
            customerIdView.setText(customerIdView.getResources().getString(R.string.cn_value, cn));
        } else {
            customerIdView.setVisibility(View.GONE);
        }
        

        if(StringUtils.isAnyBlank(billToName)) {
            billToNameView.setVisibility(View.GONE);
        } else {
            billToNameView.setText(billToNameView.getResources().getString(R.string.cust_bt_name_label, billToName));
            billToNameView.setVisibility(View.VISIBLE);
        }

        editableIndicator.setVisibility(showEditIndicator ? View.VISIBLE : View.GONE);
    }

    /**
     * Joins city, region and postal code, skipping blank parts and adding a comma after the city
     * only when a region or code follows: Dayton, OH, 45402 gives "Dayton, OH 45402", Dayton with
     * only 45402 gives "Dayton, 45402", and no parts give an empty string, which bind counts as
     * blank.
     */
    private String formatAddress(final Address address) {
        final StringBuilder sb = new StringBuilder();
        final String city = address.getLocality();
        final String state = address.getRegion();
        final String zip = address.getPostalCode();

        if(!StringUtils.isAnyBlank(city)) {
            sb.append(city);
            if(!StringUtils.isAnyBlank(state) || !StringUtils.isAnyBlank(zip)) {
                sb.append(',');
            }
            sb.append(' ');
        }

        if(!StringUtils.isAnyBlank(state)) {
            sb.append(state).append(' ');
        }

        if(!StringUtils.isAnyBlank(zip)) {
            sb.append(zip);
        }

        return sb.toString();
    }

    /**
     * With useCustomerName the name is used; otherwise the index is preferred and the name is a
     * fallback only when the index is null, so an empty index is still shown as is.
     */
    private String displayName(final Customer customer) {
        String name;
        if(useCustomerName) {
            name = customer.getName();
        } else {
            name = customer.getIndex();
            if (name == null) {
                name = customer.getName();
            }
        }
        
        return name;
    }
}
