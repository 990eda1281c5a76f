/*
 * Parses the text once in the constructor; getAll walks the resulting dom4j Document recursively
 * through toMap, whose LinkedHashMap keeps child names in document order.
 */
package com.ai.ipu.common.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 替代实现：代替厂商公共库ipu-common中的Dom4jHelper，仅包含本项目调用的方法
 *
 */
public class Dom4jHelper {
    private final Document document;

    /**
     * 解析xml文本
     *
     * @param xml xml文本
     * @param encoding 字符编码（文本已是字符串，解析时不再使用）
     * @throws DocumentException 非xml内容（包括null）
     */
    public Dom4jHelper(String xml, String encoding) throws DocumentException {
        if (xml == null) {
            throw new DocumentException("xml is null");
        }
        document = DocumentHelper.parseText(xml);
    }

    /**
     * 整个文档转为Map：根节点的子节点按名称存放，叶子节点取文本，有子节点的为同样结构的Map，重名节点为List
     *
     * @return 文档内容
     */
    public Map<String, Object> getAll() {
        return toMap(document.getRootElement());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(Element element) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Element child : element.elements()) {
            Object value = child.elements().isEmpty() ? child.getText() : toMap(child);
            Object old = map.get(child.getName());
            if (old == null) {
                map.put(child.getName(), value);
            } else if (old instanceof List) {
                ((List<Object>) old).add(value);
            } else {
                List<Object> list = new ArrayList<Object>();
                list.add(old);
                list.add(value);
                map.put(child.getName(), list);
            }
        }
        return map;
    }
}
