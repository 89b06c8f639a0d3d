/*
 * Lists app metadata keys, each paired with its string name in desc.
 */
package com.pelrivo.toyfimessaging;

public enum AppMetaData {
	FIRMWARE_VERSION("firmwareVersion"),
	FIRMWARE_BINARY_NAMEBASE("firmwareBinNameBase"),
	;

	public final String desc;
	private AppMetaData(String inDesc) { desc = inDesc; }

}// enum AppMetaData
