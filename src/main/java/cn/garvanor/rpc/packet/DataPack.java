package cn.garvanor.rpc.packet;

/**
 * One data packet: an operation code, a content type and the content.
 * opCode, contentType and length stay -1 until the codec has read them.
 */
public class DataPack {
	private int opCode = -1;
	private int contentType = -1;
	private int length = -1;
	private byte[] content;

	public DataPack() {}

	public int getOpCode() {
		return opCode;
	}
	public void setOpCode(int opCode) {
		this.opCode = opCode;
	}
	public int getContentType() {
		return contentType;
	}
	public void setContentType(int contentType) {
		this.contentType = contentType;
	}
	public int getLength() {
		return length;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public byte[] getContent() {
		return content;
	}
	public void setContent(byte[] content) {
		this.content = content;
	}
}
