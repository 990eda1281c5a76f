package com.ai.ipu.basic.string;

/**
 * 替代实现：代替厂商基础库ipu-basic中的StringUtil，仅包含本项目调用的方法
 *
 */
public class StringUtil {

    /**
     * @param value 字符串
     * @return null或空串时为true
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
