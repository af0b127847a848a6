/*
 * Lists payload encodings, each mapped to the single byte written on the wire.
 */
package cn.garvanor.rpc.packet;

public enum ContentType {
	JSON((byte)1);
	private byte value;
	
	private ContentType(byte value) {
		this.value = value;
	}
	
	public byte getValue() {
		return this.value;
	}

	/**
	 * Reverse lookup used when decoding: byte 1 yields JSON and any other byte yields null.
	 */
	public static ContentType valueOf(byte value) {
		ContentType result;
		switch(value) {
			case 1:
				result = ContentType.JSON;
				break;
			default:
				result = null;
		}
		
		return result;
	}
}
