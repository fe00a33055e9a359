/*
 * Tests upMoTf on a model whose four service collaborators are replaced by mocks through
 * reflection. In one case the check step sets end_tips, and the answer must return it without any
 * transfer. In the other the transfer throws, and the exception must reach the caller after the
 * transfer log has still been written. Both cases submit a single order MO1 under org 001 in
 * current_data.
 */
package com.renvevex.ims.mas.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.renvevex.ims.common.service.mas.prodmanage.MasSmartTranCommonService;
import com.renvevex.ims.common.service.mas.prodmanage.MasSmartTranService;
import com.renvevex.ims.common.service.smt.producemanage.SmtIntelligenceTranService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 机加类智能转产提交: 检查出提示时先返回提示不转产; 转产出错时仍记录转产日志
 */
class MasSmartTranModelTest {

    /**
     * JUnit builds a new instance for each test method, so these mocks and their stubbing never
     * carry from one test to the other.
     */
    private final MasSmartTranService smartTranService = mock(MasSmartTranService.class);
    private final MasSmartTranCommonService smartTranCommonService = mock(MasSmartTranCommonService.class);
    private final MasSmartTranModel model = new MasSmartTranModel();

    /**
     * Collaborators are set by field name, so renaming one of these fields in the model makes
     * setField fail.
     */
    MasSmartTranModelTest() {
        ReflectionTestUtils.setField(model, "masSmartTranService", smartTranService);
        ReflectionTestUtils.setField(model, "masSmartTranCommonService", smartTranCommonService);
        ReflectionTestUtils.setField(model, "smtIntelligenceTranService", mock(SmtIntelligenceTranService.class));
        ReflectionTestUtils.setField(model, "authorityHelper", mock(AuthorityHelper.class));
    }

    /**
     * current_data holds one row. The failure test expects upMoTf to have put that row's mo_code
     * onto the params.
     */
    private static Params submit() {
        DataRow mo = DataRowImpl.create();
        mo.setString("org_code", "001");
        mo.setString("mo_code", "MO1");
        DataTable currentData = new DataTable();
        currentData.add((DataRowImpl) mo);
        Params params = new Params();
        params.setObject("current_data", currentData);
        return params;
    }

    @Test
    void checkTipsAreReturnedBeforeAnyTransfer() {
        // The stubbed check writes end_tips y and an empty material_data onto the row it receives.
        doAnswer(inv -> {
            ((DataRow) inv.getArgument(0)).setString("end_tips", "y");
            ((DataRow) inv.getArgument(0)).setObject("material_data", new DataTable());
            return null;
        }).when(smartTranService).checkSmartTranTf(any(DataRow.class));
        // With tips present, the answer carries end_tips y and disSmartTranTf is never called.
        DataRow answer = model.upMoTf(submit());
        assertEquals("y", answer.getString("end_tips"));
        verify(smartTranCommonService, never()).disSmartTranTf(any(DataRow.class));
    }

    @Test
    void aFailedTransferIsStillLogged() {
        Params params = submit();
        // The throw is stubbed for this exact params object, so it fires on the object being
        // submitted.
        doThrow(new BusinessException("tf failed")).when(smartTranCommonService).disSmartTranTf(params);
        assertThrows(BusinessException.class, () -> model.upMoTf(params));
        assertEquals("MO1", params.getString("mo_code"));
        // lastTranTfMoLog receives the same params even though disSmartTranTf threw.
        verify(smartTranService).lastTranTfMoLog(params);
    }
}
