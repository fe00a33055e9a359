/*
 * Validates an AGV area when bit 512 of check_type is set. CheckHelper first handles agv_rcs_code.
 * The area must then exist for the given organization and RCS; otherwise a BusinessException is
 * thrown with a message built from the three key columns. getSql supplies a separate lookup of the
 * area, with its RCS name, type and IP, by organization and area code alone.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsAgvAreaCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Autowired
    protected CheckHelper checkHelper;

    public String getModelCode() {
        return "bs_agv_area";
    }

    public String getSql(final DataRow params) {
        StringBuilder query = new StringBuilder();
        query.append("select bs_agv_area.*,\n");
        query.append("bs_agv_rcs.agv_rcs_name, bs_agv_rcs.rcs_type, bs_agv_rcs.rcs_ip \n");
        query.append("from bs_agv_area\n");
        query.append("left join bs_agv_rcs on bs_agv_rcs.org_code = bs_agv_area.org_code and bs_agv_rcs.agv_rcs_code = bs_agv_area.agv_rcs_code \n");
        // Unlike the query in check, this one does not filter by agv_rcs_code, so it finds the
        // area under whichever RCS it belongs to.
        query.append("where bs_agv_area.org_code = :org_code and bs_agv_area.agv_area_code = :agv_area_code \n");

        return query.toString();
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        // check_type is tested as a bit mask. When bit 512 is clear, the method returns without
        // checking anything.
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

        if (CoreUtils.bitIsSet(checkType, 512L)) {
            //校验AGV区域
            checkHelper.checkDataRow(params, "agv_rcs_code", 3L);
            // Filtering on agv_rcs_code as well means that an area which exists only under another
            // RCS of the same organization fails this check.
            String sql = "select bs_agv_area.*,\n" +
                    "bs_agv_rcs.agv_rcs_name, bs_agv_rcs.rcs_type, bs_agv_rcs.rcs_ip \n" +
                    "from bs_agv_area\n" +
                    "left join bs_agv_rcs on bs_agv_rcs.org_code = bs_agv_area.org_code and bs_agv_rcs.agv_rcs_code = bs_agv_area.agv_rcs_code \n" +
                    "where bs_agv_area.org_code = :org_code and bs_agv_area.agv_rcs_code = :agv_rcs_code and bs_agv_area.agv_area_code = :agv_area_code \n";
            // When no row matches, the message is built from the org_code, agv_rcs_code and
            // agv_area_code values in params.
            if (!masterDaoHelper.hasData(sql, params)) {
                String[] keyColumnCodes = {"org_code", "agv_rcs_code", "agv_area_code"};
                String message = checkHelper.getColumnUndefinedMsg(params, keyColumnCodes);
                throw new BusinessException(message);
            }
        }
    }
}
