/*
 * Builds the seed rows for table bs_spc_coef_xr. The constructor names the table and sets sub_cap
 * as the key column. It then makes one call for each sub_cap from 2 through 25 to the add
 * overload, which turns the four text values into numeric columns and passes the row to the
 * inherited add(ScriptParams). Each value stays a string until it passes CoreUtils.isNumeric, so a
 * row can hold fewer than four coefficient columns.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.math.BigDecimal;

@DbMetaData
public class BsSpcCoefXrDml extends Dml {
    public BsSpcCoefXrDml() {
        super("bs_spc_coef_xr");
        setKeyColumns("sub_cap");

        // The third value is blank for sub_cap 2 through 6 and filled from 7 on; xr_d3 is set only
        // for entries that pass the numeric check.
        add(2, "1.880", "1.128", "", "3.267");
        add(3, "1.023", "1.693", "", "2.574");
        add(4, "0.729", "2.059", "", "2.282");
        add(5, "0.577", "2.326", "", "2.114");
        add(6, "0.483", "2.534", "", "2.004");
        add(7, "0.419", "2.704", "0.076", "1.924");
        add(8, "0.373", "2.847", "0.136", "1.864");
        add(9, "0.337", "2.970", "0.184", "1.816");
        add(10, "0.308", "3.078", "0.223", "1.777");
        add(11, "0.285", "3.173", "0.256", "1.744");
        add(12, "0.266", "3.258", "0.283", "1.717");
        add(13, "0.249", "3.336", "0.307", "1.693");
        add(14, "0.235", "3.407", "0.328", "1.672");
        add(15, "0.223", "3.472", "0.347", "1.653");
        add(16, "0.212", "3.532", "0.363", "1.637");
        add(17, "0.203", "3.588", "0.378", "1.622");
        add(18, "0.194", "3.640", "0.391", "1.608");
        add(19, "0.187", "3.689", "0.403", "1.597");
        add(20, "0.180", "3.735", "0.415", "1.585");
        add(21, "0.173", "3.778", "0.425", "1.575");
        add(22, "0.167", "3.819", "0.434", "1.566");
        add(23, "0.162", "3.858", "0.443", "1.557");
        add(24, "0.157", "3.895", "0.451", "1.548");
        add(25, "0.153", "3.931", "0.459", "1.541");

    }

    /**
     * Arguments map in order to xr_a2, xr_d2, xr_d3 and xr_d4; for example add(10, "0.308",
     * "3.078", "0.223", "1.777") yields a row with sub_cap 10 and those four decimals.
     */
    public ScriptParams add(int subCap, String xraStr2, String xrdStr2, String xrdStr3, String xrdStr4) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);

        dataRow.setInt("sub_cap", subCap);
        // Checking first keeps new BigDecimal away from text it cannot parse, which would throw
        // NumberFormatException.
        if (CoreUtils.isNumeric(xraStr2))
            dataRow.setNumeric("xr_a2", new BigDecimal(xraStr2));
        if (CoreUtils.isNumeric(xrdStr2))
            dataRow.setNumeric("xr_d2", new BigDecimal(xrdStr2));
        if (CoreUtils.isNumeric(xrdStr3))
            dataRow.setNumeric("xr_d3", new BigDecimal(xrdStr3));
        if (CoreUtils.isNumeric(xrdStr4))
            dataRow.setNumeric("xr_d4", new BigDecimal(xrdStr4));

        add(dataRow);

        return dataRow;
    }
}
