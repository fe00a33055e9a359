package com.renvevex.ims.fa.web.cache;

import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.BaseCache;
import com.renvevex.ims.fa.core.util.ModelColumnDto;
import com.renvevex.ims.fa.core.util.ModelDto;

/**
 * 
 * 模型帮助类<br/>
 * 
 * <br/>
 * 
 */
public interface ModelCacheHelper extends BaseCache {
	
	/**
	 * 获取model对应model_code的信息
	 */
	public ModelDto getModel(final String modelCode) throws SystemException;
	
	/**
	 * 校验模型是否存在
	 * @param modelCode
	 * @return
	 */
	public boolean exists(final String modelCode);
	
	/**
	 * 获取model对应model_attr的信息
	 * @param key
	 * @return
	 */
	public ModelColumnDto getColumn(final String key);
	
	/**
	 * 获取model对应model_attr的信息
	 * @param modelCode
	 * @param columnCode
	 * @return
	 */
	public default ModelColumnDto getColumn(final String modelCode, final String columnCode) {
		// Any SystemException from getModel is passed straight to the caller, not turned into a
		// null result.
		ModelDto modelDto = this.getModel(modelCode);
		// An unknown model gives null rather than an error, so a null result cannot tell a missing
		// model from a missing column.
		return modelDto != null ? modelDto.getColumn(columnCode) : null;
	}
	
	/**
	 * 获取指定modelCode对应的全部attr列的join后的结果（sql相关）
	 * @param modelCode
	 * @return
	 */
	public String getSqlSelectColumns(final String modelCode);
	
	/**
	 * 指定的model发生了修改，此时需要进行相关的缓存重设
	 * @param modelCode 模型编码
	 */
	public void reset(final String modelCode);
	
	
}
