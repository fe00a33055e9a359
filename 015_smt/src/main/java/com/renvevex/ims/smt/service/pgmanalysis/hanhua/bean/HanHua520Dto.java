/*
 * A mutable bean with no logic: each accessor reads or writes its field without checks, so nulls
 * pass through. The coordinates and angle are BigDecimal, which keeps decimal values exact, and
 * the skip flag is held as text.
 */
package com.renvevex.ims.smt.service.pgmanalysis.hanhua.bean;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * HM520 程序文件(csv) 每行贴片数据
 */
public class HanHua520Dto implements Serializable {

	/**
	 * Taken from the hashCode of the fully qualified class name, so it stays fixed while the class
	 * keeps its name and package. Renaming or moving the class changes the id, and instances
	 * serialized before that no longer deserialize.
	 */
	private static final long serialVersionUID = HanHua520Dto.class.getName().hashCode();

	/** 机台 */
	private String machine;

	/** 元件位置 */
	private String ref;

	/** X轴坐标 */
	private BigDecimal x;

	/** Y轴坐标 */
	private BigDecimal y;

	/** 角度 */
	private BigDecimal r;

	/** 物料代码 */
	private String partName;

	/** 物料描述 */
	private String partDesc;

	/** 站位 */
	private String fdr;

	/** 跳过标识(1 跳过) */
	private String sk;

	public String getMachine() {
		return machine;
	}

	public void setMachine(String machine) {
		this.machine = machine;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public BigDecimal getX() {
		return x;
	}

	public void setX(BigDecimal x) {
		this.x = x;
	}

	public BigDecimal getY() {
		return y;
	}

	public void setY(BigDecimal y) {
		this.y = y;
	}

	public BigDecimal getR() {
		return r;
	}

	public void setR(BigDecimal r) {
		this.r = r;
	}

	public String getPartName() {
		return partName;
	}

	public void setPartName(String partName) {
		this.partName = partName;
	}

	public String getPartDesc() {
		return partDesc;
	}

	public void setPartDesc(String partDesc) {
		this.partDesc = partDesc;
	}

	public String getFdr() {
		return fdr;
	}

	public void setFdr(String fdr) {
		this.fdr = fdr;
	}

	public String getSk() {
		return sk;
	}

	public void setSk(String sk) {
		this.sk = sk;
	}

}
