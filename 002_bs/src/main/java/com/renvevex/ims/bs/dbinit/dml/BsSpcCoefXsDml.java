/*
 * Builds the seed rows for table bs_spc_coef_xs in the same pattern as the xr table. sub_cap is
 * the key column, and the constructor adds one row for each sub_cap from 2 through 25. The add
 * overload sets sub_cap, then sets each of four numeric columns whose text passes
 * CoreUtils.isNumeric, and passes the row to the inherited add(ScriptParams).
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.math.BigDecimal;

@DbMetaData
public class BsSpcCoefXsDml extends Dml {
    public BsSpcCoefXsDml() {
        super("bs_spc_coef_xs");
        setKeyColumns("sub_cap");

        // The second value has four decimals, and a BigDecimal built from a string keeps that
        // scale, so "0.9400" is stored with scale 4 rather than as 0.94. The third value is blank
        // up to sub_cap 5.
        add(2, "2.659", "0.7979", "", "3.267");
        add(3, "1.954", "0.8862", "", "2.568");
        add(4, "1.628", "0.9213", "", "2.266");
        add(5, "1.427", "0.9400", "", "2.089");
        add(6, "1.287", "0.9515", "0.030", "1.970");
        add(7, "1.182", "0.9594", "0.118", "1.882");
        add(8, "1.099", "0.9650", "0.185", "1.815");
        add(9, "1.032", "0.9693", "0.239", "1.761");
        add(10, "0.975", "0.9727", "0.284", "1.716");
        add(11, "0.927", "0.9754", "0.321", "1.679");
        add(12, "0.886", "0.9776", "0.354", "1.646");
        add(13, "0.850", "0.9794", "0.382", "1.618");
        add(14, "0.817", "0.9810", "0.406", "1.594");
        add(15, "0.789", "0.9823", "0.428", "1.572");
        add(16, "0.763", "0.9835", "0.448", "1.552");
        add(17, "0.739", "0.9845", "0.466", "1.534");
        add(18, "0.718", "0.9854", "0.482", "1.518");
        add(19, "0.698", "0.9862", "0.497", "1.503");
        add(20, "0.680", "0.9869", "0.510", "1.490");
        add(21, "0.663", "0.9876", "0.523", "1.477");
        add(22, "0.647", "0.9882", "0.534", "1.466");
        add(23, "0.633", "0.9887", "0.545", "1.455");
        add(24, "0.619", "0.9892", "0.555", "1.445");
        add(25, "0.606", "0.9896", "0.565", "1.435");

    }

    /**
     * Argument order does not follow the column letters: the second argument goes to xs_c4 and the
     * third to xs_b3. For example add(10, "0.975", "0.9727", "0.284", "1.716") sets xs_a3 0.975,
     * xs_c4 0.9727, xs_b3 0.284 and xs_b4 1.716.
     */
    public ScriptParams add(int subCap, String xsaStr3, String xscStr4, String xsbStr3, String xsbStr4) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);

        dataRow.setInt("sub_cap", subCap);
        if (CoreUtils.isNumeric(xsaStr3))
            dataRow.setNumeric("xs_a3", new BigDecimal(xsaStr3));
        if (CoreUtils.isNumeric(xscStr4))
            dataRow.setNumeric("xs_c4", new BigDecimal(xscStr4));
        if (CoreUtils.isNumeric(xsbStr3))
            dataRow.setNumeric("xs_b3", new BigDecimal(xsbStr3));
        if (CoreUtils.isNumeric(xsbStr4))
            dataRow.setNumeric("xs_b4", new BigDecimal(xsbStr4));

        add(dataRow);

        return dataRow;
    }
}
