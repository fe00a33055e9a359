/*
 * Tests two in-memory rules of BsInternalService on material-demand tables, with no database. The
 * first groups main materials that share a material. The second checks demand quantities, writing
 * the result into the row on import or throwing on save. The constructor injects a MessageHelper
 * mock that makes messages come out as their keys, so the tests can assert on codes such as
 * bs.msg.0428.
 */
package com.renvevex.ims.bs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 工单物料需求的规则：共用物料的主料归为一组；需求数量校验在导入时写入行、保存时抛出。
 */
class BsInternalServiceMnMtrlTest {

    private final BsInternalService service = new BsInternalService();

    BsInternalServiceMnMtrlTest() {
        // A String-returning call with at least one argument returns its first argument as text;
        // every other call gets Mockito's default answer.
        ReflectionTestUtils.setField(service, "messageHelper", mock(MessageHelper.class,
                inv -> inv.getMethod().getReturnType() == String.class && inv.getArguments().length > 0 ? String.valueOf(inv.getArguments()[0]) : RETURNS_DEFAULTS.answer(inv)));
    }

    /**
     * Each row has dosage 1. nn_qty and tn_qty are passed as strings so the BigDecimal values are
     * exact.
     */
    private static DataRowImpl mn(final String mtrlCode, final String mainCode, final String nnQty, final String tnQty) {
        DataRowImpl row = new DataRowImpl();
        row.setString("mtrl_code", mtrlCode);
        row.setString("main_code", mainCode);
        row.setNumeric("dosage", BigDecimal.ONE);
        row.setNumeric("nn_qty", new BigDecimal(nnQty));
        row.setNumeric("tn_qty", new BigDecimal(tnQty));
        return row;
    }

    @Test
    void mainCodesSharingAMaterialFormOneGroup() {
        DataTable dsMnMtrl = new DataTable();
        // Material B is listed under both main A and main C, which links A and C into one group. D
        // shares nothing, so it stays alone.
        dsMnMtrl.addRows(Arrays.asList(mn("A", "A", "1", "1"), mn("B", "A", "0", "0"), mn("B", "C", "1", "1"),
                mn("C", "C", "1", "1"), mn("D", "D", "1", "1")));
        DataRow groups = service.dealDsMnMtrl(dsMnMtrl);
        assertEquals(Arrays.asList("A", "C"), groups.getObject("A", List.class));
        // Each list starts with its own key, so C's group reads C then A.
        assertEquals(Arrays.asList("C", "A"), groups.getObject("C", List.class));
        assertEquals(Arrays.asList("D"), groups.getObject("D", List.class));
    }

    @Test
    void needQtyAboveTotalNeedIsMarkedOnImportAndThrownOnSave() {
        DataTable dsMnMtrl = new DataTable();
        // Row A asks for 5 against a total need of 4; row B asks for 3 against 4, so only A breaks
        // the rule.
        dsMnMtrl.addRows(Arrays.asList(mn("A", "A", "5", "4"), mn("B", "B", "3", "4")));
        // With flag y the message key goes into the failing row's _error_message_ and nothing is
        // thrown.
        service.importVerification02(dsMnMtrl, "y");
        assertEquals("bs.msg.0428", dsMnMtrl.get(0).getString("_error_message_"));
        assertFalse(dsMnMtrl.get(1).existsAndNotEmpty("_error_message_"));

        DataTable saveRows = new DataTable();
        saveRows.add(mn("A", "A", "5", "4"));
        // The same data with flag n throws a BusinessException instead.
        assertThrows(BusinessException.class, () -> service.importVerification02(saveRows, "n"));
    }
}
