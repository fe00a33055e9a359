/*
 * Stateless static helpers over dom4j elements and string arrays. One flattens an element tree
 * into leaf-name to text pairs. One searches depth-first for the first element whose name matches,
 * ignoring case. One zips two arrays into a map of trimmed keys and values.
 */
package com.renvevex.ims.smt.service.pgmanalysis.philips;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 *
 * @description 公共方法集合
 */
public class PhilipsCommonMethod {
	/**
	 * @description 递归遍历各节点到末端节点
	 */
	public static Map<String, String> getAllEndElement(Map<String, String> aMap, Element element) {
		List<Element> elements = element.elements();
		if (null != elements && elements.size() > 0) {
			for (Element e : elements) {
				getAllEndElement(aMap, e);
			}
		} else {
			// Leaves are keyed by name alone, so a later leaf with the same name overwrites an
			// earlier one in document order. The caller's map is filled in place and then
			// returned.
			aMap.put(element.getName(), element.getStringValue());
		}
		return aMap;
	}

	/**
	 * @description 递归节点及子节点获取指定节点名称的Element
	 */
	public static Element findElementRecursion(Element e, String targetNodeName) {
		Element result = null;
		if (StringUtils.equalsIgnoreCase(e.getName(), targetNodeName)) {
			result = e;
		} else {
			List<Element> elements = e.elements();
			if (null != elements && elements.size() > 0) {
				for (Element subE : elements) {
					// This is a pre-order search, so the first match in child order wins, and it
					// returns null when no element matches.
					result = findElementRecursion(subE, targetNodeName);
					if (null != result) {
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * @description 构建key和value的对应map集
	 */
	public static Map<String, String> getValueMap(String[] keyArr, String[] valueArr) {
		Map<String, String> resultMap = new HashMap<>(16);
		int k = keyArr.length;
		// Pairs beyond the shorter array are dropped: three keys and two values give two entries.
		// Keys that are equal after trimming overwrite each other.
		if (k > valueArr.length) {
			k = valueArr.length;
		}
		for (int i = 0; i < k; i++) {
			resultMap.put(StringUtils.trimToEmpty(keyArr[i]), StringUtils.trimToEmpty(valueArr[i]));
		}
		return resultMap;
	}
}
