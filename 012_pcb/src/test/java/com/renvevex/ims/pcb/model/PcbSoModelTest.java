/*
 * Creates the sales order, order plan, BOM, material and work plan tables in a TestDb, then runs
 * PcbSoModel.moJobRelease on two order plan rows and checks the work plan material lines it
 * writes. CheckHelper lookups for the order and product version are stubbed, plan codes come from
 * a mocked BsService, and the closing query joins bs_wplan, bs_wplan_mn_mtrl and
 * bs_wplan_mn_mtrl_pcb to list plan code, mo_type, line seq and layer as one string.
 */
package com.renvevex.ims.pcb.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doCallRealMethod;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsWplanMnMtrlPcbTable;
import com.renvevex.ims.bs.dbinit.table.BsWplanMnMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsWplanPcbTable;
import com.renvevex.ims.bs.dbinit.table.BsWplanTable;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.util.RequestHelper;
import com.renvevex.ims.pcb.dbinit.table.PcbBomMtrlTable;
import com.renvevex.ims.pcb.dbinit.table.PcbBomTable;
import com.renvevex.ims.pcb.dbinit.table.PcbSoPlanTable;
import com.renvevex.ims.pcb.dbinit.table.PcbSoTable;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 订单计划下达: 两个计划行各生成一个主计划, 物料行序号依次为 1..3, 所属层别取 BOM 层别, 计划类型随订单类型
 */
class PcbSoModelTest {

    @Test
    void releaseNumbersMaterialLinesPerPlanWithLayerAndPlanType() {
        TestDb db = new TestDb("t012_pcb_so_release");
        db.create(new PcbSoTable(), new PcbSoPlanTable(), new PcbBomTable(), new PcbBomMtrlTable(), new BsMtrlTable(), new BsWplanTable(),
                new BsWplanPcbTable(), new BsWplanMnMtrlTable(), new BsWplanMnMtrlPcbTable());
        // A plain table named vi_pcb_prod_layer with one row gives product P1 version V1 the layer
        // L1 that every released line must carry.
        db.exec("create table vi_pcb_prod_layer as select 'O1'::varchar org_code, 'P1'::varchar prod_code, 'V1'::varchar prod_ver, 'L1'::varchar prod_layer");
        // The order has order_type 5 and 20 ordered; the assertion expects the plan type that
        // follows from it as mo_type 1.
        db.insert("pcb_so", Map.of("org_code", "O1", "so_code", "SO1", "prod_code", "P1", "prod_ver", "V1", "order_type", 5, "order_qty", 20));
        db.insert("pcb_bom", Map.of("bom_id", "B1", "org_code", "O1", "prod_code", "P1", "prod_ver", "V1", "prod_layer", "L1"));
        for (String m : new String[]{"M1", "M2", "M3"}) {
            db.insert("bs_mtrl", Map.of("org_code", "O1", "mtrl_code", m));
            // seq comes from the digit in the code (M1 gives 1); M3 is not a main material and
            // points at M2 as its main_code, yet three lines per plan are still expected.
            db.insert("pcb_bom_mtrl", Map.of("bom_id", "B1", "seq", m.charAt(1) - '0', "mtrl_code", m, "is_main", "M3".equals(m) ? "n" : "y",
                    "main_code", "M3".equals(m) ? "M2" : m, "dosage", 1));
        }
        // Two plan rows, T1 and T2, each for 10 of the 20 ordered, should yield two work plans.
        for (String t : new String[]{"T1", "T2"}) {
            db.insert("pcb_so_plan", Map.of("org_code", "O1", "so_code", "SO1", "prod_code", "P1", "prod_ver", "V1", "third_plan_code", t,
                    "third_plan_qty", 10, "cast_qty", 10, "pbdate", new Date(), "pedate", new Date(), "is_urgent", "n"));
        }
        // The plans are read back from the table, so the model gets full rows rather than the
        // literal maps above.
        DataTable plans = db.masterDaoHelper().select("select * from pcb_so_plan", new DataRowImpl());

        DataRow so = db.masterDaoHelper().selectOne("select * from pcb_so", new DataRowImpl());
        DataRowImpl prodVer = new DataRowImpl();
        prodVer.putAll(Map.of("org_code", "O1", "prod_code", "P1", "prod_ver", "V1", "phase_code", "PH1", "set_pcs_qty", 1, "pnl_pcs_qty", 1, "pnl_set_qty", 1));
        // The stubs match only the lookup flag 9L; a call with another flag gets the mock's
        // default instead.
        when(db.checkHelper.checkData(eq("pcb_so"), any(), eq(9L))).thenReturn(so);
        when(db.checkHelper.checkData(eq("vi_pcb_prod"), any(), eq(9L))).thenReturn(prodVer);
        when(db.checkHelper.checkData(eq("vi_pcb_prod_ver"), any(), eq(9L))).thenReturn(prodVer);
        // The transaction wrapper runs its real method, so the wrapped release work is not skipped
        // by the mock.
        doCallRealMethod().when(db.checkHelper).doMasterTransactionWrapper(any());
        BsService bsService = mock(BsService.class);
        // The first created code is W1 and every later one is W2, which gives the two plan codes
        // in the assertion.
        when(bsService.createCode(any())).thenReturn("W1", "W2");
        BsPhasePrmService phasePrmService = mock(BsPhasePrmService.class);
        // Every phase parameter reads as zero.
        when(phasePrmService.getNumeric(anyString(), anyString(), anyString(), anyBoolean())).thenReturn(BigDecimal.ZERO);
        RequestHelper requestHelper = mock(RequestHelper.class);
        UserDto user = mock(UserDto.class);
        when(user.getUserCode()).thenReturn("test");
        when(requestHelper.getUser()).thenReturn(user);
        PcbSoModel model = db.wire(new PcbSoModel(), bsService, phasePrmService, requestHelper);

        model.moJobRelease(plans);
        // For W1 and W2 alike: mo_type 1, line seqs 1 to 3 and layer L1; ordering by the whole
        // joined string puts W1 first and seqs in ascending order.
        assertEquals("W1,1,1,L1;W1,1,2,L1;W1,1,3,L1;W2,1,1,L1;W2,1,2,L1;W2,1,3,L1", String.join(";", db.jdbc.getJdbcTemplate().queryForList(
                "select w.wplan_code||','||w.mo_type||','||m.seq||','||p.mtrl_be_layer from bs_wplan w join bs_wplan_mn_mtrl m on m.wplan_code=w.wplan_code "
                        + "join bs_wplan_mn_mtrl_pcb p on p.wplan_code=m.wplan_code and p.seq=m.seq order by 1", String.class)));
    }
}
