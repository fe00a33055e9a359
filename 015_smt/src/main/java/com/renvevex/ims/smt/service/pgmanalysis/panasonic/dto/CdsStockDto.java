/*
 * A plain bean for one stock line. Every value is a String, so numbers and codes keep their text
 * form, and nothing here converts or checks them. The fields fall into two lettered groups, PA to
 * PJ and TA to TJ, followed by the single DA field.
 */
package com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto;

import java.io.Serializable;

/**
 * Panasonic 程序文件 [StockData] 行数据
 */
public class CdsStockDto implements Serializable {

	/**
	 * Taken from the hashCode of the fully qualified class name, so it changes if the class is
	 * renamed or moved. Instances serialized before such a change would then fail to deserialize.
	 */
	private static final long serialVersionUID = CdsStockDto.class.getName().hashCode();

	/** IDNUM */
	private String idnum;

	/** 站位编号(N) */
	private String posCode;

	/** PA 物料 */
	private String pa;

	/** PB 物料 */
	private String pb;

	/** PC 物料 */
	private String pc;

	/** PD 物料 */
	private String pd;

	/** PE 物料 */
	private String pe;

	/** PF 物料 */
	private String pf;

	/** PG 物料 */
	private String pg;

	/** PH 物料 */
	private String ph;

	/** PI 物料 */
	private String pi;

	/** PJ 物料 */
	private String pj;

	/** TA 值 */
	private String ta;

	/** TB 值 */
	private String tb;

	/** TC 值 */
	private String tc;

	/** TD 值 */
	private String td;

	/** TE 值 */
	private String te;

	/** TF 值 */
	private String tf;

	/** TG 值 */
	private String tg;

	/** TH 值 */
	private String th;

	/** TI 值 */
	private String ti;

	/** TJ 值 */
	private String tj;

	/** DA */
	private String da;

	public void setIdnum(String idnum) {
		this.idnum = idnum;
	}

	public String getPosCode() {
		return posCode;
	}

	public void setPosCode(String posCode) {
		this.posCode = posCode;
	}

	/**
	 * The ten P accessors repeat one pattern from A to J; adding another letter needs its own
	 * field, getter and setter.
	 */
	public String getPa() {
		return pa;
	}

	public void setPa(String pa) {
		this.pa = pa;
	}

	public String getPb() {
		return pb;
	}

	public void setPb(String pb) {
		this.pb = pb;
	}

	public String getPc() {
		return pc;
	}

	public void setPc(String pc) {
		this.pc = pc;
	}

	public String getPd() {
		return pd;
	}

	public void setPd(String pd) {
		this.pd = pd;
	}

	public String getPe() {
		return pe;
	}

	public void setPe(String pe) {
		this.pe = pe;
	}

	public String getPf() {
		return pf;
	}

	public void setPf(String pf) {
		this.pf = pf;
	}

	public String getPg() {
		return pg;
	}

	public void setPg(String pg) {
		this.pg = pg;
	}

	public String getPh() {
		return ph;
	}

	public void setPh(String ph) {
		this.ph = ph;
	}

	public String getPi() {
		return pi;
	}

	public void setPi(String pi) {
		this.pi = pi;
	}

	public String getPj() {
		return pj;
	}

	public void setPj(String pj) {
		this.pj = pj;
	}

	/**
	 * The T accessors repeat the same A to J pattern for the TA to TJ values.
	 */
	public String getTa() {
		return ta;
	}

	public void setTa(String ta) {
		this.ta = ta;
	}

	public String getTb() {
		return tb;
	}

	public void setTb(String tb) {
		this.tb = tb;
	}

	public String getTc() {
		return tc;
	}

	public void setTc(String tc) {
		this.tc = tc;
	}

	public String getTd() {
		return td;
	}

	public void setTd(String td) {
		this.td = td;
	}

	public String getTe() {
		return te;
	}

	public void setTe(String te) {
		this.te = te;
	}

	public String getTf() {
		return tf;
	}

	public void setTf(String tf) {
		this.tf = tf;
	}

	public String getTg() {
		return tg;
	}

	public void setTg(String tg) {
		this.tg = tg;
	}

	public String getTh() {
		return th;
	}

	public void setTh(String th) {
		this.th = th;
	}

	public String getTi() {
		return ti;
	}

	public void setTi(String ti) {
		this.ti = ti;
	}

	public String getTj() {
		return tj;
	}

	public void setTj(String tj) {
		this.tj = tj;
	}

	public String getDa() {
		return da;
	}

	public void setDa(String da) {
		this.da = da;
	}

}
