/*
 * Holds an injected QC service and a single method, wpOutInspectForMas, which returns null in
 * every case.
 */
package com.renvevex.ims.common.service.mes.wpoutmanage;

import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 在制品管理-制程检验公共服务
 */
public class MesWpOutCommonService extends BaseService {
    @Autowired
    private QcClCommonService qcClCommonService;

    /**
     * Returns null whether or not grantHelper.enableQc() is true, and never reads inParams.
     */
    public DataRow wpOutInspectForMas(DataRow inParams) {
        if (grantHelper.enableQc()) {
        }
        return null;
    }
}
