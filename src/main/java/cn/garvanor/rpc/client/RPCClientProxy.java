/*
 * Builds dynamic proxies for a service interface whose calls go out as remote requests. Each call
 * encodes the method into a Request, wraps it in an RPCPack, hands it to a fresh RPCClientHandler
 * with the shared ServiceDiscover, and returns the result taken from the Response that the handler
 * places on a TaskFuture. The id generator and discover are static and shared by all proxies, so
 * setServiceDiscover must run before the first call.
 */
package cn.garvanor.rpc.client;

import cn.garvanor.rpc.annotation.RequestId;
import cn.garvanor.rpc.client.discover.ServiceDiscover;
import cn.garvanor.rpc.client.handler.RPCClientHandler;
import cn.garvanor.rpc.id.IdGenerator;
import cn.garvanor.rpc.id.SequenceId;
import cn.garvanor.rpc.packet.ContentType;
import cn.garvanor.rpc.packet.RPCPack;
import cn.garvanor.rpc.packet.Request;
import cn.garvanor.rpc.packet.Response;
import cn.garvanor.rpc.util.JsonMapper;
import cn.garvanor.rpc.util.TaskFuture;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RPCClientProxy {
	private static final Logger LOGGER = LogManager.getLogger(RPCClientProxy.class);
	/**
	 * Shared by every proxy; supplies ids for calls that carry no RequestId argument.
	 */
	private static IdGenerator idGenerator = new SequenceId();
	private static ServiceDiscover serviceDiscover;

	public static void setServiceDiscover(ServiceDiscover serviceDiscover) {
		RPCClientProxy.serviceDiscover = serviceDiscover;
	}

	public static <T> T getProxy(final Class<T> interfaceClass, final ContentType contentType) {
		return (T) Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class[] { interfaceClass },
				new InvocationHandler() {

					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						RPCPack aRPCPack = new RPCPack();
						if (contentType == ContentType.JSON) {
							Request request = new Request();
							request.setClazz(interfaceClass.getCanonicalName());
							request.setMethod(method.getName());
							String paramClass = null;
							String paramJson = null;
							Class<?>[] paramTypes = method.getParameterTypes();
							Annotation[][] paramAnnotations = method.getParameterAnnotations();
							// args is null for methods without parameters
							int argCount = args == null ? 0 : args.length;
							for (int i = 0; i < argCount; i++) {
								boolean isId = false;
								// Once an id is taken, later annotated arguments are treated as
								// ordinary parameters, so only the first RequestId argument
								// becomes the id.
								if (request.getId() == null) {
									for (Annotation paramAnnotation : paramAnnotations[i]) {
										if (paramAnnotation.annotationType().equals(RequestId.class)) {
											request.setId(args[i].toString());
											isId = true;
											break;
										}
									}
								}
								// The id argument is left out of the parameter data sent to the
								// service.
								if (!isId) {
									paramClass = paramTypes[i].getCanonicalName();
									paramJson = JsonMapper.writeValueAsString(args[i]);
								}
							}
							request.setParamClass(paramClass);
							request.setParamJson(paramJson);
							// Example: for get(@RequestId String key) called with "k1", the id is
							// "k1" and the generator is not used.
							if (request.getId() == null) {
								request.setId(idGenerator.generate());
							}
							byte[] playload = JsonMapper.writeValueAsBytes(request);
							aRPCPack.setContentType(ContentType.JSON);
							aRPCPack.setPlayload(playload);
						}
						// A new handler per call, because the handler keeps this call's future,
						// host and return type in its fields.
						RPCClientHandler handler = new RPCClientHandler();
						handler.setServiceDiscover(serviceDiscover);
						TaskFuture<Response> future = new TaskFuture<>();
						handler.sendRequest(aRPCPack, future, method.getReturnType());
						Response response = future.get();
						// The handler completes the future with null on connect, write, idle or
						// channel failures, which surfaces here as an exception.
						if (response == null) {
							throw new IllegalStateException("no response to " + method.getName());
						}
						LOGGER.info("response id {}", response.getId());
						return response.getResutl();
					}
				});
	}
}
