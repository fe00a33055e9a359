/*
 * Detaches a machine tool from a device by clearing its dev_code. pcbSaveMtoolOffline requires the
 * org, device, tool code, model type and a dsmtool row carrying mmd_type. It reads whether EAM is
 * enabled before opening a master transaction. Inside that transaction it either passes the whole
 * params row to eamSaveMtoolForOffline, or updates bs_mtool itself and logs the change through
 * insertBsEamLog. The update and its log commit or fail together.
 */
package com.renvevex.ims.common.service.pcb;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.eam.mtoolmanage.EamMtoolCommonService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class PcbMtoolCommonService extends BaseService {

    @Autowired
    private BsService bsService;
    @Autowired
    private EamMtoolCommonService eamMtoolCommonService;
    @Autowired
    private ColumnMapHelper columnMapHelper;

    public void pcbSaveMtoolOffline(DataRow params) {

        checkHelper.checkParams(
                params,
                new String[]{"aorg_code"
                        , "adev_code"
                        , "amtool_code"
                        , "ammd_type"
                        , "dsmtool"
                },
                3L
        );

        String orgCode = params.getString("aorg_code");
        String devCode = params.getString("adev_code");
        String mtoolCode = params.getString("amtool_code");
        DataRow dsMtool = params.getObject("dsmtool", DataRow.class);
        // The model type used below comes from ammd_type in params, not from the mmd_type checked
        // in dsmtool.
        int mmdType = params.getInt("ammd_type");

        //【ims】数据检查-mtool机型
        checkHelper.checkParams(
                dsMtool,
                new String[]{"mmd_type"},
                3L
        );

        //是否启用EAM权限检查
        boolean enableEam = grantHelper.enableEam();

        //开启事务
        checkHelper.doMasterTransactionWrapper(
                () -> {

                    if (enableEam) {
                        eamMtoolCommonService.eamSaveMtoolForOffline(params);

                    } else {
                        String extCode = null;
                        // Only model types 7 and 8 have an event code. Any other type throws
                        // before anything is written. The message carries the tool code, the
                        // dsmtool mmd_code and the display name of the type.
                        if (7 == mmdType) {
                            extCode = "EVT_EAM000044";
                        } else if (8 == mmdType) {
                            extCode = "EVT_EAM000046";
                        } else {
                            throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0504"
                                    , messageHelper.getColumn("mtool_code")
                                    , mtoolCode
                                    , dsMtool.getString("mmd_code")
                                    , columnMapHelper.getColumnValueName("mmd_type", mmdType))
                            );
                        }

                        //更新机台状态
                        DataRow updatedRowMtool = new DataRowImpl();
                        // The row pairs old_ entries (org, tool, loc_stat 2, devCode) with the new
                        // values loc_stat 1 and a null dev_code.
                        updatedRowMtool.setObject("old_org_code", orgCode);
                        updatedRowMtool.setObject("old_mtool_code", mtoolCode);
                        updatedRowMtool.setObject("old_loc_stat", 2);
                        updatedRowMtool.setObject("old_dev_code", devCode);
                        updatedRowMtool.setObject("loc_stat", 1);
                        updatedRowMtool.setObject("dev_code", null);
                        masterDaoHelper.updateTable("bs_mtool", updatedRowMtool);

                        //机台日志
                        BsLogDto logDto = new BsLogDto();
                        DataRow logDtoBody = logDto.getBody();
                        logDtoBody.setString("org_code", orgCode);
                        logDtoBody.setString("evt_code", extCode);
                        logDtoBody.setString("eam_code", mtoolCode);
                        // eam_model_code receives the numeric model type (7 or 8), and
                        // eam_model_src is fixed at 2.
                        logDtoBody.setObject("eam_model_code", mmdType);
                        logDtoBody.setInt("eam_model_src", 2);
                        // The log's bs_mtool section copies the update row, then drops the org and
                        // tool keys and any updated_by or updated_date. That leaves old_loc_stat,
                        // old_dev_code, loc_stat and dev_code in the log.
                        DataRow otherRow = logDto.add("bs_mtool");
                        otherRow.addAll(updatedRowMtool);
                        otherRow.remove(new String[]{"old_org_code", "old_mtool_code", "updated_by", "updated_date"});

                        bsService.insertBsEamLog(logDto);
                    }
                }
        );
    }
}
