package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.util.Collection;

/**
 * Optional extension points; every method defaults to a no-op. AttHelper calls beforePreview on
 * preview reads.
 */
public interface AttHelperIntercept {

	/** 
	 * @说明 附件-导入解析前
	 * @param dataModel 数据库模型
	 * @param importParams 导入参数
	 */
	default void beforeImportParser(final MasterDataModel dataModel, final DataRow importParams) {}

	/**
	 * @说明 附件-导出文件后
	 * @param exportParams 导出参数
	 * @param files 文件名称集合
	 */
	default void afterExportFile(final DataRow exportParams, final Collection<String> files) {}

	/**
	 * @说明 附件-预览前
	 * @param requestParams 请求参数
	 * @param responseParams 返回参数
	 */
	default void beforePreview(final DataRow requestParams, final DataRow responseParams) {}
}
