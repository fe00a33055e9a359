/*
 * Holds one node of a dynamic query tree: its code, base select SQL, default order, org-authority
 * flag, select and export parameters, an encryption marker and nested child nodes of the same
 * type. The getters substitute defaults, so callers need no null checks: n for the authority flag,
 * an empty string for the order and an empty list for the children.
 */
package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * 动态查询模型描述
 */
public class DynamicQueryModelDesc {
	
	/** 加密方法：base64 */
	public static final String ENCRYPTION_BASE64 = "base64";
	
	/** 模型代码，用于标识模型内部的描述属性 */
	private String modelCode;
	
	/** 基础的查询语句 */
	private String baseSelectSql;
	
	/** 是否需要机构权限，如果为y，代表需要获取机构权限，否则，不处理，默认不处理n */
	private String checkOrgAuthority;
	
	/** 默认排序字段，不带order by字句，多个排序，用逗号分隔，和selectParams中的排序结合，优先使用selectParams中的排序内容，<br>
	 * 如果没有，则使用此orderBy的值 */
	private String orderBy;
	
	/** 子模型描述 */
	private Collection<DynamicQueryModelDesc> models = new ArrayList<>(16);
	
	/** 查询参数 */
	private SelectParams selectParams;
	
	/** 导出参数，如果为空，则不可以执行导出操作 */
	private Params exportParams;
	
	/** 加密，默认为空，不加密；base64表示加密方法为base64 */
	private String encryption;
	
	public String getModelCode() {
		return modelCode;
	}
	
	public void setModelCode(final String modelCode) {
		this.modelCode = modelCode;
	}
	
	public String getBaseSelectSql() {
		return baseSelectSql;
	}
	
	public void setBaseSelectSql(final String baseSelectSql) {
		this.baseSelectSql = baseSelectSql;
	}
	
	public String getCheckOrgAuthority() {
		// Any non-empty value is returned as is, but the query model enables org checks only for
		// y.
		return StringUtils.isNotEmpty(checkOrgAuthority) ? checkOrgAuthority : "n";
	}
	
	public void setCheckOrgAuthority(final String checkOrgAuthority) {
		this.checkOrgAuthority = checkOrgAuthority;
	}
	
	public String getOrderBy() {
		return orderBy != null ? orderBy : "";
	}
	
	public void setOrderBy(final String orderBy) {
		this.orderBy = orderBy;
	}
	
	public Collection<DynamicQueryModelDesc> getModels() {
		// There is no setter for the children, so child nodes are added through the collection
		// this method returns.
		return models != null ? models : new ArrayList<>(16);
	}
	
	public SelectParams getSelectParams() {
		return selectParams;
	}
	
	public void setSelectParams(final SelectParams selectParams) {
		this.selectParams = selectParams;
	}
	
	public Params getExportParams() {
		return exportParams;
	}
	
	public void setExportParams(final Params exportParams) {
		this.exportParams = exportParams;
	}
	
	public String getEncryption() {
		// This may return null; the query model treats null the same as empty, meaning no
		// decoding.
		return encryption;
	}
	
	public void setEncryption(final String encryption) {
		this.encryption = encryption;
	}
	
}
