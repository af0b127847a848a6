/*
 * Remote interface whose echo marks its second argument as the request id.
 */
package cn.garvanor.rpc.testservice;

import cn.garvanor.rpc.annotation.RequestId;

public interface Greeting {
	Person older(Person person);

	int twice(int value);

	String echo(String text, @RequestId String id);
}
