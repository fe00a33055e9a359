/*
 * Defines the wms_lpn_merge_rule table under system code "wms". It holds one merge_rule_value per
 * rule type and organization, and it has no surrogate id column.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

@DbMetaData
public class WmsLpnMergeRuleTable extends Table {

    public WmsLpnMergeRuleTable() {
        super("wms_lpn_merge_rule", "在库序列LPN合并方案表");
        this.setSystemCode("wms");
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("merge_rule_type", WmsColumnDescDef.MERGE_RULE_TYPE, false)).setDefValue(1);
        this.addColumn(new Column("merge_rule_value", WmsColumnDescDef.MERGE_RULE_VALUE, false)).setDefValue(0);
        this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        // The composite key (merge_rule_type, org_code) allows one row per type per org. A row
        // inserted without either rule column gets type 1 and value 0.
        this.addIndex(new Index("pk_lpn_merge_rule_pk", IndexType.PRIMARY_KEY, new String[]{"merge_rule_type", "org_code"}));
    }

}
