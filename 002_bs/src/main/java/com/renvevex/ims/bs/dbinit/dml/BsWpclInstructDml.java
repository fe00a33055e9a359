/*
 * Registers three rows through the inherited add: def_behavior passes 1 with no API code or
 * prompt, while prod_behavior and mo_behavior pass 2 with one of each.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.bs.util.BaseBsWpclInstructDml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class BsWpclInstructDml extends BaseBsWpclInstructDml {
    public BsWpclInstructDml() {
        this.add("def_behavior", "位置默认行为", 1, null, null);
        this.add("prod_behavior", "产品位置行为", 2, "mes_api_0049", "请扫描产品编码#");
        this.add("mo_behavior", "工单位置行为", 2, "mes_api_0050", "请扫描工单编码#");
    }
}
