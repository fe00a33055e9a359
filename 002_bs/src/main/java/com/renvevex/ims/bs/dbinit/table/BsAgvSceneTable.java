/*
 * Describes the bs_agv_scene table for the bs system code: four columns keyed by scene_code, all
 * registered in the constructor through the Table base class.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * @Desc: AGV场景表
 *
 */
@DbMetaData
public class BsAgvSceneTable extends Table {
    public BsAgvSceneTable() {
        super("bs_agv_scene", "AGV场景表");
        setSystemCode("bs");

        addColumn(new Column("scene_code", BsColumnDescDef.SCENE_CODE, false));
        addColumn(new Column("scene_name", BsColumnDescDef.SCENE_NAME, false));
        addColumn(new Column("is_preset", BsColumnDescDef.IS_PRESET, false)).setDefValue("n");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // scene_code alone is the primary key, so each scene code can appear in at most one row.
        addIndex(new Index("pk_bs_agv_scene", IndexType.PRIMARY_KEY, "scene_code"));
    }
}
