/*
 * Verifies that submitting a label for wpcl through MesNgRpWpScanService leaves grp_other_lbs on
 * the current label as a DataTable, the format later steps read. The submit service is mocked to
 * return the context it receives, so any change to the grouped labels comes from
 * MesNgRpWpScanService itself. A mocked CheckHelper covers any lookups.
 */
package com.renvevex.ims.common.service.mes.wpmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MES补焊扫描: wpcl提交后上下文的格式与提交前一致
 */
class MesNgRpWpScanServiceTest {

    /** 带同组批次的批次提交后, grp_other_lbs 仍是数据表 (后续步骤按数据表读取) */
    @Test
    void groupedLabelsAreTableAgainAfterWpclSubmit() {
        MesLbScanSubmitService submitService = Mockito.mock(MesLbScanSubmitService.class);
        // Returning the argument keeps the same context objects, so curLb can be inspected after
        // the call.
        Mockito.when(submitService.submit(any())).thenAnswer(inv -> inv.getArgument(0));
        MesNgRpWpScanService service = new MesNgRpWpScanService();
        ReflectionTestUtils.setField(service, "checkHelper", Mockito.mock(CheckHelper.class));
        ReflectionTestUtils.setField(service, "mesLbScanSubmitService", submitService);

        DataTable grpOtherLbs = new DataTable();
        grpOtherLbs.add((DataRowImpl) DataRowImpl.create().setString("lb_code", "LB2"));
        DataRowImpl curLb = (DataRowImpl) DataRowImpl.create().setString("lb_code", "LB1");
        // LB1 carries LB2 as its only grouped label, held as a DataTable before the call.
        curLb.setObject("grp_other_lbs", grpOtherLbs);
        DataTable curLbs = new DataTable();
        curLbs.add(curLb);
        DataRow mesWpContext = DataRowImpl.create();
        mesWpContext.setString("org_code", "O1");
        mesWpContext.setString("mo_code", "MO1");
        mesWpContext.setObject("cur_lbs", curLbs);
        // The result, NG judge type and remark are set on the context as inputs for the submit.
        mesWpContext.setInt("wp_rs", 1);
        mesWpContext.setInt("lbwp_ng_judge_type", 4);
        mesWpContext.setObject("lbwp_remark", null);

        service.submitLbForWpcl(mesWpContext);

        // Checks both the type and the content: LB2 must still be the first row after the call.
        Object grp = curLb.getObject("grp_other_lbs");
        assertTrue(grp instanceof DataTable);
        assertEquals("LB2", ((DataTable) grp).get(0).getString("lb_code"));
    }
}
