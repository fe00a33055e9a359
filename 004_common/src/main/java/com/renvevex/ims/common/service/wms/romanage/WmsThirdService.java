/*
 * Gives WMS-facing callers one entry point into quality inspection, feeder unbinding, mixed-label
 * splitting and label offline operations that are implemented in other services. Each method runs
 * under @MasterTransactional and only delegates, so everything done by one call belongs to that
 * single annotated invocation. Where a method calls both a check and a save, the check runs first,
 * so invalid input stops the call before the save step is reached.
 */
package com.renvevex.ims.common.service.wms.romanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtOneLpnUnbindService;
import com.renvevex.ims.common.service.smt.othermanage.SmtMixLpnSplitService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 供外部其他里程碑WMS接口调用的Service
 */
public class WmsThirdService {
    @Autowired
    private QcClCommonService qcClCommonService;

    @Autowired
    private SmtEquipCommonService smtEquipCommonService;

    @Autowired
    private SmtOneLpnUnbindService smtOneLpnUnbindService;

    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;

    @Autowired
    private SmtMixLpnSplitService smtMixLpnSplitService;

    /**
     * IQC检验。先校验，再保存检验结果。
     *
     * @param params params中需要包含：
     *               request_data质检及汇报数据json
     * @return dataRow
     */
    @MasterTransactional
    public DataRow wmsInspectByIqc(DataRow params) {
        // Validation comes before saving, so if checkInspectByIqc throws, saveInspectByIqc is
        // never called.
        qcClCommonService.checkInspectByIqc(params);
        return qcClCommonService.saveInspectByIqc(params);
    }

    /**
     * PQC检验。先校验，再保存检验结果。
     *
     * @param params params中需要包含：
     *               request_data质检及汇报数据json
     * @return dataRow
     */
    @MasterTransactional
    public DataRow wmsInspectByPqc(DataRow params) {
        // Same check-then-save order as the IQC path, applied to the PQC variants.
        qcClCommonService.checkInspectByPqc(params);
        return qcClCommonService.saveInspectByPqc(params);
    }

    /**
     * IPQC/OQC检验结果下达
     *
     * @param params params中需要包含：
     *               request_data质检及汇报数据json
     */
    @MasterTransactional
    public void pushQcResult(DataRow params) {
        // Unlike the inspection methods there is no separate check step here; pushQcResult is
        // called directly with fixed arguments.
        qcClCommonService.pushQcResult(params, 1, false);
    }

    /**
     * 智能仓供料器下架(根据供料器标签编号解绑)
     *
     * @param params params中必需要包含：
     *               feeder_lpn_id-供料器标签编号
     */
    @MasterTransactional
    public void smtFeederUnBindById(DataRow params) {
        smtEquipCommonService.smtFeederUnBindById(params);
    }

    /**
     * 智能仓供料器下架(根据供料器物料编号和批号解绑)
     *
     * @param params params中必需要包含：
     *               item_no-供料器物料编号
     *               item_lot-供料器批号
     */
    @MasterTransactional
    public void smtFeederUnBindByMnInc(DataRow params) {
        smtEquipCommonService.smtFeederUnBindByMnInc(params);
    }

    /**
     * 智能仓物料分割(根据智能仓物料编号，批号，可用量和回退位置进行分割)
     *
     * @param params params中必需要包含：
     *               original_lpn_id-原标签编号
     *               split_back_idx-回退数
     *               split_name-标签名
     *               lpn_stat-标签状态
     */
    @MasterTransactional
    public void smtOnlineMixLpnSplitByMnInc(DataRow params) {
        smtMixLpnSplitService.smtOnlineMixLpnSplitByMnInc(params);
    }

    /**
     * lpn_offline下线操作
     *
     * @param params params中需要包含：
     *               org_code、lpn_id、type
     */
    @MasterTransactional
    public void lpnOffline(DataRow params) {
        // row is a shared working row: checkLpnOffline receives it first and saveLpnOffline
        // receives the same instance, so anything the check places there is available to the save.
        DataRow row = DataRowImpl.create();
        // checkParams is derived from params for the keys org_code, lpn_id and type through
        // BsUtils.addColumnCodePrefixA, and this derived row, not params, feeds both the check and
        // the save.
        DataRow checkParams = BsUtils.addColumnCodePrefixA(params, "org_code", "lpn_id", "type");
        mesLpnOfflineService.checkLpnOffline(checkParams, row);
        mesLpnOfflineService.saveLpnOffline(checkParams, row);
    }
}
