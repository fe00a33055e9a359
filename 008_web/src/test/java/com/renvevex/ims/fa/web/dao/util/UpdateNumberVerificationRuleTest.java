/*
 * Checks one bound of UpdateNumberVerificationRule by running its verification on an update event
 * whose old and new rows are the same one-column row. The AppBeanContext is filled by reflection
 * with a LocalMessageHelperImpl and a mocked CheckHelper before the rule runs.
 */
package com.renvevex.ims.fa.web.dao.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.impl.LocalMessageHelperImpl;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Bit 8192 ("less than or equal to zero") rejects a positive value and accepts zero.
 */
class UpdateNumberVerificationRuleTest {

    @Test
    void lessOrEqualZeroBitRejectsPositiveValue() {
        AppBeanContext context = new AppBeanContext();
        ReflectionTestUtils.setField(context, "messageHelper", new LocalMessageHelperImpl());
        ReflectionTestUtils.setField(context, "checkHelper", mock(CheckHelper.class));
        // The rule watches column qty with the mask 8192. Qty 1 lies above zero and must raise
        // SystemException. Qty 0 sits exactly on the bound and must pass.
        UpdateNumberVerificationRule rule = new UpdateNumberVerificationRule("qty", 8192L);
        DataRow row = DataRowImpl.create().setNumeric("qty", BigDecimal.ONE);
        assertThrows(SystemException.class, () -> rule.verification(new VerificationEventObject(context, null, null, row, row, "update", false)));
        DataRow zero = DataRowImpl.create().setNumeric("qty", BigDecimal.ZERO);
        assertDoesNotThrow(() -> rule.verification(new VerificationEventObject(context, null, null, zero, zero, "update", false)));
    }
}
