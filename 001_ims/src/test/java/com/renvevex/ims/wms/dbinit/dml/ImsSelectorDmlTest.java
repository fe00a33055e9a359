/*
 * Runs the list SQL of chosen ImsSelectorDml entries against hand-built tables and checks that the
 * SQL only brings back rows of the matching organization or store. db() creates just the columns
 * the selector SQL reads. list() looks a selector up by code in getParams, takes its
 * list_table_name as a table expression, and selects one column expression with org_code bound to
 * O1. Each test seeds rows that differ only in org or store and asserts which ones survive.
 */
package com.renvevex.ims.wms.dbinit.dml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * WMS 选择器: 工单排程按组织、库区按仓库对应, 不带出别的组织或仓库的行; 工序类型 3 的工单即使工序没有 wmsp0041 参数也可选
 */
class ImsSelectorDmlTest {

    /**
     * Each test passes its own schema name, so the tables of different tests don't collide.
     */
    private static TestDb db(final String schema) {
        TestDb db = new TestDb(schema);
        // bs_mo carries defaults (is_over 'n', is_cancel 'n', mo_stat 1, mo_type 0), so rows
        // inserted with only their key columns still have those values.
        db.exec("create table wms_aux (org_code varchar(20), wms_aux_code varchar(20), mn_code varchar(20), created_by varchar(20))",
                "create table bs_mo (org_code varchar(20), mo_code varchar(20), prod_code varchar(20), cust_code varchar(20), phase_code varchar(20),"
                        + " is_over varchar(1) default 'n', is_cancel varchar(1) default 'n', mo_stat int default 1, mo_type int default 0)",
                "create table bs_mo_sched (org_code varchar(20), mo_code varchar(20), pl_code varchar(20))",
                "create table bs_pl (org_code varchar(20), pl_code varchar(20), pl_name varchar(20))",
                "create table bs_cust (cust_code varchar(20), cust_name varchar(20))",
                "create table vi_bs_prod (org_code varchar(20), prod_code varchar(20), prod_name varchar(20), prod_desc varchar(20))",
                "create table ims_org (org_code varchar(20), org_name varchar(20))",
                "create table vi_created_name (user_code varchar(20), created_name varchar(20))",
                "create table bs_phase (org_code varchar(20), phase_code varchar(20), phase_type int)",
                "create table bs_phase_prm (org_code varchar(20), phase_code varchar(20), phase_prm_code varchar(20), phase_prm_value varchar(20))",
                "create table wms_ptask_emp (org_code varchar(20), ptask_by varchar(20), store_code varchar(20), storesub_code varchar(20),"
                        + " cust_code varchar(20), mtype_code varchar(20))",
                "create table ims_user (org_code varchar(20), user_code varchar(20))",
                "create table bs_store (org_code varchar(20), store_code varchar(20))",
                "create table bs_storesub (org_code varchar(20), store_code varchar(20), storesub_code varchar(20), storesub_name varchar(20))",
                "create table bs_mtrl_type (org_code varchar(20), mtype_code varchar(20))");
        return db;
    }

    private static List<String> list(final TestDb db, final String selectorCode, final String column) {
        // findFirst().get() throws NoSuchElementException for an unknown selector code, which
        // fails the test instead of querying nothing.
        String table = new ImsSelectorDml().getParams().stream().filter(p -> selectorCode.equals(p.getString("selector_code")))
                .findFirst().get().getString("list_table_name");
        // The column and table text are concatenated into the SQL while org_code is bound as a
        // named parameter. Ordering by the first column makes the list comparison stable.
        return db.jdbc.queryForList("select " + column + " from " + table + " order by 1", Map.of("org_code", "O1"), String.class);
    }

    @Test
    void requestListsOnlyTheScheduleOfItsOwnOrganization() {
        TestDb db = db("t001_ims_selector_aux");
        // MO1 exists in O1 with schedule PL1 and in O2 with PL9. Only A1/PL1 may come back, so the
        // schedule must be joined on org as well as mo_code, otherwise A1/PL9 appears too.
        db.exec("insert into wms_aux values ('O1','A1','MO1','u')",
                "insert into bs_mo (org_code, mo_code) values ('O1','MO1'),('O2','MO1')",
                "insert into bs_mo_sched values ('O1','MO1','PL1'),('O2','MO1','PL9')");
        assertEquals(List.of("A1/PL1"), list(db, "wms_aux_pda", "wms_aux.wms_aux_code||'/'||bs_mo_sched.pl_code"));
    }

    @Test
    void pickerAssignmentShowsTheSubStoreOfItsOwnStore() {
        TestDb db = db("t001_ims_selector_ptask");
        // SUB1 exists under both S1 (name A) and S2 (name B). Only A is expected, so the sub-store
        // must be matched on the assignment's store_code.
        db.exec("insert into wms_ptask_emp (org_code, ptask_by, store_code, storesub_code) values ('O1','u','S1','SUB1')",
                "insert into bs_store values ('O1','S1'),('O1','S2')",
                "insert into bs_storesub values ('O1','S1','SUB1','A'),('O1','S2','SUB1','B')");
        assertEquals(List.of("A"), list(db, "wms_ptask_emp", "bs_storesub.storesub_name"));
    }

    @Test
    void orderOnPhaseTypeThreeWithoutParameterIsListed() {
        TestDb db = db("t001_ims_selector_mo");
        // Phase P3 has type 3 and no bs_phase_prm rows at all. MO3 relies on the bs_mo defaults
        // for its remaining columns.
        db.exec("insert into bs_phase values ('O1','P3',3)",
                "insert into bs_mo (org_code, mo_code, phase_code) values ('O1','MO3','P3')");
        // The column reference assumes the list table expression exposes the alias
        // wms_aux_mo_code.
        assertEquals(List.of("MO3"), list(db, "wms_aux_mo_code", "wms_aux_mo_code.mo_code"));
    }
}
