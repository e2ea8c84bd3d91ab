package com.google.android.gms.c;

/**
 * Stand-in for a Play-services interface (Play services can't be had here). Nothing calls a member of
 * it; com.google.android.gms.d.a.a only implements it.
 */
public interface s {
}
