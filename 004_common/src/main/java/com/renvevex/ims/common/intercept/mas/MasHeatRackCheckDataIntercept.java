/*
 * Loads one mas_heat_rack record with its org name and, after the parent class's check, rejects a
 * request when the same rack already has another mas_heat_uprack row with uprack_stat 1. Bit 512
 * looks for such a row under a different heat_code, and bit 1024 looks for one under a different
 * wp_code. Any row found raises a BusinessException naming the rack and the conflicting code.
 */
package com.renvevex.ims.common.intercept.mas;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class MasHeatRackCheckDataIntercept extends AbstractCheckDataIntercept {
    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    @Autowired
    protected MessageHelper messageHelper;

    @Override
    public String getModelCode() {
        return "mas_heat_rack";
    }

    @Override
    public String getSql(DataRow params) {
        return "select mas_heat_rack.*,\n" +
                "ims_org.org_name\n" +
                "from mas_heat_rack\n" +
                "left join ims_org on mas_heat_rack.org_code = ims_org.org_code\n" +
                "where mas_heat_rack.heat_rack_code=:heat_rack_code and mas_heat_rack.org_code=:org_code\n";
    }

    @Override
    public void check(DataRow params, DataRow dataRow) {
        super.check(params,dataRow);
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        if(null == dataRow){
            //return_check_data 此处一定要是return 不能null  避免后续异常
            return;
        }
        if (CoreUtils.bitIsSet(checkType, 512L)) {
            // Parameters come from the request, not the loaded row, so the caller supplies
            // org_code, heat_code and heat_rack_code. For example, rack R held at status 1 by heat
            // H1 fails a request for heat H2 but passes one for H1.
            DataRow p = new DataRowImpl();
            p.setString("org_code", params.getString("org_code"));
            p.setString("heat_code", params.getString("heat_code"));
            p.setString("heat_rack_code", params.getString("heat_rack_code"));
            String sql = "select heat_code,wp_code from mas_heat_uprack u \n" +
                    "where u.uprack_stat=1 and u.org_code =:org_code \n" +
                    "and u.heat_rack_code=:heat_rack_code and heat_code <> :heat_code\n";
            DataRow res = masterDaoHelper.selectOne(sql, p);
            if (res != null) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0844", params.getString("heat_rack_code"),res.getString("heat_code")));
            }
        }
        if (CoreUtils.bitIsSet(checkType, 1024L)) {
            // The query has the same shape but is keyed on wp_code, so a rack at status 1 for one
            // wp_code rejects requests carrying any other wp_code.
            DataRow p = new DataRowImpl();
            p.setString("org_code", params.getString("org_code"));
            p.setString("wp_code", params.getString("wp_code"));
            p.setString("heat_rack_code", params.getString("heat_rack_code"));
            String sql = "select heat_code,wp_code from mas_heat_uprack u \n" +
                    "where u.uprack_stat=1 and u.org_code =:org_code \n" +
                    "and u.heat_rack_code=:heat_rack_code and wp_code <> :wp_code\n";
            DataRow dataRowW = masterDaoHelper.selectOne(sql, p);
            if (dataRowW != null) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0849", params.getString("heat_rack_code"),dataRowW.getString("wp_code")));
            }
        }
    }
}
