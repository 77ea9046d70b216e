/*
 * Parser for a typed data block, chosen by its type ID string.
 */
package com.tordetix.scryer.animate;

public interface PipAnimateSetExtension {
	public String getTypeID ();
	void fromByteArray (byte[] data) throws Exception;
}
