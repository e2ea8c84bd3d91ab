/*
 * Orders Order objects by a chain of keys derived from one primary key. Each key is compared in
 * turn and the first non-zero result decides, so later keys only break ties.
 */
package com.welviro.oetouch.formatting;

import com.welviro.oetouch.model.Order;
import com.welviro.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class OrderComparator implements Comparator<Order>{

	public static enum SortKey {
		CustPO(0),
		OrderNumber(1),
		ShipDateAsc(2),
		ShipDateDesc(3),
		ShipToName(4);
		
		private int rank;
		
		SortKey(int rank) {
			this.rank = rank;
		}
		
		public int getRank() {
			return this.rank;
		}
	}
	
	/**
	 * The tie-break order, filled once by the constructor.
	 */
	private List<SortKey> sortKeys = new ArrayList<SortKey>();

	/**
	 * e.g. CustPO yields CustPO, then newest ship date first, then order number.
	 */
	public OrderComparator(OrderComparator.SortKey primarySort) {
		switch (primarySort) {
			case CustPO:
				sortKeys.add(SortKey.CustPO);
				sortKeys.add(SortKey.ShipDateDesc);
				sortKeys.add(SortKey.OrderNumber);
				break;
			case OrderNumber:
				sortKeys.add(SortKey.OrderNumber);
				sortKeys.add(SortKey.ShipDateAsc);
				break;
			case ShipDateAsc:
				sortKeys.add(SortKey.ShipDateAsc);
				sortKeys.add(SortKey.OrderNumber);
				break;
			case ShipDateDesc:
				sortKeys.add(SortKey.ShipDateDesc);
				sortKeys.add(SortKey.OrderNumber);
				break;
			case ShipToName:
				sortKeys.add(SortKey.ShipToName);
				sortKeys.add(SortKey.ShipDateAsc);
				sortKeys.add(SortKey.OrderNumber);
				break;
		}
	}

    @Override
    public int compare(Order lhs, Order rhs) {
        return compareOrders(lhs, rhs);
    }

    public int compareOrders(Order lhs, Order rhs) {
		int retValue = 0;
		for (SortKey key : sortKeys) {
			retValue = compareByKey(lhs, rhs, key);
			if (retValue != 0) {
				break;
			}
		}
		
		return retValue;
	}
	
	private int compareByKey(Order lhs, Order rhs, SortKey key) {
		int retValue = 0;
		switch (key) {
			case CustPO:
				retValue = compareText(lhs.getCustomerPo(), rhs.getCustomerPo());
				break;
			case ShipDateAsc:
				retValue = compareDates(lhs.getShipDate(), rhs.getShipDate());
				break;
			case ShipDateDesc:
				// The comparison is negated, so null dates, which compareDates puts first, come
				// last here.
				retValue = compareDates(lhs.getShipDate(), rhs.getShipDate()) * -1;
				break;
			case ShipToName:
				retValue = compareText(lhs.getShipToCustomerName(), rhs.getShipToCustomerName());
				break;
			case OrderNumber:
				// Release ids sort in reverse case-insensitive order, and the negation moves blank
				// ids ahead of filled ones: blank versus "R1" gives 1, then -1.
				retValue = compareText(lhs.getOrderReleaseId(), rhs.getOrderReleaseId()) * -1;
				break;
			default:
				break;
		}
		return retValue;
	}
	
	private int compareText(String lhs, String rhs) {
		int retValue = 0;
		
		// Values that StringUtils.isAnyBlank flags sort after non-blank ones, and two blanks tie.
		if (StringUtils.isAnyBlank(lhs)) {
			retValue = StringUtils.isAnyBlank(rhs) ? 0 : 1;
		}
		else if (StringUtils.isAnyBlank(rhs)) {
			retValue = -1;
		}
		else {
			retValue = lhs.compareToIgnoreCase(rhs);
		}
		
		return retValue;
	}
	
	private int compareDates(Date lhs, Date rhs) {
		int retValue = 0;
		
		// A null date sorts before any non-null date, and two nulls tie.
		if (rhs == null) {
			retValue = (lhs == null) ? 0 : 1;
		}
		else if (lhs == null) {
			retValue = -1;
		}
		else {
			retValue = lhs.compareTo(rhs);
		}
		
		return retValue;
	}

}
