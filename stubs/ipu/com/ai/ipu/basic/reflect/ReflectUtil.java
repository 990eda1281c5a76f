/*
 * Both invoke methods use findMethod, which returns the first public getMethods entry matching
 * name and static-ness whose parameters accept each argument; a null argument fits only
 * non-primitive parameters.
 */
package com.ai.ipu.basic.reflect;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * 替代实现：代替厂商基础库ipu-basic中的ReflectUtil，仅包含本项目调用的方法
 *
 */
public class ReflectUtil {

    /**
     * 调用对象的公共方法
     *
     * @param target 目标对象
     * @param methodName 方法名
     * @param args 参数
     * @return 方法返回值
     * @throws Exception 无匹配方法或调用异常
     */
    public static Object invokeMethod(Object target, String methodName, Object[] args) throws Exception {
        return findMethod(target.getClass(), methodName, args, false).invoke(target, args);
    }

    /**
     * 调用类的公共静态方法
     *
     * @param className 类名
     * @param methodName 方法名
     * @param args 参数
     * @return 方法返回值
     * @throws Exception 类不存在、无匹配方法或调用异常
     */
    public static Object invokeStaticMethod(String className, String methodName, Object[] args) throws Exception {
        return findMethod(Class.forName(className), methodName, args, true).invoke(null, args);
    }

    private static Method findMethod(Class<?> clazz, String methodName, Object[] args, boolean isStatic)
            throws NoSuchMethodException {
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers()) == isStatic
                    && accepts(method.getParameterTypes(), args)) {
                return method;
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
