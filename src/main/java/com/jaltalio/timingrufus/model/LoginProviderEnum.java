/*
 * Enumerates three login providers as plain named constants with no extra data.
 */
package com.jaltalio.timingrufus.model;

public enum LoginProviderEnum {
	GOOGLE,
	FACEBOOK,
	MACSHA
}
