/*
 * Contract for producing string identifiers, one per call to generate.
 */
package cn.garvanor.rpc.id;

public interface IdGenerator {

	public String generate();
}
