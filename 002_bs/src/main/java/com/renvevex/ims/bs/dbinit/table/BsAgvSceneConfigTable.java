/*
 * Defines the bs_agv_scene_config table, described as the AGV scene configuration table, as a
 * Table whose constructor adds columns linking a scene, an RCS type and an AGV type to an
 * agv_md_code per org. It ends with a four-column primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsAgvSceneConfigTable extends Table {

    public BsAgvSceneConfigTable() {
        super("bs_agv_scene_config", "AGV场景配置表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,
                false));

        addColumn(new Column("scene_code", BsColumnDescDef.SCENE_CODE,
                false));

        // rcs_type and agv_type both default to 1, the same defaults the task table uses for
        // rcs_type and the model table uses for agv_type.
        addColumn(new Column("rcs_type", BsColumnDescDef.RCS_TYPE,
                false)).setDefValue(1);

        addColumn(new Column("agv_type", BsColumnDescDef.AGV_TYPE,
                false)).setDefValue(1);

        addColumn(new Column("agv_md_code", BsColumnDescDef.AGV_MD_CODE,
                false));

        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID,
                false)).setDefValue("y");

        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The key spans scene_code, rcs_type, agv_type and org_code, so within one org a scene has
        // at most one row, and one agv_md_code, for each RCS type and AGV type pair.
        addIndex(new Index("pk_bs_agv_scene_config", IndexType.PRIMARY_KEY,
                new String[] {"scene_code", "rcs_type", "agv_type", "org_code"}));
    }
}
