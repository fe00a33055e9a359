/*
 * Unbinds one reel through innerSmtFeederUnBindByMnInc and checks that its bs_mn_lpn row turns
 * is_bind n. The reel row has lpn_mp_stat 2 and mes_mo_mtrl_ld has no load row for it. The unbind
 * must therefore go ahead without an active load at the station. The service looks up the reel's
 * last mount through a BsService mock that reads the stored table.
 */
package com.renvevex.ims.common.service.smt.equipmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsMnLpnTable;
import com.renvevex.ims.bs.dbinit.table.BsSpareTable;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtRelieveCommonService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 单盘解绑: 部分下线的料盘在站位上没有有效上料记录时, 仍解绑该料盘
 */
class SmtOneLpnUnbindServiceTest {

    @Test
    void partlyOfflineLpnWithoutActiveLoadIsUnbound() {
        TestDb db = new TestDb("zt_c_smt_one_lpn_unbind");
        db.create(new BsMnLpnTable(), new BsSpareTable());
        // mes_mo_mtrl_ld is created with no rows. Device D1 maps to model DM1 with fed_bind_type
        // 1.
        db.exec("create table mes_mo_mtrl_ld (ld_inc numeric(18), org_code varchar(20), lpn varchar(40), lpn_id varchar(40), mo_code varchar(20),"
                        + " dev_code varchar(20), sub_code varchar(20), pos_code varchar(20), ld_stat numeric(4), ld_date timestamp)",
                "create table bs_dev (org_code varchar(20), dev_code varchar(20), dmd_code varchar(20))",
                "create table bs_dev_md_smt (org_code varchar(20), dmd_code varchar(20), fed_bind_type numeric(4))",
                "create table bs_spare_md_feeder (org_code varchar(20), smd_code varchar(20))",
                "insert into bs_dev values ('O1', 'D1', 'DM1')",
                "insert into bs_dev_md_smt values ('O1', 'DM1', 1)");
        // Reel L1 sits on device D1, sub S1, position P1 with feeder F1, and is bound with
        // lpn_mp_stat 2.
        db.insert("bs_mn_lpn", Map.of("mn_inc", 1, "org_code", "O1", "mn_code", "MO1", "lpn_id", "L1", "dev_code", "D1",
                "sub_code", "S1", "pos_code", "P1", "feeder_code", "F1", "is_bind", "y", "lpn_mp_stat", 2));
        // Feeder F1 belongs to spare model SM1, is at loc_stat 2, and has its fed_bind_flg stored
        // as a string.
        db.insert("bs_spare", Map.of("org_code", "O1", "spare_code", "F1", "smd_code", "SM1", "fed_bind_flg", "100000", "loc_stat", 2));
        db.checkDataReadsStoredRows();
        BsService bsService = mock(BsService.class);
        // The last mount info is read from bs_mn_lpn by lpn_id, bound from the alpn_id of the
        // argument row, so the service receives stored row 1 or nothing.
        when(bsService.bsGetLpnLastMnInfo(any(DataRow.class))).thenAnswer(inv ->
                db.masterDaoHelper().selectOne("select * from bs_mn_lpn where lpn_id = :alpn_id", inv.getArgument(0)));
        RequestHelper requestHelper = mock(RequestHelper.class);
        UserDto user = mock(UserDto.class);
        when(user.getUserCode()).thenReturn("test");
        when(requestHelper.getUser()).thenReturn(user);
        SmtOneLpnUnbindService service = db.wire(new SmtOneLpnUnbindService(), bsService, requestHelper, mock(GrantHelper.class),
                mock(SmtRelieveCommonService.class));
        DataRow params = DataRowImpl.create();
        DataRow mnLpn = db.masterDaoHelper().selectOne("select * from bs_mn_lpn where mn_inc = 1", DataRowImpl.create());
        // The stub matches params by equals on this same instance, so the service's dr_mn_lpn
        // lookup returns the mn_inc 1 row.
        when(db.checkHelper.checkParamsAndGetValue(params, "dr_mn_lpn", 3L, DataRow.class)).thenReturn(mnLpn);

        service.innerSmtFeederUnBindByMnInc(params);

        assertEquals("n", db.jdbc.getJdbcTemplate().queryForObject("select is_bind from bs_mn_lpn where mn_inc = 1", String.class));
    }
}
