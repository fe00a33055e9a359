/*
 * Runs PcbNcnModel.beforeUpdate on an inserted nonconformity row with two lot rows under
 * pcb_ncn_mo, while CheckHelper is mocked to give each order its quantities. It checks that
 * PcbNcnService.pcbCheckCreateNcn receives the summed affect_qty, and that a lot row whose un_qty
 * exceeds its inspect_qty makes the model throw.
 */
package com.renvevex.ims.pcb.model;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import com.renvevex.ims.common.service.pcb.prodqualitymanage.PcbNcnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 不良品处理单保存前检查: 带生产批行时影响数量为各工单 pcs_qty 之和; 不良数量大于抽检数量仍被拒绝
 */
class PcbNcnModelTest {

    /**
     * Builds a row from alternating key and value arguments; an odd count fails on the missing
     * last value.
     */
    private static DataRowImpl row(final Object... keyValues) {
        DataRowImpl row = new DataRowImpl();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.setObject((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    /**
     * MO1 gets the given un_qty against an inspect_qty of 3, so 2 stays within it and 4 goes over;
     * MO2 always has 1 of 3.
     */
    private static DataTable ncn(final int unQty) {
        DataTable mo = new DataTable();
        mo.add(row("mo_code", "MO1", "exam_type", 1, "inspect_qty", 3, "un_qty", unQty));
        mo.add(row("mo_code", "MO2", "exam_type", 1, "inspect_qty", 3, "un_qty", 1));
        DataTable ncn = new DataTable();
        // The lot rows ride inside the header row under the pcb_ncn_mo key, and _update_type_
        // insert marks the header as new.
        ncn.add(row("_update_type_", "insert", "org_code", "001", "wp_code", "WP1", "ng_item_code", "NG1", "ncn_src", 1, "start_by", "admin",
                "pcb_ncn_mo", mo));
        return ncn;
    }

    @Test
    void lotRowsAddUpTheAffectedQuantity() {
        // Every method but checkData answers with Mockito defaults; checkData on bs_mo_pcb returns
        // pcs_qty 100 for MO1 and 250 for any other order, and an empty row for other tables.
        CheckHelper checkHelper = mock(CheckHelper.class, inv -> !"checkData".equals(inv.getMethod().getName()) ? RETURNS_DEFAULTS.answer(inv)
                : "bs_mo_pcb".equals(inv.getArgument(0))
                ? row("pnl_qty", 10, "set_qty", 10, "pcs_qty", "MO1".equals(((DataRow) inv.getArgument(1)).getString("mo_code")) ? 100 : 250) : row());
        // A spy keeps the real service logic while still letting the call to pcbCheckCreateNcn be
        // verified.
        PcbNcnService service = spy(new PcbNcnService());
        ReflectionTestUtils.setField(service, "checkHelper", checkHelper);
        ReflectionTestUtils.setField(service, "messageHelper", mock(MessageHelper.class));
        PcbNcnModel model = new PcbNcnModel();
        ReflectionTestUtils.setField(model, "pcbNcnService", service);

        model.beforeUpdate(ncn(2));
        // affect_qty is compared with compareTo so scale does not matter: 100 from MO1 plus 250
        // from MO2 gives 350.
        verify(service).pcbCheckCreateNcn(argThat(p -> new BigDecimal(350).compareTo(p.getObject("apcb_ncn", DataRow.class).getNumeric("affect_qty")) == 0));
        // With un_qty 4 above inspect_qty 3 on MO1, the same call throws BusinessException.
        assertThrows(BusinessException.class, () -> model.beforeUpdate(ncn(4)));
    }
}
