/*
 * Name-and-age value that Greeting.older receives and returns over JSON, with an empty constructor
 * and setters for rebuilding it.
 */
package cn.garvanor.rpc.testservice;

public class Person {
	private String name;
	private int age;

	public Person() {}

	public Person(String name, int age) {
		this.name = name;
		this.age = age;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getAge() {
		return age;
	}
	public void setAge(int age) {
		this.age = age;
	}
}
