/*
 * Seeds bs_label_rule_hd with eight preset coding rules. Each is an INSERT row keyed by
 * label_rule_code and holds a prefix, a label type, sequence settings and two comma-separated key
 * lists. The numbers in rule_data and rule_sort are lb_field_rel_key values of the
 * bs_label_rule_hd field type in BsLbFieldRelDtDml, so renumbering a field there changes the
 * meaning of every list here. In every row below, each key in rule_data also appears in rule_sort.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.DbMetaContext;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

/**
 * 标签规则
 *
 */
@DbMetaData(priority = 1)
public class BsLableRuleHdDml extends Dml {

    public BsLableRuleHdDml(final DbMetaContext dbMetaContext) {
        super("bs_label_rule_hd", dbMetaContext);

        // Every label_rule_code below is distinct, so a new rule needs a new code.
        setKeyColumns(new String[]{"label_rule_code"});

        ScriptParams dataRow = null;

        // 序列LPN编码规则
        dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("label_rule_code", "LPN_RULE");
        dataRow.setString("label_rule_name", "序列LPN编码规则");
        dataRow.setInt("label_type", 1); // LPN
        dataRow.setString("prefix", "LPN");
        dataRow.setInt("sn_code", 1);
        dataRow.setInt("sn_size", 5);
        // Read through BsLbFieldRelDtDml, the keys 1,2,9,11,14 name mtrl_code, sup_code, yyyy, MM
        // and dd.
        dataRow.setString("rule_data", "1,2,9,11,14");
        // rule_sort is a longer list drawn from the same key numbers: here 3 is cust_code, 7 is
        // country_code and 8 is org_code, followed by every date key from 9 to 15.
        dataRow.setString("rule_sort", "1,2,3,7,8,9,10,11,12,13,14,15");
        dataRow.setString("is_preset", "y");
        dataRow.setString("is_valid", "y");
        add(dataRow);

        // 容器LPN编码规则
        dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("label_rule_code", "BOX_RULE");
        dataRow.setString("label_rule_name", "容器LPN编码规则");
        dataRow.setInt("label_type", 2); // BOX
        dataRow.setString("prefix", "BOX");
        dataRow.setInt("sn_code", 1);
        dataRow.setInt("sn_size", 5);
        dataRow.setString("rule_data", "9,11,14"); // yyyy,MM,dd
        dataRow.setString("rule_sort", "8,9,10,11,12,13,14,15");
        dataRow.setString("is_preset", "y");
        dataRow.setString("is_valid", "y");
        add(dataRow);

        // 客退序列LPN编码规则
        dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("label_rule_code", "LPN_RMA_RULE");
        dataRow.setString("label_rule_name", "客退序列LPN编码规则");
        dataRow.setInt("label_type", 3); // RMA
        dataRow.setString("prefix", "RMA");
        dataRow.setInt("sn_code", 1);
        dataRow.setInt("sn_size", 5);
        // For returns, key 3 (cust_code) takes the place of key 2 (sup_code), which the LPN rule
        // uses.
        dataRow.setString("rule_data", "1,3,9,11,14");
        dataRow.setString("rule_sort", "1,3,4,5,6,8,9,10,11,12,13,14,15");
        dataRow.setString("is_preset", "y");
        dataRow.setString("is_valid", "y");
        add(dataRow);

        // 物料批次编码规则
        dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("label_rule_code", "MTRL_LOTNO_RULE");
        dataRow.setString("label_rule_name", "物料批次编码规则");
        dataRow.setInt("label_type", 4); // LOTNO
        dataRow.setString("prefix", "LOTNO");
        dataRow.setInt("sn_code", 1);
        dataRow.setInt("sn_size", 5);
        dataRow.setString("rule_data", "1,2,9,11,14");
        // Key 16 is sup_mtrl_code, placed right after mtrl_code and sup_code in this list.
        dataRow.setString("rule_sort", "1,2,16,3,7,8,9,10,11,12,13,14,15");
        dataRow.setString("is_preset", "y");
        dataRow.setString("is_valid", "y");
        add(dataRow);
        // 设备编码规则
        dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("label_rule_code", "DEV_CODE_RULE");
        dataRow.setString("label_rule_name", "设备编码规则");
        dataRow.setInt("label_type", 6);
        dataRow.setString("prefix", "D");
        dataRow.setInt("sn_code", 1);
        dataRow.setInt("sn_size", 5);
        // Key 17 is dmd_code. The device, tooling and spare-part rules differ only in this first
        // key (17, 18, 19) and in their codes, names, prefixes and label types.
        dataRow.setString("rule_data", "17,9,11,14");
        // In the bs_label_rule_hd field list, 8 is org_code, 20 is mf_dev_sn and 21 is po_code.
        dataRow.setString("rule_sort", "8,17,20,21,9,10,11,12,13,14,15");
        dataRow.setString("is_preset", "y");
        dataRow.setString("is_valid", "y");
        add(dataRow);

        // 工装编码规则
        dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("label_rule_code", "MTOOL_CODE_RULE");
        dataRow.setString("label_rule_name", "工装编码规则");
        dataRow.setInt("label_type", 7);
        dataRow.setString("prefix", "M");
        dataRow.setInt("sn_code", 1);
        dataRow.setInt("sn_size", 5);
        dataRow.setString("rule_data", "18,9,11,14");
        dataRow.setString("rule_sort", "8,18,20,21,9,10,11,12,13,14,15");
        dataRow.setString("is_preset", "y");
        dataRow.setString("is_valid", "y");
        add(dataRow);

        // 备件编码规则
        dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("label_rule_code", "SPARE_CODE_RULE");
        dataRow.setString("label_rule_name", "备件编码规则");
        dataRow.setInt("label_type", 8);
        dataRow.setString("prefix", "S");
        dataRow.setInt("sn_code", 1);
        dataRow.setInt("sn_size", 5);
        dataRow.setString("rule_data", "19,9,11,14");
        dataRow.setString("rule_sort", "8,19,20,21,9,10,11,12,13,14,15");
        dataRow.setString("is_preset", "y");
        dataRow.setString("is_valid", "y");
        add(dataRow);

        // 盛具编码规则
        dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("label_rule_code", "CONT_CODE_RULE");
        dataRow.setString("label_rule_name", "盛具编码规则");
        dataRow.setInt("label_type", 10);
        // This rule uses prefix S, the same prefix as SPARE_CODE_RULE above.
        dataRow.setString("prefix", "S");
        dataRow.setInt("sn_code", 1);
        dataRow.setInt("sn_size", 5);
        dataRow.setString("rule_data", "22,9,11,14");
        // Key 22 is cont_md_code. Unlike the three rules above, this list has no key 20.
        dataRow.setString("rule_sort", "8,22,21,9,10,11,12,13,14,15");
        dataRow.setString("is_preset", "y");
        dataRow.setString("is_valid", "y");
        add(dataRow);
    }
}
