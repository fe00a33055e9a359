/*
 * Runs two private NG-merge checks of MesPreTranService, through reflection and in order, against
 * a TestDb holding one source work order with no process-progress rows. The same params and row
 * objects are passed to both calls, so the second call sees whatever the first leaves in row.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MES工单转移: NG合并来源数量检查
 */
class MesPreTranServiceTest {

    /** 来源工单没有工序进度时, 该工序按未流转计 (本次合并数量 0), 不中断检查也不报错 */
    @Test
    void processWithoutProgressRowsCountsAsNothingTransferred() {
        TestDb db = new TestDb("zt_x_mes_pretran_fm_qty");
        // bs_mo_prog_wp and bs_mo_tpwp are created empty, so the progress lookup for MO1 (p_qty
        // 100) finds no rows.
        db.exec("create table bs_mo (org_code varchar(20), mo_code varchar(60), p_qty numeric)",
                "create table bs_mo_prog_wp (org_code varchar(20), mo_code varchar(60), mo_tpwp_id varchar(20), wp_tqty numeric, tf_code varchar(60))",
                "create table bs_mo_tpwp (org_code varchar(20), mo_tpwp_id varchar(20), wp_code varchar(20))",
                "insert into bs_mo values ('O1', 'MO1', 100)");
        MesPreTranService service = db.wire(new MesPreTranService());
        DataRow params = DataRowImpl.create().setString("forg", "O1").setString("fm", "MO1");
        DataRow row = DataRowImpl.create();
        // The empty fm_mn and fm_ld tables give the checks no shift request or material-issue
        // lines to draw on.
        row.setObject("fm_mn", new DataTable());
        row.setObject("fm_ld", new DataTable());
        // b is cast to DataRowImpl because the assertion below calls exists on it.
        DataRowImpl b = (DataRowImpl) DataRowImpl.create().setString("main_code", "M1").setString("wp_code", "WP1");

        ReflectionTestUtils.invokeMethod(service, "ngMergeMoFmQty", params, row);
        ReflectionTestUtils.invokeMethod(service, "ngMergeMoFmTrThisQty", params, row, b);

        // 本次数量不为 0 时缺少班次要货/领料结构会报 mes.msg.0222
        assertFalse(b.exists("is_check_qty"));
    }
}
