/*
 * Mutable serializable bean: every field starts null under the default constructor, and each
 * setter stores its argument as given, with no checks or trimming. Without equals or hashCode, two
 * instances holding equal values stay distinct in sets and maps.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji.dto;

import java.io.Serializable;

/**
 * （CAD_DS）封装一个对象的信息
 *
 *类名 com.renvevex.ims.smt.service.pgmanalysis.fuji.dto.CadDsDto
 *
 */
public class CadDsDto implements Serializable {
	/**
	 * Taken from the String hash of the fully qualified class name, widened from int to long, so
	 * renaming or moving the class changes it and older serialized forms can no longer be read.
	 */
	private static final long serialVersionUID = CadDsDto.class.getName().hashCode();

    /**
     * Boxed, so null means unset; it is the only field that is not a String.
     */
    private Integer id;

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
     * 物料代码
     */
    private String mtrlCode;
    
    /**
     * 板代码
     */
    private String boardCode;
    
    /**
     * 坐标描述 id=T1 闭合path x,y位置右下角坐标  id=B1 修正点
	 *id=LT1 左上角位置 id = CP1 对附近零件参考点 id=BR1 参考点 x,y位置 右下角位置
     */
    private String pointLoc;
    
    
    

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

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

	public String getMtrlCode() {
		return mtrlCode;
	}

	public void setMtrlCode(String mtrlCode) {
		this.mtrlCode = mtrlCode;
	}

	public String getBoardCode() {
		return boardCode;
	}

	public void setBoardCode(String boardCode) {
		this.boardCode = boardCode;
	}

	public String getPointLoc() {
		return pointLoc;
	}

	public void setPointLoc(String pointLoc) {
		this.pointLoc = pointLoc;
	}
    
    
}
