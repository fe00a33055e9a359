/*
 * Exercises the X-R control chart calculation by calling the model's private
 * insertOrUpdateBsSpcCmta through reflection and reading what it writes into an empty chart row.
 * setUp seeds subgroup coefficients for sizes 2 and 3 in a test table and wires the model to it.
 * chart builds the sample and spec rows, so each test varies only subgroup size, spec type and
 * upper limit.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsSpcCoefXrTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * SPC 管制图计算 (X-R): 子组容量 1 按 2 取系数; 只有下限的单边规格, 不良 ppm 为低于下限的比例
 */
class BsSpcSmtaModelTest {

    private BsSpcSmtaModel model;

    @BeforeEach
    void setUp() {
        TestDb db = new TestDb("t002_bs_spc_smta");
        db.create(new BsSpcCoefXrTable());
        db.insert("bs_spc_coef_xr", Map.of("sub_cap", 2, "xr_a2", new BigDecimal("1.880"), "xr_d2", new BigDecimal("1.128"), "xr_d4", new BigDecimal("3.267")));
        // Because a size 3 row is also present, the expected values can come only from the size 2
        // row.
        db.insert("bs_spc_coef_xr", Map.of("sub_cap", 3, "xr_a2", new BigDecimal("1.023"), "xr_d2", new BigDecimal("1.693"), "xr_d4", new BigDecimal("2.574")));
        model = db.wireModel(new BsSpcSmtaModel());
    }

    @Test
    void subgroupOfOneUsesCoefficientsOfTwo() {
        DataRow cmta = chart(1, 2, new BigDecimal("13"));
        // Sigma = average range / d2 = 1.128 / 1.128 = 1, and compareTo ignores scale.
        assertEquals(0, new BigDecimal("1").compareTo(cmta.getNumeric("spc_sigma")));
        // UCL = 10 + A2 × average range = 10 + 1.880 × 1.128 = 12.12064.
        assertEquals(0, new BigDecimal("12.12064").compareTo(cmta.getNumeric("std_x_ucl")));
    }

    @Test
    void lowerLimitOnlyPpmCountsShareBelowLimit() {
        DataRow cmta = chart(2, 2, null);
        // The lower limit 7 lies (10 − 7) / 1 = 3 sigmas below the mean, where the normal tail is
        // about 0.00135, or about 1350 ppm; rounding drops decimal noise.
        assertEquals(1350, Math.round(cmta.getNumeric("spc_ppm").doubleValue()));
    }

    private DataRow chart(final long subCap, final int specType, final BigDecimal usl) {
        DataRow smta = DataRowImpl.create();
        smta.setString("smta_code", "S1");
        smta.setLong("sub_cap", subCap);
        smta.setNumeric("samp_avg", new BigDecimal("10"));
        smta.setNumeric("samp_sd", BigDecimal.ONE);
        smta.setNumeric("sub_r_avg", new BigDecimal("1.128"));
        smta.setNull("sub_sd_avg");
        smta.setNull("sub_mr_avg");
        smta.setNull("sub_med_avg");
        DataRow std = DataRowImpl.create();
        std.setNumeric("std_usl", usl);
        std.setNumeric("std_sl", new BigDecimal("10"));
        std.setNumeric("std_lsl", new BigDecimal("7"));
        std.setString("is_std_ctl", "n");
        std.setInt("spec_type", specType);
        DataRow cmta = DataRowImpl.create();
        ReflectionTestUtils.invokeMethod(model, "insertOrUpdateBsSpcCmta", cmta, smta, std, 1);
        return cmta;
    }
}
