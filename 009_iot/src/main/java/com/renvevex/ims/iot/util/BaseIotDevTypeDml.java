/*
 * Builds seed rows for iot_dev_type, keyed by dev_type_code. Each row's display name is moved into
 * a message row under "dev_type_name_key." plus the type code. Missing is_valid and is_preset
 * fields become "y", and the row then goes to the base Dml. The three-argument add builds an
 * insert row and sends it through the same path. getArrayDml exposes the message Dml that holds
 * the names.
 */
package com.renvevex.ims.iot.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

/**
 * 设备类型 <br>
 */
public class BaseIotDevTypeDml extends Dml implements AdditionalDml {

    /**
     * 设备类型名称KEY前缀
     */
    public static final String DEV_TYPE_NAME_KEY_PREFIX = "dev_type_name_key.";
    /**
     * 国际化资源处理Dml
     */
    private BaseImsMessageDml messageDml = new BaseImsMessageDml();

    /**
     * 构造函数
     */
    public BaseIotDevTypeDml() {
        super("iot_dev_type");
        // The type code is both the key column and the suffix of the name key, so type "t1" gets
        // "dev_type_name_key.t1".
        setKeyColumns(new String[] {"dev_type_code"});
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
        if (dataRow.existsAndNotEmpty("dev_type_name")) {
            // 设备类型编码名称国际化键。添加一个name_key
            dataRow.setString("dev_type_name_key", DEV_TYPE_NAME_KEY_PREFIX + dataRow.getString("dev_type_code"));

            // 处理对应的国际化
            ScriptParams row = messageDml.add(dataRow.getString("dev_type_name_key"), dataRow.getString("dev_type_name"));
            // The message row returned for the name is marked with msg_type "c".
            row.setString("msg_type", "c");
        }

        // 根据数据维护结构不需要的字段
        dataRow.remove("dev_type_name");

        // The defaults fill a field only when it is missing; values the caller supplied stay as
        // they are.
        if (dataRow.notExists("is_valid")) {
            dataRow.setString("is_valid", "y");
        }

        if (dataRow.notExists("is_preset")) {
            dataRow.setString("is_preset", "y");
        }

        // dev_type_name has already been removed, so only dev_type_name_key reaches the type row.
        return super.add(dataRow);
    }

    /**
     * 添加记录，注意：此方法外面不处理国际化
     * 
     * @param devTypeCode
     *            设备类型编码
     * @param devTypeName
     *            设备类型名称（国际化）
     * @param remark
     *            备注
     * @return 脚本参数信息
     */
    protected ScriptParams add(final String devTypeCode, final String devTypeName, final String remark) {
        // The name is put on the row so that add(ScriptParams) can turn it into a message row and
        // then remove it.
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("dev_type_code", devTypeCode);
        dataRow.setString("dev_type_name", devTypeName);
        dataRow.setString("is_preset", "y");
        dataRow.setString("is_valid", "y");
        dataRow.setString("remark", remark);
        return add(dataRow);
    }

    public Dml[] getArrayDml() {
        // Each call returns a new array holding the same message Dml.
        return new Dml[] {messageDml};
    }
}
