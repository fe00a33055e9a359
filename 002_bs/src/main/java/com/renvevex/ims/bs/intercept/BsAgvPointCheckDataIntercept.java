/*
 * Validates AGV points with one shared base query that joins each point with its RCS, map and area
 * names. getSql filters that query by point code. check appends its own filters and runs them
 * according to check_type flags. The flags confirm that a point belongs to the caller's
 * organization, confirm that it exists under a given organization and RCS, or reject a point code
 * equal to a forbidden one supplied by the caller. Every failure is raised as a BusinessException.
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

public class BsAgvPointCheckDataIntercept  extends AbstractCheckDataIntercept {

    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    /**
     * Checks that required parameters are present and builds the standard "not operable" and
     * "undefined" messages.
     */
    @Autowired
    protected CheckHelper checkHelper;

    /**
     * Carries no where clause, so each user appends its own filter. The map and area joins also
     * match on org_code and agv_rcs_code, so a point only picks up maps and areas of its own
     * organization and RCS.
     */
    private final String baseSql = "select bs_agv_point.*,\n" +
            "bs_agv_rcs.agv_rcs_name, bs_agv_rcs.rcs_type,bs_agv_rcs.is_synch_bind,\n" +
            "bs_agv_map.agv_map_name, bs_agv_map.building, bs_agv_map.floor,\n" +
            "bs_agv_area.agv_area_name \n" +
            "from bs_agv_point\n" +
            "left join bs_agv_rcs on bs_agv_rcs.org_code = bs_agv_point.org_code and bs_agv_rcs.agv_rcs_code = bs_agv_point.agv_rcs_code\n" +
            "left join bs_agv_map on bs_agv_map.org_code = bs_agv_point.org_code and bs_agv_map.agv_rcs_code = bs_agv_point.agv_rcs_code\n" +
            "and bs_agv_map.agv_map_code = bs_agv_point.agv_map_code \n" +
            "left join bs_agv_area on bs_agv_area.org_code = bs_agv_point.org_code and bs_agv_area.agv_rcs_code = bs_agv_point.agv_rcs_code\n" +
            "and bs_agv_area.agv_area_code = bs_agv_point.agv_area_code\n";


    @Override
    public String getModelCode() {
        return "bs_agv_point";
    }

    /**
     * Filters on agv_point_code only; org_code is not part of this lookup.
     */
    @Override
    public String getSql(DataRow params) {
        return this.baseSql.concat(" where bs_agv_point.agv_point_code = :agv_point_code \n");
    }

    @Override
    public void check(DataRow params, DataRow dataRow) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        if(CoreUtils.bitIsSet(checkType, 512L)) {
            // org_code must be present in params before it is compared with the stored point.
            this.checkHelper.checkDataRow(params, "org_code", 3L);
            String sql = this.baseSql.concat(" where bs_agv_point.agv_point_code = :agv_point_code \n");
            // Looks the point up by code across organizations. When no row is found, this test
            // passes.
            DataRow drAgvPoint = this.masterDaoHelper.selectOne(sql, params);
            // Throws when the point exists but belongs to another organization. For example,
            // params org A against stored org B fails, with the message built from the stored
            // row's point code and org_code.
            if(drAgvPoint != null && !params.getString("org_code").equals(drAgvPoint.getString("org_code"))) {
                String message = this.checkHelper.getColumnStatNotOptMsg(drAgvPoint, "agv_point_code", "org_code");
                throw new BusinessException(message);
            }
        }
        if(CoreUtils.bitIsSet(checkType, 1024L)){
            this.checkHelper.checkDataRow(params, "org_code", 3L);
            this.checkHelper.checkDataRow(params, "agv_rcs_code", 3L);
            // Here the point must exist under the exact organization, RCS and code triple from
            // params; otherwise the message names all three key columns.
            String sql = this.baseSql.concat(" where bs_agv_point.org_code = :org_code and bs_agv_point.agv_rcs_code = :agv_rcs_code and bs_agv_point.agv_point_code = :agv_point_code \n");
            if(!this.masterDaoHelper.hasData(sql, params)){
                String[] keyColumnCodes = new String[]{"org_code", "agv_rcs_code", "agv_point_code"};
                String message = this.checkHelper.getColumnUndefinedMsg(params, keyColumnCodes);
                throw new BusinessException(message);
            }

        }

        // Lets the caller forbid one specific code. not_equal_agv_point_code and not_equal_message
        // must both be present. When the point code equals the forbidden code, the caller's own
        // message is thrown unchanged.
        if(CoreUtils.bitIsSet(checkType, 2048L)) {
            this.checkHelper.checkDataRow(params, "agv_point_code", 3L);
            this.checkHelper.checkParams(params, "not_equal_agv_point_code", 3L);
            this.checkHelper.checkParams(params, "not_equal_message", 3L);
            if(params.getString("not_equal_agv_point_code").equals(params.getString("agv_point_code"))){
                throw new BusinessException(params.getString("not_equal_message"));
            }
        }
    }
}
