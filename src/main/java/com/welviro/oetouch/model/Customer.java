/*
 * Holds one customer record that the JSON layer fills through its setters and that Android can
 * pass between components via the Parcelable creator built from the class. matches searches the
 * record for a query string, case-insensitively, first in the id, name and index and then, only if
 * none of those hit, in the address fields. CustomerList wraps a list of customers as an
 * ItemsResult, returning the same list from getItems and getCustomers.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.model.ItemsResult;
import com.welviro.sdk.util.JsonParcelable;
import com.welviro.sdk.util.StringUtils;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Customer extends JsonParcelable {
	
    @JsonIgnore
    public static Parcelable.Creator<Customer> CREATOR = createCreator(Customer.class);

    protected String customerId;
    protected String name;
    protected Address address;
    protected String billToCustomerId;
    protected String billToCustomerName;
    protected String index;
    
    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
		this.address = address;
	}

	public String getBillToCustomerId() {
		return billToCustomerId;
	}

	public void setBillToCustomerId(String billToCustomerId) {
		this.billToCustomerId = billToCustomerId;
	}

	public String getBillToCustomerName() {
		return billToCustomerName;
	}

	public void setBillToCustomerName(String billToCustomerName) {
		this.billToCustomerName = billToCustomerName;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public boolean matches(String query) {
    	
    	// The non-short-circuit | means all three containsIgnoreCase calls run, and the result is
    	// true if any one holds, e.g. query "smi" against name "Smith".
    	boolean match =
    			StringUtils.containsIgnoreCase(customerId, query) |
    			StringUtils.containsIgnoreCase(name, query) |
    			StringUtils.containsIgnoreCase(index, query);
    	
    	// Address fields are only searched when the basic fields don't match
    	if (!match && address != null) {
    		// The null check above keeps address from being dereferenced when absent; a match here
    		// needs the query inside one of the five address parts.
    		match = 
    				StringUtils.containsIgnoreCase(address.getAddressLine1(), query) |
    				StringUtils.containsIgnoreCase(address.getAddressLine2(), query) |
    				StringUtils.containsIgnoreCase(address.getLocality(), query) |
    				StringUtils.containsIgnoreCase(address.getRegion(), query) |
    				StringUtils.containsIgnoreCase(address.getPostalCode(), query);
    	}
    	
    	return match;
    }
    
    public static class CustomerList implements ItemsResult<Customer> {
    	
    	List<Customer> customers;
    	
		public List<Customer> getCustomers() {
			return customers;
		}

		public void setCustomers(List<Customer> customers) {
			this.customers = customers;
		}

		@Override
		public List<Customer> getItems() {
			return customers;
		}

    }
        
}
