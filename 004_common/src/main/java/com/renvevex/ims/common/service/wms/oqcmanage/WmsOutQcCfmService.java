/*
 * Builds the parameter row for an outbound control confirmation without writing anything. It
 * checks the required keys and reads the ds_mn_lpn table. It maps chg_qc_stat to an outbound QC
 * status and wave_ref_type to a source type, then makes one row per LPN stamped with the current
 * user and server time. The returned keys carry an "a" prefix.
 */
package com.renvevex.ims.common.service.wms.oqcmanage;

import com.renvevex.ims.bs.service.BsMnLpnQcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.wms.romanage.WmsQueueCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 【WMS】出货管制确认（[qc]oqc_g）模块公共Service
 */
public class WmsOutQcCfmService extends BaseService {
    @Autowired
    private BsMnLpnQcService bsMnLpnQcService;

    @Autowired
    private BsService bsService;

    @Autowired
    private WmsQueueCommonService wmsQueueCommonService;

    /**
     * 调用出货管制确认作业方法
     * @param params
     */
    public DataRow setWmsUpdateQltyForOut(DataRow params){
        DataRow result = new DataRowImpl();
        // 检查参数
        checkHelper.checkParams(params, new String[] {
                "org_code",
                "mn_code",
                "wave_ref_type",
                "chg_qc_stat"
        }, 3);

        // The LPN table is checked at level 1, unlike the scalar keys above.
        DataTable dsMnLpn = checkHelper.checkParamsAndGetValue(params, "ds_mn_lpn", 1, DataTable.class);

        // 获取变更的出货异常数并转化为管制代码
        Integer chgQcStat = params.getInt("chg_qc_stat");
        Integer waveRefType = params.getInt("wave_ref_type");

        // chg_qc_stat 4 maps to out_qc_stat 2; every other value maps to 1, so 3 gives 1.
        int outQcStat = 1;
        if(chgQcStat == 4){
            outQcStat = 2;
        }

        //------------------- 确定参数 ---------------------
        int mnSrcType = 1;
        // wave_ref_type 10 gives source type 2; anything else gives 1.
        if(waveRefType == 10){
            mnSrcType = 2;
        }
        List<DataRow> dsChkLpn = new ArrayList<>();
        for (DataRow dataRow : dsMnLpn.getRows()) {
            DataRow lpnRow = DataRowImpl.create();
            // Each LPN row gets a cleared out_qc_code, the mapped status, the current user and the
            // server time, which is read again for every row.
            lpnRow.setLong("mn_inc", dataRow.getLong("mn_inc"));
            lpnRow.setString("out_qc_code",null);
            lpnRow.setInt("out_qc_stat",outQcStat);
            lpnRow.setString("out_qc_by",requestHelper.getUser().getUserCode());
            lpnRow.setDate("out_qc_date",masterDaoHelper.getServerDateTime());

            dsChkLpn.add(lpnRow);
        }

        //------------------- 确定参数 ---------------------
        result.setString("aorg_code", params.getString("org_code"));
        result.setString("amn_code", params.getString("mn_code"));
        result.setInt("amn_src_type", mnSrcType);
        result.setObject("ds_chk_lpn", dsChkLpn);

        return result;
    }


}
