/*
 * Seeds the document-numbering rule header MAS_RCV_CODE by building one INSERT ScriptParams in the
 * constructor and registering it through the inherited add for the db-init run.
 */
package com.renvevex.ims.mas.dbinit.dml;

import com.renvevex.ims.bs.util.BaseBsCodeHdDml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.core.util.CoreUtils;

/**
 * @productName IMS
 * @moduleName 单据编码规则头
 */
@DbMetaData()
public class BsCodeHdDml extends BaseBsCodeHdDml
{

    public BsCodeHdDml() {
        ScriptParams dataRow = null;

        // INSERT rather than INSERT_OR_UPDATE, so this row is only added, never refreshed by later
        // runs.
        dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("dn_rule_code", "MAS_RCV_CODE"); // 单据编码规则代码
        dataRow.setString("dn_rule_name", "领料单单据编码"); // 单据编码规则名称
        dataRow.setString("prefix", "M"); // 编码前缀
        dataRow.setInt("sn_bit", 5); // 顺序码位数
        dataRow.setInt("sn_bit_type", 1); // 顺序码模式
        dataRow.setInt("date_bit_type", 1); // 日期模式
        // The JSON array lists the code segments in order: prefix, then the YYMMDD date part, then
        // the sequence part.
        dataRow.setString("rule_data", CoreUtils.objectToJson(new String[]{"prefix", "YYMMDD","seq"}));
        add(dataRow);
    }

}
