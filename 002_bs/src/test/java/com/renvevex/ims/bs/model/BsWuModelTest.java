/*
 * Tests the rule in BsWuModel.update that a unit on a line may not lose its route, using a stored
 * unit WU1 on line L1. Lookup tables exist only as key tables, and every checkData call returns a
 * phase of type 1. One test clears pt_code and expects bs.msg.2231; the other changes only the
 * remark and reads it back.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsDevMasTable;
import com.renvevex.ims.bs.dbinit.table.BsDevTable;
import com.renvevex.ims.bs.dbinit.table.BsWuMasTable;
import com.renvevex.ims.bs.dbinit.table.BsWuTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.system.dbinit.table.ImsOrgTable;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 作业单元修改: 有生产线 (送出的或原有的) 时工艺路线不可清空; 不涉及生产线的修改照常保存
 */
class BsWuModelTest {

    private TestDb db;

    private BsWuModel model;

    @BeforeEach
    void setUp() {
        db = new TestDb("t002_bs_wu");
        db.create(new BsWuTable(), new BsWuMasTable(), new BsDevTable(), new BsDevMasTable(), new ImsOrgTable());
        // These lookup tables exist only with the key columns named here.
        db.createKeyTable("bs_phase", "org_code", "phase_code");
        db.createKeyTable("bs_pt", "org_code", "pt_code");
        db.createKeyTable("bs_pl", "org_code", "pl_code");
        db.createKeyTable("bs_wc", "org_code", "wc_code");
        db.createKeyTable("bs_wait_loc", "org_code", "wait_loc_code");
        DataRow phase = DataRowImpl.create();
        phase.setInt("phase_type", 1);
        // Every checkData lookup, whatever the table, returns phase_type 1.
        when(db.checkHelper.checkData(anyString(), any(DataRow.class), anyLong())).thenReturn(phase);
        // The stored unit WU1 has route P1 and line L1.
        db.insert("bs_wu", Map.of("org_code", "O1", "wu_code", "WU1", "phase_code", "PH", "pt_code", "P1", "pl_code", "L1"));
        model = db.wireModel(new BsWuModel());
    }

    @Test
    void ptCodeOfAUnitOnALineCannotBeCleared() {
        DataRow row = update();
        // pt_code is cleared to an empty string while old_pl_code says the unit is on line L1, so
        // the save must be refused.
        row.setString("pt_code", "");
        row.setString("old_pl_code", "L1");
        BusinessException e = assertThrows(BusinessException.class, () -> model.update(table(row)));
        assertEquals("bs.msg.2231", e.getMessage());
    }

    @Test
    void updateWithoutLineIsSaved() {
        // The row sends only a new remark, with no pt_code and no line code, so the line rule is
        // expected to let the save through.
        DataRow row = update();
        row.setString("remark", "r");
        model.update(table(row));
        // The remark read back from bs_wu shows the row was saved.
        assertEquals(List.of("r"), db.jdbc.queryForList("select remark from bs_wu", Map.of(), String.class));
    }

    /** 客户端送出主键与 pt_code、phase_code 的原值 */
    private static DataRow update() {
        DataRow row = DataRowImpl.create();
        row.setString("_update_type_", "update");
        row.setString("old_org_code", "O1");
        row.setString("old_wu_code", "WU1");
        row.setString("old_pt_code", "P1");
        row.setString("old_phase_code", "PH");
        return row;
    }

    private static DataTable table(final DataRow row) {
        DataTable table = new DataTable();
        table.add(row);
        return table;
    }
}
