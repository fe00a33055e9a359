/*
 * Seeds repair order RP1 with two spare audits, AU1 and AU2, and one spare line S1 that belongs to
 * AU2. It then calls the private selectList of EamRpDevModel through reflection. The test expects
 * one row whose eam_rcv_stat is 2, the value set only on AU2's detail. A join against every audit
 * of the repair, giving two rows or a status from AU1, fails it.
 */
package com.renvevex.ims.eam.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsSpareMdTable;
import com.renvevex.ims.bs.dbinit.table.BsStoreTable;
import com.renvevex.ims.eam.dbinit.table.EamAuSmdDtTable;
import com.renvevex.ims.eam.dbinit.table.EamAuSmdHdTable;
import com.renvevex.ims.eam.dbinit.table.EamRpSpTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 维修备件明细的查询: 维修单有两张备件审核单时, 每条备件明细仍只返回一行, 领用状态取自该明细所在的审核单
 */
class EamRpDevModelTest {

    @Test
    void spareLineIsListedOnceWhenRepairHasTwoAudits() {
        TestDb db = new TestDb("zt_eam_rp_dev");
        db.create(new EamRpSpTable(), new EamAuSmdHdTable(), new EamAuSmdDtTable(), new BsSpareMdTable(), new BsStoreTable());
        // 第一张审核单 AU1 (别的备件 S9), 第二张 AU2 含维修单的备件 S1
        db.insert("eam_au_smd_hd", row("audit_code", "AU1", "ref_code", "RP1"));
        db.insert("eam_au_smd_hd", row("audit_code", "AU2", "ref_code", "RP1"));
        db.insert("eam_au_smd_dt", row("audit_code", "AU1", "smd_code", "S9", "store_code", "ST1"));
        Map<String, Object> au2Dt = row("audit_code", "AU2", "smd_code", "S1", "store_code", "ST1");
        // The status is added after row() because row takes only strings; AU1's detail gets no
        // status.
        au2Dt.put("eam_rcv_stat", 2);
        db.insert("eam_au_smd_dt", au2Dt);
        db.insert("eam_rp_sp", row("rp_code", "RP1", "smd_code", "S1", "store_code", "ST1", "audit_code", "AU2"));

        EamRpDevModel model = new EamRpDevModel();
        ReflectionTestUtils.setField(model, "masterDaoHelper", db.masterDaoHelper());
        // The arguments are the org code and then the repair code; row() put every seeded row in
        // org O1.
        DataTable rows = ReflectionTestUtils.invokeMethod(model, "selectList", "O1", "RP1");
        assertEquals(1, rows.size());
        assertEquals(2, rows.get(0).getInt("eam_rcv_stat"));
    }

    /**
     * Builds a column map from alternating key and value arguments, always adding org_code O1
     * first so an explicit org_code pair overrides it. An odd argument count throws
     * ArrayIndexOutOfBoundsException at keyValues[i + 1].
     */
    private static Map<String, Object> row(final String... keyValues) {
        Map<String, Object> row = new HashMap<>();
        row.put("org_code", "O1");
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put(keyValues[i], keyValues[i + 1]);
        }
        return row;
    }
}
