/*
 * Checks what happens when the substitute-material check throws BusinessException on a first run.
 * mtrlRequireAlloc (analysis type 4) and mtrlFullAnalyse (type 3) must then leave their
 * bs_anay_info run flag at 2, not at 1. The tables and RequestHelper are built once in @BeforeAll
 * and shared. Each test wires a fresh service with a mocked BsOrgPrmService, calls it for plan W1
 * and reads the flag of its own type.
 */
package com.renvevex.ims.common.service.wms.analysemanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsAnayInfoTable;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.util.RequestHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 齐套分析(类型3)与需求分配(类型4)的执行标记: 第一次执行时替代料缺主料的校验报错后, 标记不能一直停在分析中(1)
 */
class WmsMtrlAnalyseRunFlagTest {

    /**
     * Shared by both tests; each reads only the bs_anay_info row of its own analysis type.
     */
    private static TestDb db;

    private static RequestHelper requestHelper;

    @BeforeAll
    static void createTables() {
        db = new TestDb("zt_e_mtrl_analyse_run_flag");
        // No bs_anay_info row is inserted, so the rows runFlag reads are the ones the services
        // write.
        db.create(new BsAnayInfoTable());
        // Order MO1 and plan W1 each have only M2, with is_main 'n' and main_code M1, and no row
        // for M1 itself. MO1 has mo_stat 1 and is neither over nor cancelled, and W1 has
        // wplan_stat 0. bs_mo_prog and bs_wplan_analy stay empty.
        db.exec(
                "create table bs_mo (org_code varchar(20), mo_code varchar(60), mo_stat int, is_over varchar(1), is_cancel varchar(1), created_date timestamp default now())",
                "create table bs_mn_store (mn_code varchar(60), store_code varchar(20))",
                "create table bs_mo_prog (mo_code varchar(60), tf_code varchar(60))",
                "create table bs_mn_mtrl (org_code varchar(20), mn_code varchar(60), mtrl_code varchar(60), main_code varchar(60), is_main varchar(1))",
                "create table bs_wplan (org_code varchar(20), wplan_code varchar(60), wplan_stat int, created_date timestamp default now())",
                "create table bs_wplan_analy (org_code varchar(20), wplan_code varchar(60), is_lockstock varchar(1))",
                "create table bs_wplan_mn_mtrl (org_code varchar(20), wplan_code varchar(60), mtrl_code varchar(60), main_code varchar(60), is_main varchar(1))",
                // 工单与生产计划各有一行替代料, 却没有对应主料
                "insert into bs_mo values ('O1', 'MO1', 1, 'n', 'n')",
                "insert into bs_mn_store values ('MO1', 'S1')",
                "insert into bs_mn_mtrl values ('O1', 'MO1', 'M2', 'M1', 'n')",
                "insert into bs_wplan values ('O1', 'W1', 0)",
                "insert into bs_wplan_mn_mtrl values ('O1', 'W1', 'M2', 'M1', 'n')");
        UserDto user = mock(UserDto.class);
        when(user.getUserCode()).thenReturn("U1");
        requestHelper = mock(RequestHelper.class);
        when(requestHelper.getUser()).thenReturn(user);
    }

    /**
     * The table key differs per service; the single wplan row names W1, and store_codestr S1
     * matches MO1's bs_mn_store row.
     */
    private static DataRow params(String tableKey, String wplanCode) {
        DataTable wplanTable = new DataTable();
        wplanTable.add((DataRowImpl) DataRowImpl.create().setString("wplan_code", wplanCode));
        return DataRowImpl.create().setString("org_code", "O1").setString("store_codestr", "S1").setObject(tableKey, wplanTable);
    }

    /**
     * queryForObject throws when no row exists, so the assertion also requires the service to have
     * written a flag row for that type.
     */
    private static int runFlag(int type) {
        return db.jdbc.getJdbcTemplate().queryForObject("select anay_info_stat from bs_anay_info where anay_info_type = " + type, Integer.class);
    }

    @Test
    void requireAllocCheckFailureReleasesTheRunFlag() {
        WmsMtrlRequireAllocService service = db.wire(new WmsMtrlRequireAllocService(), requestHelper, mock(BsOrgPrmService.class));

        // The allocation service reads its plans from pre_alloc_wplan_table.
        assertThrows(BusinessException.class, () -> service.mtrlRequireAlloc(params("pre_alloc_wplan_table", "W1")));

        // After the failed check the type 4 flag reads 2, not 1.
        assertEquals(2, runFlag(4));
    }

    @Test
    void fullAnalyseCheckFailureReleasesTheRunFlag() {
        WmsMtrlFullAnalyseService service = db.wire(new WmsMtrlFullAnalyseService(), requestHelper, mock(BsOrgPrmService.class));

        // The full analysis reads its plans from pre_analyse_wplan_table and fails on the same
        // missing main material.
        assertThrows(BusinessException.class, () -> service.mtrlFullAnalyse(params("pre_analyse_wplan_table", "W1")));

        assertEquals(2, runFlag(3));
    }
}
