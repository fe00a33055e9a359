/*
 * Covers two parts of SmtWholeLpnBorrowService against TestDb. smtUpdateMoMpStatForBl must move
 * bs_mo from mo_mp_stat 0 to 1 and set mo_mp_bdate. The private getBsMoMtrllocWithPosCodeT must
 * pick the binding row under the requested sub part when two parts share the same station,
 * position and material.
 */
package com.renvevex.ims.common.service.smt.othermanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsMoMtrllocTable;
import com.renvevex.ims.bs.dbinit.table.BsMoTable;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * SMT整包借料: 工单第一次进入备料状态时记录备料起始时间; 借入目标位置按部件取绑定
 */
class SmtWholeLpnBorrowServiceTest {

    @Test
    void firstMpStatUpdateStoresBeginDate() {
        TestDb db = new TestDb("zt_d_smt_whole_borrow_mp");
        db.create(new BsMoTable());
        // MO1 starts at mo_mp_stat 0 with no begin date.
        db.insert("bs_mo", Map.of("org_code", "O1", "mo_code", "MO1", "mo_mp_stat", 0));
        // bs_mn_lpn is created with no rows, so no reel covers station P1 of MO1.
        db.exec("create table bs_mo_mtrlloc (org_code varchar(20), mo_code varchar(60), dev_code varchar(40), pos_code varchar(40),"
                        + " pos_type int, main_code varchar(60), is_main varchar(1))",
                "create table bs_mn_lpn (org_code varchar(20), mn_code varchar(60), dev_code varchar(40), pos_code varchar(40),"
                        + " pos_type int, main_code varchar(60), mtrl_spcl int, lpn_mp_stat int)",
                // 一个站位尚未备料
                "insert into bs_mo_mtrlloc values ('O1', 'MO1', 'D1', 'P1', 1, 'M1', 'y')");
        DataRow bsMo = db.masterDaoHelper().selectOne("select * from bs_mo", DataRowImpl.create());
        // checkData for bs_mo returns the row read before the update, and only a third argument of
        // 1L matches.
        when(db.checkHelper.checkData(eq("bs_mo"), any(DataRow.class), eq(1L))).thenReturn(bsMo);
        RequestHelper requestHelper = mock(RequestHelper.class);
        UserDto user = mock(UserDto.class);
        when(user.getUserCode()).thenReturn("test");
        when(requestHelper.getUser()).thenReturn(user);
        SmtWholeLpnBorrowService service = db.wire(new SmtWholeLpnBorrowService(), mock(BsService.class), requestHelper);
        DataRow params = DataRowImpl.create();
        params.setString("aorg_code", "O1");
        params.setString("amo_code", "MO1");

        service.smtUpdateMoMpStatForBl(params);

        Map<String, Object> r = db.jdbc.queryForMap("select mo_mp_stat, mo_mp_bdate from bs_mo", Collections.emptyMap());
        // A stat of 1 together with a non-null mo_mp_bdate shows the first-time path ran.
        assertEquals(1, ((Number) r.get("mo_mp_stat")).intValue());
        assertNotNull(r.get("mo_mp_bdate"));
    }

    /** 同一料站、部件位置、物料在两个部件下都有绑定时, 取借入目标部件的那一行 */
    @Test
    void targetBindingIsTakenUnderTheTargetSubPart() {
        TestDb db = new TestDb("zt_d_smt_whole_borrow_loc");
        db.create(new BsMoMtrllocTable());
        // The two rows share org, work order, device D1, position P1 and material M1, and differ
        // only in sub_code (A or B) and sku_code.
        db.insert("bs_mo_mtrlloc", Map.of("org_code", "O1", "mo_code", "MO1", "dev_code", "D1", "sub_code", "A", "pos_code", "P1",
                "mtrl_code", "M1", "sku_code", "SA"));
        db.insert("bs_mo_mtrlloc", Map.of("org_code", "O1", "mo_code", "MO1", "dev_code", "D1", "sub_code", "B", "pos_code", "P1",
                "mtrl_code", "M1", "sku_code", "SB"));
        SmtWholeLpnBorrowService service = db.wire(new SmtWholeLpnBorrowService());

        // The arguments in order are O1, L1, MO1, D1, sub part B, P1 and M1. L1 appears in neither
        // inserted row.
        DataRow row = ReflectionTestUtils.invokeMethod(service, "getBsMoMtrllocWithPosCodeT", "O1", "L1", "MO1", "D1", "B", "P1", "M1");

        // The row under B with sku SB is expected. A lookup that ignored sub_code could return the
        // A row instead.
        assertEquals("B", row.getString("sub_code"));
        assertEquals("SB", row.getString("sku_code"));
    }
}
