/*
 * Exercises the insert path of EamUkDevPlanModel.beforeUpdateRow against a test database that
 * holds the plan header table and the device maintenance tables. Mocks stand in for code creation,
 * week lookup and device lookup. setUp seeds model DM1 with items of cycle type 3 only and makes
 * the device lookup return D1 on DM1. Each test builds a plan through plan() and sends it through
 * insert(). The tests cover the generated code and defaults, one plan per device, type and week,
 * the org scope of that rule, and rejection of a cycle type that is not allowed or has no items.
 */
package com.renvevex.ims.eam.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.eam.dbinit.table.EamDevMtHdTable;
import com.renvevex.ims.eam.dbinit.table.EamDevMtPjTable;
import com.renvevex.ims.eam.dbinit.table.EamUkHdTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 设备保养周计划的生成规则(新增计划时): 编码按规则生成, 设备与设备模型取缺省值; 只允许周到年度的保养类型,
 * 设备模型须有该类型的保养项目, 同一设备同一类型一周只能有一个计划
 */
class EamUkDevPlanModelTest {

    /**
     * Tests write existing plans straight into this table so that the duplicate check has
     * something to find.
     */
    private final EamUkHdTable ukHdTable = new EamUkHdTable();

    private final EamUkDevPlanModel model = new EamUkDevPlanModel();

    private final BsService bsService = mock(BsService.class);

    /**
     * A new TestDb is made before each test in setUp.
     */
    private TestDb db;

    @BeforeEach
    void setUp() {
        db = new TestDb("zt_eam_uk");
        EamDevMtHdTable mtHdTable = new EamDevMtHdTable();
        EamDevMtPjTable mtPjTable = new EamDevMtPjTable();
        db.create(ukHdTable, mtHdTable, mtPjTable);
        // 设备模型 DM1 只有月保养(3)的项目
        Map<String, Object> item = new HashMap<>();
        item.put("org_code", "O1");
        item.put("dmd_code", "DM1");
        item.put("uk_cyc_type", 3);
        db.insert(mtHdTable.getName(), item);
        // The same map goes into both the header and the item table, giving DM1 one item row for
        // cycle type 3.
        db.insert(mtPjTable.getName(), item);

        // Every generated code is UK0001, which the tests then assert as uk_code.
        when(bsService.createCode(any())).thenReturn("UK0001");
        // Any date maps to week 10, whose start and end enclose the start and end times set in
        // plan().
        DataRow week = new DataRowImpl();
        week.setInt("year", 2030);
        week.setInt("cur_week", 10);
        week.setDate("week_start", Timestamp.valueOf("2030-03-04 00:00:00"));
        week.setDate("week_end", Timestamp.valueOf("2030-03-10 23:59:59"));
        when(bsService.getWeekInfoByDate(any())).thenReturn(week);
        CheckHelper checkHelper = mock(CheckHelper.class);
        DataRow dev = new DataRowImpl();
        dev.setString("dev_code", "D1");
        dev.setString("dmd_code", "DM1");
        dev.setInt("dev_stat", 1);
        // Only a bs_dev lookup with the argument 9L returns D1 on DM1; any other call gets
        // Mockito's default null.
        when(checkHelper.checkData(eq("bs_dev"), any(), eq(9L))).thenReturn(dev);
        // Collaborators are set by reflection, so these names must match the fields of
        // EamUkDevPlanModel.
        ReflectionTestUtils.setField(model, "bsService", bsService);
        ReflectionTestUtils.setField(model, "checkHelper", checkHelper);
        ReflectionTestUtils.setField(model, "masterDaoHelper", db.masterDaoHelper());
        ReflectionTestUtils.setField(model, "messageHelper", mock(MessageHelper.class));
        ReflectionTestUtils.setField(model, "columnMapHelper", mock(ColumnMapHelper.class));
    }

    @Test
    void newPlanGetsItsCodeAndDefaultsAndOnlyOnePerWeek() {
        DataRow plan = plan(3);
        insert(plan);
        // The hook fills these fields on the passed row in place: the code from createCode, the
        // device as ref_code and its model as eam_model_code.
        assertEquals("UK0001", plan.getString("uk_code"));
        assertEquals("D1", plan.getString("ref_code"));
        assertEquals("DM1", plan.getString("eam_model_code"));

        // The saved copy drops dev_code and sets eam_model_src 1 so that it looks like a stored
        // plan; another type-3 plan for D1 in the same week must then fail.
        Map<String, Object> saved = new HashMap<>(plan.asMap());
        saved.remove("dev_code");
        saved.put("eam_model_src", 1);
        db.insert(ukHdTable.getName(), saved);
        assertThrows(BusinessException.class, () -> insert(plan(3)));
    }

    @Test
    void samePlanInAnotherOrgIsAllowed() {
        // D1 of org O2 is already planned this week; D1 of O1 is another device
        DataRow other = plan(3);
        other.setString("org_code", "O2");
        other.setString("uk_code", "UK0002");
        other.setString("ref_code", "D1");
        other.setString("eam_model_code", "DM1");
        other.setInt("eam_model_src", 1);
        // A stored plan for O2 with the same device, type and week; the O1 plan must still get its
        // code, so the duplicate check includes org_code.
        Map<String, Object> saved = new HashMap<>(other.asMap());
        saved.remove("dev_code");
        db.insert(ukHdTable.getName(), saved);
        DataRow plan = plan(3);
        insert(plan);
        assertEquals("UK0001", plan.getString("uk_code"));
    }

    @Test
    void unsupportedCycleTypeOrModelWithoutItemsIsRejected() {
        // 小时/日点检(0, 1)不由周计划生成; 季度保养(4)在 DM1 上没有项目
        assertThrows(BusinessException.class, () -> insert(plan(1)));
        assertThrows(BusinessException.class, () -> insert(plan(4)));
        // Both rejections happen before the week lookup, so the type and item checks come first in
        // the insert path.
        verify(bsService, never()).getWeekInfoByDate(any());
    }

    /**
     * Runs the insert hook with the model itself, no table and no parent row, and the plan as the
     * row being written.
     */
    private void insert(final DataRow plan) {
        model.beforeUpdateRow(new UpdateRowEventObject(model, null, null, plan, "insert"));
    }

    /**
     * A new plan for device D1 of org O1 with the given cycle type, starting and ending inside the
     * mocked week; code, ref_code and model are left for the hook to fill.
     */
    private static DataRow plan(final int ukCycType) {
        DataRow plan = new DataRowImpl();
        plan.setString("org_code", "O1");
        plan.setString("dev_code", "D1");
        plan.setInt("uk_cyc_type", ukCycType);
        plan.setDate("uk_pbdate", Timestamp.valueOf("2030-03-06 08:00:00"));
        plan.setDate("uk_pedate", Timestamp.valueOf("2030-03-07 08:00:00"));
        return plan;
    }
}
