/*
 * Holds the task status report that the RCS posts back, read from JSON under the names given in
 * each @JsonProperty. The class extends HikCommonReqApiDto, so its implicit constructor runs that
 * constructor first and every instance starts with a generated reqCode and reqTime. When Jackson
 * reads a callback, any reqCode and reqTime in the body then replace those generated values. Under
 * NON_NULL, optional fields such as robotCode stay null when absent and are left out if the object
 * is written back to JSON.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.fa.web.annotation.NotEmpty;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * RCS任务状态回告
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class HikCallbackReqApiDto extends HikCommonReqApiDto {

	/**
	 * Derived from String.hashCode of the fully qualified class name. The value is the same on
	 * every JVM but changes if the class is renamed or moved to another package.
	 */
	private static final long serialVersionUID = HikCallbackReqApiDto.class.getName().hashCode();

	@NotEmpty
	@JsonProperty(value = "taskCode")
	private String		taskCode;				// 任务编号

	/**
	 * One of HikRcsApiConstants.CallbackMethod: start, outbin, end, cancel, apply.
	 */
	@NotEmpty
	@JsonProperty(value = "method")
	private String		method;					// 回告方法

	@JsonProperty(value = "robotCode")
	private String		robotCode;				// 机器人编号

	@JsonProperty(value = "currentPositionCode")
	private String		currentPositionCode;	// 当前位置编号

	@JsonProperty(value = "stgBinCode")
	private String		stgBinCode;				// 货格编号

	@JsonProperty(value = "ctnrCode")
	private String		ctnrCode;				// 料箱编号

	@JsonProperty(value = "ctnrTyp")
	private String		ctnrTyp;				// 料箱类型

	@JsonProperty(value = "subTaskNum")
	private String		subTaskNum;				// 子任务号

	/**
	 * CTU action, see HikRcsApiConstants.CtuAction: "1" pick, "2" put.
	 */
	@JsonProperty(value = "action")
	private String		action;					// CTU动作

	public String getTaskCode() {
		return taskCode;
	}

	public void setTaskCode(String taskCode) {
		this.taskCode = taskCode;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getRobotCode() {
		return robotCode;
	}

	public void setRobotCode(String robotCode) {
		this.robotCode = robotCode;
	}

	public String getCurrentPositionCode() {
		return currentPositionCode;
	}

	public void setCurrentPositionCode(String currentPositionCode) {
		this.currentPositionCode = currentPositionCode;
	}

	public String getStgBinCode() {
		return stgBinCode;
	}

	public void setStgBinCode(String stgBinCode) {
		this.stgBinCode = stgBinCode;
	}

	public String getCtnrCode() {
		return ctnrCode;
	}

	public void setCtnrCode(String ctnrCode) {
		this.ctnrCode = ctnrCode;
	}

	public String getCtnrTyp() {
		return ctnrTyp;
	}

	public void setCtnrTyp(String ctnrTyp) {
		this.ctnrTyp = ctnrTyp;
	}

	public String getSubTaskNum() {
		return subTaskNum;
	}

	public void setSubTaskNum(String subTaskNum) {
		this.subTaskNum = subTaskNum;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	@Override
	public String toString() {
		// Reflection walks up the superclasses, so the printed form also shows the inherited
		// reqCode and reqTime. Static fields such as serialVersionUID are not printed.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}
