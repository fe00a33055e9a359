/*
 * Two tests of private MasReportWorkCommonService methods, run by reflection against in-memory
 * tables. updateMoProgByLb must add a batch's scrap quantities to the order's progress row.
 * createMoSin must build a stock-in document from the completed batches only, with a header
 * quantity equal to the sum of its batch lines. Mocks answer the checkHelper lookups, code
 * generation and the current user.
 */
package com.renvevex.ims.common.service.mas.reportworkmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsMoProgTable;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MAS批次报工公共: 报工的内补、批退数累加到工单产量的报废数; 完工入库单表头数量等于各完工批次明细之和
 */
class MasReportWorkCommonServiceTest {

    @Test
    void reportScrapIsAddedToTheOrderScrapTotal() {
        TestDb db = new TestDb("zt_common_mas_rw_common");
        db.create(new BsMoProgTable());
        db.insert("bs_mo_prog", Map.of("org_code", "O1", "mo_code", "MO1", "seq", 1, "scrap_qty", 5));
        MasReportWorkCommonService service = db.wire(new MasReportWorkCommonService());
        // Pass qty 10 is not scrap; only iw 2 and pw 1 are added, so 5 + 2 + 1 = 8 is expected.
        DataRow lb = DataRowImpl.create().setNumeric("lbwp_pass_qty", BigDecimal.TEN)
                .setNumeric("lbwp_iw_qty", BigDecimal.valueOf(2)).setNumeric("lbwp_pw_qty", BigDecimal.ONE);
        DataRow lbReportPrams = DataRowImpl.create();
        lbReportPrams.setObject("mo_info", DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1"));
        lbReportPrams.setObject("wp_info", DataRowImpl.create().setString("wp_code", "W1"));
        lbReportPrams.setObject("final_lb_list", Arrays.asList(lb));

        ReflectionTestUtils.invokeMethod(service, "updateMoProgByLb", lbReportPrams);

        assertEquals(8, db.jdbc.getJdbcTemplate().queryForObject(
                "select scrap_qty from bs_mo_prog where org_code = 'O1' and mo_code = 'MO1'", Integer.class));
    }

    @Test
    void stockInHeaderQtyIsTheSumOfItsCompletedBatchLines() {
        TestDb db = new TestDb("zt_x_mas_rw_common_sin");
        // Both stock-in tables are built by hand, each with a non-null code column and a
        // NUMERIC(18,6) quantity.
        Table sin = new Table("mes_mo_sin", "缴库单");
        sin.addColumn(new Column("sin_code", "缴库单号", ColumnType.STRING, 40, 0, false));
        sin.addColumn(new Column("sin_lb_qty", "缴库数量", ColumnType.NUMERIC, 18, 6));
        Table sinLb = new Table("mes_mo_sin_lb", "缴库单批次");
        sinLb.addColumn(new Column("lb_code", "批次", ColumnType.STRING, 40, 0, false));
        sinLb.addColumn(new Column("lb_qty", "数量", ColumnType.NUMERIC, 18, 6));
        db.create(sin, sinLb);
        // The bs_mo_tp_mas lookup answers auto_in y and store S1 for any arguments.
        when(db.checkHelper.checkData(eq("bs_mo_tp_mas"), any(DataRow.class), anyLong()))
                .thenReturn(DataRowImpl.create().setString("auto_in", "y").setString("autoin_store_code", "S1"));
        // 只有 LB1 工序已完成
        when(db.checkHelper.checkData(eq("mes_mo_lb"), any(DataRow.class), anyLong())).thenAnswer(inv ->
                DataRowImpl.create().setString("is_wp_cmp", "LB1".equals(inv.<DataRow>getArgument(1).getString("lb_code")) ? "y" : "n"));
        BsService bsService = mock(BsService.class);
        // Code generation always returns SIN1, so the header can be queried by that code
        // afterwards.
        when(bsService.createCode(any(DataRow.class))).thenReturn("SIN1");
        RequestHelper requestHelper = mock(RequestHelper.class);
        UserDto user = mock(UserDto.class);
        when(user.getUserCode()).thenReturn("test");
        // The current user is a mock whose code is test, supplied through the mocked
        // RequestHelper.
        when(requestHelper.getUser()).thenReturn(user);
        MasReportWorkCommonService service = db.wire(new MasReportWorkCommonService(), bsService, requestHelper, mock(BsPhasePrmService.class));
        DataRow moInfo = DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1").setString("phase_code", "PH1")
                .setString("tp_code", "TP1").setString("prod_sku_code", "");
        DataRow lb1 = DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1").setString("lb_code", "LB1")
                .setString("lbtype_code", "T1").setNumeric("lbwp_pass_qty", BigDecimal.TEN).setNumeric("wp_pass_qty", BigDecimal.ZERO);
        // LB2 has 5 passed, but its process is not complete, so none of that quantity may reach
        // the stock-in.
        DataRow lb2 = DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1").setString("lb_code", "LB2")
                .setString("lbtype_code", "T1").setNumeric("lbwp_pass_qty", BigDecimal.valueOf(5)).setNumeric("wp_pass_qty", BigDecimal.ZERO);

        ReflectionTestUtils.invokeMethod(service, "createMoSin", Arrays.asList(lb1, lb2), moInfo);

        // Only LB1's 10 is written as a line, and the header total stays 10 rather than 10 + 5 =
        // 15.
        assertEquals(10, db.jdbc.getJdbcTemplate().queryForObject("select lb_qty from mes_mo_sin_lb", Integer.class));
        assertEquals(10, db.jdbc.getJdbcTemplate().queryForObject("select sin_lb_qty from mes_mo_sin where sin_code = 'SIN1'", Integer.class));
    }
}
