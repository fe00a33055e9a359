/*
 * Defines the bs_agv_rcs table, described as the RCS table, as a Table whose constructor adds
 * columns for an RCS's code, name, type, network address and status port, plus two flags. It ends
 * with a primary key on RCS code and org code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsAgvRcsTable extends Table {

    public BsAgvRcsTable() {
        super("bs_agv_rcs", "RCS表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,
                false));

        addColumn(new Column("agv_rcs_code", BsColumnDescDef.AGV_RCS_CODE,
                false));

        addColumn(new Column("agv_rcs_name", BsColumnDescDef.AGV_RCS_NAME,
                false));

        addColumn(new Column("rcs_type", BsColumnDescDef.RCS_TYPE,
                false)).setDefValue(1);

        // rcs_ip, rcs_port and rcs_base_url are all built with the false argument and no default
        // value.
        addColumn(new Column("rcs_ip", BsColumnDescDef.RCS_IP,
                false));

        addColumn(new Column("rcs_port", BsColumnDescDef.RCS_PORT,
                false));

        addColumn(new Column("rcs_base_url", BsColumnDescDef.RCS_BASE_URL,
                false));

        // agv_status_port defaults to 0, while rcs_port above has no default.
        addColumn(new Column("agv_status_port", BsColumnDescDef.AGV_STATUS_PORT,
                false)).setDefValue(0);

        // is_synch_bind defaults to "n" and is_valid to "y".
        addColumn(new Column("is_synch_bind", BsColumnDescDef.IS_SYNCH_BIND,
                false)).setDefValue("n");

        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID,
                false)).setDefValue("y");

        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The key pairs agv_rcs_code with org_code, matching the layout of the AGV model and
        // pick-desk tables.
        addIndex(new Index("pk_bs_agv_rcs", IndexType.PRIMARY_KEY,
                new String[] {"agv_rcs_code", "org_code"}));
    }
}
