/*
 * A plain bean for one STEP node, with each attribute held as a String. Numeric attributes such as
 * INDEX, SLOT or HOLE keep their text form, and nothing here parses or checks them.
 */
package com.renvevex.ims.smt.service.pgmanalysis.samsung.dto;

import java.io.Serializable;

/**
 * Samsung 程序文件 MACHINE 下 STEP 节点数据
 */
public class DsPosDto implements Serializable {

	/**
	 * Derived from the class name's hashCode; renaming or moving the class changes it and breaks
	 * deserialization of earlier serialized instances.
	 */
	private static final long serialVersionUID = DsPosDto.class.getName().hashCode();

	/** INDEX */
	private String index;

	/** MAPID */
	private String mapid;

	/** 元件位置(REF) */
	private String ref;

	/** TYPE */
	private String type;

	/** BASE */
	private String base;

	/** SIDE */
	private String side;

	/** 站位槽号(SLOT) */
	private String slot;

	/** ANC */
	private String anc;

	/** HOLE */
	private String hole;

	/** CS */
	private String cs;

	/** CYCLE */
	private String cycle;

	/** HEAD */
	private String head;

	/** GROUP */
	private String group;

	public void setIndex(String index) {
		this.index = index;
	}

	public String getMapid() {
		return mapid;
	}

	public void setMapid(String mapid) {
		this.mapid = mapid;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBase() {
		return base;
	}

	public void setBase(String base) {
		this.base = base;
	}

	public void setSide(String side) {
		this.side = side;
	}

	public String getSlot() {
		return slot;
	}

	public void setSlot(String slot) {
		this.slot = slot;
	}

	public void setAnc(String anc) {
		this.anc = anc;
	}

	public void setHole(String hole) {
		this.hole = hole;
	}

	public void setCs(String cs) {
		this.cs = cs;
	}

	public void setCycle(String cycle) {
		this.cycle = cycle;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public void setGroup(String group) {
		this.group = group;
	}

}
