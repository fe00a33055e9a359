/*
 * Checks the container scan of a change-by-material order. Two materials sit on change order CC1,
 * but only one is marked as a container type. checkContCode must accept that one, filling in its
 * code and quantity text, and reject the other with a BusinessException.
 */
package com.renvevex.ims.common.service.mas.contchangemanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.bs.dbinit.table.BsMtrlMasTable;
import com.renvevex.ims.bs.dbinit.table.BsMtrlTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.mas.dbinit.table.MasContChangeDtTable;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 按物料更换盛具扫描盛具编码: 只有机加物料类型为实体容器、且在更换单明细中的物料可以作为盛具
 */
class MasContChangeByMtrlServiceTest {

    @Test
    void onlyAContainerMaterialOfTheChangeOrderIsAccepted() {
        TestDb db = new TestDb("t010_mas_cont_change");
        db.create(new BsMtrlTable(), new BsMtrlMasTable(), new MasContChangeDtTable());
        // Both materials are valid and on the same order with the same quantities, so their only
        // remaining difference is mas_mtrl_type.
        for (String mtrlCode : new String[] { "C100", "M200" }) {
            db.insert("bs_mtrl", Map.of("org_code", "001", "mtrl_code", mtrlCode, "is_valid", "y"));
            db.insert("mas_cont_change_dt", Map.of("org_code", "001", "cont_change_code", "CC1", "cont_code", mtrlCode,
                    "cont_change_qty", 2, "uncmp_qty", 2));
        }
        // C100 gets type 1 and M200 gets type 0, so the rejection of M200 rests on this value
        // alone.
        db.insert("bs_mtrl_mas", Map.of("org_code", "001", "mtrl_code", "C100", "mas_mtrl_type", 1));
        db.insert("bs_mtrl_mas", Map.of("org_code", "001", "mtrl_code", "M200", "mas_mtrl_type", 0));
        MasContChangeByMtrlService service = db.wire(new MasContChangeByMtrlService(), mock(ColumnMapHelper.class));

        DataRow params = scan("C100");
        service.checkContCode(params);
        assertEquals("C100", params.getString("cont_code"));
        // Both cont_change_qty and uncmp_qty are 2 for C100, so this pins the slash-joined text
        // but not which quantity comes first.
        assertEquals("2/2", params.getString("change_and_uncmp_qty"));

        assertThrows(BusinessException.class, () -> service.checkContCode(scan("M200")));
    }

    /**
     * Builds what a scan carries: the scanned code, plus the change order row (org 001, CC1,
     * cont_change_type 1) under mas_cont_change_row. A fresh row per call keeps fields filled by
     * the first scan out of the second.
     */
    private static DataRow scan(final String scanCode) {
        DataRow changeRow = DataRowImpl.create();
        changeRow.setString("org_code", "001");
        changeRow.setString("cont_change_code", "CC1");
        changeRow.setInt("cont_change_type", 1);
        DataRow params = DataRowImpl.create();
        params.setString("org_code", "001");
        params.setString("scan_code", scanCode);
        params.setObject("mas_cont_change_row", changeRow);
        return params;
    }
}
