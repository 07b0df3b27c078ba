package com.obrira.oauth;

/**
 * 
 * To Maintian Constants class
 *
 */

public class Constants {

	public static final String DOUBLE_QUOTE = "\"";
	/**
	 * Separator placed between the parameters of the OAuth Authorization header.
	 */
	public static final String COMMA = ",";
}
