/*
 * Validates a waiting location: a bs_wait_loc row keyed by org_code and wait_loc_code. The base
 * class checks run first. getSql loads the row with product, organization and creator/updater
 * names, and check reuses the same query with an extra condition appended. Bit 512 of check_type
 * requires a warehouse master that points at this location and whose warehouse is valid. Bit 1024
 * requires the location's product to agree with the product in params.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 描述：校验拦截器
 */
public class BsWaitLocCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    private CheckHelper checkHelper;

    @Override
    public String getModelCode() {
        return "bs_wait_loc";
    }

    @Override
    public String getSql(DataRow params) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("select bs_wait_loc.*,bs_pt.pt_name,\n");
        stringBuilder.append("ims_org.org_name,\n");
        stringBuilder.append("vi_created_name.created_name,\n");
        stringBuilder.append("vi_updated_name.updated_name\n");
        stringBuilder.append("from bs_wait_loc\n");
        stringBuilder.append("left join ims_org on bs_wait_loc.org_code = ims_org.org_code\n");
        stringBuilder.append("left join vi_created_name on bs_wait_loc.created_by=vi_created_name.user_code\n");
        stringBuilder.append("left join vi_updated_name on bs_wait_loc.updated_by=vi_updated_name.user_code\n");
        stringBuilder.append("left join bs_pt ON bs_pt.org_code =bs_wait_loc.org_code AND bs_pt.pt_code =bs_wait_loc.pt_code\n");
        stringBuilder.append("where bs_wait_loc.org_code=:org_code and bs_wait_loc.wait_loc_code=:wait_loc_code\n");
        return stringBuilder.toString();
    }

    @Override
    public void check(DataRow params, DataRow dataRow) {
        // The base class checks run first, so any failure there is reported before these.
        super.check(params, dataRow);
        //校验类型
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        //待检区对应仓库的存在性及有效性检查
        if (CoreUtils.bitIsSet(checkType, 512L)) {
            // 待检区是否有对应仓库
            String sql = "select 1 from bs_wu_mas join bs_wu on bs_wu_mas.org_code =bs_wu.org_code and bs_wu_mas.wu_code=bs_wu.wu_code\n" +
                    "where bs_wu_mas.org_code =:org_code and bs_wu_mas.wait_loc_code = :wait_loc_code\n";
            // The bind values are taken from the loaded row, not from params.
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("org_code", dataRow.getString("org_code"));
            checkParams.setString("wait_loc_code", dataRow.getString("wait_loc_code"));
            // If no joined warehouse row exists at all, the result is bs.msg.2726. The next query
            // adds is_valid = 'y', so a location whose only warehouses are not valid passes here
            // and fails there with bs.msg.2748.
            if (!masterDaoHelper.hasData(sql, checkParams)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2726",
                        new Object[]{checkParams.getString("wait_loc_code")}));
            }
            String sqlTwo = "select 1 from bs_wu_mas join bs_wu on bs_wu_mas.org_code =bs_wu.org_code and bs_wu_mas.wu_code=bs_wu.wu_code\n" +
                    "where bs_wu_mas.org_code =:org_code and bs_wu_mas.wait_loc_code = :wait_loc_code and bs_wu.is_valid='y' \n";
            DataRow paramTwo = DataRowImpl.create();
            paramTwo.setString("org_code", dataRow.getString("org_code"));
            paramTwo.setString("wait_loc_code", dataRow.getString("wait_loc_code"));
            if (!masterDaoHelper.hasData(sqlTwo, checkParams)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2748",
                        new Object[]{checkParams.getString("wait_loc_code")}));
            }
        }

        //产品一致性检查
        if (CoreUtils.bitIsSet(checkType, 1024L)) {
            // A non-empty product in params must equal the row's product exactly. For example,
            // params 'P1' against a row holding 'P2' is rejected.
            if (params != null && params.existsAndNotEmpty("pt_code")) {
                if (!(params.getString("pt_code").equals(dataRow.getString("pt_code")))) {
                    throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(dataRow, "wait_loc_code", "pt_code"));
                }
            }
            // 产品为空的判断
            if (params.existsAndIsEmpty("pt_code")) {
                // The key query is rebuilt from params and narrowed to rows with no product, so
                // params must carry org_code and wait_loc_code. getSql ends in a newline, so the
                // appended condition joins cleanly. For example, params pt_code '' against a
                // location holding 'P1' returns nothing and is rejected.
                StringBuilder checkSql = new StringBuilder(this.getSql(params));
                checkSql.append(" and bs_wait_loc.pt_code is null ");
                if (!masterDaoHelper.hasData(checkSql.toString(), params)) {
                    throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(dataRow, "wait_loc_code", "pt_code"));
                }
            }
        }
    }
}
