/*
 * Calls WmsStoreComparisonQueryModel.afterSelect with compare fields 2 and 13, taking third-party
 * stock from a mocked BsServiceIntercept. Local stock is 10 of M1 in S1 with no manufacture date.
 * Third-party stock is 10 of M1 with an mf_date. Since the dates differ, no match is made and each
 * side is listed on its own row.
 */
package com.renvevex.ims.wms.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsLpnAttrTable;
import com.renvevex.ims.bs.dbinit.table.BsLpnStockTable;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 库存比对查询: 按料号+生产日期比对, 第三方库存有生产日期而本系统库存没有时, 两边各列一行而不比对成功
 */
class WmsStoreComparisonQueryModelTest {

    @Test
    void thirdPartyRowWithManufactureDateDoesNotMatchStockWithout() {
        TestDb db = new TestDb("t001_wms_store_comparison");
        db.create(new BsLpnStockTable(), new BsLpnAttrTable());
        db.insert("bs_lpn_stock", Map.of("org_code", "001", "lpn_id", "L1", "lpn", "L1", "mtrl_code", "M1", "store_code", "S1",
                "lpn_qty", 10, "loc_stat", 1, "lpn_lock_type", 0));
        BsServiceIntercept intercept = mock(BsServiceIntercept.class);
        // The answer puts a ds_third_stock table into the second argument and returns null. The
        // model reads third-party stock from that argument row.
        doAnswer(inv -> {
            DataTable third = new DataTable();
            third.add(DataRowImpl.create().setString("mtrl_code", "M1").setDate("mf_date", Timestamp.valueOf("2030-01-01 00:00:00"))
                    .setNumeric("wms_third_qty", BigDecimal.TEN));
            ((DataRow) inv.getArgument(1)).setObject("ds_third_stock", third);
            return null;
        }).when(intercept).bsGetThirdStockQtyApi(any(), any());
        AuthorityHelper authorityHelper = mock(AuthorityHelper.class);
        when(authorityHelper.getWhereOrgList("select")).thenReturn(List.of("001"));
        WmsStoreComparisonQueryModel model = db.wireModel(new WmsStoreComparisonQueryModel(), intercept, authorityHelper);

        SelectParams selectParams = new SelectParams();
        // The "mainlist" select model is set before afterSelect reads the conditions.
        selectParams.setSelectModel("mainlist");
        // 比对栏位: 料号(2)、生产日期(13)
        selectParams.add().add("and", "compare_fields", "in", List.of(BigDecimal.valueOf(2), BigDecimal.valueOf(13)));
        // result starts empty. afterSelect fills it.
        DataTable result = new DataTable();
        model.afterSelect(selectParams, DataRowImpl.create(), result);

        // A match would give one row with difference 0. Two rows show M1 with and without mf_date
        // were not paired.
        assertEquals(2, result.size());
        // Each unmatched side carries its full 10, with opposite signs on the two rows.
        assertEquals(0, BigDecimal.TEN.compareTo(result.get(0).getNumeric("wms_diff_qty")));
        assertEquals(0, BigDecimal.TEN.negate().compareTo(result.get(1).getNumeric("wms_diff_qty")));
    }
}
