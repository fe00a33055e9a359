/*
 * Creates the hold header, hold detail and device tables from their definitions in a TestDb and
 * seeds one hold with one held and one released device. It then calls
 * PcbDevUnHoldService.pcbCheckDevUnHold with the hold source and checks that only the held device
 * comes back, with its dmd_code from bs_dev.
 */
package com.renvevex.ims.pcb.dbinit.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsDevTable;
import com.renvevex.ims.common.service.pcb.prodqualitymanage.PcbDevUnHoldService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 保留单表(pcb_hold_hd/pcb_hold_dt)按表定义建立后, 设备释放按保留来源列出仍保留中的设备
 */
class PcbHoldTableTest {

    @Test
    void devUnHoldListsTheHeldDevicesOfAHoldSource() {
        TestDb db = new TestDb("t012_pcb_hold");
        db.create(new PcbHoldHdTable(), new PcbHoldDtTable(), new BsDevTable());
        db.insert("pcb_hold_hd", Map.of("org_code", "O1", "hold_code", "H1", "hold_type", 2, "hold_src", 14, "hold_src_code", "SL1"));
        db.insert("pcb_hold_dt", Map.of("org_code", "O1", "hold_code", "H1", "seq", 1, "dev_code", "D1", "is_hold", "y"));
        // D2 has is_hold n, so it must be left out of the result.
        db.insert("pcb_hold_dt", Map.of("org_code", "O1", "hold_code", "H1", "seq", 2, "dev_code", "D2", "is_hold", "n"));
        db.insert("bs_dev", Map.of("org_code", "O1", "dev_code", "D1", "dmd_code", "M1"));
        db.insert("bs_dev", Map.of("org_code", "O1", "dev_code", "D2", "dmd_code", "M1"));

        DataRow inParam = DataRowImpl.create();
        // The service reads its parameters with an a prefix; hold_src 14 and hold_src_code SL1
        // match the header inserted above.
        inParam.setString("aorg_code", "O1");
        inParam.setInt("ahold_src", 14);
        inParam.setString("ahold_src_code", "SL1");
        inParam.setString("aun_hold_cause", "复线");
        List<Map<String, Object>> held = db.wire(new PcbDevUnHoldService()).pcbCheckDevUnHold(inParam);

        // One row only: D1, with M1 taken from its bs_dev row.
        assertEquals(1, held.size());
        assertEquals("D1", held.get(0).get("dev_code"));
        assertEquals("M1", held.get(0).get("dmd_code"));
    }
}
