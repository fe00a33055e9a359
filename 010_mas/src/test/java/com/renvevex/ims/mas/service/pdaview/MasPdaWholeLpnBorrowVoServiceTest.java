package com.renvevex.ims.mas.service.pdaview;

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
    private final MasPdaWholeLpnBorrowVoService borrow = view(new MasPdaWholeLpnBorrowVoService(), "masWholeLpnBorrowService", service);

    @Test
    void quantityWithSnStillToScanIsNotSaved() {
        DataRow params = step("input_inventory_qty");
        params.setString("is_save", "n");
        DataRow result = DataRowImpl.create();
        borrow.getPdaHtmlVoByStepLpnBorrow(params, result);
        assertEquals("scan_sn", vo(result).getStepModel().getCurrentStep());
        verify(service).checkInputQty(params);
        verify(service, never()).save(params);
    }

    @Test
    void quantityIsCheckedThenSavedAndTheFlowReturnsToLpnScan() {
        DataRow params = step("input_inventory_qty");
        DataRow result = DataRowImpl.create();
        borrow.getPdaHtmlVoByStepLpnBorrow(params, result);
        InOrder order = inOrder(service);
        order.verify(service).checkInputQty(params);
        order.verify(service).checkBeforeSave(params);
        order.verify(service).save(params);
        assertEquals("scan_lpn", vo(result).getStepModel().getCurrentStep());
        assertEquals("scan_lpn", vo(result).getDialogComponent().getSkipToStep());
    }
}
