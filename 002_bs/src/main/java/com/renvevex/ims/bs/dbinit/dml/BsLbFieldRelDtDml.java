/*
 * Seeds bs_lb_field_rel_dt with the field lists of two field types: 22 fields for bs_label_rule_hd
 * and 33 for bs_id_qrcode, matching the two headers in BsLbFieldRelHdDml. Each call to the
 * six-argument add builds one INSERT_OR_UPDATE detail row. When a caption is given, the same call
 * also adds a message row to a separate BaseImsMessageDml, which getArrayDml exposes through the
 * AdditionalDml interface.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

import org.apache.commons.lang3.StringUtils;

/**
 * 标签字段关系表体
 *
 */

@DbMetaData
public class BsLbFieldRelDtDml extends Dml implements AdditionalDml {

    /**
     * messageDml is declared below the constructor. Java runs field initializers right after
     * super(...) returns and before the rest of the constructor body, so messageDml is already set
     * when the add calls here use it.
     */
    public BsLbFieldRelDtDml() {
        super("bs_lb_field_rel_dt");

        // The key pairs the type code with the numeric key, so a number only has to be unique
        // within one type. Both lists here run from 1 upward without gaps.
        setKeyColumns(new String[]{"lb_field_type_code", "lb_field_rel_key"});

        // 标签规则
        add("bs_label_rule_hd", 1, "mtrl_code", "mtrl_code", "物料编码", "y");
        // These numbers are the ones BsLableRuleHdDml writes into rule_data and rule_sort, so
        // changing one here changes which field those rules refer to.
        add("bs_label_rule_hd", 2, "sup_code", "sup_code", "供应商编码", "y");
        add("bs_label_rule_hd", 3, "cust_code", "cust_code", "客户编码", "y");
        add("bs_label_rule_hd", 4, "cust_mtrl_code", "cust_mtrl_code", "客户物料编码", "y");
        add("bs_label_rule_hd", 5, "cust_mtrlver", "cust_mtrlver", "客户物料版本号", "y");
        add("bs_label_rule_hd", 6, "cust_bd", "cust_bd", "客户bd码", "y");
        add("bs_label_rule_hd", 7, "country_code", "country_code", "国家编码", "y");
        add("bs_label_rule_hd", 8, "org_code", "org_code", "组织编码", "y");
        // Keys 9 to 15 are date patterns with an empty caption, so add creates only the detail row
        // for them and no message row.
        add("bs_label_rule_hd", 9, "yyyy", "yyyy", "", "y");
        add("bs_label_rule_hd", 10, "yy", "yy", "", "y");
        add("bs_label_rule_hd", 11, "MM", "MM", "", "y");
        add("bs_label_rule_hd", 12, "M", "M", "", "y");
        add("bs_label_rule_hd", 13, "ww", "ww", "", "y");
        add("bs_label_rule_hd", 14, "dd", "dd", "", "y");
        add("bs_label_rule_hd", 15, "d", "d", "", "y");
        add("bs_label_rule_hd", 16, "sup_mtrl_code", "sup_mtrl_code", "供应商物料编码", "y");
        add("bs_label_rule_hd", 17, "dmd_code", "dmd_code", "设备型号", "y");
        add("bs_label_rule_hd", 18, "mmd_code", "mmd_code", "工装型号", "y");
        add("bs_label_rule_hd", 19, "smd_code", "smd_code", "备件型号", "y");
        add("bs_label_rule_hd", 20, "mf_dev_sn", "mf_dev_sn", "出厂序列号", "y");
        add("bs_label_rule_hd", 21, "po_code", "po_code", "采购单编码", "y");
        add("bs_label_rule_hd", 22, "cont_md_code", "cont_md_code", "盛具型号编码", "y");

        // 标签二维码解析规则
        add("bs_id_qrcode", 1, "lpn", "lpn", "LPN", "y");
        // Some bs_id_qrcode fields reuse a rule field's name under another number, for example
        // mtrl_code is 2 here but 1 above. The type-prefixed message keys bs_id_qrcode.mtrl_code
        // and bs_label_rule_hd.mtrl_code keep them apart.
        add("bs_id_qrcode", 2, "mtrl_code", "mtrl_code", "物料编码", "y");
        add("bs_id_qrcode", 3, "mtrl_desc", "mtrl_desc", "物料规格", "y");
        add("bs_id_qrcode", 4, "sup_code", "sup_code", "供应商编码", "y");
        add("bs_id_qrcode", 5, "sup_mtrl_code", "sup_mtrl_code", "供应商物料编码", "y");
        add("bs_id_qrcode", 6, "cust_code", "cust_code", "客户编码", "y");
        add("bs_id_qrcode", 7, "cust_mtrl_code", "cust_mtrl_code", "客户物料编码", "y");
        add("bs_id_qrcode", 8, "dc", "dc", "D/C", "y");
        add("bs_id_qrcode", 9, "mf_date", "mf_date", "生产日期", "y");
        add("bs_id_qrcode", 10, "lotno", "lotno", "生产批次", "y");
        add("bs_id_qrcode", 11, "unit", "unit", "单位", "y");
        add("bs_id_qrcode", 12, "pack_qty", "pack_qty", "最小包装数", "y");
        add("bs_id_qrcode", 13, "mtrl_name", "mtrl_name", "产品名称", "y");
        add("bs_id_qrcode", 14, "po_code", "po_code", "采购单编码", "y");
        add("bs_id_qrcode", 15, "is_led", "is_led", "LED物料", "y");
        add("bs_id_qrcode", 16, "sku_code", "sku_code", "SKU编码", "y");
        add("bs_id_qrcode", 17, "is_msd", "is_msd", "湿敏物料", "y");
        add("bs_id_qrcode", 18, "msd_lv_code", "msd_lv_code", "级别编码", "y");
        add("bs_id_qrcode", 19, "msd_si_code", "msd_si_code", "尺寸编码", "y");
        add("bs_id_qrcode", 20, "qty", "qty", "数量", "y");
        add("bs_id_qrcode", 21, "mf_code", "mf_code", "制造商编码", "y");
        add("bs_id_qrcode", 22, "mf_mtrl_code", "mf_mtrl_code", "制造商物料编码", "y");
        add("bs_id_qrcode", 23, "is_urgent", "is_urgent", "加急", "y");
        add("bs_id_qrcode", 24, "is_sts", "is_sts", "免检", "y");
        add("bs_id_qrcode", 25, "erp_lotno", "erp_lotno", "ERP批次", "y");
        add("bs_id_qrcode", 26, "extend1", "extend1", "扩展字段1", "y");
        add("bs_id_qrcode", 27, "extend2", "extend2", "扩展字段2", "y");
        add("bs_id_qrcode", 28, "extend3", "extend3", "扩展字段3", "y");
        add("bs_id_qrcode", 29, "ext_lpn", "ext_lpn", "外层LPN", "y");
        add("bs_id_qrcode", 30, "heat_code", "heat_code", "热处理炉号", "y");
        add("bs_id_qrcode", 31, "heat_lotno", "heat_lotno", "热处理批次", "y");
        add("bs_id_qrcode", 32, "cast_no", "cast_no", "铸造炉号", "y");
        add("bs_id_qrcode", 33, "frgd_lotno", "frgd_lotno", "锻造批号", "y");
    }

    // 多语言记录Dml
    private BaseImsMessageDml messageDml = new BaseImsMessageDml();

    /**
     * @param fieldMsgValue 为空(null/空字符串)时不创建多语言记录
     * @return 表体记录
     */
    public ScriptParams add(String lbFieldTypeCode, int lbFieldRelKey, String fieldName, String fieldMsgKey, String fieldMsgValue, String isFix) {

        // 表体
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);

        // 字段多语言编码 = 类型编码.字段多语言编码
        fieldMsgKey = lbFieldTypeCode + "." + fieldMsgKey;

        // fieldMsgKey has already been rewritten with the type prefix, so a call with
        // "bs_id_qrcode" and "lpn" stores bs_id_qrcode.lpn both here and as the message key below.
        dataRow.setString("lb_field_type_code", lbFieldTypeCode);
        dataRow.setInt("lb_field_rel_key", lbFieldRelKey);
        dataRow.setString("field_name", fieldName);
        dataRow.setString("field_msg_key", fieldMsgKey);
        dataRow.setString("is_fix", isFix);

        // With a single ScriptParams argument, this call resolves to the inherited Dml.add and not
        // to this six-argument overload.
        add(dataRow);

        // 如果fieldMsgValue不为空(null/空字符串)创建多语言记录
        if (StringUtils.isNotEmpty(fieldMsgValue)) {
            // The message row uses the same prefixed fieldMsgKey as the detail row. msg_type is
            // set on the row that messageDml.add returns.
            ScriptParams nameRow = messageDml.add(fieldMsgKey, fieldMsgValue);
            nameRow.setString("msg_type", "c");
        }

        return dataRow;
    }

    /**
     * 获取其他的Dml类
     */
    @Override
    public Dml[] getArrayDml() {
        // Returns the message Dml that every add call has filled since construction.
        return new Dml[]{messageDml};
    }
}
