/*
 * Remote interface with one method, used to test a second service.
 */
package cn.garvanor.rpc.testservice;

public interface Status {
	String name();
}
