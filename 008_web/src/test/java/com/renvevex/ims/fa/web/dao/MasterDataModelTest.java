/*
 * Checks that insertOrUpdate on a row that already exists writes the updating user. Table t_iou
 * has the key code and a remark column. Row A is seeded directly with updated_by old, then
 * insertOrUpdate for A with remark R must leave updated_by as test.
 */
package com.renvevex.ims.fa.web.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 不存在插入存在修改: 修改已有资料时写入修改人
 */
class MasterDataModelTest {

    @Test
    void insertOrUpdateWritesTheUpdatingUserOnAnExistingRow() {
        TestDb db = new TestDb("t008_master_data_model");
        Table table = new Table("t_iou", "t_iou");
        table.addColumn(new Column("code", ColumnDescDef.CODE, false));
        table.addColumn(new Column("remark", ColumnDescDef.REMARK, true));
        table.addIndex(new Index("pk_t_iou", IndexType.PRIMARY_KEY, new String[] {"code"}));
        db.create(table);
        // The seeded user differs from the expected one, so a change to updated_by shows up in the
        // result.
        db.insert("t_iou", Map.of("code", "A", "updated_by", "old"));

        // The model is wired to the test database before insertOrUpdate runs for the existing key
        // A.
        db.wireModel(new MasterDataModel()).insertOrUpdate("t_iou", DataRowImpl.create().setString("code", "A").setString("remark", "R"));

        assertEquals("test", db.jdbc.queryForObject("select updated_by from t_iou", Map.of(), String.class));
    }
}
