/*
 * Binds a scanned LPN to an inspection location, in two phases. checkAllStepData checks the owner
 * and the location, then decodes the LPN from its QR code. It loads the LPN's receipt detail and
 * copies the material fields, ro_code, seq and the old inspect_loc_code into params. saveDataByLpn
 * must run afterwards on the same params: it reloads the LPN row and rewrites the location on
 * wms_ro_mtrl_dt. If the line belongs to a store-confirmation record, it also pushes the new
 * location to the QC system when QC is enabled and the checks pass.
 */
package com.renvevex.ims.common.service.wms.putinmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * lpn绑定
 *
 */
public class WmsInspectLocBindByLpnService extends BaseService {
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private WmsStrategyService wmsStrategyService;
    @Autowired
    private QcClCommonService qcClCommonService;

    /**
     * The where-key and old location come from params, so checkScanLpnData must have filled
     * ro_code, seq, lpn and old_inspect_loc_code first. Calling getWmsRoLpnDtRow again repeats the
     * existence check and the status-4 check inside this transaction.
     */
    @MasterTransactional
    public void saveDataByLpn(DataRow params) {
        //查询扫描的lpn的批条记录情况
        DataRow wmsRoLpnRow = getWmsRoLpnDtRow(params);

        //更新批条明细关联的质检检查地点为当前扫描的检查地点
        DataRow updateWmsRoMtrlParams = DataRowImpl.create();
        // ro_code and seq are not read from wmsRoLpnRow here but from the values checkScanLpnData
        // copied into params.
        BsUtils.setOldColumnCodeAndValueFromRow(updateWmsRoMtrlParams,params,new String[]{
                "org_code","ro_code","seq"
        });
        // old_inspect_loc_code is carried over under the same name, as recorded by
        // checkScanLpnData.
        BsUtils.setColumnCodeAndValueFromRow(updateWmsRoMtrlParams,params,new String[]{
                "old_inspect_loc_code"
        });
        BsUtils.setColumnCodeAndValueFromRow(updateWmsRoMtrlParams,params,new String[]{
                "inspect_loc_code"
        });
        masterDaoHelper.updateTable("wms_ro_mtrl_dt",updateWmsRoMtrlParams);

        //判断该批条是否存在关联到直送单
        String querySql = "select a.qc_scfm_stat,b.cl_code,b.org_code from wms_store_cfm_dt a \n" +
                "inner join wms_store_cfm_hd b on a.org_code =b.org_code and a.scfm_code =b.scfm_code \n" +
                "where b.ro_code =:ro_code and b.org_code=:org_code and a.seq =:seq and a.sub_seq =:sub_seq \n";
        // The LPN row supplies all four bind values, including sub_seq, so only the confirmation
        // detail for this exact LPN line matches. A null result means no link, and the method ends
        // after the update above.
        DataRow cfmDtRow = masterDaoHelper.selectOne(querySql,wmsRoLpnRow);
        if (cfmDtRow != null){
            // cl_code is written to params whether or not QC is enabled.
            params.setObject("cl_code",cfmDtRow.getObject("cl_code"));

            //如果启用了质量管理功能,需要更新质量系统中的检查地点
            if (grantHelper.enableQc()){
                // Returning here keeps the wms_ro_mtrl_dt update already made; only the QC-side
                // update is skipped.
                if (0 != cfmDtRow.getInt("qc_scfm_stat")){
                    //直送单质检状态不为0时直接返回
                    return;
                }

                // The LPN row carries ro_type_code from wms_ro_hd, which is passed to the strategy
                // lookup in place of a separate header row. A result of 0 skips the QC update.
                int ro0013 = wmsStrategyService.getRoCheckModelStrategy(wmsRoLpnRow,null,null);
                if (0 != ro0013){
                    //更新单据在质量系统的检查地点
                    DataRow updateQmsParams = DataRowImpl.create();
                    // The location comes from params, while org_code and cl_code come from the
                    // confirmation row.
                    updateQmsParams.setString("inspect_loc_code",params.getString("inspect_loc_code"));
                    BsUtils.setColumnCodeAndValueFromRow(updateQmsParams,cfmDtRow,new String[]{
                            "org_code","cl_code"
                    });
                    qcClCommonService.updateQcClLocCode(updateQmsParams);
                }
            }
        }
    }

    /**
     * 检查所有步骤数据,没问题后记录整个绑定检查地点数据
     *
     * @param params
     */
    public void checkAllStepData(DataRow params) {
        //检查货主
        checkImsOrgData(params);
        //检查检查地点
        checkBsInspectLocData(params);
        //检查扫描的lpn数据
        checkScanLpnData(params);
    }

    /**
     * 检查货主数据
     *
     * @param params
     */
    public void checkImsOrgData(DataRow params) {
        // The returned row is not used; the call only validates the owner fields in params.
        checkHelper.checkData("ims_org", params, 9L);
    }

    /**
     * 检查检查地点数据
     *
     * @param params
     */
    public void checkBsInspectLocData(DataRow params) {
        // The returned row is expected to carry inspect_loc_name, which is copied into params for
        // display.
        DataRow bsInspectLocRow = checkHelper.checkData("bs_inspect_loc", params, 9L);

        //把数据检查地点的名称设置到内存表
        params.setObject("inspect_loc_name", bsInspectLocRow.getObject("inspect_loc_name"));
    }

    /**
     * 检查扫描的lpn数据
     *
     * @param params
     */
    public void checkScanLpnData(DataRow params) {
        //把lpn二维码解析出lpn信息
        analysisLpnQrcode(params);

        //获取wms_ro_lpn_dt单据信息
        DataRow wmsRoLpnRow = getWmsRoLpnDtRow(params);

        //需要用到物料的代码名称信息
        BsUtils.setColumnCodeAndValueFromRow(params, wmsRoLpnRow, new String[]{
                "mtrl_code", "mtrl_name", "mtrl_desc", "ro_code", "seq"
        });
        //记录旧检查地点的代码
        BsUtils.setOldColumnCodeAndValueFromRow(params, wmsRoLpnRow, new String[]{
                "inspect_loc_code"
        });
    }

    /**
     * 解析lpn二维码找出lpn字段
     *
     * @param params
     */
    private void analysisLpnQrcode(DataRow params) {
        // The decoded value overwrites any lpn already in params, and getWmsRoLpnDtRow later
        // queries by it.
        String lpn = bsIdQrcodeService.getLpn(params);
        //记录lpn信息到内存表
        params.setString("lpn", lpn);
    }

    /**
     * 获取wms_ro_lpn_dt单据信息
     *
     * @param params
     * @return
     */
    private DataRow getWmsRoLpnDtRow(DataRow params) {
        //获取批条数据
        String queryRoLpnSql = "select a.org_code,a.mtrl_code,a.ro_code,a.seq,a.sub_seq,a.ro_lpn_stat \n" +
                ",b.inspect_loc_code \n" +
                ",c.ro_type_code \n" +
                " ,d.mtrl_name,d.mtrl_desc \n" +
                "from wms_ro_lpn_dt a \n" +
                "left join wms_ro_mtrl_dt b on a.org_code = b.org_code and a.ro_code = b.ro_code and a.seq = b.seq \n" +
                "left join wms_ro_hd c on a.org_code = c.org_code and a.ro_code = c.ro_code \n" +
                "left join bs_mtrl d on a.mtrl_code = d.mtrl_code and a.org_code = d.org_code\n" +
                "where a.org_code=:org_code and a.lpn=:lpn \n";
        // The left joins mean that a missing material detail, header or material master only
        // leaves those columns null. Only a missing wms_ro_lpn_dt row for this org_code and lpn is
        // rejected.
        DataRow wmsRoLpnRow = masterDaoHelper.selectOne(queryRoLpnSql, params);
        if (wmsRoLpnRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0056", new Object[]{params.getString("lpn")}));
        }
        // A ro_lpn_stat of 4 is rejected with wms.msg.0055, using the lpn as the message argument.
        if (BsUtils.checkColumnEquals(wmsRoLpnRow, "ro_lpn_stat", new Object[]{
                4
        })) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0055", new Object[]{params.getString("lpn")}));
        }

        return wmsRoLpnRow;
    }

}
