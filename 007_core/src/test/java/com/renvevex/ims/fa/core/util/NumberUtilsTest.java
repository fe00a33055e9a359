/*
 * Tests that NumberUtils.multiply rounds a product of several factors only once.
 */
package com.renvevex.ims.fa.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * Quantity arithmetic: a product of several factors is cut to the QTY precision only once, at the end.
 */
class NumberUtilsTest {

    @Test
    void multiplyKeepsIntermediateDigits() {
        // Rounded early, 0.0005 × 0.0005 = 0.00000025 would become 0.000000 and the product zero;
        // unrounded, it times 4000000 gives exactly 1.
        assertEquals(new BigDecimal("1.000000"), NumberUtils.multiply(new BigDecimal("0.0005"),
                new BigDecimal("0.0005"), new BigDecimal("4000000")));
    }
}
