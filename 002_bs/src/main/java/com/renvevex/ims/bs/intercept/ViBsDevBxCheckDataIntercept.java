/*
 * Checks a box record from view vi_bs_dev_bx, keyed by org code and box code (msd_bx_code). The
 * query adds the org name and the status of the device with the same code, and the left joins keep
 * the box row when either is missing. When bit 512 of check_type is set, check validates the box
 * as a device through model bs_dev and rejects any status other than 1 or 2.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class ViBsDevBxCheckDataIntercept extends AbstractCheckDataIntercept {


    @Autowired
    protected CheckHelper checkHelper;

    @Autowired
    protected MessageHelper messageHelper;
    
    @Autowired
    private ColumnMapHelper columnMapHelper;
    
    @Override
    public String getModelCode() {
        return "vi_bs_dev_bx";
    } 


    @Override
    public String[] getKeyColumns(final DataRow params) {
        return new String[]{"org_code", "msd_bx_code"};
    }

    @Override
    public String getSql(final DataRow params) {
        StringBuilder sql = new StringBuilder();
        sql.append("select vi_bs_dev_bx.*,io.org_name,bs_dev.dev_stat\n");
        sql.append("from vi_bs_dev_bx \n");
        sql.append("left join ims_org io on io.org_code = vi_bs_dev_bx.org_code \n");
        // The box code is matched to bs_dev as dev_code within the same org.
        sql.append("left join bs_dev on bs_dev.org_code = vi_bs_dev_bx.org_code and bs_dev.dev_code = vi_bs_dev_bx.msd_bx_code \n");
        sql.append("where vi_bs_dev_bx.org_code = :org_code and vi_bs_dev_bx.msd_bx_code = :msd_bx_code");
        return sql.toString();
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        BigInteger check_type = CoreUtils.getBigInteger(params, "check_type");
        // This rule reads only params, so it runs even when dataRow is null.
        if (CoreUtils.bitIsSet(check_type, 512L)) {
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_dev");
            in.setString("org_code", params.getString("org_code"));
            // The box code is passed as the device code, so the device lookup uses the same key as
            // the box.
            in.setString("dev_code", params.getString("msd_bx_code"));
            in.setLong("check_type", 5129);
            DataRow devRow = checkHelper.checkData(in);
            int devStat = devRow.getInt("dev_stat");
            // Only statuses 1 and 2 pass; for example 0 or 3 throws.
            if (devStat != 1 && devStat != 2) {
                String msdBxCodeName = messageHelper.get("column.msd_bx_code");
                String devStatName = messageHelper.get("column.dev_stat");
                String value = columnMapHelper.getColumnValueName("dev_stat",devStat);
                // The message arguments are, in order, the box code's column label, the code
                // itself, the status label, and the status's display name.
                String message = messageHelper.getAsFormat("common.column.stat.not.opt", new Object[]{msdBxCodeName,params.getString("msd_bx_code"),devStatName,value});
                throw new BusinessException(message);
            }

        }

    }
}
