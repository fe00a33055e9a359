/*
 * Mutable bean for an organization's code, name, type and remark, exposed through OrgDto. Every
 * getter maps null to an empty string, so callers need no null checks.
 */
package com.renvevex.ims.fa.web.impl;

import com.renvevex.ims.fa.web.util.OrgDto;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class OrgDtoImpl implements OrgDto {

	private String orgCode;
	private String orgName;
	private String orgType;
	private String remark;

	@Override
	public String getOrgCode() {
		return orgCode != null ? orgCode : "";
	}

	@Override
	public String getOrgName() {
		return orgName != null ? orgName : "";
	}

	@Override
	public String getOrgType() {
		return orgType != null ? orgType : "";
	}

	@Override
	public String getRemark() {
		return remark != null ? remark : "";
	}

	public void setOrgCode(final String orgCode) {
		this.orgCode = orgCode;
	}

	public void setOrgName(final String orgName) {
		this.orgName = orgName;
	}

	public void setOrgType(final String orgType) {
		this.orgType = orgType;
	}

	public void setRemark(final String remark) {
		this.remark = remark;
	}

	@Override
	public String toString() {
		// The reflective dump shows raw fields, so unset values appear as null even though the
		// getters return "".
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}
