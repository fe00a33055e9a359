/*
 * Seeds bs_spc_coef_xmed with one INSERT row per subgroup size from 2 to 10, keyed by sub_cap and
 * holding four SPC coefficients given as decimal strings. The add helper turns each string that
 * CoreUtils.isNumeric accepts into a BigDecimal. Any string it rejects leaves that column unset.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.math.BigDecimal;

/**
 * SPC Xmed系数（A2、d2、D3、D4，按子组容量）
 * 
 */

@DbMetaData
public class BsSpcCoefXmedDml extends Dml {

    public BsSpcCoefXmedDml() {
        super("bs_spc_coef_xmed");

        setKeyColumns(new String[] { "sub_cap" });

        // The D3 argument is an empty string for sizes 2 to 6 and a number only from size 7 on.
        add(2, "1.880", "1.128", "", "3.267");
        add(3, "1.187", "1.693", "", "2.574");
        add(4, "0.796", "2.059", "", "2.282");
        add(5, "0.691", "2.326", "", "2.114");
        add(6, "0.548", "2.534", "", "2.004");
        add(7, "0.508", "2.704", "0.076", "1.924");
        add(8, "0.433", "2.847", "0.136", "1.864");
        add(9, "0.412", "2.970", "0.184", "1.816");
        add(10, "0.362", "3.078", "0.223", "1.777");
    }

    public ScriptParams add(int subCap, String xmeda2, String xmedd2, String xmedd3, String xmedd4) {

        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);

        dataRow.setInt("sub_cap", subCap);
        if (CoreUtils.isNumeric(xmeda2)) {
            // Building the BigDecimal from the string keeps the scale as written, so "1.880" is
            // stored with three decimals and not passed through a binary double.
            dataRow.setNumeric("xmed_a2", new BigDecimal(xmeda2));
        }
        if (CoreUtils.isNumeric(xmedd2)) {
            dataRow.setNumeric("xmed_d2", new BigDecimal(xmedd2));
        }
        if (CoreUtils.isNumeric(xmedd3)) {
            dataRow.setNumeric("xmed_d3", new BigDecimal(xmedd3));
        }
        if (CoreUtils.isNumeric(xmedd4)) {
            dataRow.setNumeric("xmed_d4", new BigDecimal(xmedd4));
        }

        add(dataRow);

        return dataRow;
    }
}
