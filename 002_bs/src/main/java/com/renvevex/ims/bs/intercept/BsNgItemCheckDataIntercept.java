/*
 * Validates an ng item request. When dataRow is present, bit 512 of check_type is set and params
 * has exists_ng equal to "y", the ng_item_code must be linked to the given wp_code for the
 * org_code in bs_wp_ng_item. If it is not, a BusinessException carries an undefined-column message
 * built from those three keys. getSql supplies the item lookup, joining the item's pcb,
 * organisation and ng type rows.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.QueryDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * bs_ng_item校验数据验证拦截器
 */
public class BsNgItemCheckDataIntercept extends AbstractCheckDataIntercept {
    
    @Autowired
    private QueryDaoHelper queryDaoHelper;
    
    @Autowired
    private MessageHelper messageHelper;
    
    @Autowired
    private CheckHelper checkHelper;

    public String getModelCode() {
        return "bs_ng_item";
    }
    
    public String getSql(final DataRow params) {
        return "select bs_ng_item.ng_item_code,bs_ng_item.ng_item_name,bs_ng_item.ng_type_code,\n" + 
        		"bs_ng_type.ng_type_name,bs_ng_item.ng_level,bs_ng_item.is_valid,bs_ng_item_pcb.ng_item_type,\n" + 
        		"bs_ng_item.org_code,ims_org.org_name,bs_ng_item.remark\n" + 
        		"from bs_ng_item \n" + 
        		"left join bs_ng_item_pcb on bs_ng_item.org_code = bs_ng_item_pcb.org_code and bs_ng_item_pcb.ng_item_code " + 
        		"= bs_ng_item.ng_item_code \n" + 
        		"left join ims_org on bs_ng_item.org_code = ims_org.org_code \n" + 
        		"left join bs_ng_type on bs_ng_item.org_code = bs_ng_type.org_code and bs_ng_item.ng_type_code = bs_ng_type.ng_type_code\n" + 
        		"where bs_ng_item.org_code = :org_code and bs_ng_item.ng_item_code = :ng_item_code";
    }
    
    @Override
    public void check(DataRow params, DataRow dataRow) {
        // A null dataRow returns before any bit is read, so no check runs for a missing item.
        if (null == dataRow) {
            return;
        }
        
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // All three conditions must hold; an absent or empty exists_ng, or any other value such as
        // uppercase "Y", skips the check because equals is case sensitive.
        if (CoreUtils.bitIsSet(checkType, 512L) && params.existsAndNotEmpty("exists_ng")
                && "y".equals(params.getString("exists_ng"))) {
            // Bound from params, so params must carry org_code, wp_code and ng_item_code.
            String sql = "select 1 from bs_wp_ng_item where org_code =:org_code and wp_code =:wp_code "
                    + "and ng_item_code =:ng_item_code";
            if (!this.queryDaoHelper.hasData(sql, params)) {
                // The message is built from the params values of the three key columns.
                throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(params,
                        new String[] { "org_code", "wp_code", "ng_item_code" }));
            }
        }
    }
}
