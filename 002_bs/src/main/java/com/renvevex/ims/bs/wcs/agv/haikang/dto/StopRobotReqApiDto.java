/*
 * Request to stop or resume robots. It carries the list of robot codes and a count, along with the
 * inherited reqCode and reqTime that are set at construction.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.fa.web.annotation.NotEmpty;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 机器人停机/恢复
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class StopRobotReqApiDto extends HikCommonReqApiDto {

	private static final long serialVersionUID = StopRobotReqApiDto.class.getName().hashCode();

	@NotEmpty
	@JsonProperty(value = "robots")
	private List<String>	robots;			// 机器人编号列表

	/**
	 * robotCount is set independently of robots, and nothing here computes it from the list size.
	 * For three codes, the list and the count "3" are two separate assignments.
	 */
	@JsonProperty(value = "robotCount")
	private String			robotCount;		// 机器人数量

	public List<String> getRobots() {
		return robots;
	}

	public void setRobots(List<String> robots) {
		this.robots = robots;
	}

	public String getRobotCount() {
		return robotCount;
	}

	public void setRobotCount(String robotCount) {
		this.robotCount = robotCount;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}
