/*
 * Builds INSERT_OR_UPDATE header rows for bs_lb_field_rel_hd, keyed by lb_field_type_code. It
 * derives a name key from the code and, when a type name is given, registers that name as a "c"
 * message on messageDml. getArrayDml returns messageDml as the only companion Dml.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

import org.apache.commons.lang3.StringUtils;

/**
 * 区域对照表单据头
 *
 */
public class BaseBsLbFieldRelHdDml extends Dml implements AdditionalDml {

    /**
     * 字段类别名描述KEY
     */
    public static final String LB_FIELD_TYPE_NAME_KEY = "lb_field_type_name_key.";

    /**
     * messageDml
     */
    private BaseImsMessageDml messageDml = new BaseImsMessageDml();

    /**
     * 构造函数 创建对象
     */
    public BaseBsLbFieldRelHdDml() {
        super("bs_lb_field_rel_hd");
        setKeyColumns("lb_field_type_code");
    }

    /**
     * 添加字段类型
     *
     * @param lbFieldTypeCode 字段类型代码
     * @param lbFieldTypName  字段类型描述
     * @param lbFieldCls      字段类别
     */
    public ScriptParams add(final String lbFieldTypeCode, final String lbFieldTypName, final int lbFieldCls) {
        //添加区域对照表单据头
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("lb_field_type_code", lbFieldTypeCode);
        // Example: code "T1" gives "lb_field_type_name_key.T1". The key is set even when
        // lbFieldTypName is empty, in which case this call adds no message for it.
        dataRow.setString("lb_field_type_name_key", LB_FIELD_TYPE_NAME_KEY + lbFieldTypeCode);
        dataRow.setInt("lb_field_cls", lbFieldCls);

        //添加字段类型名称
        if (StringUtils.isNotEmpty(lbFieldTypName)) {
            ScriptParams nameRow = messageDml.add(LB_FIELD_TYPE_NAME_KEY + lbFieldTypeCode, lbFieldTypName);
            nameRow.setString("msg_type", "c");
        }

        // 执行添加/更新操作
        add(dataRow);

        // Returns the row that was passed to add rather than add's return value.
        return dataRow;
    }

    /**
     * 返回其他的数据
     *
     * @return Dml
     */
    public Dml[] getArrayDml() {
        return new Dml[]{messageDml};
    }
}
