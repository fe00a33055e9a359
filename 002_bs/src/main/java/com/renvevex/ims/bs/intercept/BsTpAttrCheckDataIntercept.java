/*
 * Registers the bs_tp_attr model and its lookup query, which reads one attribute by org_code and
 * tp_attr_code together with its collection settings.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

public class BsTpAttrCheckDataIntercept extends AbstractCheckDataIntercept {

    @Override
    public String getModelCode() {
        return "bs_tp_attr";
    }

    @Override
    public String getSql(DataRow params) {
        // The left join on both code and org keeps the attribute row when no bs_tp_attr_pcb row
        // exists, and leaves collect_opport, collect_type and mo_lock null in that case.
        return "select bs_tp_attr.*, bs_tp_attr_pcb.collect_opport, bs_tp_attr_pcb.collect_type,bs_tp_attr_pcb.mo_lock\n"
                + "from bs_tp_attr \n"
                + "left join bs_tp_attr_pcb on bs_tp_attr.tp_attr_code=bs_tp_attr_pcb.tp_attr_code and bs_tp_attr.org_code=bs_tp_attr_pcb.org_code\n"
                + "where bs_tp_attr.org_code=:org_code and bs_tp_attr.tp_attr_code=:tp_attr_code";
    }
}
