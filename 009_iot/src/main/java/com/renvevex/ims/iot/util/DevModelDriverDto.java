/*
 * Holds one driver entry of a device model: a driver code and a sub model name, both fixed by the
 * constructor. preset and valid are constant true for every instance. The class has getters only.
 */
package com.renvevex.ims.iot.util;

/**
 * One driver of a device model (row of iot_dev_model_driver). Driver code and sub model name are
 * fixed when it is built.
 */
public class DevModelDriverDto {

	// 驱动编码
	private final String devDriverCode;
	// 子型号名称
	private final String devSubModelName;

	// 预置
	private final boolean preset = true;
	// 有效
	private final boolean valid = true;
	// 备注
	private String remark;

	/**
	 * Both values are stored as given, with no checks.
	 */
	public DevModelDriverDto(final String devDriverCode, final String devSubModelName) {
		this.devDriverCode = devDriverCode;
		this.devSubModelName = devSubModelName;
	}

	public String getDevDriverCode() {
		return devDriverCode;
	}

	public String getDevSubModelName() {
		return devSubModelName;
	}

	public boolean isPreset() {
		return preset;
	}

	public boolean isValid() {
		return valid;
	}

	public String getRemark() {
		return remark;
	}

}
