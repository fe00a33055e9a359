/*
 * Request body that lets a task continue, keyed by taskCode, the only @NotEmpty field. One
 * constructor sends only the task code; the other also supplies nextPositionCode, a
 * HikPositionCodePath object serialized as a nested JSON object that gives a custom next position.
 * The workstation, shelf, AGV and sequence fields are optional and, being null by default, are
 * omitted from the JSON unless set.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.fa.web.annotation.NotEmpty;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 继续任务
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ContinueTaskReqApiDto extends HikCommonReqApiDto {

	private static final long serialVersionUID = ContinueTaskReqApiDto.class.getName().hashCode();

	@JsonProperty(value = "wbCode")
	private String				wbCode;					// 工作台编码

	@JsonProperty(value = "podCode")
	private String				podCode;				// 货架编号

	@JsonProperty(value = "agvCode")
	private String				agvCode;				// agv(车)编号

	@NotEmpty
	@JsonProperty(value = "taskCode")
	private String				taskCode;				// 任务编号

	@JsonProperty(value = "taskSeq")
	private String				taskSeq;				// 任务序号

	/**
	 * Unlike the other fields this is an object, not a string; when null the whole
	 * nextPositionCode key is dropped, and its inner fields follow HikPositionCodePath's own
	 * mapping.
	 */
	@JsonProperty(value = "nextPositionCode")
	private HikPositionCodePath	nextPositionCode;		// 自定义下一个点位

	public ContinueTaskReqApiDto() {
		super();
	}

	public ContinueTaskReqApiDto(String taskCode) {
		super();
		this.taskCode = taskCode;
	}

	/**
	 * Use this overload when the next stop must be given; the single-argument one leaves
	 * nextPositionCode null.
	 */
	public ContinueTaskReqApiDto(String taskCode, HikPositionCodePath nextPositionCode) {
		super();
		this.taskCode = taskCode;
		this.nextPositionCode = nextPositionCode;
	}

	public String getWbCode() {
		return wbCode;
	}

	public void setWbCode(String wbCode) {
		this.wbCode = wbCode;
	}

	public String getPodCode() {
		return podCode;
	}

	public void setPodCode(String podCode) {
		this.podCode = podCode;
	}

	public String getAgvCode() {
		return agvCode;
	}

	public void setAgvCode(String agvCode) {
		this.agvCode = agvCode;
	}

	public String getTaskCode() {
		return taskCode;
	}

	public void setTaskCode(String taskCode) {
		this.taskCode = taskCode;
	}

	public String getTaskSeq() {
		return taskSeq;
	}

	public void setTaskSeq(String taskSeq) {
		this.taskSeq = taskSeq;
	}

	public HikPositionCodePath getNextPositionCode() {
		return nextPositionCode;
	}

	public void setNextPositionCode(HikPositionCodePath nextPositionCode) {
		this.nextPositionCode = nextPositionCode;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}
