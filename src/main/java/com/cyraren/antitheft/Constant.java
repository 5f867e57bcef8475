/*
 * Holds one public static string field, which is not final.
 */
package com.cyraren.antitheft;

public class Constant {
		public static String EMPTY_STRING = "";
}
