package com.renvevex.ims.fa.web.scheduler;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 功能：JOB实体类。
 *
 */
public class JobDto {

	/**
	 * Fields may stay null; every getter substitutes a default, so callers never receive null.
	 */
	private String code; // 任务编码
	private String name; // 任务名称
	private String status; // 状态
	private String cron; // 表达式
	private String implType; // 实现类型
	private String entrance;// 执行入口
	private String option; // 选项
	private String systemCode; // 系统代码
	private String nodeName;// 运行Job的节点名
	private String remark; // 备注

	/**
	 * 取得任务编码
	 * @return 任务编码
	 */
	public String getCode() {
		return this.code != null ? this.code : "";
	}
	/**
	 * 设置任务编码
	 * @param code 任务编码
	 */
	public void setCode(final String code) {
		this.code = code;
	}
	/**
	 * 取得任务名
	 * @return 任务名
	 */
	public String getName() {
		return this.name != null ? this.name : "";
	}
	/**
	 * 设置任务名
	 * @param name 任务名
	 */
	public void setName(final String name) {
		this.name = name;
	}
	/**
	 * 取得状态
	 * @return 状态(默认s)
	 */
	public String getStatus() {
		// An unset status reads as "s".
		return this.status != null ? this.status : "s";
	}
	/**
	 * 设置状态
	 * @param status 状态
	 */
	public void setStatus(final String status) {
		this.status = status;
	}

	/**
	 * 取得表达式
	 * @return 表达式
	 */
	public String getCron() {
		return this.cron != null ? this.cron : "";
	}
	/**
	 * 设置表达式
	 * @param cron 表达式
	 */
	public void setCron(final String cron) {
		this.cron = cron;
	}
	/**
	 * 取得实现类型
	 * @return 实现类型(bean,webapi，默认bean)
	 */
	public String getImplType() {
		// An unset type reads as "bean"; JobWrapper runs any value other than "webapi" as a bean.
		return this.implType != null ? this.implType : "bean";
	}
	/**
	 * 设置实现类型
	 * @param implType 实现类型(bean,webapi)
	 */
	public void setImplType(final String implType) {
		this.implType = implType;
	}
	/**
	 * 取得执行入口
	 * @return 执行入口(bean方式时为实现类的Bean名)
	 */
	public String getEntrance() {
		return this.entrance != null ? this.entrance : "";
	}
	/**
	 * 设置执行入口
	 * @param entrance 执行入口(bean方式时为实现类的Bean名)
	 */
	public void setEntrance(final String entrance) {
		this.entrance = entrance;
	}

	/**
	 * 取得参数选项
	 * @return 参数选项
	 */
	public String getOption() {
		return this.option != null ? this.option : "";
	}
	/**
	 * 设置参数选项
	 * @param option 参数选项
	 */
	public void setOption(final String option) {
		this.option = option;
	}

	/**
	 * 取得系统代码
	 * @return 系统代码
	 */
	public String getSystemCode() {
		return this.systemCode != null ? this.systemCode : "";
	}
	/**
	 * 设置系统代码
	 * @param systemCode 系统代码
	 */
	public void setSystemCode(final String systemCode) {
		this.systemCode = systemCode;
	}

	/**
	 * 取得JOB运行节点名
	 * @return JOB运行节点名
	 */
	public String getNodeName() {
		return this.nodeName != null ? this.nodeName : "";
	}
	/**
	 * 设置JOB运行节点名
	 * @param nodeName JOB运行节点名
	 */
	public void setNodeName(final String nodeName) {
		this.nodeName = nodeName;
	}

	/**
	 * 取得备注
	 * @return 备注
	 */
	public String getRemark() {
		return this.remark != null ? this.remark : "";
	}
	/**
	 * 设置备注
	 * @param remark 备注
	 */
	public void setRemark(final String remark) {
		this.remark = remark;
	}

	@Override
	public boolean equals(final Object otherObject) {
		if (this == otherObject) {
			return true;
		}
		if (otherObject == null || getClass() != otherObject.getClass()) {
			return false;
		}
		JobDto jobDto = (JobDto) otherObject;
		// Identity is the job code alone. The stored field is compared, not getCode(), so a null
		// code equals only another null code, even though getCode() returns "" for both.
		return Objects.equals(this.code, jobDto.code);
	}

	@Override
	public int hashCode() {
		// This must stay consistent with equals. ScheduledHelper keys its futures by JobWrapper,
		// whose hash is this one, so the code must not change while the job is scheduled.
		return Objects.hash(this.code);
	}

	@Override
	public String toString() {
		// The reflection output lists every field as stored, nulls included, not the getter
		// defaults.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
