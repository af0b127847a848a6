package cn.garvanor.rpc.packet;

/**
 * One rpc frame: the payload's length, its content type and the payload itself.
 * length and contentType stay -1 and null until the codec has read them.
 */
public class RPCPack {
	private int length = -1;
	private ContentType contentType;
	private byte[] playload;

	public RPCPack() {}

	public int getLength() {
		return length;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public ContentType getContentType() {
		return contentType;
	}
	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}
	public byte[] getPlayload() {
		return playload;
	}
	public void setPlayload(byte[] playload) {
		this.playload = playload;
	}
}
