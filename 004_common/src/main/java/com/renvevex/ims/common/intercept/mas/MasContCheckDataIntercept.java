/*
 * Validates mas_cont records, the store goods entries. getSql loads one record by org_code and
 * cont_code, together with its goods model's name and types, plus store, supplier, manufacturer,
 * organisation and user names. check applies up to three rules chosen by bits 512, 1024 and 2048
 * of check_type. The first failure throws and ends the check.
 */
package com.renvevex.ims.common.intercept.mas;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * ims商品管理模块-单据资料查询拦截器
 *
 */
public class MasContCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    protected CheckHelper checkHelper;

    @Autowired
    protected MessageHelper messageHelper;

    @Override
    public String getModelCode() {
        return "mas_cont";
    }

    /**
     * 获取查询模块的SQL语句。
     *
     * @param params - 主表查询参数。
     * @return 返回查询模块的SQL语句。
     */
    @Override
    public String getSql(DataRow params) {
        return "select mas_cont.*,mas_cont_md.cont_md_name,mas_cont_md.cont_md_type,mas_cont_md.cont_mg_type,bs_store.store_name,bs_sup.sup_name,bs_mf.mf_name,\n"
                + "ims_org.org_name,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from mas_cont\n"
                + "left join ims_org on mas_cont.org_code = ims_org.org_code\n"
                + "left join vi_created_name on mas_cont.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on mas_cont.updated_by=vi_updated_name.user_code\n"
                + "left join mas_cont_md on mas_cont_md.org_code = mas_cont.org_code and mas_cont_md.cont_md_code =mas_cont.cont_md_code \n"
                + "left join bs_store on bs_store.org_code =mas_cont.org_code and bs_store.store_code =mas_cont.store_code \n"
                + "left join bs_sup on bs_sup.sup_code =mas_cont.sup_code \n"
                + "left join bs_mf on bs_mf.mf_code = mas_cont.mf_code\n"
                + "where mas_cont.org_code=:org_code and mas_cont.cont_code=:cont_code\n";
    }

    /**
     * 对数据校验
     */
    @Override
    public void check(DataRow params, DataRow dataRow) {

        // The bits follow the same scheme as the other checks: 512, 1024 and 2048 each enable one
        // rule.
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

        // When no record was loaded, nothing is checked.
        if (null == dataRow) {
            return;
        }

        // checkHelper.checkStat is asked to require loc_stat 1 on the record, and cont_code
        // identifies the record in its message.
        if (CoreUtils.bitIsSet(checkType, 512L)) {
            //N001：门店商品位置状态须为1;
            checkHelper.checkStat(dataRow, "cont_code", "loc_stat", 1);
        }

        // Uses the same helper, this time expecting cont_stat 0.
        if (CoreUtils.bitIsSet(checkType, 1024L)) {
            //N002：门店商品状态须为0;
            checkHelper.checkStat(dataRow, "cont_code", "cont_stat", 0);
        }

        if (CoreUtils.bitIsSet(checkType, 2048L)) {
            //N003：门店不一致;
            if (params.existsAndNotEmpty("src_store_code") && !params.getString("src_store_code").equals(dataRow.getString("store_code"))) {
                // The message arguments are, in order, the record's cont_code, its store_code and
                // the requested src_store_code.
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0824", new Object[]{dataRow.getString("cont_code"), dataRow.getString("store_code"), params.getString("src_store_code")}));
            }
        }
    }
}
