/*
 * Checks a device and a spare part before the spare is put online, then saves that link.
 * checkDevCode loads the device, confirms its model row exists and copies the model code and name
 * back into params. checkSpareCode hands the check to eamSpareCommonService, rejects one
 * maintenance type when SMT is enabled, and stores the spare row and any warning in params. If
 * there is a warning, it asks the client to confirm first. saveSpareCodeOnline takes the dsspare
 * row, which checkSpareCode stores in params, and passes it with the org and device codes to the
 * common save inside a master transaction.
 */
package com.renvevex.ims.common.service.eam.sparemanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 设备备件在线服务
 */
public class EamSpareOnlineService extends BaseService {

    @Autowired
    private BsOrgPrmService      bsOrgPrmService;
    @Autowired
    private BsService            bsService;
    @Autowired
    private EamSpareCommonService eamSpareCommonService;
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 校验设备编码
     */
    public void checkDevCode(DataRow params) {
        // 参数校验
        checkHelper.checkDataRow(params, new String[] { "org_code", "dev_code" }, 3L);
        // 检查设备信息
        DataRow devDb = checkHelper.checkData("bs_dev", params, 16393L);
        // 检查车型是否存在
        DataRow dmdParam = DataRowImpl.create();
        // The model lookup uses the org_code and dmd_code from the device row that was loaded, not
        // from the request, so an unknown model fails with code 9.
        dmdParam.setObject("org_code", devDb.getObject("org_code"));
        dmdParam.setObject("dmd_code", devDb.getObject("dmd_code"));
        checkHelper.checkData("bs_dev_md", dmdParam, 9L);
        // 设置车型信息
        params.setString("dmd_code", devDb.getString("dmd_code"));
        params.setString("dmd_name", devDb.getString("dmd_name"));
    }

    /**
     * 检查备件编码
     */
    public void checkSpareCode(DataRow params) {
        // 参数校验
        checkHelper.checkDataRow(params, new String[] { "org_code", "spare_code" }, 3L);

        // 机构编码
        String orgCode = params.getString("org_code");
        // 备件编码
        String spareCode = params.getString("spare_code");

        // The common service takes its inputs under a-prefixed keys, so the request values are
        // copied into a new row.
        DataRow onlineCheckParams = DataRowImpl.create();
        onlineCheckParams.setObject("aorg_code", orgCode);
        onlineCheckParams.setObject("aspare_code", spareCode);
        DataRow onlineRet = eamSpareCommonService.eamCheckSpareForOnline(onlineCheckParams);

        // 备件信息
        DataRow dsSpare = onlineRet.getObject("dsspare", DataRow.class);
        // 维护类型为 2 且启用 SMT 时不允许在线上线
        boolean flag = (2 == dsSpare.getInt("smd_type") && grantHelper.enableSmt());
        // For example, smd_type 2 with SMT enabled throws, and the message names the spare, its
        // smd_code and the type's display name; smd_type 2 with SMT disabled passes.
        if (flag) {
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0323", dsSpare.getString("spare_code"), dsSpare.getString("smd_code"), columnMapHelper.getColumnValueName("smd_type", dsSpare.getInt("smd_type"))));
        }

        params.setObject("dsspare", dsSpare);
        params.setObject("ds_smd", onlineRet.getObject("dsSmd"));
        // 警告信息
        params.setObject("warnMsg", onlineRet.getObject("warnMsg"));
        // warnMsg is copied into params before this check even when it is empty, so the caller
        // always sees the key.
        if (onlineRet.existsAndNotEmpty("warnMsg")) {
            String warnMsg = onlineRet.getString("warnMsg");
            params.setObject("warnMsg", warnMsg);
            // The request fails with a confirm prompt when confirm is missing or equals "n"; any
            // other value, such as "y", lets the check finish.
            if (params.notExists("confirm") || "n".equals(params.getString("confirm"))) {
                throw new ClientConfirmException("confirm", messageHelper.getAsFormat("eam.msg.0315", warnMsg));
            }
        }
    }

    /**
     * 在线保存备件
     */
    @MasterTransactional
    public void saveSpareCodeOnline(DataRow params) {
        // 参数校验
        checkHelper.checkDataRow(params, new String[] { "org_code", "dev_code", "spare_code", "dsspare" }, 3L);
        // 机构编码
        String orgCode = params.getString("org_code");
        String devCode = params.getString("dev_code");
        DataRow dsSpare = params.getObject("dsspare", DataRow.class);
        // 备件编码
        String spareCode = dsSpare.getString("spare_code");

        // The spare code comes from the dsspare row, not from params' spare_code, although that
        // field is still required.
        DataRow onlineParams = DataRowImpl.create();
        onlineParams.setObject("aorg_code", orgCode);
        onlineParams.setObject("aspare_code", spareCode);
        onlineParams.setObject("adev_code", devCode);
        onlineParams.setObject("dsspare", dsSpare);
        eamSpareCommonService.eamSaveSpareForOnline(onlineParams);
    }

}
