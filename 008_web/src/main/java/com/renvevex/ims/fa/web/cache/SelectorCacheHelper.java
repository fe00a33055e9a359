/*
 * Cached lookup of selector content by selector code, with a per-code reset.
 */
package com.renvevex.ims.fa.web.cache;

import com.renvevex.ims.fa.core.util.BaseCache;
import com.renvevex.ims.fa.core.util.SelectorDto;

/**
 * 
 * 选择器帮助类<br/>
 * 
 * <br/>
 * 
 */
public interface SelectorCacheHelper extends BaseCache {
	
	/**
	 * 获取selector_code对应的内容
	 */
	public SelectorDto getSelector(final String selectorCode);
	
	/**
	 * Call after this selector changes, so its cached entry is reset.
	 */
	public void reset(final String selectorCode);
	
	
}
