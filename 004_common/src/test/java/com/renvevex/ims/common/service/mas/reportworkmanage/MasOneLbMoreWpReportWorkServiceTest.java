/*
 * Calls saveDataCheck on a MasOneLbMoreWpReportWorkService built without the test database, with
 * only messageHelper mocked and injected by field. Two selected processes, W9 at seq 9 and W10 at
 * seq 10, must be chained in numeric order. The check must leave both of them in
 * one_lb_more_wp_detail_real.
 */
package com.renvevex.ims.common.service.mas.reportworkmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.MessageHelper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MAS一批多工序报工: 所选工序按序号数值先后衔接数量 (序号 9 在 10 之前)
 */
class MasOneLbMoreWpReportWorkServiceTest {

    /**
     * Builds one process row. The bad, pw and lack quantities are zero, so only the pass and iw
     * quantities differ between rows.
     */
    private static DataRowImpl wp(String wpCode, int seq, int passQty, int iwQty) {
        DataRowImpl wp = new DataRowImpl();
        wp.setString("mo_tpwp_id", "ID-" + wpCode);
        wp.setString("wp_code", wpCode);
        wp.setInt("seq", seq);
        wp.setNumeric("lbwp_pass_qty", BigDecimal.valueOf(passQty));
        wp.setNumeric("lbwp_iw_qty", BigDecimal.valueOf(iwQty));
        wp.setNumeric("lbwp_pw_qty", BigDecimal.ZERO);
        wp.setNumeric("lbwp_bad_qty", BigDecimal.ZERO);
        wp.setNumeric("lack_qty", BigDecimal.ZERO);
        return wp;
    }

    @Test
    void processNineIsFollowedByProcessTen() {
        MasOneLbMoreWpReportWorkService service = new MasOneLbMoreWpReportWorkService();
        ReflectionTestUtils.setField(service, "messageHelper", Mockito.mock(MessageHelper.class));
        DataTable selected = new DataTable();
        // W9 passes 100, and W10 accounts for 90 passed plus 10 in lbwp_iw_qty, also 100. The
        // quantities therefore line up only when W9 comes first. As text, 10 sorts before 9 and
        // W10 before W9, so only numeric ordering gives W9 first.
        selected.add(wp("W9", 9, 100, 0));
        selected.add(wp("W10", 10, 90, 10));
        DataTable all = new DataTable();
        all.add(wp("W9", 9, 0, 0));
        all.add(wp("W10", 10, 0, 0));
        DataRow contextPrams = DataRowImpl.create();
        contextPrams.setObject("one_lb_more_wp_detail", selected);
        contextPrams.setObject("one_lb_more_wp_detail_all", all);
        contextPrams.setObject("mo_info", DataRowImpl.create().setString("use_job", "n"));
        contextPrams.setObject("lb_info", DataRowImpl.create().setString("lb_code", "LB1").setString("isrp_tpwp", "y"));
        DataRow lbResult = DataRowImpl.create();
        lbResult.setObject("one_lb_more_wp_detail", Arrays.asList(wp("W9", 9, 0, 0), wp("W10", 10, 0, 0)));

        service.saveDataCheck(contextPrams, lbResult);

        assertEquals(2, ((List<?>) contextPrams.getObject("one_lb_more_wp_detail_real")).size());
    }
}
