/*
 * Gives the SMT low-stock warning's SKU step two work orders of group G1, MO1 and MO2, each
 * needing 50 of SKU S1, and checks that both come back as met. The DAO select is mocked to return
 * the same rows that the params carry in tmp_tn, so no database is involved.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * SMT 低位预警: 同一工单组的 SKU 需求合并后在制数足够时, 组内各工单的 SKU 需求都算已满足
 */
class BaseWmsStoreLowWarnForSmtServiceTest {

    /**
     * Every row shares group G1, material M1, SKU S1 and merge_tag 1. Only the order code and the
     * two amounts differ: sku_mn_qty is the demand and mp_qty the in-process quantity.
     */
    private static DataRowImpl row(String moCode, int mnQty, int mpQty) {
        DataRowImpl row = (DataRowImpl) DataRowImpl.create().setString("mo_code", moCode).setString("mo_grp", "G1")
                .setString("mtrl_code", "M1").setString("main_code", "M1").setString("sku_code", "S1");
        row.setNumeric("sku_mn_qty", BigDecimal.valueOf(mnQty));
        row.setNumeric("mp_qty", BigDecimal.valueOf(mpQty));
        row.setInt("merge_tag", 1);
        return row;
    }

    @Test
    void mergedGroupWithEnoughInProcessQtyIsMet() {
        DataTable skuTn = new DataTable();
        skuTn.add(row("MO1", 50, 40));
        skuTn.add(row("MO2", 50, 70));
        DataTable tmpTn = new DataTable();
        tmpTn.add(row("MO1", 50, 40));
        tmpTn.add(row("MO2", 50, 70));
        MasterDaoHelper dao = Mockito.mock(MasterDaoHelper.class);
        Mockito.doReturn(skuTn).when(dao).select(anyString(), any(DataRow.class));
        BaseWmsStoreLowWarnForSmtService service = new BaseWmsStoreLowWarnForSmtService();
        ReflectionTestUtils.setField(service, "masterDaoHelper", dao);
        DataRow lowParams = DataRowImpl.create().setString("org_code", "O1");
        // all_mo_grp_group is a list of group lists, here one group that holds only G1.
        lowParams.setObject("all_mo_grp_group", Collections.singletonList(Arrays.asList("G1")));
        lowParams.setObject("tmp_over_mtrl_row", DataRowImpl.create());
        lowParams.setObject("tmp_tn", tmpTn);

        // Taken per order, MO1 has 40 in process against a demand of 50 and would miss. Both rows
        // returning therefore shows that the group was judged on its summed figures.
        DataTable met = service.getTmpForBitSkuData(lowParams);

        // 合并后需求 100, 在制 110: MO1、MO2 都满足
        assertEquals(2, met.size());
    }
}
