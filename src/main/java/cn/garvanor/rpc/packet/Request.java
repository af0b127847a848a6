/*
 * Mutable holder for one call's details: an id, a class name, a method name, a parameter class
 * name and the parameter as JSON text, all strings and null until set; the no-argument constructor
 * and getter/setter pairs follow the JavaBean pattern that Jackson binds to.
 */
package cn.garvanor.rpc.packet;

public class Request {
	private String id;
	private String clazz;
	private String method;
	private String paramClass;
	private String paramJson;
	public Request() {}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getClazz() {
		return clazz;
	}
	public void setClazz(String clazz) {
		this.clazz = clazz;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public String getParamClass() {
		return paramClass;
	}
	public void setParamClass(String paramClass) {
		this.paramClass = paramClass;
	}
	public String getParamJson() {
		return paramJson;
	}
	public void setParamJson(String paramJson) {
		this.paramJson = paramJson;
	}
}
