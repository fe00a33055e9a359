/*
 * Seeds one RCS, two AGV models of different agv_type under it, and a scene config bound to M1. It
 * then submits an update that switches the config to M2. The model must reject the change with
 * business error bs.msg.0202, and the stored row must still name M1, which shows the check runs
 * before anything is written.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.bs.dbinit.table.BsAgvMdTable;
import com.renvevex.ims.bs.dbinit.table.BsAgvRcsTable;
import com.renvevex.ims.bs.dbinit.table.BsAgvSceneConfigTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 派车配置: 所选 AGV 型号的 RCS 类型与 AGV 类型须与配置行相同, 修改型号时也检查
 */
class BsAgvSceneConfigModelTest {

    @Test
    void changingToModelOfOtherAgvTypeIsRefused() {
        TestDb db = new TestDb("t002_bs_agv_scene_config");
        db.create(new BsAgvSceneConfigTable(), new BsAgvMdTable(), new BsAgvRcsTable());
        db.insert("bs_agv_rcs", Map.of("org_code", "O1", "agv_rcs_code", "R1", "rcs_type", 1));
        db.insert("bs_agv_md", Map.of("org_code", "O1", "agv_md_code", "M1", "agv_rcs_code", "R1", "agv_type", 1));
        db.insert("bs_agv_md", Map.of("org_code", "O1", "agv_md_code", "M2", "agv_rcs_code", "R1", "agv_type", 2));
        // The config row's rcs_type 1 and agv_type 1 match M1. M2 shares RCS R1 (rcs_type 1) but
        // has agv_type 2, so only the AGV type differs.
        db.insert("bs_agv_scene_config", Map.of("org_code", "O1", "scene_code", "S1", "rcs_type", 1, "agv_type", 1, "agv_md_code", "M1"));
        BsAgvSceneConfigModel model = db.wireModel(new BsAgvSceneConfigModel());

        DataRow row = DataRowImpl.create();
        // Update rows carry the key and prior values under old_ names. Only agv_md_code gets a new
        // value, so the type comparison is the only thing that can fail.
        row.setString("_update_type_", "update");
        row.setString("old_org_code", "O1");
        row.setString("old_scene_code", "S1");
        row.setInt("old_rcs_type", 1);
        row.setInt("old_agv_type", 1);
        row.setString("old_agv_md_code", "M1");
        row.setString("agv_md_code", "M2");
        DataTable table = new DataTable();
        table.add(row);
        assertEquals("bs.msg.0202", assertThrows(BusinessException.class, () -> model.update(table)).getMessage());
        // Reads back the config to prove the refused update left no partial change.
        assertEquals(List.of("M1"), db.jdbc.queryForList("select agv_md_code from bs_agv_scene_config", Map.of(), String.class));
    }
}
