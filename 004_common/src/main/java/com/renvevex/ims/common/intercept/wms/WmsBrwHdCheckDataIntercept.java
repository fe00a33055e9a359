/*
 * Checks a borrow document before two kinds of follow-up work, each chosen by a bit flag in
 * check_type, after the base interceptor's own check. Each flag demands fixed audit and outbound
 * states and needs at least one material line that still has quantity left to handle. When the
 * caller asks for it, the materials from those lines are also checked against the user's material
 * permissions in checkMtrlPowerData. A failed rule throws a BusinessException with a localized
 * message.
 */
package com.renvevex.ims.common.intercept.wms;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigInteger;
import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsBrwHdCheckDataIntercept extends AbstractCheckDataIntercept {
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    private RequestHelper requestHelper;
    @Autowired
    private BsService bsService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    public String getModelCode() {
        return "wms_brw_hd";
    }
    @Override
    public void check(DataRow params, DataRow dataRow) {
        // check_type is read before super.check runs, and the null-row return comes after it, so
        // the base check always sees the row as given.
        BigInteger checkType = CoreUtils.getBigInteger(params,"check_type");
        super.check(params, dataRow);
        if(dataRow==null){
            return;
        }
        if(CoreUtils.bitIsSet(checkType, 512))
        {
            // Under flag 512 the document must be audited (state 2) and not yet out or only partly
            // out (states 0 or 1).
            checkHelper.checkStat(dataRow,"brw_code","brw_audit_stat", 2);
            checkHelper.checkStat(dataRow,"brw_code","brw_out_stat",new int[]{0,1});
            //判断是否有物料明细并且有未完成数量
            String sql = "select mtrl_code from wms_brw_mtrl where org_code=:org_code and brw_code=:brw_code and brw_uncmp_qty > 0 \n";
            // The row itself supplies the named parameters, so it must carry org_code and
            // brw_code; only lines with an uncompleted quantity above zero are returned.
            DataTable backMtrlData = masterDaoHelper.select(sql, dataRow);
            // An empty result means no line still has work left, and the document is refused even
            // if its states passed.
            if(backMtrlData.isEmpty()){
                String codeNameVal = checkHelper.getColumnNameAndValue(dataRow,"brw_code");
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1771",new Object[]{codeNameVal}));
            }
            // The permission check is opt-in: it runs only when the caller supplies a non-empty
            // is_check_user_mtrl_power_for_brw, and it looks only at the material codes just
            // selected.
            if(params.existsAndNotEmpty("is_check_user_mtrl_power_for_brw")){
                checkMtrlPowerData(params, backMtrlData);
            }
        }

        if(CoreUtils.bitIsSet(checkType, 1024))
        {
            checkHelper.checkStat(dataRow,"brw_code","brw_audit_stat", 2);
            // Under flag 1024 the outbound state must be 1 or 2; the checkStatNot that follows
            // also refuses state 3.
            checkHelper.checkStat(dataRow,"brw_code","brw_out_stat",new int[]{1,2});
            checkHelper.checkStatNot(dataRow,"brw_code","brw_out_stat",new int[]{3});
            //判断是否有物料明细并且有可归还的数量
            String sql = "select mtrl_code from wms_brw_mtrl where org_code=:org_code and brw_code=:brw_code and brw_cmp_qty > brw_back_qty ";
            DataTable backMtrlData = masterDaoHelper.select(sql, dataRow);
            if(backMtrlData.isEmpty()){
                String codeNameVal = checkHelper.getColumnNameAndValue(dataRow,"brw_code");
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1771",new Object[]{codeNameVal}));
            }
            if(params.existsAndNotEmpty("is_check_user_mtrl_power_for_brw")){
                checkMtrlPowerData(params, backMtrlData);
            }
        }
    }

    /**
     * 校验单据行物料的用户权限
     *
     * @param params 参数
     * @param sourceData 物料列表
     */
    private void checkMtrlPowerData(DataRow params, DataTable sourceData) {
        // Builds the query for the permission service from the caller's params, with org_code
        // renamed by the prefix helper and the control item fixed at 2.
        DataRow checkParams = BsUtils.addColumnCodePrefixA(params, new String[]{"org_code"});
        checkParams.setInt("auser_ctl_item", 2);
        // Every selected line adds its material code to the list, so a material found on two lines
        // is sent twice.
        checkParams.setObject("amtrl_codes", sourceData.stream().map(a -> a.getString("mtrl_code"))
                .collect(Collectors.toList())); // amtrl_codes 物料编号
        if (params.existsAndNotEmpty("auser_code")) {
            checkParams.setString("auser_code", params.getString("auser_code")); // 指定用户
        } else {
            // An explicit auser_code in params wins; with none, the current request user is used,
            // and with no user at all an empty code is sent.
            String userCode = requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : "";
            checkParams.setString("auser_code", userCode);
        }
        DataTable powerData = bsService.bsGetMtrlUserPower(checkParams);
        // The lines are filtered against the returned permission rows, and the check fails only
        // when none are left.
        Collection<DataRowImpl> powerList = BsUtils.filterMtrlPowerData(sourceData.getRows(), powerData);
        if (CollectionUtils.isEmpty(powerList)) {
            String userCode = checkParams.getString("auser_code");
            String brwCode = params.getString("brw_code");
            // The range name is looked up for value 2, matching the control item set on the query
            // above.
            String rangMsg = columnMapHelper.getColumnValueName("user_ctl_range", 2);
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2407", new Object[]{userCode, brwCode, rangMsg}));
        }
    }
}
