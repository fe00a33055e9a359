/*
 * Each test starts from a fresh bs_complex_mtrl in which board CB1 is made of one A1 and two B1.
 * It gives checkWmsRoMtrlComplexRelation a two-row receipt table and inspects the returned
 * material and component tables. params builds the child rows with seq 1 and 2.
 */
package com.renvevex.ims.common.service.wms.romanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Receipt detail of a combination board (bs_complex_mtrl): child rows whose quantities keep the
 * board ratio are merged into one board row; otherwise the children stay and the user is asked.
 */
class WmsRoCommonServiceTest {

    private WmsRoCommonService service;

    @BeforeEach
    void setUp() {
        TestDb db = new TestDb("zt_common_wms_ro");
        // board_qty is how many of each child go into one board: A1 takes 1 and B1 takes 2.
        db.exec("create table bs_complex_mtrl (org_code varchar(20), complex_mtrl_code varchar(40), mtrl_code varchar(40), board_qty numeric(18,6))",
                "insert into bs_complex_mtrl values ('O1', 'CB1', 'A1', 1), ('O1', 'CB1', 'B1', 2)");
        service = db.wire(new WmsRoCommonService());
    }

    private static DataRow params(int qtyA, int qtyB) {
        DataTable table = new DataTable();
        table.add(child(1, "A1", qtyA));
        table.add(child(2, "B1", qtyB));
        DataRow params = DataRowImpl.create();
        params.setObject("wms_ro_mtrl_dt_table", table);
        // Confirmation is not skipped, so the out-of-ratio test expects code 3000 and a message
        // key.
        params.setString("is_skip_confirm", "n");
        return params;
    }

    /**
     * In each child row g_qty is zero, is_urgent is n, the store is S1 and third_rwn is an
     * explicit null. Only seq, material and m_qty differ between children.
     */
    private static DataRowImpl child(int seq, String mtrlCode, int qty) {
        DataRowImpl row = (DataRowImpl) DataRowImpl.create();
        row.setString("org_code", "O1");
        row.setString("ro_code", "RO1");
        row.setInt("seq", seq);
        row.setString("mtrl_code", mtrlCode);
        row.setNumeric("m_qty", BigDecimal.valueOf(qty));
        row.setNumeric("g_qty", BigDecimal.ZERO);
        row.setString("is_urgent", "n");
        row.setString("store_code", "S1");
        row.setObject("third_rwn", null);
        return row;
    }

    @Test
    void childrenInBoardRatioBecomeOneBoardRow() {
        // 10 A1 and 20 B1 make 10 boards at 1 and 2 per board. The rows collapse into one CB1 row
        // with m_qty 10, and both children move to the component table.
        DataRow result = service.checkWmsRoMtrlComplexRelation(params(10, 20));
        assertEquals(0, result.getInt("code"));
        DataTable mtrl = result.getObject("wms_ro_mtrl_dt_table", DataTable.class);
        assertEquals(1, mtrl.size());
        assertEquals("CB1", mtrl.get(0).getString("mtrl_code"));
        // compareTo ignores a scale difference such as 10 against 10.000000.
        assertEquals(0, BigDecimal.TEN.compareTo(mtrl.get(0).getNumeric("m_qty")));
        DataTable comp = result.getObject("wms_ro_comp_dt_table", DataTable.class);
        assertEquals(2, comp.size());
        // The second component keeps its own quantity of 20 and points back to CB1.
        assertEquals("CB1", comp.get(1).getString("complex_mtrl_code"));
        assertEquals(0, BigDecimal.valueOf(20).compareTo(comp.get(1).getNumeric("m_qty")));
    }

    @Test
    void childrenOutOfRatioStayAndAskForConfirmation() {
        // 10 A1 would need 20 B1, and 30 breaks the ratio. Both child rows stay, and the component
        // table stays empty.
        DataRow result = service.checkWmsRoMtrlComplexRelation(params(10, 30));
        assertEquals(3000, result.getInt("code"));
        assertEquals("wms.msg.0111", result.getString("msg"));
        assertEquals(2, result.getObject("wms_ro_mtrl_dt_table", DataTable.class).size());
        assertTrue(result.getObject("wms_ro_comp_dt_table", DataTable.class).isEmpty());
    }
}
