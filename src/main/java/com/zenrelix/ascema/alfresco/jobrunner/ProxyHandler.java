package com.zenrelix.ascema.alfresco.jobrunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.apache.commons.lang3.ClassUtils;

/**
 * Wraps a CMIS object in a dynamic proxy of all its interfaces that hands every call on to it, so
 * the wrapped object can be used, and cast, as the object itself.
 */
public class ProxyHandler implements InvocationHandler {

    private final Object target;

    private ProxyHandler(Object target) {
        this.target = target;
    }

    /**
     * Null in gives null out, not a proxy.
     */
    public static Object newInstance(Object obj) {
        if (obj == null) {
            return null;
        }
        // getAllInterfaces includes those of superclasses and inherited interfaces, so the proxy
        // can be cast to any interface the object has.
        List<Class<?>> interfaces = ClassUtils.getAllInterfaces(obj.getClass());
        // The proxy lives in the object's own class loader, so its interfaces resolve as the
        // object sees them.
        return Proxy.newProxyInstance(obj.getClass().getClassLoader(), interfaces.toArray(new Class<?>[0]), new ProxyHandler(obj));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // Every call, equals, hashCode and toString included, goes to the wrapped object.
            return method.invoke(target, args);
        } catch (InvocationTargetException ex) {
            // The caller sees the object's own exception, not the reflection wrapper.
            throw ex.getCause();
        }
    }
}
