/*
 * Checks that when MasAccWpScanService auto-generates accessory labels, each accessory row
 * receives a code made for its own standard accessory id. lbCreate is stubbed on a spy to return
 * A-1, A-2 and B-1. The private disHtmlMainLbCreAcc is then invoked by reflection on three rows
 * whose ids are A, B and A.
 */
package com.renvevex.ims.common.service.mas.wpmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MAS部品扫描: 自动生成部品条码
 */
class MasAccWpScanServiceTest {

    /** 生成的条码按标准部品分组返回, 每行取自己标准部品的条码 */
    @Test
    void generatedCodesGoToRowsOfTheirOwnStandardAccessory() {
        MasAccWpScanService service = Mockito.spy(new MasAccWpScanService());
        DataRow created = DataRowImpl.create();
        created.setObject("new_acc_lbs", Arrays.asList("A-1", "A-2", "B-1"));
        Mockito.doReturn(created).when(service).lbCreate(Mockito.any());
        DataTable accLbs = new DataTable();
        for (String stdaccId : Arrays.asList("A", "B", "A")) {
            accLbs.add((DataRowImpl) DataRowImpl.create().setString("bs_mo_lb_stdacc_id", stdaccId));
        }
        DataRow params = DataRowImpl.create();
        params.setString("org_code", "O1");
        params.setString("mo_code", "MO1");
        params.setString("wp_code", "WP1");
        params.setString("is_auto_generate_lb", "y");
        params.setObject("acc_lbs", accLbs);

        // Trace: the two A rows take A-1 and then A-2 in row order, and the B row takes B-1. The
        // result is therefore A-1, B-1, A-2, not the flat order in which the codes were created.
        ReflectionTestUtils.invokeMethod(service, "disHtmlMainLbCreAcc", params);

        List<String> codes = accLbs.stream().map(r -> r.getString("acclb_code")).collect(Collectors.toList());
        assertEquals(Arrays.asList("A-1", "B-1", "A-2"), codes);
    }
}
