/*
 * Tests the input_inventory_qty step of whole-package borrowing. With is_save set to n, the
 * quantity is checked and the flow moves to scan_sn without saving. With is_save absent and the
 * order, line, station and material fields filled, the service runs checkInputQty, checkBeforeSave
 * and save in that order. Both the page and the dialog then point back to scan_lpn.
 */
package com.renvevex.ims.mas.service.pdaview;

import static com.renvevex.ims.mas.service.pdaview.MasPdaTestSupport.fill;
import static com.renvevex.ims.mas.service.pdaview.MasPdaTestSupport.step;
import static com.renvevex.ims.mas.service.pdaview.MasPdaTestSupport.view;
import static com.renvevex.ims.mas.service.pdaview.MasPdaTestSupport.vo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.renvevex.ims.common.service.mas.borrowmanage.MasWholeLpnBorrowService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import org.junit.jupiter.api.Test;
import org.mockito.InOrder;

/**
 * 工单整包借用的数量步骤: 要扫SN时先不保存, 否则校验后保存并回到扫描批次
 */
class MasPdaWholeLpnBorrowVoServiceTest {

    private final MasWholeLpnBorrowService service = mock(MasWholeLpnBorrowService.class);
    /**
     * The mock is injected under the field name masWholeLpnBorrowService.
     */
    private final MasPdaWholeLpnBorrowVoService borrow = view(new MasPdaWholeLpnBorrowVoService(), "masWholeLpnBorrowService", service);

    @Test
    void quantityWithSnStillToScanIsNotSaved() {
        // The is_save value n is what holds back the save here. Even so, the quantity check must
        // still run.
        DataRow params = fill(step("input_inventory_qty"), "is_save", "n", "qty", "5");
        DataRow result = DataRowImpl.create();
        borrow.getPdaHtmlVoByStepLpnBorrow(params, result);
        assertEquals("scan_sn", vo(result).getStepModel().getCurrentStep());
        verify(service).checkInputQty(params);
        // With never() the test fails if save is reached by any route on this step.
        verify(service, never()).save(params);
    }

    @Test
    void quantityIsCheckedThenSavedAndTheFlowReturnsToLpnScan() {
        // is_save is not set, and the view saves in that case, unlike with n.
        DataRow params = fill(step("input_inventory_qty"), "org_code", "001", "pl_code_t", "PL1", "mo_code_t", "MO1",
                "wp_code_t", "WP1", "main_code", "M1", "lpn", "L1", "qty", "5", "mtrl_code", "M1", "mtrl_name", "n", "mtrl_desc", "d");
        DataRow result = DataRowImpl.create();
        borrow.getPdaHtmlVoByStepLpnBorrow(params, result);
        // InOrder fails if save comes before either check, so it pins the sequence, not only that
        // each call happened.
        InOrder order = inOrder(service);
        order.verify(service).checkInputQty(params);
        order.verify(service).checkBeforeSave(params);
        order.verify(service).save(params);
        assertEquals("scan_lpn", vo(result).getStepModel().getCurrentStep());
        // The dialog's skip target must match the page step, so closing it lands on the LPN scan
        // again.
        assertEquals("scan_lpn", vo(result).getDialogComponent().getSkipToStep());
    }
}
