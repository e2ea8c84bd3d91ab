/*
 * Shared static formatters for prices, currency totals, integers, one-decimal numbers and short
 * dates, each built once from the default locale at class load. Prices and totals use separate
 * currency instances, so price digit settings never alter totals. The Double and Date overloads
 * map null to an empty string.
 */
package com.welviro.oetouch.formatting;

import android.annotation.TargetApi;
import android.os.Build;

import com.welviro.sdk.util.UIUtils;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

public class NumberFormatter {

	private static final NumberFormat priceFormat = createCurrencyFormat();
	private static final NumberFormat currencyFormat = createCurrencyFormat();
	private static final NumberFormat integerFormat = NumberFormat.getIntegerInstance();
	private static final NumberFormat decimalFormat = NumberFormat.getNumberInstance();
	private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	
	static {
		// Prices keep up to three fraction digits (2.125 stays 2.125, where totals stop at two).
		// The decimal format always shows exactly one digit, so 2 prints as 2.0.
		priceFormat.setMaximumFractionDigits(3);
		decimalFormat.setMinimumFractionDigits(1);
		decimalFormat.setMaximumFractionDigits(1);
	}
	
	public static String formatPrice(Double price) {
		String result;
		if (price != null) {
			result = priceFormat.format(price);
		}
		else {
			result = "";
		}
		return result;
	}

	public static String formatPrice(double price) {
		return priceFormat.format(price);
	}
	
	/**
	 * Formats the value as a price, then keeps only digits and , - . + characters. In a US locale,
	 * 1234.5 ("$1,234.50") becomes "1,234.50"; grouping separators remain.
	 */
	public static String stripToNumeric(double value) {
	    String raw = formatPrice(value);
	    StringBuilder filtered = new StringBuilder();
	    for (char next : raw.toCharArray()) {
	        boolean include;
	        if (Character.isDigit(next)) {
	            include = true;
	        }
	        else {
	            switch (next) {
                    case ',':
                    case '-':
                    case '.':
                    case '+':
                        include = true;
                        break;
                    default:
                        include = false;
                        break;
                }
	        }

	        if (include) {
	            filtered.append(next);
	        }
	    }
	    return filtered.toString();
	}

	public static String formatCurrency(Double total) {
		String result;
		if (total != null) {
			result = currencyFormat.format(total);
		}
		else {
			result = "";
		}
		return result;
	}

	public static String formatCurrency(double total) {
		return currencyFormat.format(total);
	}

	/** An extended amount, formatted as currency like a total. */
	public static String formatAmount(Double amount) {
		return formatCurrency(amount);
	}

	/** A price as text for an input field (see stripToNumeric). */
	public static String formatPriceInput(double price) {
		return stripToNumeric(price);
	}
	
	public static String formatInteger(int total) {
		return integerFormat.format(total);
	}
	
	/**
	 * The integer instance rounds half-even, so 2.5 gives "2" and 3.5 gives "4".
	 */
	public static String formatWhole(double value) {
		return integerFormat.format(value);
	}

	public static String formatOneDecimal(double value) {
		return decimalFormat.format(value);
	}

	public static String formatDate(Date date) {
		String result;
		if (date != null) {
			result = dateFormat.format(date);
		}
		else {
			result = "";
		}
		return result;
	}
	
	/**
	 * This changes the shared price format for every later call.
	 */
	public static void setPriceDigits(int digits) {
		priceFormat.setMaximumFractionDigits(digits);
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static NumberFormat createCurrencyFormat() {
	    NumberFormat amountformat = NumberFormat.getCurrencyInstance();
        
        // HALF_UP is set only when UIUtils.isSdkAtLeast9() is true. Otherwise the default
        // half-even rounding applies, so a total of 0.125 shows as $0.12 instead of $0.13.
        if (UIUtils.isSdkAtLeast9()) {
            amountformat.setRoundingMode(RoundingMode.HALF_UP);         
        }
        
        return amountformat;
    }
	
}
