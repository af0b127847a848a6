/*
 * A one-method service contract that maps one string argument to a string result.
 */
package cn.garvanor.rpc.example;

public interface Greeter {
	String greet(String name);
}
