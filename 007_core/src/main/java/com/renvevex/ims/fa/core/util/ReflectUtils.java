/*
 * Thin static wrapper over commons-lang MethodUtils.invokeMethod that passes its checked
 * exceptions straight through.
 */
package com.renvevex.ims.fa.core.util;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * 反射工具类.
 */
public final class ReflectUtils {

    private ReflectUtils() {
    }

    /**
     * 调用对象的公共方法.
     *
     * @param object         对象
     * @param methodName     方法名
     * @param args           参数值
     * @param parameterTypes 参数类型
     * @return 方法的返回值
     */
    public static Object invokeMethod(final Object object, final String methodName, final Object[] args,
            final Class<?>[] parameterTypes)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The method is looked up by name and the given parameter types. An exception thrown by
        // the invoked method arrives wrapped in InvocationTargetException.
        return MethodUtils.invokeMethod(object, methodName, args, parameterTypes);
    }
}
