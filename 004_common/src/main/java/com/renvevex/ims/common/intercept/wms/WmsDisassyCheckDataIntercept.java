/*
 * Checks a disassembly document row, loaded with organisation, store, department, product, SKU and
 * user names, after the base interceptor's own check. Each rule runs only when its bit flag is set
 * in the caller's check_type. The rules cover a matching organisation or store, audit and document
 * states, the product material's mg_type (one flag requires 1, another forbids it), a remaining
 * quantity above zero, and the user's permission on the product material. Any rule that fails
 * throws a BusinessException whose message names the document code or the product.
 */
package com.renvevex.ims.common.intercept.wms;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsDisassyCheckDataIntercept extends AbstractCheckDataIntercept {
    @Autowired
    private CheckHelper checkHelper;

    @Autowired
    private MessageHelper messageHelper;

    @Autowired
    protected RequestHelper requestHelper;

    @Autowired
    private BsService bsService;


    public String getModelCode() {
        return "wms_disassy";
    }

    /**
     * The product's name and description come from bs_mtrl under the aliases prod_name and
     * prod_desc, joined on prod_code, and the audit and close user names come from two joins on
     * the same user table.
     */
    public String getSql(DataRow params) {
        return "select wms_disassy.*,\n" +
                "ims_org.org_name,\n" +
                "bs_store.store_name,\n" +
                "ims_dept.dept_name,\n" +
                "bs_mtrl.mtrl_name as prod_name,\n" +
                "bs_mtrl.mtrl_desc as prod_desc,\n" +
                "bs_mtrl_sku_hd.sku_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "au.user_name as audit_name,\n" +
                "cu.user_name as close_name\n" +
                "from wms_disassy\n" +
                "left join ims_org on wms_disassy.org_code = ims_org.org_code\n" +
                "left join vi_created_name on wms_disassy.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_disassy.updated_by=vi_updated_name.user_code\n" +
                "left join bs_store on wms_disassy.org_code = bs_store.org_code and  wms_disassy.store_code = bs_store.store_code\n" +
                "left join ims_dept on wms_disassy.org_code = ims_dept.org_code and wms_disassy.dept_code = ims_dept.dept_code \n" +
                "left join bs_mtrl on wms_disassy.org_code = bs_mtrl.org_code and wms_disassy.prod_code = bs_mtrl.mtrl_code\n" +
                "left join bs_mtrl_sku_hd on wms_disassy.org_code = bs_mtrl_sku_hd.org_code and wms_disassy.prod_code = bs_mtrl_sku_hd.mtrl_code and wms_disassy.sku_code =bs_mtrl_sku_hd.sku_code  \n" +
                "left join ims_user au on au.user_code =wms_disassy.audit_by\n" +
                "left join ims_user cu on cu.user_code =wms_disassy.close_by\n" +
                "where wms_disassy.org_code=:org_code and wms_disassy.disassy_code=:disassy_code \n";
    }

    @Override
    public void check(DataRow params, DataRow dataRow) {
        super.check(params, dataRow);

        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");


        // A missing row ends the check here, after the base check and before any flag rule.
        if (null == dataRow) {
            return;
        }

        //校验组织编码是否匹配
        if (CoreUtils.bitIsSet(checkType, 512)){
            // The organisation rule is skipped when the caller gives no org_code, so flag 512
            // alone never fails in that case.
            if(params.existsAndNotEmpty("org_code")){
                if(!params.getString("org_code").equals(dataRow.getString("org_code"))){
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "disassy_code","org_code"));
                }
            }
        }

        //校验拆解单审批状态
        if (CoreUtils.bitIsSet(checkType, 1024)) {
            if (2 != dataRow.getInt("disassy_audit_stat")) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "disassy_code", "disassy_audit_stat"));
            }
        }

        //校验拆解单状态
        if (CoreUtils.bitIsSet(checkType, 2048)) {
            // Only states 1 and 2 pass; for example, state 3 fails and the message names
            // disassy_stat of this document.
            if (1 != dataRow.getInt("disassy_stat") &&  2 != dataRow.getInt("disassy_stat")) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "disassy_code", "disassy_stat"));
            }
        }

        //校验拆解单对应物料的管理类型必须为1
        if (CoreUtils.bitIsSet(checkType, 4096)) {
            DataRow mtrlParams = new DataRowImpl();
            mtrlParams.setString("org_code", dataRow.getString("org_code"));
            mtrlParams.setString("mtrl_code", dataRow.getString("prod_code"));
            // The material is loaded by the document's org_code and prod_code through checkData,
            // which returns the bs_mtrl row used below.
            DataRow bsMtrl = checkHelper.checkData("bs_mtrl", mtrlParams, 1L);
            // The material code is copied into prod_code so that checkStat names the product
            // column in its message; this changes the row that checkData returned.
            bsMtrl.setString("prod_code", bsMtrl.getString("mtrl_code"));
            checkHelper.checkStat(bsMtrl, "prod_code", "mg_type", 1);
        }

        //校验拆解单对应物料的管理类型为1时不允许操作
        if (CoreUtils.bitIsSet(checkType, 8192)) {
            DataRow mtrlParams = new DataRowImpl();
            mtrlParams.setString("org_code", dataRow.getString("org_code"));
            mtrlParams.setString("mtrl_code", dataRow.getString("prod_code"));
            DataRow bsMtrl = checkHelper.checkData("bs_mtrl", mtrlParams, 1L);
            // This is the inverse of flag 4096: mg_type 1 is refused and any other value passes.
            if (bsMtrl.getInt("mg_type") == 1) {
                bsMtrl.setString("prod_code", bsMtrl.getString("mtrl_code"));
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(bsMtrl, "prod_code", "mg_type"));
            }
        }

        //校验拆解单未完成数量
        if (CoreUtils.bitIsSet(checkType, 16384)) {
            // The remaining quantity must be strictly above zero, so a value of 0 fails with the
            // document code in the message.
            if(!NumberUtils.greater(dataRow.getNumeric("uncmp_qty"), BigDecimal.ZERO)){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0686",new Object[]{dataRow.getString("disassy_code")}));
            }
        }

        if (CoreUtils.bitIsSet(checkType, 32768)) {//指定仓库
            // Like the organisation rule, the store rule only applies when the caller passes a
            // non-empty store_code.
            if (params.existsAndNotEmpty("store_code")) {
                if (!params.getString("store_code").equals(dataRow.getString("store_code"))) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "disassy_code", "store_code"));
                }
            }
        }

        if (CoreUtils.bitIsSet(checkType, 65536)) {//检查物料跟用户权限
            DataRow p;
            // user_ctl_item must be present in params before it is read below as the control item
            // for both permission calls.
            checkHelper.checkParams(params, "user_ctl_item", 3L);

            p = DataRowImpl.create();
            p.setObject("aorg_code", dataRow.getObject("org_code"));
            // The preliminary query always uses the current request user, even when a different
            // user_code is given below.
            p.setObject("auser_code", requestHelper.getUser().getUserCode());
            p.setObject("auser_ctl_item", params.getInt("user_ctl_item"));
            // The detailed material check runs only when bsIsMtrlUserPower returns true for this
            // organisation, user and control item; when it returns false the flag adds no further
            // check.
            if (bsService.bsIsMtrlUserPower(p)) {
                // Unlike the borrow check, the prefixed params are built from the loaded row, so
                // the organisation comes from the document and not from the caller.
                DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(dataRow, new String[]{"org_code"});
                checkMtrlPowerParams.setInt("auser_ctl_item", params.getInt("user_ctl_item"));
                if (params.existsAndNotEmpty("user_code")) {
                    checkMtrlPowerParams.setString("auser_code", params.getString("user_code")); // 指定哪个用户
                } else {
                    checkMtrlPowerParams.setString("auser_code", requestHelper.getUser().getUserCode());
                }
                // Only the document's single product code is checked, and whether it fails is up
                // to bsCheckMtrlUserPower itself, since its result is not tested here.
                checkMtrlPowerParams.setObject("amtrl_codes", Collections.singletonList(dataRow.getString("prod_code"))); // amtrl_codes 物料编号
                bsService.bsCheckMtrlUserPower(checkMtrlPowerParams);
            }
        }
    }


}
