/*
 * Holds a multiplier, an increment and a seed as mutable statics, not constants.
 */
package com.ex.trans.api.constants;

public class ExcLibConstants
{
 // Rand constants
 public static long MULTIPLIER		= 22695477;
 public static int  INCREMENT		= 1;
 static  long       Seed			= 1;
}
