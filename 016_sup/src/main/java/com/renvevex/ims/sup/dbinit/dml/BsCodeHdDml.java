/*
 * Seeds three document-number rules for the supplier module: purchase orders, shipping notes and
 * appointments. The constructor queues each rule as an insert script through the inherited add
 * method. All three rules share the same settings: an sn_bit of 6, type values of 1, and the
 * segment order prefix, org code, YYMMDD date and sequence.
 */
package com.renvevex.ims.sup.dbinit.dml;

import com.renvevex.ims.bs.util.BaseBsCodeHdDml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.core.util.CoreUtils;

/**
 * fa_bs_codehd初始化数据
 *
 */
@DbMetaData
public class BsCodeHdDml extends BaseBsCodeHdDml {

    /**
     * 构造函数
     */
    public BsCodeHdDml() {
        // One variable is reused, but each rule gets a fresh ScriptParams before it is filled and
        // added, so no row overwrites an earlier one.
        ScriptParams dataRow = null;

        //供应商 - 采购订单单据编码
        dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("dn_rule_code", "SUP_PO_CODE");
        dataRow.setString("dn_rule_name", "SUP采购订单单据编码");
        dataRow.setString("prefix", "SPO");
        dataRow.setInt("sn_bit", 6);
        dataRow.setInt("sn_bit_type", 1);
        dataRow.setInt("date_bit_type", 1);
        // The segment order is stored as JSON text built from the four-name array by the shared
        // helper.
        dataRow.setString("rule_data", CoreUtils.objectToJson(new String[]{"prefix", "org_code", "YYMMDD", "seq"}));
        this.add(dataRow);

        //供应商 - 供应商发货单编码
        dataRow = new ScriptParams(ScriptType.INSERT);
        // Only the code, name and prefix change from the purchase-order rule. The numeric settings
        // and segment order repeat it exactly.
        dataRow.setString("dn_rule_code", "SUP_ASN_CODE");
        dataRow.setString("dn_rule_name", "SUP供应商发货单编码");
        dataRow.setString("prefix", "ASN");
        dataRow.setInt("sn_bit", 6);
        dataRow.setInt("sn_bit_type", 1);
        dataRow.setInt("date_bit_type", 1);
        dataRow.setString("rule_data", CoreUtils.objectToJson(new String[]{"prefix", "org_code", "YYMMDD", "seq"}));
        this.add(dataRow);

        //供应商 - 供应商预约单编码
        dataRow = new ScriptParams(ScriptType.INSERT);
        // A new rule would repeat this block with its own code, name and prefix and end with add.
        dataRow.setString("dn_rule_code", "SUP_RES_CODE");
        dataRow.setString("dn_rule_name", "SUP供应商预约单编码");
        dataRow.setString("prefix", "RES");
        dataRow.setInt("sn_bit", 6);
        dataRow.setInt("sn_bit_type", 1);
        dataRow.setInt("date_bit_type", 1);
        dataRow.setString("rule_data", CoreUtils.objectToJson(new String[]{"prefix", "org_code", "YYMMDD", "seq"}));
        this.add(dataRow);
    }
}
