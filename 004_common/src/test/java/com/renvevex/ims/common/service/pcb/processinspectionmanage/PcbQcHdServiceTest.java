/*
 * Checks that editQcData clears cl_user when a process inspection record's cl_stat goes from 3
 * back to 1. The table is defined through the framework's Table and Column types with a primary
 * key on org_code and cl_code. One row with checker U1 is inserted, and that stored row is fed
 * back as the checkData result. The service is then called with new and old keys, and cl_user is
 * read straight from the database.
 */
package com.renvevex.ims.common.service.pcb.processinspectionmanage;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * PCB制程检验单-取消: 检验状态改回未检验时清掉检验人
 */
class PcbQcHdServiceTest {

    @Test
    void statusBackToUncheckedClearsTheChecker() {
        TestDb db = new TestDb("zt_b_pcb_qc_hd_edit");
        Table hd = new Table("pcb_qc_hd", "制程检验单");
        hd.addColumn(new Column("org_code", ColumnDescDef.CODE, false));
        hd.addColumn(new Column("cl_code", ColumnDescDef.CODE, false));
        hd.addColumn(new Column("cl_stat", ColumnDescDef.STAT));
        hd.addColumn(new Column("cl_user", ColumnDescDef.CODE));
        hd.addColumn(new Column("cl_date", ColumnDescDef.DATE));
        hd.addColumn(new Column("is_audit", ColumnDescDef.BOOL));
        hd.addIndex(new Index("pk_pcb_qc_hd", IndexType.PRIMARY_KEY, new String[]{"org_code", "cl_code"}));
        db.create(hd);
        db.insert("pcb_qc_hd", Map.of("org_code", "O1", "cl_code", "CL1", "cl_stat", 3, "cl_user", "U1", "is_audit", "n"));
        // The row is read back from the table so the checkData stub returns exactly what is
        // stored, including cl_user U1 and cl_stat 3.
        DataRow stored = db.masterDaoHelper().selectOne("select * from pcb_qc_hd", DataRowImpl.create());
        // anyLong() lets the stub answer whatever key count the service passes for pcb_qc_hd.
        when(db.checkHelper.checkData(eq("pcb_qc_hd"), any(DataRow.class), anyLong())).thenReturn(stored);
        PcbQcHdService service = db.wire(new PcbQcHdService());
        // The old_ key fields equal the new ones, so the edit targets the same row; only cl_stat
        // changes, from 3 to 1, with check_type 1.
        DataRow params = DataRowImpl.create().setString("org_code", "O1").setString("cl_code", "CL1").setInt("check_type", 1)
                .setInt("cl_stat", 1).setString("old_org_code", "O1").setString("old_cl_code", "CL1").setInt("old_cl_stat", 3);

        service.editQcData(params);

        // queryForObject with String.class yields null for a SQL NULL, so the assertion passes
        // only when cl_user has been cleared, not when it holds some other value.
        assertNull(db.jdbc.getJdbcTemplate().queryForObject("select cl_user from pcb_qc_hd where cl_code = 'CL1'", String.class));
    }
}
