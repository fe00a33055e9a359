/*
 * Runs beforeSelect with only a created_date >= start condition, where start is ten days before a
 * fixed now. It checks that start and end are copied into the fixed params. getServerDateTime is
 * mocked to that same now, so the default end can be predicted exactly.
 */
package com.renvevex.ims.eam.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 设备维修信息查询: 只输入报修开始日期时, 结束日期取默认值
 */
class EamAssetMaintenanceInfoQueryModelTest {

    @Test
    void startDateAloneKeepsTheDefaultEnd() {
        Date now = new Date();
        Date start = CoreUtils.afterOfDay(now, -10);
        EamAssetMaintenanceInfoQueryModel model = new EamAssetMaintenanceInfoQueryModel();
        MasterDaoHelper masterDaoHelper = mock(MasterDaoHelper.class);
        when(masterDaoHelper.getServerDateTime()).thenReturn(now);
        ReflectionTestUtils.setField(model, "masterDaoHelper", masterDaoHelper);
        ReflectionTestUtils.setField(model, "authorityHelper", mock(AuthorityHelper.class));
        SelectParams selectParams = new SelectParams();
        // Only a lower bound is given; there is no upper condition on created_date.
        selectParams.add().add("and", "created_date", ">=", start);
        DataRow fixedParams = new DataRowImpl();

        model.beforeSelect(selectParams, fixedParams);

        assertEquals(start, fixedParams.getObject("start"));
        // The expected end is one day after the mocked server time, so it does not depend on the
        // wall clock while the test runs.
        assertEquals(CoreUtils.afterOfDay(now, 1), fixedParams.getObject("end"));
    }
}
