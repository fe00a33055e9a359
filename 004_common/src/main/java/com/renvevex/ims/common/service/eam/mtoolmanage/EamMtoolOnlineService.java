/*
 * Puts an mtool online at a work place through a chain of checks followed by a save. checkWpCode
 * refuses when enableMes is on, and it requires the work place's phase to exist and not be marked
 * invalid. checkMtoolCode delegates tool validation to EamMtoolCommonService and asks the client
 * to confirm any warning. It sets need_scan_dev when the tool's mmd has bound dmd rows.
 * checkDevCode then requires the device's dmd_code to be among those rows. checkBeforeSave runs
 * these checks in order on one params row, and saveMtoolCodeOnline forwards the collected values
 * to the common save call.
 */
package com.renvevex.ims.common.service.eam.mtoolmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public class EamMtoolOnlineService extends BaseService {

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private BsService bsService;

    @Autowired
    private EamMtoolCommonService eamMtoolCommonService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Key that checkMtoolCode sets to y when the tool's mmd has bound dmd rows; otherwise it is
     * left unset.
     */
    public static final String NEED_SCAN_DEV = "need_scan_dev";

    public void checkWpCode(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "wp_code"}, 3L);
        boolean flag = grantHelper.enableMes();
        if (flag) {
            throw new BusinessException(messageHelper.get("eam.msg.0334"));
        }

        DataRow wpDb = checkHelper.checkData("bs_wp", params, 9L);

        DataRow phaseParams = DataRowImpl.create();
        phaseParams.setString("org_code", params.getString("org_code"));
        phaseParams.setString("phase_code", wpDb.getString("phase_code"));
        DataRow phaseDb = checkHelper.checkData("bs_phase", phaseParams, 0L);
        String msg = messageHelper.getAsFormat("bs.msg.0858", new Object[]{wpDb.getString("wp_code"), wpDb.getString("phase_code"), wpDb.getString("org_code")});
        // The null check must run before is_valid is read on the next assertion, otherwise phaseDb
        // would be dereferenced while null.
        BusinessAssertion.isFalse(phaseDb == null, msg);
        msg = messageHelper.getAsFormat("bs.msg.0859", new Object[]{wpDb.getString("wp_code"), wpDb.getString("phase_code"), wpDb.getString("org_code")});
        // Only an is_valid of exactly n is rejected; any other value, including empty, passes.
        BusinessAssertion.isFalse("n".equals(phaseDb.getString("is_valid")), msg);

        params.setString("wp_code", wpDb.getString("wp_code"));
        params.setString("wp_name", wpDb.getString("wp_code"));
    }

    public void checkMtoolCode(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mtool_code"}, 3L);
        String orgCode = params.getString("org_code");
        String mtoolCode = params.getString("mtool_code");
        // A missing or empty wp_code is sent to the common check as null rather than as an empty
        // string.
        String wpCode = params.existsAndNotEmpty("wp_code") ? params.getString("wp_code") : null;
        DataRow onlineCheckParams = DataRowImpl.create();
        onlineCheckParams.setObject("aorg_code", orgCode);
        onlineCheckParams.setObject("amtool_code", mtoolCode);
        onlineCheckParams.setObject("awp_code", wpCode);
        //参数：aorg_code,amtool_code,awp_code
        DataRow onlineRet = eamMtoolCommonService.eamCheckMtoolForOnline(onlineCheckParams);
        // The key here is lowercase dsmtool, unlike dsMtool in the offline service;
        // saveMtoolCodeOnline requires this exact spelling.
        DataRow dsMtool = onlineRet.getObject("dsmtool", DataRow.class);
        params.setObject("dsmtool", dsMtool);
        params.setObject("dsMmd", onlineRet.getObject("dsMmd"));

        if (onlineRet.existsAndNotEmpty("warnMsg")) {
            String warnMsg = onlineRet.getString("warnMsg");
            params.setObject("warnMsg", warnMsg);
            // The warning blocks the check until the client resends with confirm set to something
            // other than n; a missing confirm counts as unconfirmed. Example: a first call without
            // confirm throws ClientConfirmException, and a retry with confirm=y goes on to the dmd
            // lookup.
            if (params.notExists("confirm") || "n".equals(params.getString("confirm"))) {
                throw new ClientConfirmException("confirm", messageHelper.getAsFormat("eam.msg.0315", new Object[]{warnMsg}));
            }
        }

        //判断维护模是否绑定资产
        String sql = "select dmd_code from bs_mtool_md_dmd  where org_code=:org_code and mmd_code=:mmd_code ";
        DataRow p = DataRowImpl.create();
        // org_code and mmd_code for the query come from the tool row returned by the common check,
        // not from the request.
        BsUtils.setColumnCodeAndValueFromRow(p, dsMtool, new String[]{"org_code", "mmd_code"});
        DataTable dsDmd = masterDaoHelper.select(sql, p);
        // An empty result leaves both ds_dmd and need_scan_dev unset in params.
        if (dsDmd.isNotEmpty()) {
            //要扫描设备吗
            params.setObject("ds_dmd", dsDmd);
            params.setString(NEED_SCAN_DEV,"y");
        }
    }

    @MasterTransactional
    public void saveMtoolCodeOnline(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "wp_code", "mtool_code","dsmtool"}, 3L);
        String orgCode = params.getString("org_code");
        String wpCode = params.getString("wp_code");
        DataRow dsMtool = params.getObject("dsmtool", DataRow.class);
        String mtoolCode = dsMtool.getString("mtool_code");
        DataRow onlineParams = DataRowImpl.create();
        onlineParams.setObject("aorg_code", orgCode);
        onlineParams.setObject("amtool_code", mtoolCode);
        onlineParams.setObject("awp_code", wpCode);
        onlineParams.setObject("dsmtool", dsMtool);
        // The device is optional on save and is forwarded as adev_code only when present and
        // non-empty.
        if (params.existsAndNotEmpty("dev_code")) {
            onlineParams.setObject("adev_code", params.getString("dev_code"));
        }
        //参数：aorg_code,amtool_code,awp_code,dsmtool,adev_code
        eamMtoolCommonService.eamSaveMtoolForOnline(onlineParams);
    }

    public void checkDevCode(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "dev_code","ds_dmd"}, 3L);
        DataTable dsDmd = params.getObject("ds_dmd", DataTable.class);
        DataRow devRow= checkHelper.checkData("bs_dev",params,9L);
        //校验维护模绑定的设备是否与模具编号对应设备一致
        String dmdCode = devRow.getString("dmd_code");
        // Each ds_dmd row is compared by equality on dmd_code. A device whose dmd_code is null
        // never matches, so it fails with eam.msg.0476.
        Optional<DataRowImpl> dmdOpt = dsDmd.stream().filter(e -> e.getString("dmd_code").equals(dmdCode)).findFirst();
        if (!dmdOpt.isPresent()) {
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0476", new Object[]{params.getString("mtool_code"), params.getString("dev_code")}));
        }
        // Only dev_name is written back; the matched dmd row is used purely as a pass or fail.
        params.setString("dev_name",devRow.getString("dev_name"));
    }

    public void checkBeforeSave(DataRow params){
       checkHelper.checkDataRow(params, new String[]{"org_code", "wp_code", "mtool_code"}, 3L);

       // The order matters: checkMtoolCode fills dsmtool and ds_dmd into params, and checkDevCode
       // requires ds_dmd, so the device check must come last.
       checkWpCode(params);
       checkMtoolCode(params);
       if(params.existsAndNotEmpty("dev_code")){
           checkDevCode(params);
       }
    }
}
