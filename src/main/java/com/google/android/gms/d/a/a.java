/*
 * Public class a implements s but declares no fields or methods.
 */
package com.google.android.gms.d.a;

import com.google.android.gms.c.s;

public class a implements s {
	/**
	 * Constructor takes no arguments and does no work.
	 */
	public a() {}
}
