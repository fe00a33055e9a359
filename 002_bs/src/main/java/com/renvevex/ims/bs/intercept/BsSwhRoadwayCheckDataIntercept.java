/*
 * Validates bs_swh_roadway rows against flags in the check_type parameter, and only runs when a
 * matched dataRow is supplied. Bit 512 queries through masterDaoHelper to confirm a roadway exists
 * for the given org_code and swh_roadway_code. Bit 1024 confirms that the store_code in params
 * equals the one on dataRow. Either failure raises a BusinessException.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsSwhRoadwayCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    protected CheckHelper checkHelper;

    /**
     * Left joins keep the roadway row even when its org, creator, updater or store has no match,
     * so the joins only add display names. The string ends in a newline so a where clause can be
     * appended directly.
     */
    private final String baseSql = "select bs_swh_roadway.*,\n" +
                                   "ims_org.org_name,\n" +
                                   "vi_created_name.created_name,\n" +
                                   "vi_updated_name.updated_name,\n" +
                                   "bs_store.store_name \n" +
                                   "from bs_swh_roadway\n" +
                                   "left join ims_org on bs_swh_roadway.org_code = ims_org.org_code\n" +
                                   "left join vi_created_name on bs_swh_roadway.created_by=vi_created_name.user_code\n" +
                                   "left join vi_updated_name on bs_swh_roadway.updated_by=vi_updated_name.user_code\n" +
                                   "left join bs_store on bs_swh_roadway.org_code = bs_store.org_code and bs_store.store_code = bs_swh_roadway.store_code \n";

    @Override
    public String getModelCode() {
        return "bs_swh_roadway";
    }

    @Override
    public void check(DataRow params, DataRow dataRow) {

        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

        // With no dataRow nothing is checked. Both bits may be set at once: check_type 1536 (512 +
        // 1024) runs the existence query first and the store comparison second.
        if (dataRow != null) {

            if (CoreUtils.bitIsSet(checkType, 512L)) {
                checkHelper.checkDataRow(params, "swh_roadway_code", 3L);

                String sql = baseSql + " where bs_swh_roadway.org_code = :org_code and bs_swh_roadway.swh_roadway_code = :swh_roadway_code \n";

                if (!masterDaoHelper.hasData(sql, params)) {
                    String[] keyColumnCodes = new String[] {"org_code", "swh_roadway_code"};
                    // The message is built from the same two key columns the query filters on.
                    String message = checkHelper.getColumnUndefinedMsg(params, keyColumnCodes);
                    throw new BusinessException(message);
                }
            }

            if (CoreUtils.bitIsSet(checkType, 1024L)) {
                // The store_code from params is compared with the stored row's. The message
                // reports the roadway code taken from params and the store_code taken from
                // dataRow.
                if (!params.getString("store_code").equals(dataRow.getString("store_code"))) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("bs.msg.0120", new Object[] {params.getString("swh_roadway_code"),
                                    dataRow.getString("store_code")}));
                }
            }

        }

    }

}
