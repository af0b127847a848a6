/*
 * Produces ids "0", "1", "2" and onward from a static counter shared by every instance and thread.
 */
package cn.garvanor.rpc.id;

import java.util.concurrent.atomic.AtomicLong;

public class SequenceId implements IdGenerator {
	private static AtomicLong id = new AtomicLong();
	@Override
	public String generate() {
		return String.valueOf(id.getAndIncrement());
	}

}
