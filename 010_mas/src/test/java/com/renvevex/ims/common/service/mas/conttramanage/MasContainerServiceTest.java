package com.renvevex.ims.common.service.mas.conttramanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsQueueTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.util.RequestHelper;
import com.renvevex.ims.mas.dbinit.table.MasContAuDtTable;
import com.renvevex.ims.mas.dbinit.table.MasContAuLpnTable;
import com.renvevex.ims.mas.dbinit.table.MasContTable;
import com.renvevex.ims.mas.dbinit.table.MasContTransTable;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 容器报废盘点扫描保存: LPN 明细记在其完成数增加的那一行审批明细下
 */
class MasContainerServiceTest {

    @Test
    void scrapScanRecordsTheLpnUnderTheLineItCounts() {
        TestDb db = new TestDb("zt_c_mas_container");
        db.create(new MasContTable(), new MasContAuDtTable(), new MasContAuLpnTable(), new MasContTransTable(), new BsQueueTable());
        db.exec("create sequence queue_inc");
        db.insert("mas_cont", Map.of("org_code", "001", "cont_code", "C1", "cont_md_code", "MA", "cont_name", "C1", "store_code", "S1"));
        db.insert("mas_cont_au_dt", Map.of("org_code", "001", "audit_code", "AU1", "seq", 1, "cont_md_code", "MA", "store_code", "S1",
                "qty", 5, "cmp_qty", 0));
        db.insert("mas_cont_au_dt", Map.of("org_code", "001", "audit_code", "AU1", "seq", 2, "cont_md_code", "MB", "store_code", "S1",
                "qty", 5, "cmp_qty", 1));
        // 最新的 LPN 明细属于第 2 行 (型号 MB)
        db.insert("mas_cont_au_lpn", Map.of("org_code", "001", "audit_code", "AU1", "seq", 2, "sub_seq", 1, "cont_md_code", "MB",
                "cont_qty", 1));
        // The service takes the current user from RequestHelper; here that is a mock whose user
        // code is "test".
        RequestHelper requestHelper = mock(RequestHelper.class);
        UserDto user = mock(UserDto.class);
        when(user.getUserCode()).thenReturn("test");
        when(requestHelper.getUser()).thenReturn(user);
        MasContainerService service = db.wire(new MasContainerService(), requestHelper);

        DataRow row = DataRowImpl.create().setString("trx_code", "TRX1").setInt("trx_seq", 1);
        row.setObject("cont_info", db.masterDaoHelper().selectOne("select * from mas_cont", DataRowImpl.create()));
        row.setObject("dt_infos", db.masterDaoHelper().select("select store_code,(qty - cmp_qty)uncmp_qty,seq,cmp_qty from mas_cont_au_dt"
                + " where cont_md_code = 'MA'", DataRowImpl.create()));
        row.setObject("mas_cont_au_lpn_dts", db.masterDaoHelper().select("select seq,sub_seq from mas_cont_au_lpn order by sub_seq desc",
                DataRowImpl.create()));
        DataRow params = DataRowImpl.create().setString("org_code", "001").setString("audit_code", "AU1").setString("cont_code", "C1");
        params.setObject("row", row);
        service.saveContScrapAuData(params);

        DataRow lpn = db.masterDaoHelper().selectOne("select * from mas_cont_au_lpn where cont_code = 'C1'", DataRowImpl.create());
        assertEquals(1, lpn.getInt("seq"));
        // This is one more than the highest existing sub_seq, which is 1.
        assertEquals(2, lpn.getInt("sub_seq"));
        DataRow dt = db.masterDaoHelper().selectOne("select * from mas_cont_au_dt where seq = 1", DataRowImpl.create());
        assertEquals(1, dt.getNumeric("cmp_qty").intValue());
    }
}
