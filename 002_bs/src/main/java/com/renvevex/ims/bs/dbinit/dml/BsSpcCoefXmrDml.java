/*
 * Seeds bs_spc_coef_xmr the same way for X-MR charts: nine INSERT rows for subgroup sizes 2 to 10,
 * keyed by sub_cap, with E2, d2, D3 and D4 coefficients. Every value passes through isNumeric
 * before a BigDecimal is made. An argument that isNumeric rejects leaves its column unset and
 * never reaches the BigDecimal constructor.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.math.BigDecimal;

/**
 * SPC X-MR系数定义（E2、d2、D3、D4，按子组容量）
 * 
 */

@DbMetaData
public class BsSpcCoefXmrDml extends Dml {

    public BsSpcCoefXmrDml() {
        super("bs_spc_coef_xmr");

        setKeyColumns(new String[] { "sub_cap" });

        // Row for row, the d2, D3 and D4 values match those in BsSpcCoefXmedDml. Only the first
        // coefficient differs.
        add(2, "2.660", "1.128", "", "3.267");
        add(3, "1.772", "1.693", "", "2.574");
        add(4, "1.457", "2.059", "", "2.282");
        // "1.29" is written with two decimals, so its BigDecimal keeps scale 2, while the other E2
        // values keep scale 3.
        add(5, "1.29", "2.326", "", "2.114");
        add(6, "1.184", "2.534", "", "2.004");
        add(7, "1.109", "2.704", "0.076", "1.924");
        add(8, "1.054", "2.847", "0.136", "1.864");
        add(9, "1.010", "2.970", "0.184", "1.816");
        add(10, "0.975", "3.078", "0.223", "1.777");
    }

    public ScriptParams add(int subCap, String xmre2, String xmrd2, String xmrd3, String xmrd4) {

        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);

        dataRow.setInt("sub_cap", subCap);
        if (CoreUtils.isNumeric(xmre2)) {
            dataRow.setNumeric("xmr_e2", new BigDecimal(xmre2));
        }
        if (CoreUtils.isNumeric(xmrd2)) {
            dataRow.setNumeric("xmr_d2", new BigDecimal(xmrd2));
        }
        if (CoreUtils.isNumeric(xmrd3)) {
            dataRow.setNumeric("xmr_d3", new BigDecimal(xmrd3));
        }
        if (CoreUtils.isNumeric(xmrd4)) {
            dataRow.setNumeric("xmr_d4", new BigDecimal(xmrd4));
        }

        add(dataRow);

        return dataRow;
    }
}
