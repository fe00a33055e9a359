package com.renvevex.ims.fa.web.cache;

import com.renvevex.ims.fa.core.util.BaseCache;
import com.renvevex.ims.fa.web.util.LocaleDto;

/**
 * 
 * 本地化/多语种帮助类<br/>
 * 
 * <br/>
 * 
 */
public interface LocaleCacheHelper extends BaseCache {
	
	/**
	 * 获取code对应的多语言版本
	 */
	public LocaleDto getLocale(final String localeCode);
	
	
}
