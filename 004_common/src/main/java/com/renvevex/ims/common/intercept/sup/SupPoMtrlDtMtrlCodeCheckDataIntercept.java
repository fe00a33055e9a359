/*
 * Looks up one sup_po_mtrl_dt line by org_code, po_code and mtrl_code, and by seq when given,
 * returning the remaining quantity as mtrl_qtys plus material and org names. check first calls the
 * base check. When a row exists, it runs nested bs_mtrl and sup_po_hd checks through checkHelper,
 * both with check_type 9. Finally it throws sup.msg.0050 unless the row is non-null and non-empty.
 */
package com.renvevex.ims.common.intercept.sup;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * SupPoMtrlDt自动检查
 */
public class SupPoMtrlDtMtrlCodeCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    private MessageHelper messageHelper;

    @Autowired
    private CheckHelper checkHelper;

    @Autowired
    private MasterDaoHelper masterDaoHelper;

    @Override
    public String getModelCode() {
        return "sup_po_mtrl_dt_mtrl_code";
    }

    @Override
    public String[] getKeyColumns(final DataRow params) {
        // The key spans all three columns, so the same mtrl_code under another po_code is a
        // different line.
        return new String[] { "org_code", "po_code", "mtrl_code" };
    }

    @Override
    public String getSql(final DataRow params) {

        // mtrl_qtys is what remains to receive; for example, m_qty 100 and ro_qty 40 give 60.
        String sql = "select m_qty - ro_qty mtrl_qtys,\n" + "sup_po_mtrl_dt.seq,sup_po_mtrl_dt.org_code,\n"
                + "sup_po_mtrl_dt.po_code,sup_po_mtrl_dt.mtrl_code,\n" + "sup_po_mtrl_dt.sup_mtrl_code,ims_org.org_name,\n"
                + "bs_mtrl.mtrl_name, bs_mtrl.mtrl_desc, bs_mtrl.pack_qty,\n" + "bs_mtrl.munit, bs_mtrl.is_use_sku \n"
                + "from sup_po_mtrl_dt \n" + "left join ims_org on ims_org.org_code = sup_po_mtrl_dt.org_code \n"
                + "left join bs_mtrl on sup_po_mtrl_dt.org_code = bs_mtrl.org_code and sup_po_mtrl_dt.mtrl_code = bs_mtrl.mtrl_code\n"
                + "where sup_po_mtrl_dt.org_code =:org_code and sup_po_mtrl_dt.po_code =:po_code and sup_po_mtrl_dt.mtrl_code =:mtrl_code ";
        // Without a seq, every line of the order with that mtrl_code matches the filter.
        if (params.existsAndNotEmpty("seq")) {
            // The previous fragment ends with a space, so this clause joins as "... =:mtrl_code
            // and seq = :seq".
            sql += "and seq = :seq";
        }

        return sql;
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        // The base-class check runs before the extra checks below.
        super.check(params, dataRow);
        if (dataRow != null) {
            // One parameter row is reused for both nested checks.
            DataRow paramsRow = DataRowImpl.create();
            paramsRow.setString("org_code", params.getString("org_code"));
            paramsRow.setString("mtrl_code", params.getString("mtrl_code"));
            paramsRow.setString("model_code", "bs_mtrl");
            // 9 is 8 + 1, so bits 1 and 8 are set for the bs_mtrl check.
            paramsRow.setLong("check_type", 9L);
            this.checkHelper.checkData(paramsRow);
            // Cleared and refilled so that the sup_po_hd check gets only org_code, po_code,
            // model_code and check_type.
            paramsRow.clear();
            paramsRow.setString("org_code", params.getString("org_code"));
            paramsRow.setString("po_code", params.getString("po_code"));
            paramsRow.setString("model_code", "sup_po_hd");
            paramsRow.setLong("check_type", 9L);
            this.checkHelper.checkData(paramsRow);

        }
        // A non-empty row ends the check; a null or empty row falls through to the exception.
        if (dataRow != null && (!dataRow.isEmpty())) {
            return;
        }
        // Message arguments are org_code, mtrl_code and sup_code, all taken from params.
        throw new BusinessException(messageHelper.getAsFormat("sup.msg.0050",
                new Object[] { params.getString("org_code"), params.getString("mtrl_code"), params.getString("sup_code") }));

    }

}
