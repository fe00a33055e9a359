/*
 * Request body that creates an AGV scheduling task from a task type and an ordered list of
 * HikPositionCodePath entries that form the route, both marked @NotEmpty. The four constructors
 * differ only in whether they also set an explicit task code and the container type and code. The
 * remaining fields, such as shelf, priority, AGV, group, selection strategy and custom data, are
 * filled through setters. Fields left null, including an unset route list, are omitted from the
 * JSON because of NON_NULL inclusion.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.fa.web.annotation.NotEmpty;
import com.renvevex.ims.fa.web.annotation.NotEmptyIn;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 生成 AGV 调度任务
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class GenAgvSchedulingTaskReqApiDto extends HikCommonReqApiDto {

	private static final long serialVersionUID = GenAgvSchedulingTaskReqApiDto.class.getName().hashCode();

	@NotEmpty
	@JsonProperty(value = "taskTyp")
	private String		taskTyp;		// 任务类型

	@JsonProperty(value = "ctnrTyp")
	private String		ctnrTyp;		// 料箱类型

	@JsonProperty(value = "ctnrCode")
	private String		ctnrCode;		// 料箱编号

	@JsonProperty(value = "wbCode")
	private String		wbCode;			// 工作台编码

	// 路径点位列表
	@NotEmpty
	@NotEmptyIn
	@JsonProperty(value = "positionCodePath")
	private List<HikPositionCodePath> positionCodePath;

	@JsonProperty(value = "podCode")
	private String		podCode;		// 货架编号

	/**
	 * Shelf type is a string code, "0" or "1" per the trailing note, not an enum, so this class
	 * passes any other value through unchanged.
	 */
	@JsonProperty(value = "podTyp")
	private String		podTyp;			// 货架类型(0 顶升货架，1 潜伏货架)

	@JsonProperty(value = "materialLot")
	private String		materialLot;	// 物料批次号

	@JsonProperty(value = "priority")
	private String		priority;		// 任务优先级

	/**
	 * Only the overloads that take taskCode as their first argument set it; the others leave it
	 * null, so the key is not sent.
	 */
	@JsonProperty(value = "taskCode")
	private String		taskCode;		// 指定的子任务编号

	@JsonProperty(value = "agvCode")
	private String		agvCode;		// 指定的机器人编号

	@JsonProperty(value = "groupId")
	private String		groupId;		// 组号

	@JsonProperty(value = "positionSelStrategy")
	private String		positionSelStrategy;	// 入库选点策略

	/**
	 * A plain string, so any structured custom payload must be turned into text by the caller
	 * before it is set.
	 */
	@JsonProperty(value = "data")
	private String		data;			// 自定义数据

	public GenAgvSchedulingTaskReqApiDto() {
		super();
	}

	/**
	 * The list is stored by reference, so later changes to the caller's list show up in this
	 * request; an empty list is not null and is still serialized as [].
	 */
	public GenAgvSchedulingTaskReqApiDto(String taskTyp, List<HikPositionCodePath> positionCodePath) {
		super();
		this.taskTyp = taskTyp;
		this.positionCodePath = positionCodePath;
	}

	/**
	 * Same as the two-argument form but also fixes the subtask code, so the caller chooses it
	 * instead of leaving the key out.
	 */
	public GenAgvSchedulingTaskReqApiDto(String taskCode, String taskTyp, List<HikPositionCodePath> positionCodePath) {
		super();
		this.taskCode = taskCode;
		this.taskTyp = taskTyp;
		this.positionCodePath = positionCodePath;
	}

	/**
	 * Adds container type and code to the route for tasks that move a specific container; taskCode
	 * stays null.
	 */
	public GenAgvSchedulingTaskReqApiDto(String taskTyp, List<HikPositionCodePath> positionCodePath, String ctnrTyp,
			String ctnrCode) {
		super();
		this.taskTyp = taskTyp;
		this.positionCodePath = positionCodePath;
		this.ctnrTyp = ctnrTyp;
		this.ctnrCode = ctnrCode;
	}

	/**
	 * Sets all five values at once: task code, task type, route, container type and container
	 * code.
	 */
	public GenAgvSchedulingTaskReqApiDto(String taskCode, String taskTyp, List<HikPositionCodePath> positionCodePath,
			String ctnrTyp, String ctnrCode) {
		super();
		this.taskCode = taskCode;
		this.taskTyp = taskTyp;
		this.positionCodePath = positionCodePath;
		this.ctnrTyp = ctnrTyp;
		this.ctnrCode = ctnrCode;
	}

	public String getTaskTyp() {
		return taskTyp;
	}

	public void setTaskTyp(String taskTyp) {
		this.taskTyp = taskTyp;
	}

	public String getCtnrTyp() {
		return ctnrTyp;
	}

	public void setCtnrTyp(String ctnrTyp) {
		this.ctnrTyp = ctnrTyp;
	}

	public String getCtnrCode() {
		return ctnrCode;
	}

	public void setCtnrCode(String ctnrCode) {
		this.ctnrCode = ctnrCode;
	}

	public String getWbCode() {
		return wbCode;
	}

	public void setWbCode(String wbCode) {
		this.wbCode = wbCode;
	}

	public List<HikPositionCodePath> getPositionCodePath() {
		return positionCodePath;
	}

	public void setPositionCodePath(List<HikPositionCodePath> positionCodePath) {
		this.positionCodePath = positionCodePath;
	}

	public String getPodCode() {
		return podCode;
	}

	public void setPodCode(String podCode) {
		this.podCode = podCode;
	}

	public String getPodTyp() {
		return podTyp;
	}

	public void setPodTyp(String podTyp) {
		this.podTyp = podTyp;
	}

	public String getMaterialLot() {
		return materialLot;
	}

	public void setMaterialLot(String materialLot) {
		this.materialLot = materialLot;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getTaskCode() {
		return taskCode;
	}

	public void setTaskCode(String taskCode) {
		this.taskCode = taskCode;
	}

	public String getAgvCode() {
		return agvCode;
	}

	public void setAgvCode(String agvCode) {
		this.agvCode = agvCode;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getPositionSelStrategy() {
		return positionSelStrategy;
	}

	public void setPositionSelStrategy(String positionSelStrategy) {
		this.positionSelStrategy = positionSelStrategy;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
