/*
 * Validates an AGV map when bit 512 of check_type is set. CheckHelper first handles agv_rcs_code.
 * The map must then exist for the given organization and RCS; otherwise a BusinessException is
 * thrown with a message built from the three key columns. getSql supplies a separate lookup of the
 * map, with its RCS name, type and IP, by organization and map code alone.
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

public class BsAgvMapCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Autowired
    protected CheckHelper checkHelper;

    public String getModelCode() {
        return "bs_agv_map";
    }

    public String getSql(DataRow params) {
        StringBuilder query = new StringBuilder();
        query.append("select bs_agv_map.*,\n");
        query.append("bs_agv_rcs.agv_rcs_name, bs_agv_rcs.rcs_type, bs_agv_rcs.rcs_ip \n");
        query.append("from bs_agv_map\n");
        query.append("left join bs_agv_rcs on bs_agv_rcs.org_code = bs_agv_map.org_code and bs_agv_rcs.agv_rcs_code = bs_agv_map.agv_rcs_code \n");
        // Unlike the query in check, this one does not filter by agv_rcs_code.
        query.append("where bs_agv_map.org_code = :org_code and bs_agv_map.agv_map_code = :agv_map_code \n");

        return query.toString();
    }

    @Override
    public void check(DataRow params, DataRow dataRow) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

        // The same bit 512 also triggers the area check in BsAgvAreaCheckDataIntercept. When it is
        // clear, nothing is checked.
        if (CoreUtils.bitIsSet(checkType, 512L)) {
            //校验AGV地图
            checkHelper.checkDataRow(params, "agv_rcs_code", 3L);
            // Filtering on agv_rcs_code as well means that a map which exists only under another
            // RCS of the same organization fails this check.
            String sql = "select bs_agv_map.*,\n" +
                    "bs_agv_rcs.agv_rcs_name, bs_agv_rcs.rcs_type, bs_agv_rcs.rcs_ip \n" +
                    "from bs_agv_map\n" +
                    "left join bs_agv_rcs on bs_agv_rcs.org_code = bs_agv_map.org_code and bs_agv_rcs.agv_rcs_code = bs_agv_map.agv_rcs_code \n" +
                    "where bs_agv_map.org_code = :org_code and bs_agv_map.agv_rcs_code = :agv_rcs_code and bs_agv_map.agv_map_code = :agv_map_code \n";
            if (!masterDaoHelper.hasData(sql, params)) {
                // The message is built from the org_code, agv_rcs_code and agv_map_code values in
                // params.
                String[] keyColumnCodes = {"org_code", "agv_rcs_code", "agv_map_code"};
                String message = checkHelper.getColumnUndefinedMsg(params, keyColumnCodes);
                throw new BusinessException(message);
            }
        }
    }
}
