/*
 * Mutable serializable bean of nine String fields with paired getters and setters; the implicit
 * default constructor leaves all of them null, and setters store values unchanged. Tape width and
 * feed pitch are kept as text, so callers that compare or add them must parse them, and a
 * non-numeric value is never rejected here. Equality is by identity, since equals and hashCode are
 * not overridden.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji.dto;

import java.io.Serializable;

/**
 * 上传的Fed文件解析的第二部分数据
 *类名 com.renvevex.ims.smt.service.pgmanalysis.fuji.dto.CdsFeederDto
 *
 */
public class CdsFeederDto implements Serializable {

	/**
	 * Fixed by the fully qualified class name's String hash widened to long; renaming or moving
	 * the class alters it, and older serialized instances will then fail to deserialize.
	 */
	private static final long serialVersionUID = CdsFeederDto.class.getName().hashCode();

	/**
     * 机台档案编码
     */
    private String moduleNum;

    /**
     * 物料站位
     */
    private String fsSetPos;

    /**
     * 物料代码
     */
    private String fsPartNum;

    /**
     * 包装方式
     */
    private String pkgInfoPkgType;

    /**
     * 编带宽度编码
     */
    private String pkgInfoTapeWidth;

    /**
     * 送料间距
     */
    private String pkgInfoFeedPitch;

    /**
     * 料号条码
     */
    private String pnBarcode;

    /**
     * 器件代码（物料代码）
     */
    private String devType;

    /**
     * 适用制程（限定的制程）
     */
    private String fsRefList;

	public String getModuleNum() {
		return moduleNum;
	}

	public void setModuleNum(String moduleNum) {
		this.moduleNum = moduleNum;
	}

	public String getFsSetPos() {
		return fsSetPos;
	}

	public void setFsSetPos(String fsSetPos) {
		this.fsSetPos = fsSetPos;
	}

	public String getFsPartNum() {
		return fsPartNum;
	}

	public void setFsPartNum(String fsPartNum) {
		this.fsPartNum = fsPartNum;
	}

	public String getPkgInfoPkgType() {
		return pkgInfoPkgType;
	}

	public void setPkgInfoPkgType(String pkgInfoPkgType) {
		this.pkgInfoPkgType = pkgInfoPkgType;
	}

	public String getPkgInfoTapeWidth() {
		return pkgInfoTapeWidth;
	}

	public void setPkgInfoTapeWidth(String pkgInfoTapeWidth) {
		this.pkgInfoTapeWidth = pkgInfoTapeWidth;
	}

	public String getPkgInfoFeedPitch() {
		return pkgInfoFeedPitch;
	}

	public void setPkgInfoFeedPitch(String pkgInfoFeedPitch) {
		this.pkgInfoFeedPitch = pkgInfoFeedPitch;
	}

	public String getPnBarcode() {
		return pnBarcode;
	}

	public void setPnBarcode(String pnBarcode) {
		this.pnBarcode = pnBarcode;
	}

	public String getDevType() {
		return devType;
	}

	public void setDevType(String devType) {
		this.devType = devType;
	}

	/**
	 * Returned as one String; any list it holds is not split here.
	 */
	public String getFsRefList() {
		return fsRefList;
	}

	public void setFsRefList(String fsRefList) {
		this.fsRefList = fsRefList;
	}
    
    
}
