package cn.garvanor.rpc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type as an rpc service; interfaces lists the interfaces it is offered under.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RPCService {
	/**
	 * Empty by default, so no interface is listed unless one is given.
	 */
	Class<?>[] interfaces() default {};
}
