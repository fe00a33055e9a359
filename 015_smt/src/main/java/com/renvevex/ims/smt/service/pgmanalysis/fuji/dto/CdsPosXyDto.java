/*
 * Mutable serializable bean of five String fields, all null until set, whose setters store values
 * unchanged. Nothing links the fields to each other, so a record with a seqRef but no feederPos is
 * accepted as is. Instances compare by identity, since equals and hashCode are inherited from
 * Object.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji.dto;

import java.io.Serializable;

/**
 * 贴装坐标配置，包括机台码，制程码，刀档信息
 *
 *类名 com.renvevex.ims.smt.service.pgmanalysis.fuji.dto.CdsPosXyDto
 *
 */
public class CdsPosXyDto implements Serializable {

	/**
	 * Derived from the fully qualified class name's hash; a rename or move changes it.
	 */
	private static final long serialVersionUID = CdsPosXyDto.class.getName().hashCode();

    /**
     * 板代码
     */
    private String seqBrdNum;

    /**
     * 位号
     */
    private String seqRef;

    /**
     * 飞达ID
     */
    private String feederPos;

    /**
     * 器件代码
     */
    private String devType;

    /**
     * 机台档案编码（制程代码）
     */
    private String moduleNum;

	public String getSeqBrdNum() {
		return seqBrdNum;
	}

	public void setSeqBrdNum(String seqBrdNum) {
		this.seqBrdNum = seqBrdNum;
	}

	public String getSeqRef() {
		return seqRef;
	}

	public void setSeqRef(String seqRef) {
		this.seqRef = seqRef;
	}

	public String getFeederPos() {
		return feederPos;
	}

	public void setFeederPos(String feederPos) {
		this.feederPos = feederPos;
	}

	public String getDevType() {
		return devType;
	}

	public void setDevType(String devType) {
		this.devType = devType;
	}

	public String getModuleNum() {
		return moduleNum;
	}

	public void setModuleNum(String moduleNum) {
		this.moduleNum = moduleNum;
	}
    
    
}
