/*
 * Holds one device model's seed data. The code and name are fixed at construction. The industry,
 * type and brand codes and the remark are optional. The preset and valid flags start as true. The
 * DTO also collects DevModelDriverDto links, appended through addDriver.
 */
package com.renvevex.ims.iot.util;

import java.util.ArrayList;
import java.util.Collection;

public class DevModelDto {

	// 型号编码
	private final String devModelCode;
	// 型号名称
	private final String devModelName;
	
	// 行业编码
	private String industryCode;
	// 分类编码
	private String devTypeCode;
	// 品牌编码
	private String devBrandCode;
	// 预置
	private boolean preset = true;
	// 有效
	private boolean valid = true;
	// 备注
	private String remark;
	
	// 中间型号驱动
	private final Collection<DevModelDriverDto> modelDrivers = new ArrayList<>(16);

	public DevModelDto(final String devModelCode, final String devModelName) {
		this.devModelCode = devModelCode;
		this.devModelName = devModelName;
	}
	
	public String getDevModelCode() {
		return devModelCode;
	}

	public String getDevModelName() {
		return devModelName;
	}
	
	public String getIndustryCode() {
		return industryCode;
	}

	public void setIndustryCode(final String industryCode) {
		this.industryCode = industryCode;
	}

	public String getDevTypeCode() {
		return devTypeCode;
	}

	public void setDevTypeCode(final String devTypeCode) {
		this.devTypeCode = devTypeCode;
	}

	public String getDevBrandCode() {
		return devBrandCode;
	}

	public void setDevBrandCode(final String devBrandCode) {
		this.devBrandCode = devBrandCode;
	}

	public boolean isPreset() {
		return preset;
	}

	public void setPreset(final boolean preset) {
		this.preset = preset;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(final boolean valid) {
		this.valid = valid;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(final String remark) {
		this.remark = remark;
	}

	/**
	 * Returns the internal list itself, not a copy, so anything a caller adds or removes changes
	 * this DTO.
	 */
	public Collection<DevModelDriverDto> getModelDrivers() {
		return modelDrivers;
	}
	
	/**
	 * Returns its argument so the caller can keep configuring the same driver after attaching it.
	 * Null and duplicates are not checked; the ArrayList keeps both and keeps insertion order.
	 */
	public DevModelDriverDto addDriver(final DevModelDriverDto devModelDriverDto) {
		modelDrivers.add(devModelDriverDto);
		return devModelDriverDto;
	}
	
}
