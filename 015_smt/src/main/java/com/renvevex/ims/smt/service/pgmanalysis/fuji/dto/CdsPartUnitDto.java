/*
 * Mutable serializable bean of five String fields; all start null, and setters keep values as
 * passed. The order value seqRef is also a String, so sorting by it is lexical unless the caller
 * parses it: for example, "10" sorts before "9".
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji.dto;

import java.io.Serializable;

/**
 * 上传的Fsl文件解析得到unit的信息
 *
 *类名 com.renvevex.ims.smt.service.pgmanalysis.fuji.dto.CdsPartUnitDto
 *
 */
public class CdsPartUnitDto implements Serializable {
	/**
	 * Class-name hash widened to long; renaming or moving the class changes it.
	 */
	private static final long serialVersionUID = CdsPartUnitDto.class.getName().hashCode();

    /**
     * 器件代码
     */
    private String seqPartNum;

    /**
     * 板名
     */
    private String seqBrdNum;

    /**
     * Array内器件顺序
     */
    private String seqRef;

    /**
     * 机台站别
     */
    private String fsSetPos;

    /**
     * 元件代码
     */
    private String devType;



	public String getSeqPartNum() {
		return seqPartNum;
	}

	public void setSeqPartNum(String seqPartNum) {
		this.seqPartNum = seqPartNum;
	}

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

	public String getFsSetPos() {
		return fsSetPos;
	}

	public void setFsSetPos(String fsSetPos) {
		this.fsSetPos = fsSetPos;
	}

	public String getDevType() {
		return devType;
	}

	public void setDevType(String devType) {
		this.devType = devType;
	}
    
    
}
