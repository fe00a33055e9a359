/*
 * Builds seed rows for iot_dev_cmd_temp, keyed by dev_cmd_temp_code. Template names become message
 * rows, and the row keeps only a derived name key. The row-based add fills in is_valid, is_preset
 * and an empty JSON body when they are missing. The four-argument add writes its message row
 * itself, attaches a delayed text loader as the template body, and then calls the row-based add.
 * getArrayDml exposes the message Dml that holds the name entries.
 */
package com.renvevex.ims.iot.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.impl.TextResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

import org.apache.commons.lang3.StringUtils;

/**
 * 设备指令模板 <br>
 */
public class BaseIotDevCmdTempDml extends Dml implements AdditionalDml {

    /**
     * 设备指令模板名KEY前缀
     */
    public static final String DEV_CMD_TEMP_NAME_KEY_PREFIX = "dev_cmd_temp_name_key.";
    /**
     * 国际化资源处理Dml
     */
    private BaseImsMessageDml messageDml = new BaseImsMessageDml();

    /**
     * 构造函数
     */
    public BaseIotDevCmdTempDml() {
        super("iot_dev_cmd_temp");
        setKeyColumns(new String[] {"dev_cmd_temp_code"});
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
        if (dataRow.existsAndNotEmpty("dev_cmd_temp_name")) {
            // 设备指令模板名称国际化键。添加一个name_key
            dataRow.setString("dev_cmd_temp_name_key", DEV_CMD_TEMP_NAME_KEY_PREFIX + dataRow.getString("dev_cmd_temp_code"));

            // 处理对应的国际化
            ScriptParams row = messageDml.add(dataRow.getString("dev_cmd_temp_name_key"), dataRow.getString("dev_cmd_temp_name"));
            // The message row created for the name is marked with msg_type "c".
            row.setString("msg_type", "c");
        }

        // 根据数据维护结构不需要的字段
        dataRow.remove("dev_cmd_temp_name");

        if (dataRow.notExists("is_valid")) {
            dataRow.setString("is_valid", "y");
        }

        if (dataRow.notExists("is_preset")) {
            dataRow.setString("is_preset", "y");
        }

        // Unlike the flags, the body is filled when it is absent or empty, and it gets the literal
        // "{}".
        if (dataRow.notExistsOrIsEmpty("dev_temp_body")) {
            dataRow.setString("dev_temp_body", "{}");
        }

        // dev_cmd_temp_name was removed above, so the table row carries only the name key.
        return super.add(dataRow);
    }

    /**
     * 添加记录，注意：此方法外面不处理国际化
     *
     * @param devCmdTempCode
     *            设备指令模板编码
     * @param devCmdTempName
     *            设备指令模板名称
     * @param devTypeCode
     *            设备类型编码
     * @param fileClassPathName
     *            文件对应的资源
     * @return 脚本参数
     */
    protected ScriptParams add(final String devCmdTempCode, final String devCmdTempName, final String devTypeCode,
            final String fileClassPathName) {
        // This path never sets dev_cmd_temp_name, so the name branch in add(ScriptParams) is
        // skipped and the name is not written twice.
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
        // 存在模板名称时，生成名称国际化键
        if (StringUtils.isNotEmpty(devCmdTempName)) {
            // For template code "t1" the key becomes "dev_cmd_temp_name_key.t1"; an empty name
            // leaves the row without a name key.
            dataRow.setString("dev_cmd_temp_name_key", DEV_CMD_TEMP_NAME_KEY_PREFIX + devCmdTempCode);

            // 处理对应的国际化
            ScriptParams row = messageDml.add(dataRow.getString("dev_cmd_temp_name_key"), devCmdTempName);
            row.setString("msg_type", "c");
        }

        dataRow.remove("dev_cmd_temp_name");
        dataRow.setString("dev_cmd_temp_code", devCmdTempCode);
        dataRow.setString("dev_type_code", devTypeCode);
        // The body is stored as a loader object built from the resource path, not as a string.
        dataRow.setObject("dev_temp_body", new TextResourceDelayLoaderImpl(fileClassPathName));

        // The flags are set explicitly, so the defaults in add(ScriptParams) do not change them.
        dataRow.setString("is_preset", "y");
        dataRow.setString("is_valid", "y");

        // The row is finished by the overridden add, which returns the result of the base Dml's
        // add.
        return add(dataRow);
    }

    public Dml[] getArrayDml() {
        // Only the message Dml is returned as a companion, because this class fills no other side
        // tables.
        return new Dml[] {messageDml};
    }
}
