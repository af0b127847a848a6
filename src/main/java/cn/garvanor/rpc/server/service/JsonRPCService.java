/*
 * Serves a JSON request by decoding it, invoking the named method reflectively on a new instance
 * of the mapped class, and encoding the result as a JSON response pack carrying the request id.
 */
package cn.garvanor.rpc.server.service;

import cn.garvanor.rpc.packet.ContentType;
import cn.garvanor.rpc.packet.RPCPack;
import cn.garvanor.rpc.packet.Request;
import cn.garvanor.rpc.packet.Response;
import cn.garvanor.rpc.util.ClassUtil;
import cn.garvanor.rpc.util.JsonMapper;

import java.lang.reflect.Method;
import java.util.Map;

public class JsonRPCService implements RPCService {
    @Override
    public RPCPack service(RPCPack requestRPCPack, Map<String, Class<?>> classes) throws Exception {
        Request request = JsonMapper.readValue(requestRPCPack.getPlayload(), Request.class);
        Class<?> clazz = classes.get(request.getClazz());
        // A fresh instance is made per call, which needs an accessible no-argument constructor.
        Object targetObject = clazz.newInstance();
        String methodName = request.getMethod();
        Class<?> paramClass = ClassUtil.string2Class(request.getParamClass());
        // a method without arguments is sent without paramClass
        Method method = paramClass == null ? clazz.getMethod(methodName) : clazz.getMethod(methodName, paramClass);
        Object param = JsonMapper.readValue(request.getParamJson(), paramClass);
        // A failure inside the invoked method surfaces as InvocationTargetException and propagates
        // to the caller.
        Object result = paramClass == null ? method.invoke(targetObject) : method.invoke(targetObject, param);
        Response response = new Response();
        response.setId(request.getId());
        response.setResutl(result);

        RPCPack responseRPCPack = new RPCPack();
        // The response always uses JSON, matching the type this service reports.
        responseRPCPack.setContentType(ContentType.JSON);
        responseRPCPack.setPlayload(JsonMapper.writeValueAsBytes(response));
        return responseRPCPack;
    }

    @Override
    public ContentType getType() {
        return ContentType.JSON;
    }
}
