/*
 * Saves a final scan with two lots in one call: CP1 flagged as a complex pack, and ordinary lot N1
 * with a lack quantity. It then reads back the sin-lot rows and the lack record. The packed lot is
 * resolved through mes_mo_lb, where K1 carries new_lb_code CP1, so the stored row for it uses K1.
 * Code generation, the current user and the phase parameters come from mocks, so the only
 * persisted effects checked are rows in the two sin tables.
 */
package com.renvevex.ims.common.service.mas.mosinmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.util.RequestHelper;
import com.renvevex.ims.mes.dbinit.table.MesMoLbTable;
import com.renvevex.ims.mes.dbinit.table.MesMoSinLbMasTable;
import com.renvevex.ims.mes.dbinit.table.MesMoSinLbTable;
import com.renvevex.ims.mes.dbinit.table.MesMoSinTable;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 终扫保存: 整单组盘批次与普通批次一起保存时, 普通批次照常记终扫批次与欠料
 */
class MasMoSinServiceTest {

    /**
     * Builds one show_list row of scan type lb_code for MO1 under org 001, with lot type T1 and
     * wp_rs 1. Only the lot code, the quantity and the is_cpx_pack flag differ between rows.
     */
    private static DataRowImpl lb(String lbCode, int lbQty, String isCpxPack) {
        DataRowImpl row = new DataRowImpl();
        row.setString("sin_data_type", "lb_code");
        row.setString("org_code", "001");
        row.setString("mo_code", "MO1");
        row.setString("lb_code", lbCode);
        row.setInt("lb_qty", lbQty);
        row.setString("lbtype_code", "T1");
        row.setInt("wp_rs", 1);
        row.setString("is_cpx_pack", isCpxPack);
        return row;
    }

    @Test
    void ordinaryLotSavedBesideAComplexPackLotGetsItsOwnRowAndLack() {
        TestDb db = new TestDb("zt_c_mas_mo_sin");
        db.create(new MesMoLbTable(), new MesMoSinTable(), new MesMoSinLbTable(), new MesMoSinLbMasTable());
        // Maps the packed code CP1 back to lot K1 with quantity 5; the assertions expect K1, not
        // CP1, in mes_mo_sin_lb.
        db.insert("mes_mo_lb", Map.of("org_code", "001", "mo_code", "MO1", "lb_code", "K1", "new_lb_code", "CP1", "lb_qty", 5));
        BsService bsService = mock(BsService.class);
        // Every generated code is SIN1, so both lots fall under the same document code.
        when(bsService.createCode(any(DataRow.class))).thenReturn("SIN1");
        RequestHelper requestHelper = mock(RequestHelper.class);
        UserDto user = mock(UserDto.class);
        // Every user lookup returns user code test.
        when(user.getUserCode()).thenReturn("test");
        when(requestHelper.getUser()).thenReturn(user);
        MasMoSinService service = db.wire(new MasMoSinService(), bsService, requestHelper, mock(BsPhasePrmService.class));

        DataTable showList = new DataTable();
        showList.add(lb("CP1", 5, "y"));
        DataRowImpl ordinary = lb("N1", 10, "n");
        // N1 scans 10 with 2 lacking; the stored lot quantity is expected to be 10 - 2 = 8, and
        // the lack record keeps 2.
        ordinary.setInt("lack_qty", 2);
        showList.add(ordinary);
        DataRow params = DataRowImpl.create().setString("org_code", "001").setString("store_code", "S1").setString("mo_code", "MO1")
                .setString("phase_code", "PH1");
        params.setObject("show_list", showList);
        // Both lot codes are listed with y in lb_list, alongside their rows in show_list.
        params.setObject("lb_list", Map.of("CP1", "y", "N1", "y"));
        service.saveSinData(params);

        // Ordering by lb_code puts K1 before N1, so index 0 is the packed lot and index 1 the
        // ordinary one.
        DataTable sinLbs = db.masterDaoHelper().select("select lb_code, lb_qty from mes_mo_sin_lb order by lb_code", DataRowImpl.create());
        assertEquals(2, sinLbs.size());
        assertEquals("K1", sinLbs.get(0).getString("lb_code"));
        assertEquals("N1", sinLbs.get(1).getString("lb_code"));
        // 10 scanned minus lack_qty 2.
        assertEquals(8, sinLbs.get(1).getNumeric("lb_qty").intValue());
        assertEquals(2, db.masterDaoHelper().selectOne("select lack_qty from mes_mo_sin_lb_mas where lb_code = 'N1'", DataRowImpl.create())
                .getNumeric("lack_qty").intValue());
    }
}
