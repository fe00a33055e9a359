/*
 * Takes an mtool offline in two calls. checkMtoolCode rejects the request when
 * grantHelper.enableMes() is true. It then has EamMtoolCommonService check the tool and copies the
 * returned dsMtool row and its mmd fields back into params. saveMtoolCodeOffline expects that
 * dsMtool in params. It reads any current work place and device from eam_mtool_online and passes
 * everything to the common save call inside a master transaction.
 */
package com.renvevex.ims.common.service.eam.mtoolmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class EamMtoolOfflineService extends BaseService {

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private BsService bsService;

    @Autowired
    private EamMtoolCommonService eamMtoolCommonService;

    public void checkMtoolCode(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mtool_code"}, 3L);
        String orgCode = params.getString("org_code");
        String mtoolCode = params.getString("mtool_code");
        // When enableMes is on, the request is refused with eam.msg.0343 before any tool lookup is
        // made.
        boolean flag = grantHelper.enableMes();
        if (flag) {
            throw new BusinessException(messageHelper.get("eam.msg.0343"));
        }
        DataRow checkParams = DataRowImpl.create();
        checkParams.setObject("aorg_code", orgCode);
        checkParams.setObject("amtool_code", mtoolCode);
        //参数：aorg_code,amtool_code
        DataRow checkRet = eamMtoolCommonService.eamCheckMtoolForOffline(checkParams);
        DataRow dsMtool = checkRet.getObject("dsMtool", DataRow.class);
        // Writing dsMtool back into params is what lets saveMtoolCodeOffline run afterwards, since
        // that method requires the dsMtool key.
        params.setObject("dsMtool", dsMtool);
        params.setObject("mmd_code", dsMtool.getObject("mmd_code"));
        params.setObject("mmd_name", dsMtool.getObject("mmd_name"));
        params.setObject("mmd_type", dsMtool.getObject("mmd_type"));
    }


    @MasterTransactional
    public void saveMtoolCodeOffline(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mtool_code", "dsMtool"}, 3L);
        String orgCode = params.getString("org_code");
        DataRow dsMtool = params.getObject("dsMtool",DataRow.class);
        // The tool code sent to the save call comes from dsMtool, while the query below still
        // filters on the request's mtool_code.
        String mtoolCode = dsMtool.getString("mtool_code");

        DataRow saveParams = DataRowImpl.create();
        saveParams.setObject("aorg_code", orgCode);
        saveParams.setObject("amtool_code", mtoolCode);
        saveParams.setObject("dsMtool", dsMtool);

        String sql = "select wp_code,dev_code from eam_mtool_online where org_code=:org_code and mtool_code=:mtool_code ";
        // A null result means there is no eam_mtool_online row, and the save call then receives no
        // awp_code or adev_code.
        DataRow onlineRow = masterDaoHelper.selectOne(sql, params);
        //如果上模
        if (onlineRow != null) {
            // wp_code and dev_code are each forwarded only when present and non-empty, so a row
            // with a blank device still passes on its work place.
            if (onlineRow.existsAndNotEmpty("wp_code")){
              saveParams.setObject("awp_code", onlineRow.getString("wp_code"));
            }
            if (onlineRow.existsAndNotEmpty("dev_code")) {
              saveParams.setObject("adev_code", onlineRow.getString("dev_code"));
            }
        }
        //参数：aorg_code,amtool_code,dsMtool
        eamMtoolCommonService.eamSaveMtoolForOffline(saveParams);
    }

}
