/*
 * Runs getMoWpList on a test database that holds one order MO1 and one step W1 (TW1). That step
 * has two progress rows that differ in updated_date and wp_mtld_stat. The result table, written
 * back into params under dts, must hold exactly one row.
 */
package com.renvevex.ims.common.service.mas.mtoolmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import org.junit.jupiter.api.Test;

/**
 * MAS上工装: 工步列表中每个工步一行, 不因进度行的更新时间不同而拆开
 */
class MasMtoolUpServiceTest {

    @Test
    void stepIsListedOnceWhenItsProgressRowsWereUpdatedAtDifferentTimes() {
        TestDb db = new TestDb("zt_common_mas_mtool_up");
        // TW1 has two bs_mo_prog_wp rows a day apart: the first with wp_mtld_stat 10, the second
        // with 0. Grouping on updated_date would list the step twice.
        db.exec("create table bs_mo_mn_mtool (org_code varchar(20), mo_code varchar(40), wp_code varchar(20))",
                "create table bs_mo_mn_post (org_code varchar(20), mo_code varchar(40), wp_code varchar(20))",
                "create table bs_mo_tpwp (org_code varchar(20), mo_code varchar(40), mo_tpwp_id varchar(40), wp_code varchar(20), "
                        + "is_ngdeal_wp varchar(1), updated_by varchar(20), created_date timestamp)",
                "create table vi_updated_name (user_code varchar(20), updated_name varchar(40))",
                "create table bs_wp (org_code varchar(20), wp_code varchar(20), wp_name varchar(40))",
                "create table bs_mo_prog_wp (mo_tpwp_id varchar(40), tf_date timestamp, is_cancel varchar(1), updated_date timestamp, "
                        + "wp_mtld_stat int, wp_pstld_stat int)",
                "insert into bs_mo_mn_mtool values ('O1', 'MO1', 'W1')",
                "insert into bs_mo_tpwp values ('O1', 'MO1', 'TW1', 'W1', 'n', 'test', now())",
                "insert into bs_wp values ('O1', 'W1', 'Step 1')",
                "insert into bs_mo_prog_wp values ('TW1', null, 'n', '2024-01-01 08:00', 10, 10), ('TW1', null, 'n', '2024-01-02 08:00', 0, 10)");
        MasMtoolUpService service = db.wire(new MasMtoolUpService());
        DataRow params = DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1");

        // Nothing is returned; the list is read back from params under the key dts.
        service.getMoWpList(params);

        DataTable dts = params.getObject("dts", DataTable.class);
        assertEquals(1, dts.size());
        // Expected to be y even though the most recently updated progress row has wp_mtld_stat 0.
        assertEquals("y", dts.get(0).getString("wp_mtldo_stat"));
    }
}
