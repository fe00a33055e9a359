/*
 * Mutable serializable bean of six String fields, all null until set; setters store values
 * unchanged and do nothing to keep the codes consistent with each other. equals and hashCode come
 * from Object, so matching two records on their codes must compare the fields directly.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji.dto;

import java.io.Serializable;

/**
 * (Fed_DS)用于给器件 物料配置定值
 *类名 com.renvevex.ims.smt.service.pgmanalysis.fuji.dto.FedDsDto
 *
 */
public class FedDsDto implements Serializable {
	/**
	 * Class-name hash widened to long; it stays constant unless the class is renamed or moved,
	 * which would break reading older serialized forms.
	 */
	private static final long serialVersionUID = FedDsDto.class.getName().hashCode();

    /**
     * 制程码
     */
    private String proDevCode;

    /**
     * 器件代码
     */
    private String devCode;

    /**
     * 机台站位
     */
    private String posCode;

    /**
     * 器件规格
     */
    private String subCode;

    /**
     * 物料规格
     */
    private String mtrlCode;

    /**
     * 替代料
     */
    private String fedDesc;

	public String getProDevCode() {
		return proDevCode;
	}

	public void setProDevCode(String proDevCode) {
		this.proDevCode = proDevCode;
	}

	public String getDevCode() {
		return devCode;
	}

	public void setDevCode(String devCode) {
		this.devCode = devCode;
	}

	public String getPosCode() {
		return posCode;
	}

	public void setPosCode(String posCode) {
		this.posCode = posCode;
	}

	public String getSubCode() {
		return subCode;
	}

	public void setSubCode(String subCode) {
		this.subCode = subCode;
	}

	public String getMtrlCode() {
		return mtrlCode;
	}

	public void setMtrlCode(String mtrlCode) {
		this.mtrlCode = mtrlCode;
	}

	public String getFedDesc() {
		return fedDesc;
	}

	public void setFedDesc(String fedDesc) {
		this.fedDesc = fedDesc;
	}
}
