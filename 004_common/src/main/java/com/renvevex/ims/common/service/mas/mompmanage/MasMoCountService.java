/*
 * Answers quantity questions for work-order material preparation. Two methods set phase_type to 1
 * on the caller's row and hand off to WmsSmtMoCountService, and two more pass table queries
 * straight through. getMasRcvUncmpQtyAndMoNeedQty does its own work: it picks one receipt row for
 * a receipt code, order and material, sums the quantity already prepared on barcodes in bs_mn_lpn,
 * and writes mp_qty and need_qty into that row. The org parameter bsp179 and the strategy check
 * isPointMtrlNeed decide which receipt rows qualify and which target quantity the need is measured
 * against.
 */
package com.renvevex.ims.common.service.mas.mompmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsSmtMoCountService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 工单硬件/半成品工单计算数量相关的信息
 *
 */
public class MasMoCountService extends BaseService {

    /**
     * Only used for the start and end debug markers around the two delegating calculations.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MasMoCountService.class);

    @Autowired
    private WmsSmtMoCountService wmsSmtMoCountService;

    @Autowired
    private WmsStrategyService wmsStrategyService;

    /**
     * Read for parameter bsp179; a value of 0 lets receipts with no uncompleted quantity qualify.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;


    /**
     * 获取机加类工单当前位置的物料的最大可备料数
     *
     * @param params
     * @return
     */
    public DataRow calcMoMtrlMaxNeedMpQty(DataRow params) {
        LOGGER.debug("excute 获取机加类工单当前位置的物料的最大可备料数method:{}  ,start.", "calcMoMtrlMaxNeedMpQty");
        // Sets phase_type on the caller's own row, so the change is still there after the call
        // returns.
        params.setInt("phase_type", 1);
        DataRow resultRow = wmsSmtMoCountService.calcMoMtrlMaxNeedMpQtyCommon(params);
        LOGGER.debug("excute 获取机加类工单当前位置的物料的最大可备料数method:{}  ,end.", "calcMoMtrlMaxNeedMpQty");
        return resultRow;
    }

    /**
     * 获取机加类工单低位预警时的最低需求数
     *
     * @param params
     * @return
     */
    public DataRow calcMoMtrlLowWarnMinMnQty(DataRow params) {
        LOGGER.debug("excute 获取机加类低位预警最低需求数method:{}  ,start.", "calcMoMtrlLowWarnMinMnQty");
        // Same in-place phase_type setting as the maximum-quantity method before delegating.
        params.setInt("phase_type", 1);
        DataRow resultRow = wmsSmtMoCountService.calcMoMtrlLowWarnMinMnQty(params);
        LOGGER.debug("excute 获取机加类低位预警最低需求数method:{}  ,end.", "calcMoMtrlLowWarnMinMnQty");
        return resultRow;
    }

    /**
     * 通过到货条码、主料编码获取可用数量和工单需求数量
     *
     * @param params
     * @return
     */
    public DataRow getMasRcvUncmpQtyAndMoNeedQty(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "rcv_code", "mo_code", "mtrl_code"}, 3L);
        DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1L);
        // Decided from the order row; true limits the prepared-quantity sum to the exact material
        // and measures need against tn_qty, while false sums every material under the main code
        // and uses tn_qty_s.
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(bsMoRow);
        int bsp179PrmVal = bsOrgPrmService.getInt(params.getString("org_code"), "bsp179", false);
        // When bsp179 is 0 the uncmp_qty > 0 filter below is left out.
        boolean isRcvOver = 0 == bsp179PrmVal;
        StringBuilder querySql = new StringBuilder();
        querySql.append(" select rm.rcv_code ,rm.mo_code ,rm.rcv_mtrl_qty ,rm.uncmp_qty ,rm.cmp_qty ,rm.wp_code , \n");
        querySql.append(" mt.mtrl_name,mt.mtrl_desc,a.is_main,a.main_code,mt.mtrl_name main_name, \n");
        querySql.append(" a.mtrl_code,rm.store_code,0 mp_qty,0 need_qty,mt.mtrl_desc main_desc,a.tn_qty,a.tn_qty_s \n");
        querySql.append(" from mas_rcv_mtrl rm \n");
        querySql.append(" inner join bs_mn_mtrl a on a.org_code=rm.org_code and a.mn_code=rm.mo_code and a.main_code=rm.mtrl_code \n");
        querySql.append(" inner join bs_mtrl mt on mt.mtrl_code=a.mtrl_code and a.org_code=mt.org_code \n");
        querySql.append(" where 1 = 1 \n");
        // A non-empty mg_type_lpn keeps only materials with mg_type 1; otherwise those materials
        // are excluded.
        if (params.existsAndNotEmpty("mg_type_lpn")) {
            querySql.append(" and mt.mg_type = 1 \n");
        } else {
            querySql.append(" and mt.mg_type <> 1 \n");
        }
        querySql.append(" and rm.org_code=:org_code \n");
        querySql.append(" and mt.mtrl_code =:mtrl_code \n");
        querySql.append(" and rm.rcv_code=:rcv_code \n");
        querySql.append(" and rm.mo_code=:mo_code \n");
        if (params.existsAndNotEmpty("store_code")) {
            // Rows with no store are accepted alongside the requested store.
            querySql.append(" and (rm.store_code =:store_code or rm.store_code is null) \n");
        }
        if (params.existsAndNotEmpty("wp_code")) {
            querySql.append(" and rm.wp_code=:wp_code\n");
        }
        if (params.existsAndNotEmpty("rcv_by")) {
            querySql.append(" and rm.rcv_by=:rcv_by \n");
        }
        if (!isRcvOver) {
            //非收多
            querySql.append(" and rm.uncmp_qty > 0 \n");
        }
        // Ranks receipts: those matching both wp_code and mtrl_code come first, then wp_code
        // alone, then the rest, each tier ordered by largest uncmp_qty.
        querySql.append(" order by case when rm.wp_code =:wp_code and rm.mtrl_code =:mtrl_code then 0 \n");
        querySql.append(" when rm.wp_code =:wp_code then 1 else 2  end,rm.uncmp_qty desc \n");
        // A separate row, so adding main_code for the second query does not write into the
        // caller's params.
        DataRow queryPrams = DataRowImpl.create();
        queryPrams.addAll(params);
        DataRow result = masterDaoHelper.selectOne(querySql.toString(), queryPrams);
        // With no qualifying receipt, null is returned without the quantity fields.
        if (result != null) {
            // Barcodes moved to this order with lpn_mp_stat 6 count their remaining qty, and
            // barcodes of the order itself count lpn_init_qty minus bk_qty; for example, one moved
            // barcode with 30 left and one own barcode of 100 with 20 backed out give 110.
            String sql = "select sum(case when b.mn_code_t=:mo_code and b.lpn_mp_stat=6 then b.remain_qty \n" +
                    "else b.lpn_init_qty-b.bk_qty  end) mp_qty from bs_mn_lpn b \n" +
                    "where  (b.mn_code_t=:mo_code and b.lpn_mp_stat=6 or b.mn_code=:mo_code) \n" +
                    "and b.org_code =:org_code \n" +
                    "and b.main_code=:main_code \n";
            if (isPointMtrlNeed) {
                sql += "and b.mtrl_code =:mtrl_code";
            }
            queryPrams.setString("main_code", result.getString("main_code"));
            DataRow mpResult = masterDaoHelper.selectOne(sql, queryPrams);
            // Falls back to the query's constant 0 when the sum yields no value, as when no
            // barcode rows match.
            BigDecimal mpQty = result.getNumeric("mp_qty");
            if (mpResult != null && mpResult.existsAndNotEmpty("mp_qty")) {
                mpQty = mpResult.getNumeric("mp_qty");
            }
            BigDecimal needQty = BigDecimal.ZERO;
            // With tn_qty 200 and mp_qty 110, need_qty comes out as 90.
            if (isPointMtrlNeed) {
                needQty = NumberUtils.subtract(result.getNumeric("tn_qty"), mpQty);
            } else {
                needQty = NumberUtils.subtract(result.getNumeric("tn_qty_s"), mpQty);
            }
            result.setNumeric("mp_qty", mpQty);
            result.setNumeric("need_qty", needQty);
        }
        return result;
    }

    /**
     * 获取工单物料位置及批次信息
     *
     * @param params
     * @return 查询的结果
     */
    public List<DataRowImpl> getMoMtrllocAndLotnoTable(DataRow params) {
        return wmsSmtMoCountService.getMoMtrllocAndLotnoTable(params);
    }

    /**
     * 获取备料物料明细表
     *
     * @param params
     * @return
     */
    public DataTable getMasMoMpMtrlDtTableForMp(DataRow params) {
        return wmsSmtMoCountService.getWmsSmtMoMpMtrlDtTableForMp(params);
    }
}
