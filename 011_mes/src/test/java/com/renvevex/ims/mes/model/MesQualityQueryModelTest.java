/*
 * Checks that the NG item detail query carries the summary filters for org, order and date range.
 * The DAO is a bare mock, so getNgItemList only builds and passes the SQL, and the verify inspects
 * the SQL text given to select.
 */
package com.renvevex.ims.mes.model;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 品质查询: 不良明细须同时按汇总的全部条件过滤
 */
class MesQualityQueryModelTest {

    @Test
    void ngItemListAppliesEveryFilterOfTheSummary() {
        MasterDaoHelper dao = mock(MasterDaoHelper.class);
        MesQualityQueryModel model = new MesQualityQueryModel();
        ReflectionTestUtils.setField(model, "masterDaoHelper", dao);
        Params params = new Params();
        // spl_point_loc is - and ng_item_code is NG1, alongside the org, order and date range
        // filters.
        params.setString("spl_point_loc", "-").setString("ng_item_code", "NG1").setString("org_code", "O1")
                .setString("mo_code", "MO1").setString("start_date", "2026-01-01").setString("end_date", "2026-02-01");

        model.getNgItemList(params);

        // argThat matches only when all three fragments appear, and verify without a count
        // requires exactly one such select call.
        verify(dao).select(argThat(sql -> sql.contains("lw.org_code =:org_code") && sql.contains("lw.mo_code =:mo_code")
                && sql.contains("m.created_date between :start_date and :end_date")), any(DataRow.class));
    }
}
