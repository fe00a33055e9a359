/*
 * Checks that confirming a delivery reservation is not blocked by a reservation for a delivery
 * note with the same code in another organisation. Both O1 and O2 get note A1 and a reservation
 * for it (RO1, RO2); confirming RO1 in O1 must mark only RO1 audited and leave RO2 untouched.
 */
package com.renvevex.ims.sup.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.sup.SupUtilService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.sup.dbinit.table.SupAsnHdTable;
import com.renvevex.ims.sup.dbinit.table.SupResHdTable;
import com.renvevex.ims.system.dbinit.table.ImsLogDataTable;
import com.renvevex.ims.system.dbinit.table.ImsLogTable;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 送货预约确认: 另一组织同编号送货单的预约不算重复
 */
class SupResHdModelTest {

    @Test
    void confirmIgnoresResultOfSameAsnCodeInOtherOrganisation() {
        TestDb db = new TestDb("zt_sup_res_hd");
        db.create(new SupResHdTable(), new SupAsnHdTable(), new ImsLogTable(), new ImsLogDataTable());
        for (String org : List.of("O1", "O2")) {
            db.insert("sup_asn_hd", Map.of("org_code", org, "asn_code", "A1", "is_rec_cfm", "n", "is_res", "n"));
            db.insert("sup_res_hd", Map.of("org_code", org, "res_code", "R" + org, "asn_code", "A1"));
        }
        // The model's row checks are answered from the rows inserted above.
        db.checkDataReadsStoredRows();
        SupResHdModel model = db.wireModel(new SupResHdModel(), mock(SupUtilService.class), mock(BsService.class));

        // Only the organisation and reservation code are given, so the model must read the rest of
        // the row itself.
        model.confirmRow(new Params(), DataRowImpl.create().setString("org_code", "O1").setString("res_code", "RO1"));

        assertEquals(List.of("RO1/y", "RO2/n"), db.jdbc.queryForList("select res_code||'/'||is_audit from sup_res_hd order by res_code",
                Map.of(), String.class));
    }
}
