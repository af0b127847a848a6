/*
 * Plain holder for a reply: the id of the call it answers, a result value and an error, each set
 * through its setter.
 */
package cn.garvanor.rpc.packet;

public class Response {
	private String id;
	private Object resutl;
	private Error error;
	public Response() {}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Object getResutl() {
		return resutl;
	}
	public void setResutl(Object resutl) {
		this.resutl = resutl;
	}
	public Error getError() {
		return error;
	}
	public void setError(Error error) {
		this.error = error;
	}
}
