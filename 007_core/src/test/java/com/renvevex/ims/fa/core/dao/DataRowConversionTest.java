/*
 * Checks the typed getters of DataRowImpl and the type codes that Params records for each setter.
 * The rules covered are case-insensitive keys, numerics cut to a fixed scale, zero and an empty
 * string for null, and SystemException when a string is read as a number or a column is missing.
 */
package com.renvevex.ims.fa.core.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * Typed reads of DataRow values and the type codes Params keeps for them.
 */
class DataRowConversionTest {

    @Test
    void typedReadsConvertNumbersAndRejectOtherTypes() {
        DataRow row = DataRowImpl.create();
        row.setNumeric("Qty", new BigDecimal("12.34567891"));
        row.setString("code", "12");
        row.setNull("remark");

        // keys are case-insensitive, numerics are cut (not rounded) to the qty precision
        assertEquals("12.345678", row.getString("QTY"));
        // getInt drops the fraction of 12.34567891, giving 12.
        assertEquals(12, row.getInt("qty"));
        assertEquals(0, row.getInt("remark"));
        assertEquals("", row.getString("remark"));
        // a string is not parsed into a number, and a missing column is an error, not a default
        assertThrows(SystemException.class, () -> row.getInt("code"));
        assertThrows(SystemException.class, () -> row.getNumeric("missing"));
    }

    @Test
    void paramsTypeFollowsTheLastValueSet() {
        Params params = Params.create();
        params.setLong("Lot_Qty", 5L);
        // setLong records the type code li.
        assertEquals("li", params.getAttribute("lot_qty").getType());

        params.setString("LOT_QTY", "5");
        // A later setString under another case of the same key replaces the code with s.
        assertEquals("s", params.getAttribute("lot_qty").getType());

        // Params built from a row keeps that row's numeric type code n.
        Params copy = new Params(DataRowImpl.create().setNumeric("qty", BigDecimal.ONE));
        assertEquals("n", copy.getAttribute("qty").getType());
    }
}
