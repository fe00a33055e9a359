/*
 * Validates an equipment header row for model code eam_ts_hd, selecting rules from bits of
 * params.check_type; nothing is checked when dataRow is null. Masks 512 and 2048 inspect the
 * equipment's model lines in eam_ts_model_dt, where source 3 links to the spare-part master, and
 * both report eam.msg.0466. Mask 1024 checks the current user's store permissions and writes its
 * bind values into params, so those entries remain in the caller's params afterwards.
 */
package com.renvevex.ims.common.intercept.eam;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.ConfigHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * EamTsHdCheckDataIntercept<br/>  
 * 设备主数据 check拦截器
 *
 */
public class EamTsHdCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    @Autowired
    protected RequestHelper requestHelper;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private ConfigHelper configHelper;
    @Override
    public String getModelCode() {
        return "eam_ts_hd";
    }
    @Override
    public void check(DataRow params, DataRow dataRow) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");        

        if(dataRow != null) { 
            // Passes when the equipment has at least one model line that is either source 1 or 2,
            // or source 3 with a spare part of smd_mg_type 2. The left join keeps source 1 and 2
            // lines that have no spare match.
            if(CoreUtils.bitIsSet(checkType, (long)(Math.pow(2, 9)))) { //验证设备型号不为备件
                String sql = "    select 1 from eam_ts_model_dt x \n"
                        +" left join bs_spare_md y on x.org_code=y.org_code and x.eam_model_code=y.smd_code and x.eam_model_src=3 \n"
                        +" where x.org_code=:org_code and x.ts_code=:ts_code\n"
                        +" and (y.smd_mg_type=2 or x.eam_model_src in (1,2)) "; 
                Boolean flag = masterDaoHelper.hasData(sql, dataRow);
                BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0466", dataRow.getString("ts_code")));
            }
            if(dataRow != null
                    && CoreUtils.bitIsSet(checkType, (long)(Math.pow(2, 10)))) { //库区权限验证
                // These values and the current user's code become :ref_obj_type, :is_valid and
                // :user_code for both permission queries. Both queries bind against params, so
                // org_code and ts_code must also be present in params, not only in dataRow.
                params.setInt("ref_obj_type", 1);
                params.setString("is_valid", "y");

                final String user_code = requestHelper.getUser().getUserCode();
                params.setString("user_code", user_code);

                final String queryStorePowerSql = "select 1 from bs_store_power \n" +
                        "where ref_obj_code=:user_code and ref_obj_type =:ref_obj_type and is_valid=:is_valid \n" +
                        "and org_code=:org_code \n"
                        ;

                // A user with no valid store-power row in this org is not restricted and passes.
                // Only a user who has some store powers must hold one that covers this equipment.
                boolean hasStorePower = masterDaoHelper.hasData(queryStorePowerSql, params);
                if (hasStorePower){
                    String queryStorePowerSql2 = "select 1 from eam_ts_model_dt x \n" +
                            "inner join bs_store_power x1 on x.org_code=x1.org_code and x.store_code=x1.store_code\n" +
                            "where x1.ref_obj_code=:user_code and x1.ref_obj_type =:ref_obj_type and x1.is_valid=:is_valid \n" +
                            "and x.ts_code=:ts_code and x.org_code=:org_code and x.store_code is not null \n"
                            ;

                    // Requires a model line of this ts_code with a non-null store_code that the
                    // user has valid power over. Otherwise it throws with the user code and
                    // ts_code read back from params.
                    if (!masterDaoHelper.hasData(queryStorePowerSql2, params)){
                        String userCode = params.getString("user_code");
                        String tsCode = params.getString("ts_code");
                        throw new BusinessException(messageHelper.getAsFormat("eam.msg.0467",userCode,tsCode));
                    }
                }  
            }            
            // Because of the inner join, only source-3 lines with a matching spare part count, and
            // at least one of them must have smd_mg_type 1. Equipment whose lines are all source 1
            // or 2 fails here.
            if(CoreUtils.bitIsSet(checkType, (long)(Math.pow(2, 11)))) { //验证设备型号不为非库存管理
                String sql = "    select 1 from eam_ts_model_dt x \n"
                        +" inner join bs_spare_md y on x.org_code=y.org_code and x.eam_model_code=y.smd_code and x.eam_model_src=3 \n"
                        +" where x.org_code=:org_code and x.ts_code=:ts_code\n"
                        +" and y.smd_mg_type=1 "; 
                Boolean flag = masterDaoHelper.hasData(sql, dataRow);
                BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0466", dataRow.getString("ts_code")));
            }
        }

    }

}
