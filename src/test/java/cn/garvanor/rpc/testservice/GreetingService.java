package cn.garvanor.rpc.testservice;

import cn.garvanor.rpc.annotation.RPCService;

/** Offered under Greeting without implementing it: the request id is not an argument here. */
@RPCService(interfaces = Greeting.class)
public class GreetingService {
	/**
	 * Throws NullPointerException on a null person. RemoteCallTest relies on this to make the
	 * server close the connection.
	 */
	public Person older(Person person) {
		return new Person(person.getName(), person.getAge() + 1);
	}

	public int twice(int value) {
		return value * 2;
	}

	public String echo(String text) {
		return "echo " + text;
	}
}
