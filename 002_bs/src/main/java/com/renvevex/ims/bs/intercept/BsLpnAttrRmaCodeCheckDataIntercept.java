/*
 * Confirms that an RMA number is recorded as a type-1 LPN attribute on stock of the current org
 * and material. getKeyColumns lists the three keys that getSql binds by name, and getSql's group
 * by returns each matching RMA code once. When bit 512 is set and a row is given, check runs a
 * narrower form of that query that also requires the attribute's created_date to be at or after
 * the given one, and throws when nothing matches.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class BsLpnAttrRmaCodeCheckDataIntercept extends AbstractCheckDataIntercept {
    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    protected CheckHelper checkHelper;


    public String getModelCode() {
        return "bs_lpn_attr_rma_code";
    }

    public String[] getKeyColumns(final DataRow params) {
        return new String[]{"org_code", "mtrl_code", "rma_code"};
    }

    public String getSql(DataRow params) {
        return "select lpnattr_value rma_code " +
                "from bs_lpn_attr a " +
                "where 1 = 1 " +
                "and exists( select 1 from bs_lpn_stock x where a.lpn_id=x.lpn_id and x.org_code=:org_code and x.mtrl_code=:mtrl_code) " +
                "and lpnattr_type=1  and lpnattr_value=:rma_code " +
                "group by lpnattr_value";
    }

    @Override
    public void check(DataRow params, DataRow dataRow) {
        // check_type is read as a primitive long and boxed for bitIsSet.
        long checkType = params.getLong("check_type");
        // 检查RMA单是否存在
        if (CoreUtils.bitIsSet(Long.valueOf(checkType), 512L)) {
            if (dataRow != null) {
                // Every bind value comes from params, so the caller must supply created_date
                // besides org_code, mtrl_code and rma_code; the row only decides whether the query
                // runs.
                String sql = "select lpnattr_value rma_code \n" +
                        "from bs_lpn_attr a \n" +
                        "where 1 = 1 \n" +
                        "and exists( select 1 from bs_lpn_stock x \n" +
                        "where a.lpn_id=x.lpn_id \n" +
                        "and x.org_code=:org_code \n" +
                        "and x.mtrl_code=:mtrl_code \n" + // 当前组织当前物料
                        "and a.created_date >= :created_date) \n" +
                        "and lpnattr_type=1  \n" +
                        "and lpnattr_value=:rma_code \n" +// 当前RMA单号
                        "group by lpnattr_value";

                // A miss is reported as an undefined combination of the org, material and RMA
                // values taken from params.
                if (!masterDaoHelper.hasData(sql, params)) {
                    // 如果不存在则报错
                    throw new BusinessException(checkHelper.getColumnUndefinedMsg(params,new String[]{"org_code", "mtrl_code", "rma_code"}));
                }
            }
        }


    }


}
