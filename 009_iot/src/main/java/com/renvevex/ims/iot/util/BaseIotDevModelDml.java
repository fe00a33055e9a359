/*
 * Builds seed rows for iot_dev_model, keyed by dev_model_code, along with child rows for
 * iot_dev_model_driver. add(ScriptParams) moves the model name into a message row and fills in
 * is_valid and is_preset when absent. The DevModelDto overload copies the DTO into a parent row
 * and queues one child row per model driver. It then sends the parent through add(ScriptParams).
 * getArrayDml exposes both the message Dml and the child Dml.
 */
package com.renvevex.ims.iot.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

/**
 * 设备型号 <br>
 */
public class BaseIotDevModelDml extends Dml implements AdditionalDml {

    /**
     * 设备型号名称KEY前缀
     */
    public static final String DEV_MODEL_NAME_KEY_PREFIX = "dev_model_name_key.";
    /**
     * 国际化资源处理Dml
     */
    private BaseImsMessageDml messageDml = new BaseImsMessageDml();

    /**
     * 设备型号规格驱动Dml
     */
    private Dml modelDriverDml;

    /**
     * 构造函数
     */
    public BaseIotDevModelDml() {
        super("iot_dev_model");
        setKeyColumns(new String[] {"dev_model_code"});
        // The child Dml uses the pair of model code and driver code as its key, so one model can
        // list many drivers, with one row per pair.
        this.modelDriverDml = new Dml("iot_dev_model_driver");
        this.modelDriverDml.setKeyColumns(new String[] {"dev_model_code", "dev_driver_code"});
    }

    /**
     * 重写add方法，进一步处理数据的国际化
     * 
     * @param dataRow
     *            数据记录
     * @return 参数信息
     */
    @Override
    public ScriptParams add(final ScriptParams dataRow) {

        // 进行国际化的转换
        if (dataRow.existsAndNotEmpty("dev_model_name")) {
            // 设备型号编码名称国际化键。添加一个name_key
            dataRow.setString("dev_model_name_key", DEV_MODEL_NAME_KEY_PREFIX + dataRow.getString("dev_model_code"));

            // 处理对应的国际化
            ScriptParams row = messageDml.add(dataRow.getString("dev_model_name_key"), dataRow.getString("dev_model_name"));
            // The message row for the model name is marked with msg_type "c".
            row.setString("msg_type", "c");
        }

        // 根据数据维护结构不需要的字段
        dataRow.remove("dev_model_name");

        // Rows from the DTO overload already carry both flags, so these defaults matter only for
        // rows added directly.
        if (dataRow.notExists("is_valid")) {
            dataRow.setString("is_valid", "y");
        }

        if (dataRow.notExists("is_preset")) {
            dataRow.setString("is_preset", "y");
        }

        // dev_model_name has been removed, so the model row holds dev_model_name_key instead of
        // the name.
        return super.add(dataRow);
    }

    /**
     * 添加记录，注意：此方法外面不处理国际化
     * 
     * @param devModelDto
     *            设备型号对象
     */
    protected void add(final DevModelDto devModelDto) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);

        dataRow.setString("dev_model_code", devModelDto.getDevModelCode());
        dataRow.setString("dev_model_name", devModelDto.getDevModelName());
        dataRow.setString("industry_code", devModelDto.getIndustryCode());
        dataRow.setString("dev_type_code", devModelDto.getDevTypeCode());
        dataRow.setString("dev_brand_code", devModelDto.getDevBrandCode());
        // The DTO booleans are mapped to "y" or "n" here. Because both flags are present,
        // add(ScriptParams) keeps them.
        dataRow.setString("is_preset", devModelDto.isPreset() ? "y" : "n");
        dataRow.setString("is_valid", devModelDto.isValid() ? "y" : "n");
        dataRow.setString("remark", devModelDto.getRemark());
        // 添加子表信息(规格)
        for (DevModelDriverDto driverDto : devModelDto.getModelDrivers()) {
            // Each child row repeats the parent's model code, so the children stay linked to this
            // model.
            ScriptParams driver = new ScriptParams(ScriptType.INSERT);
            driver.setString("dev_model_code", devModelDto.getDevModelCode());
            driver.setString("dev_driver_code", driverDto.getDevDriverCode());
            driver.setString("dev_sub_model_name", driverDto.getDevSubModelName());
            driver.setString("is_preset", driverDto.isPreset() ? "y" : "n");
            driver.setString("is_valid", driverDto.isValid() ? "y" : "n");
            driver.setString("remark", driverDto.getRemark());
            // Child rows are queued on their own Dml before the parent row is added.
            this.modelDriverDml.add(driver);
        }

        // The ScriptParams returned by add is discarded, since this overload returns nothing.
        this.add(dataRow);
    }

    public Dml[] getArrayDml() {
        // The message Dml comes first in the array, followed by the model-driver Dml.
        return new Dml[] {messageDml, modelDriverDml};
    }
}
