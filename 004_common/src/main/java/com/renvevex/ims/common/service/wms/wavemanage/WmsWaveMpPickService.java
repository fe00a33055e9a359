/*
 * Runs the scan-and-pick steps of wave stock-preparation picking for waves of pick_class 2:
 * finding a usable wave from a scanned code, listing the wave's materials, checking a scanned
 * material, lpn or pack lpn against the wave and a requisition, and saving the pick. All steps
 * read and write one shared DataRow params, so keys left by earlier steps (obj_tag, scan_lpn_type,
 * lpn_id, pmn_code, wave_ref_type, lpn_check_result) steer later ones. Checking and saving both
 * branch on wave_ref_type: the injected services handle types 1 to 6 and 11, and inherited
 * services handle 7, 9 and 10. Saving releases the lpn's wave lock, hands the stock movement to
 * the matching service, then deletes or re-locks the wave lpn and advances out_pick_stat.
 */
package com.renvevex.ims.common.service.wms.wavemanage;

import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnBadByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnBadByMtrlService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnCustomByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnCustomByMtrlService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnOtherByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnOtherByMtrlService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnProdByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnProdByMtrlService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnProdShipByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnProdShipByMtrlService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnScrapByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnScrapByMtrlService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnSupSrByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnSupSrByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 波次备料拣货
 */
public class WmsWaveMpPickService extends BaseWmsWavePickService {
    /**
     * Only used for debug entries written when one candidate requisition or main code fails its
     * check and the loop goes on to the next candidate.
     */
    private static final Logger logger = LoggerFactory.getLogger(WmsWaveMpPickService.class);

    /** 待选领料单表格参数名 */
    public static final String PICK_PMN_MTRL_MN_TABLE = "pick_pmn_mtrl_mn_table";

    /**
     * The seven lpn-variant services below are chosen when isMgTypeLpn holds, one per
     * wave_ref_type 1, 2, 3, 4, 5, 6 and 11. The same mapping is used by both
     * checkLpnByPmnWaveRefType and savePickAndAllocByPmnWaveRefType.
     */
    @Autowired
    private WmsMnProdByLpnService wmsMnProdByLpnService;
    @Autowired
    private WmsMnOtherByLpnService wmsMnOtherByLpnService;
    @Autowired
    private WmsMnBadByLpnService wmsMnBadByLpnService;
    @Autowired
    private WmsMnSupSrByLpnService wmsMnSupSrByLpnService;
    @Autowired
    private WmsMnScrapByLpnService wmsMnScrapByLpnService;
    @Autowired
    private WmsMnCustomByLpnService wmsMnCustomByLpnService;
    @Autowired
    private WmsMnProdShipByLpnService wmsMnProdShipByLpnService;

    /**
     * Material-variant counterparts of the services above, chosen for the same seven wave_ref_type
     * values when the material is not lpn-managed.
     */
    @Autowired
    private WmsMnProdByMtrlService wmsMnProdByMtrlService;
    @Autowired
    private WmsMnOtherByMtrlService wmsMnOtherByMtrlService;
    @Autowired
    private WmsMnBadByMtrlService wmsMnBadByMtrlService;
    @Autowired
    private WmsMnSupSrByMtrlService wmsMnSupSrByMtrlService;
    @Autowired
    private WmsMnScrapByMtrlService wmsMnScrapByMtrlService;
    @Autowired
    private WmsMnCustomByMtrlService wmsMnCustomByMtrlService;
    @Autowired
    private WmsMnProdShipByMtrlService wmsMnProdShipByMtrlService;


    //region 扫描物料或条码时通过物料编码和条码，获取波次取值
    /**
     * 扫描物料或条码时通过物料编码和条码，获取波次取值
     *
     * @param params {@link DataRow<String,Object>} 数据行对象<br/>
     * org_code:组织编码<br/>
     * lpn_mtrl_code:物料或条码<br/>
     *
     */
    @SuppressWarnings("UnusedReturnValue")
    public void scanLpnMtrlCodeFindWaveCode(DataRow params) {
        // Nothing is returned; the result is the wave_code written into params. On the way,
        // mtrl_code is also written, and on the lpn path lpn, lpn_id, lotno and sku_code too, so
        // callers can read them after the call.
        this.checkHelper.checkParams(params, new String[]{ "org_code", "lpn_mtrl_code" }, 3L);

        String msg = "";

        //step:局部变量取值
        String orgCode = params.getString("org_code");
        String lpnMtrlCode = params.getString("lpn_mtrl_code");
        // Records which path was taken so that the final "no eligible wave" message labels the
        // scanned value with the lpn column name or the mtrl_code column name.
        boolean isLpn = false;

        //step:查询可用的波次
        String qryWave = "select wms_wave.wave_code  \n" +
                "from wms_wave  \n" +
                "where wms_wave.org_code = :org_code and wms_wave.pick_class = 2\n" +
                //按拣货状态和出库拣货状态过滤
                "and wms_wave.pick_stat in (1,2) and wms_wave.out_pick_stat in (0,1)\n" +
                //波次中需要有条码
                "and exists (\n select 1 from wms_wave_lpn \n where wms_wave_lpn.wave_code = wms_wave.wave_code \n and wms_wave_lpn.org_code = wms_wave.org_code)";
        // Candidate waves have pick_class 2, pick_stat 1 or 2, out_pick_stat 0 or 1, and at least
        // one wms_wave_lpn row. These are the same stat ranges checkWaveCodeBase enforces, so a
        // wave chosen here will also pass that later check.
        DataTable dsWave = this.masterDaoHelper.select(qryWave, params);

        //是否确定使用波次
        boolean isMatch = false;
        //波次条码
        String qryWaveLpn = "";
        // Both branches below reassign this table and throw when it comes back empty, so the later
        // get(0) in the no-match branch always has a row to read.
        DataTable dsWaveLpn = new DataTable();

        //step:验证是物料
        DataRow drMtrl = new DataRowImpl();
        drMtrl.setString("org_code", orgCode);
        drMtrl.setString("mtrl_code", lpnMtrlCode);
        //data:物料,物料编码不存在,无数值
        drMtrl = this.checkHelper.checkData("bs_mtrl", drMtrl, 0L);
        // With flag 0L, a missing bs_mtrl row comes back as null, and that null decides the path:
        // a row means the scanned text is a material code; null means it is treated as an lpn or
        // QR code.
        if (drMtrl != null) {//物料

            //step:查询波次条码
            qryWaveLpn = "select org_code, wave_code, lpn_id, lpn \n" +
                    "from wms_wave_lpn \n" +
                    "where org_code = :org_code and mtrl_code = :mtrl_code";
            // The query binds :mtrl_code from params, so the code has to be copied there first. It
            // matches wave lpns of this material in every wave of the org, not only in the
            // eligible waves found above.
            params.setString("mtrl_code", lpnMtrlCode);
            dsWaveLpn = this.masterDaoHelper.select(qryWaveLpn, params);

            //data:波次条码,波次条码不存在,不能使用
            if (dsWaveLpn.isEmpty()) {
                msg = this.messageHelper.getAsFormat("wms.msg.1189", this.messageHelper.getColumn("mtrl_code"), lpnMtrlCode);
                throw new BusinessException(msg);
            }

        } else {//条码

            //step:根据二维码获取条码
            params.setString("lpn_qrcode", lpnMtrlCode);
            // The scanned text is resolved to an lpn and the variable is overwritten, so every
            // later lookup and message uses the resolved lpn rather than the raw QR text.
            lpnMtrlCode = this.bsIdQrcodeService.getLpn(params);

            //step:验证条码存在
            DataRow drLpnStock = new DataRowImpl();
            drLpnStock.setString("lpn", lpnMtrlCode);
            // This existence lookup uses only the lpn value; org_code is added afterwards for the
            // attribute check.
            drLpnStock = this.checkHelper.checkData("bs_lpn_stock", drLpnStock, 0L);
            //data:条码,条码已不存在
            if (drLpnStock == null) {
                msg = this.messageHelper.getAsFormat("common.undefined.with.org", this.messageHelper.get("wms.msg.1188"), lpnMtrlCode, orgCode);
                throw new BusinessException(msg);
            }

            //step:验证条码数据
            drLpnStock.setString("org_code", orgCode);
            drLpnStock.setLong("check_type", 138433569L);
            // The check_type value and a lock-type list holding only 1 tell
            // checkBsLpnStockAttributeByLpn which rules to apply. The value 1 is also the lock
            // type getWaveLpnByMtrlOrPackLpn requires.
            drLpnStock.setObject("_stat_values_in_lpn_lock_type", Collections.singletonList(1));
            //data:条码属性,条码状态
            //data:条码属性,条码锁定类型
            drLpnStock = this.bsLpnStockService.checkBsLpnStockAttributeByLpn(drLpnStock);
            // The attribute check returns the stock row. Its identifiers are copied into params so
            // the wave lpn query can bind :lpn_id, and so the caller gets the resolved lpn,
            // material, lot and sku.
            params.setString("lpn", drLpnStock.getString("lpn"));
            params.setString("lpn_id", drLpnStock.getString("lpn_id"));
            params.setString("mtrl_code", drLpnStock.getString("mtrl_code"));
            params.setString("lotno", drLpnStock.getString("lotno"));
            params.setString("sku_code", drLpnStock.getString("sku_code"));

            //step:查询波次条码
            qryWaveLpn = "select org_code, wave_code, lpn_id, lpn from wms_wave_lpn \n" +
                    "where org_code = :org_code and lpn_id = :lpn_id";
            // The lookup is by lpn_id within the org, so at most the waves holding this exact lpn
            // are returned.
            dsWaveLpn = this.masterDaoHelper.select(qryWaveLpn, params);

            //data:波次条码,波次条码不存在,不能使用
            if (dsWaveLpn.isEmpty()) {
                msg = this.messageHelper.getAsFormat("wms.msg.1189", this.messageHelper.getColumn("lpn"), lpnMtrlCode);
                throw new BusinessException(msg);
            }

            //步骤:赋值条码
            isLpn = true;
        }

        //步骤:寻找满足波次
        for (DataRowImpl drWaveLpn : dsWaveLpn.getRows()) {
            //波次编码
            String lpnWaveCode = drWaveLpn.getString("wave_code");

            // The first wave lpn row in query order whose wave is among the eligible waves wins.
            // Example: a material present in wave W1 (out_pick_stat 2, not eligible) and W2
            // (eligible) yields wave_code W2, even if the W1 row comes first.
            isMatch = dsWave.stream().anyMatch(drWave -> lpnWaveCode.equals(drWave.getString("wave_code")));
            if (isMatch) {
                //复制波次编码
                params.setString("wave_code", lpnWaveCode);
                break;
            }
        }

        //data:波次,存在其他可用物料的波次
        if (!isMatch) {
            //波次编码
            String otherWaveCode = dsWaveLpn.get(0).getString("wave_code");
            // Reached only when none of the rows belongs to an eligible wave. Message 1190 names
            // the wave of the first row found, telling the user where the lpn or material actually
            // sits.
            if (isLpn) {
                msg = this.messageHelper.getAsFormat("wms.msg.1190", this.messageHelper.getColumn("lpn"), lpnMtrlCode, otherWaveCode);
            } else {
                msg = this.messageHelper.getAsFormat("wms.msg.1190", this.messageHelper.getColumn("mtrl_code"), lpnMtrlCode, otherWaveCode);
            }
            throw new BusinessException(msg);
        }
    }
    //endregion

    //region 检查波次
    /** 检查波次 */
    @Override
    public void checkWaveCode(DataRow params) {
        //step:检查波次
        this.checkWaveCodeBase(params);

        //步骤:赋值取值
        if (params.existsAndNotEmpty("pmn_code")) {
            //复制领料单号
            params.setString("select_pmn_code", params.getString("pmn_code"));
        }
    }

    /** 检查波次 */
    private DataRow checkWaveCodeBase(DataRow params) {
        // Both wave_code and org_code must be present. The wms_wave row is returned because
        // saveByLpnForSeqLpn reuses it for out_pick_stat and the first-scan and completion fields.
        this.checkHelper.checkDataRow(params, "wave_code", 3L);
        this.checkHelper.checkParams(params, new String[]{ "org_code", "wave_code" }, 3L);

        //获取波次信息,波次编码不存在
        DataRow drWave = this.checkHelper.checkData("wms_wave", params, 1L);
        //波次:拣货类别,只能:2
        this.checkHelper.checkStat(drWave, "wave_code", "pick_class", new int[]{ 2 });
        //波次:拣货状态
        this.checkHelper.checkStat(drWave, "wave_code", "pick_stat", new int[]{ 1, 2 });
        //波次:出库拣货状态
        this.checkHelper.checkStat(drWave, "wave_code", "out_pick_stat", new int[]{ 0, 1 });

        //步骤:赋值波次
        params.setInt("pick_class", drWave.getInt("pick_class"));

        // pick_class has already been copied into params for later steps. The returned row
        // reflects the wave as read at check time.
        return drWave;
    }
    //endregion

    //region 待选物料
    @Override
    public DataTable getMpMnMtrlDtTable(DataRow params) {
        // Same table as getWaveMpPickMtrlTable, including its narrowing to one requisition's
        // materials when pmn_code is in params.
        return this.getWaveMpPickMtrlTable(params);
    }
    //endregion

    //region 检查选择的MO
    @Override
    public void checkStepSelectMoCode(DataRow params) {
        // Only the wave's existence and state are checked here; no MO-specific data is read.
        this.checkHelper.checkParams(params, new String[]{ "org_code", "wave_code" }, 3L);
        //step:检查波次
        this.checkWaveCodeBase(params);
    }
    //endregion

    //region 检查选择的物料
    @Override
    public void checkStepSelectMtrlTable(DataRow params) {
        //step:检查波次
        this.checkWaveCodeBase(params);

        //选中数据行
        DataRow selRow = this.getSelectTableRow(params);
        //复制物料编码
        params.setString("mtrl_code", selRow.getString("mtrl_code"));

        //获取物料
        DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", params, 1L);
        //复制物料管理类型
        //复制是否启用SKU
        params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));
        // mg_type and is_use_sku are copied because checkLpnStockAttr requires mg_type and
        // getRemainWaveMtrlTableBySort requires is_use_sku, and both run later in the scan step.
        params.setString("is_use_sku", bsMtrlRow.getString("is_use_sku"));
    }
    //endregion

    //region 获取波次拣货物料表格
    /** 获取波次拣货物料表格 */
    private DataTable getWaveMpPickMtrlTable(DataRow params) {
        // Builds one row per material from the wave's lpns. Quantities come from current
        // bs_lpn_stock.lpn_qty, so wave lpns with no stock row are dropped by the inner join.
        this.checkHelper.checkParams(params, new String[]{ "org_code", "wave_code" }, 3L);

        //查询待拣货物料表格
        StringBuilder query = new StringBuilder();
        //按物料汇总波次条码的数量
        query.append("select a.wave_code,a.mtrl_code,b.mtrl_name,b.mtrl_desc,sum(c.lpn_qty) wms_wave_lpn_qty,\n");
        // wms_wave_lpn_cn counts lpns only for mg_type 1 materials. Example: material A (mg_type
        // 1) with lpns of 10, 20 and 5 gives qty 35 and cn 3; material B (mg_type 2) with two rows
        // of 100 gives qty 200 and cn 0.
        query.append("sum(case when b.mg_type=1 then 1 else 0 end) wms_wave_lpn_cn\n");
        query.append("from wms_wave_lpn a\n");
        query.append("  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n");
        query.append("  inner join bs_lpn_stock c on a.lpn_id=c.lpn_id and a.org_code=c.org_code\n");
        query.append("where a.org_code=:org_code\n");
        query.append("  and a.wave_code=:wave_code\n");
        // With pmn_code given, only materials that appear on that document's lines in this wave
        // are kept. wave_ref_type is then mandatory and parsed from its string form, so
        // non-numeric text fails with NumberFormatException.
        if (params.existsAndNotEmpty("pmn_code")) {
            this.checkHelper.checkParams(params, new String[]{ "wave_ref_type" }, 3L);
            int waveRefType = Integer.parseInt(params.getString("wave_ref_type"));
            // Both subqueries match wms_wave_mtrl lines on org, wave, document code and seq.
            // Auxiliary types (7, 9) read the material from wms_aux_mtrl keyed by wms_aux_code;
            // all other types read it from bs_mn_mtrl keyed by mn_code.
            if (this.isAuxWaveRefType(waveRefType)) {
                query.append("and exists(\n");
                query.append(" select 1\n");
                query.append(" from wms_wave_mtrl a1 \n");
                //注意：辅助物料时wms_wave_mtrl的mn_code是辅助物料单号，所以关联wms_aux_mtrl来过滤出同一个物料
                query.append(" inner join wms_aux_mtrl b1 on a1.org_code=b1.org_code and a1.mn_code=b1.wms_aux_code and a1.seq=b1.seq \n");
                query.append(" where a1.org_code=a.org_code\n");
                query.append(" and a1.wave_code=a.wave_code\n");
                query.append(" and a1.mn_code=:pmn_code\n");
                query.append(" and b1.mtrl_code=a.mtrl_code)\n");
            } else {
                query.append("and exists(\n");
                query.append(" select 1 \n");
                query.append(" from wms_wave_mtrl a1 \n");
                //注意：wms_wave_mtrl的mn_code对应bs_mn_mtrl，所以关联bs_mn_mtrl来过滤出同一个物料
                query.append(" inner join bs_mn_mtrl b1 on a1.org_code=b1.org_code and a1.mn_code=b1.mn_code and a1.seq=b1.seq \n");
                query.append(" where a1.org_code=a.org_code\n");
                query.append(" and a1.wave_code=a.wave_code\n");
                query.append(" and a1.mn_code=:pmn_code\n");
                query.append(" and b1.mtrl_code=a.mtrl_code)\n");
            }
        }
        // The grouping columns match the non-aggregated select list, one row per wave and
        // material.
        query.append("group by a.wave_code,a.mtrl_code,b.mtrl_name,b.mtrl_desc\n");
        return this.masterDaoHelper.select(query.toString(), params);
    }

    /** 判断参照类型是否为辅助物料 */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean isAuxWaveRefType(int waveRefType) {
        //7.辅助物料收货
        //9.辅助物料供货
        return 7 == waveRefType || 9 == waveRefType;
    }
    //endregion

    //region 报错检查步骤.扫描条码
    /**
     * 报错检查步骤.扫描条码
     *
     * @param params {@link DataRow<String,Object>}
     *               org_code:组织编码
     *               wave_code:波次编码
     *               lpn_mtrl_code:条码或物料编码
     *               select_pmn_code:选择的领料单号
     *               select_lpn_id:选择的条码id
     *               select_out_qty:表格输入的领取数量
     *               pmn_code:领料单号
     *               wave_ref_type:波次参照类型(1.生产领料,2.其他领料,3.不良出库,4.供应商退货,
     *                               5.报废申请出库,6.客供退货及维修出库,7.辅助物料收货单,
     *                               9.辅助物料供货单,10.MO,11.产出应发)
     */
    @Override
    public void checkStepScanLpn(DataRow params) {
        //step:检查选择的物料
        this.checkStepSelectMtrlTable(params);
        //获取条码信息
        this.analysisLpnMtrlCode(params);

        //如果是物料,提前返回不执行后续流程
        if (params.getInt("obj_tag") == 0) {
            //复制扫描条码
            //复制扫描条码类型
            params.setString("scan_code", params.getString("lpn_mtrl_code"));
            // obj_tag 0 means analysisLpnMtrlCode recognised a plain material code, so no lpn
            // stock or document check runs. The raw scanned text becomes scan_code, with
            // scan_lpn_type 2 and is_all_seq_lpn n.
            params.setInt("scan_lpn_type", 2);
            //复制是否是序列条码
            params.setString("is_all_seq_lpn", "n");
            return;
        }

        //验证包装条码逻辑
        if (2 == params.getInt("scan_lpn_type")) {
            // scan_lpn_type 2 was set by analysisLpnMtrlCode when bs_lpn_reg marks the scanned lpn
            // as lpn_type 2. Otherwise it stays 1 and the single-lpn check runs.
            this.checkStepScanLpnForPackLpn(params);
        } else {
            this.checkStepScanLpnCommon(params);
        }
    }
    //endregion

    //region 校验表格扫描条码
    @Override
    public void checkStepScanLpnCommon(DataRow params) {
        // Works in two modes. If a table lpn is selected but no quantity was typed yet, it only
        // computes need_Lpn_qty and returns. Otherwise it checks the lpn against the given
        // requisition, or searches candidate requisitions, and then runs the follow-up steps.
        this.checkHelper.checkParams(params, new String[]{ "org_code", "wave_code" }, 3L);
        //检验条码数据
        DataRow drLpnStock = this.checkLpnStockAttr(params);
        //条码原数量
        BigDecimal lpnQty = drLpnStock.getNumeric("lpn_qty");

        //表格选中条码且未输入领取数量时,计算需要的领料数量
        if (params.existsAndNotEmpty("select_lpn_id") && params.notExists("select_out_qty")) {
            //获取波次领料表格信息
            DataTable waveMtrlDs = this.getRemainWaveMtrlTableBySort(params);
            //初始化剩余需求数量=排序后第一条的剩余需求数量
            BigDecimal remainQty = waveMtrlDs.get(0).getNumeric("audit_uncmp_qty");

            //如果选中了领料单,剩余数量取当前领料单的未领取数量
            if (params.existsAndNotEmpty("select_pmn_code")) {
                // The default remaining need is the first sorted row, which has the largest
                // audit_uncmp_qty. When a requisition was picked in the table, that requisition's
                // own row is used instead, or zero if it is not among the rows.
                remainQty = waveMtrlDs.stream()
                        .filter(dataRow -> dataRow.getString("pmn_code").equals(params.getString("select_pmn_code")))
                        .map(dataRow -> dataRow.getNumeric("audit_uncmp_qty"))
                        .findFirst()
                        .orElse(BigDecimal.ZERO);
            }
            //剩余数量小于等于0时按0处理
            if (NumberUtils.lessEqual(remainQty, BigDecimal.ZERO)) {
                // A negative need is clamped to zero. The suggestion below is then the smaller of
                // the need and the lpn quantity. Examples: need 30 with an lpn of 50 gives 30;
                // need 80 with an lpn of 50 gives 50; need -5 gives 0.
                remainQty = BigDecimal.ZERO;
            }

            //如果剩余数量大于条码数量
            if (NumberUtils.greater(remainQty, lpnQty)) {
                //复制需要的领料数量=条码数量
                params.setNumeric("need_Lpn_qty", lpnQty);
            } else {
                //复制需要的领料数量=剩余需求数量
                params.setNumeric("need_Lpn_qty", remainQty);
            }
            // Returning here skips the requisition checks and checkStepScanLpnAfter, so this mode
            // changes only need_Lpn_qty plus whatever checkLpnStockAttr copied into params.
            return;
        }

        //包装条码出库标识
        //默认n:否
        if (params.notExistsOrIsEmpty("pack_lpn_out_flag")) {
            // A missing or empty flag is made n before the requisition checks, matching how
            // analysisLpnMtrlCode treats it.
            params.setString("pack_lpn_out_flag", "n");
        }

        //如果存在领料单时
        if (params.existsAndNotEmpty("pmn_code")) {
            //校验指定领料单
            this.checkLpnMtrlCodeByPmnCodeNotEmpty(params);
        } else {
            //校验指定领料单不存在时待选物料领料
            this.checkLpnMtrlCodeByPmnCodeEmpty(params);
        }

        //条码验证后续处理
        this.checkStepScanLpnAfter(params);
    }

    /**
     * Resolves the scanned lpn or material to a stock row and confirms it is locked to this wave.
     * Afterwards params carries lpn_id, old_lpn_qty, old_lpn_id, mtrl_code, lotno and sku_code
     * from that row.
     */
    @Override
    protected DataRow checkLpnStockAttr(DataRow params) {
        this.checkHelper.checkParams(params, new String[]{ "org_code", "wave_code", "mg_type" }, 3L);

        //局部变量
        String orgCode = params.getString("org_code");
        String waveCode = params.getString("wave_code");

        //错误消息
        String msg = "";
        DataRow drLpnStock;
        //步骤:条码数据是否存在
        //赋值条码信息
        DataRow lpnStockCheckParams = DataRowImpl.create();
        lpnStockCheckParams.setString("org_code", params.getString("org_code"));
        if (params.existsAndNotEmpty("lpn")) {
            lpnStockCheckParams.setString("lpn", params.getString("lpn"));
        }
        if (params.existsAndNotEmpty("lpn_id")) {
            lpnStockCheckParams.setString("lpn_id", params.getString("lpn_id"));
        }
        // scan_lpn is written after lpn, so when both are present the scanned value is the one
        // used in the lookup.
        if (params.existsAndNotEmpty("scan_lpn")) {
            lpnStockCheckParams.setString("lpn", params.getString("scan_lpn"));
        }
        //复制组织编码
        lpnStockCheckParams.setString("org_code", orgCode);
        //检查类型
        lpnStockCheckParams.setLong("check_type", 1196268789449761L);
        // The check_type and model_code values tell the bsLpnStockService attribute check which
        // rules to apply.
        lpnStockCheckParams.setString("model_code", "bs_lpn_stock");

        // lpn-managed materials are resolved by lpn; other management types are resolved by
        // material through checkBsLpnStockAttributeByMtrl.
        if (this.isMgTypeLpn(params)) { //如果是条码
            drLpnStock = this.bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckParams);
        } else {
            drLpnStock = this.bsLpnStockService.checkBsLpnStockAttributeByMtrl(lpnStockCheckParams);
        }

        //步骤:验证锁参照编码
        //data:条码,条码未被锁定
        if (drLpnStock.notExistsOrIsEmpty("ref_lock_code")) {
            // An empty ref_lock_code means no wave holds the lpn, and it is reported with the same
            // message 1189 used when a scanned code has no wave lpn row.
            msg = this.messageHelper.getAsFormat("wms.msg.1189", this.messageHelper.getColumn("lpn"), drLpnStock.getString("lpn"));
            throw new BusinessException(msg);
        }

        //步骤:验证波次
        //data:条码,条码被其他波次锁定
        if (!waveCode.equals(drLpnStock.getString("ref_lock_code"))) {
            // The lpn is locked, but by another wave; message 1190 names that wave so the user can
            // switch to it.
            msg = this.messageHelper.getAsFormat("wms.msg.1190", this.messageHelper.getColumn("lpn"), drLpnStock.getString("lpn"), drLpnStock.getString("ref_lock_code"));
            throw new BusinessException(msg);
        }

        //复制条码ID
        params.setString("lpn_id", drLpnStock.getString("lpn_id"));

        //步骤:验证条码在指定的波次号条码
        String qryWaveLpn = "select 1 from wms_wave_lpn where org_code = :org_code and wave_code = :wave_code and lpn_id = :lpn_id";
        // Even with a matching lock, a wms_wave_lpn row for this wave and lpn_id must exist. The
        // message names the lpn, the mtrl_code, or mtrl_code with lotno, depending on the
        // management type.
        if (!this.masterDaoHelper.hasData(qryWaveLpn, params)) {
            if (this.isMgTypeLpn(params)) {
                msg = this.messageHelper.getAsFormat("wms.msg.1192", this.checkHelper.getColumnNameAndValue(drLpnStock, "lpn"), waveCode);
            }
            if (this.isMgTypePartNo(params)) {
                msg = this.messageHelper.getAsFormat("wms.msg.1192", this.checkHelper.getColumnNameAndValue(drLpnStock, "mtrl_code"), waveCode);
            }
            if (this.isMgTypeLotno(params)) {
                msg = this.messageHelper.getAsFormat("wms.msg.1192", this.checkHelper.getColumnNameAndValue(drLpnStock, new String[]{ "mtrl_code", "lotno" }), waveCode);
            }
            //data:条码不在指定的波次中
            throw new BusinessException(msg);
        }

        //复制条码数量
        params.setObject("old_lpn_qty", drLpnStock.getObject("lpn_qty"));
        //复制原始条码id
        params.setObject("old_lpn_id", drLpnStock.getObject("lpn_id"));
        //复制物料编码
        params.setString("mtrl_code", drLpnStock.getString("mtrl_code"));
        //复制批号
        params.setString("lotno", drLpnStock.getString("lotno"));
        //复制SKU
        params.setString("sku_code", drLpnStock.getString("sku_code"));

        // The lotno and sku_code copied into params are the values getRemainWaveMtrlTableBySort
        // later uses to filter candidate requisition rows.
        return drLpnStock;
    }
    //endregion

    //region 验证包装条码逻辑
    /** 验证包装条码逻辑 */
    private void checkStepScanLpnForPackLpn(DataRow params) {
        // When isAllSeqLpn holds, the child lpn table is handed back as bs_lpn_stock_table with
        // is_save y. Otherwise the common check below only confirms that the pack holds a material
        // the wave needs.
        DataTable lpnStockTable = this.checkStepScanLpnForPackLpnCommon(params);
        //全序列条码
        if (this.isAllSeqLpn(params)) {
            //复制序列条码
            params.setObject("bs_lpn_stock_table", lpnStockTable);
            params.setString("is_save", "y");
            return;
        }
    }

    private DataTable checkStepScanLpnForPackLpnCommon(DataRow params) {
        //包装条码
        String lpn = params.getString("scan_lpn");

        //获取包装条码下的波次条码
        DataTable dataTable = this.getAllSeqLpnForPackLpn(params);

        // A non-empty child table plus isAllSeqLpn returns the children at once and skips the
        // material check below.
        if (dataTable.isNotEmpty() && this.isAllSeqLpn(params)) {
            return dataTable;
        }

        //波次物料中条码管理的物料
        DataRow mnMtrlMap = CaseSensitiveDataRowImpl.create();

        //效验条码物料在波次物料中是否存在
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("wave_code", params.getString("wave_code"));
        DataTable mnMtrlTable = this.getWmsWaveMtrlDt(checkParams);
        // mnMtrlMap works as a set of the wave's mg_type 1 material codes, each mapped to y, so
        // that child lpns can be matched by membership.
        mnMtrlTable.forEach(row -> {
            if (1 == row.getInt("mg_type")) {
                mnMtrlMap.setString(row.getString("mtrl_code"), "y");
            }
        });

        // One matching child is enough. Example: a pack holding materials A and C, where the wave
        // lists only A as mg_type 1, passes through the A child.
        DataRow hasMtrlRow = dataTable.stream()
                .filter(row -> mnMtrlMap.exists(row.getString("mtrl_code")))
                .findAny()
                .orElse(null);

        //data:条码物料在波次中不存在
        if (hasMtrlRow == null) {
            // Message 0955 names the scanned pack lpn together with the wave column and the wave
            // code.
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0955", lpn, this.messageHelper.getColumn("wave_code"), params.getString("wave_code")));
        }

        // On success outside the all-sequence case an empty table is returned, so callers cannot
        // take lpn rows from it.
        return new DataTable();
    }
    //endregion

    //region 扫描条码获取全序列条码信息
    @Override
    protected DataTable getAllSeqLpnForPackLpn(DataRow params) {
        //step:获取波次表格条码信息
        DataTable dataTable = this.getWaveLpnByMtrlOrPackLpn(params);
        //默认n:否
        params.setString("is_all_seq_lpn", "n");
        //是否包含包装条码
        boolean hasPackLpn = dataTable.stream().anyMatch(row -> {
            //条码类型:2.包装
            return 2 == row.getInt("lpn_type");
        });
        //不包含包装条码时为全序列条码
        if (!hasPackLpn) {
            //复制是否是序列条码
            params.setString("is_all_seq_lpn", "y");

            //返回全序列条码数据
            return dataTable;
        }
        // The same table is returned in both cases; only is_all_seq_lpn differs. It is y when no
        // row has lpn_type 2, which includes an empty table, because anyMatch on no rows is false.
        return dataTable;
    }
    //endregion

    //region 获取条码库存表格
    @Override
    public DataRow getMpLpnStockDt(DataRow params) {
        // The content depends on obj_tag already in params: 0 limits the rows to the scanned
        // material, 2 to the pack's subtree via node_path, and any other value returns every
        // available lpn of the wave.
        DataRow result = DataRowImpl.create();
        DataTable dataTable = this.getWaveLpnByMtrlOrPackLpn(params);
        result.setObject("bs_lpn_stock_table", dataTable);
        return result;
    }
    //endregion

    //region 报错检查步骤.盲扫
    /**
     * 报错检查步骤.盲扫
     *
     * @param params {@link DataRow<String,Object>}
     *               org_code:组织编码
     *               wave_code:波次编码
     *               lpn_mtrl_code:条码或物料编码
     *               lpn:条码
     *               lpn_id:条码ID
     */
    @Override
    public void checkStepScanAndBlind(DataRow params) {
        // On success blind_list holds the wave's pickable material rows for the scanned material,
        // and mtrl_code and blind_error_msg are set. A null result from checkStepScanAndBlindBase
        // ends the step early without adding rows.
        this.checkHelper.checkParams(params, new String[]{ "org_code", "wave_code" }, 3L);

        List<DataRow> blindList = new ArrayList<>();
        //赋值实体表
        params.setObject("blind_list", blindList);

        //所选行数据
        DataRow selMpMtrlTableRow = this.getSelectTableRow(params);
        //复制主料号
        params.setString("main_code", selMpMtrlTableRow.existsAndNotEmpty("main_code") ? selMpMtrlTableRow.getString("main_code") : null);

        // After a pack scan, the first row of the earlier bs_lpn_stock_table supplies lpn_id
        // before the scanned code is analysed again.
        if (params.existsAndNotNull("scan_lpn_type") && 2 == params.getInt("scan_lpn_type")) {
            DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
            //复制条码id
            params.setString("lpn_id", selectRow.getString("lpn_id"));
        }
        //获取条码参数
        this.analysisLpnMtrlCode(params);

        //局部变量:物料编码
        String mtrlCode = params.getString("lpn_mtrl_code");

        //如果扫描的是条码,取值条码的物料
        if (params.getInt("obj_tag") != 0) {
            //复制条码
            params.setString("lpn_qrcode", params.getString("lpn_mtrl_code"));

            //扫描条码后续验证
            DataRow blindParams = this.checkStepScanAndBlindBase(params);
            // A null result from the base lpn check ends the step quietly. No error is raised and
            // blind_list gets no rows.
            if (blindParams == null) {
                return;
            }
            // For a scanned lpn, the material comes from its stock row rather than from the
            // scanned text, so the material filter below uses the lpn's material.
            DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
            //复制物料编码
            mtrlCode = lpnStockRow.getString("mtrl_code");
            //条码id
            params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        }

        //局部变量:错误提醒
        String blindErrorMsg = "";
        // One message serves both failures below: the wave has no pickable materials, or none of
        // them is the scanned material.
        blindErrorMsg = this.messageHelper.getAsFormat("wms.msg.1177", mtrlCode);

        //获取待选物料表格
        DataTable dsPickMtrl = this.getWaveMpPickMtrlTable(params);
        //data:可拣货物料,波次没有可拣货的物料
        if (dsPickMtrl.isEmpty()) {
            throw new BusinessException(blindErrorMsg);
        }

        //局部变量:物料编码
        String finalMtrlCode = mtrlCode;
        //过滤出对应的物料行
        List<DataRowImpl> dsFilterPickMtrl = dsPickMtrl.stream()
                .filter(drPickMtrl -> finalMtrlCode.equals(drPickMtrl.getString("mtrl_code")))
                .collect(Collectors.toList());

        //data:需要拣货,物料编码≠当前物料
        if (CollectionUtils.isEmpty(dsFilterPickMtrl)) {
            // The lambda needs an effectively final variable, which is why finalMtrlCode copies
            // mtrlCode before filtering. Only rows whose mtrl_code equals it are kept.
            throw new BusinessException(blindErrorMsg);
        }

        //赋值对应的物料行
        blindList.addAll(dsFilterPickMtrl);
        //复制物料编码
        params.setString("mtrl_code", mtrlCode);
        //复制错误提醒
        params.setString("blind_error_msg", blindErrorMsg);
    }
    //endregion

    //region 校验指定领料单
    //校验输入指定领料单
    private void checkLpnMtrlCodeByPmnCodeNotEmpty(DataRow params) {
        //step:参数
        this.checkHelper.checkParams(params, new String[]{ "org_code", "lpn_mtrl_code", "wave_code", "pmn_code", "wave_ref_type", "mtrl_code" }, 3L);

        //局部变量
        String waveCode = params.getString("wave_code");
        String pmnCode = params.getString("pmn_code");
        int waveRefType = params.getInt("wave_ref_type");
        //波次参照通配符数据行对象
        DataRow drWaveMtrl = new DataRowImpl();
        drWaveMtrl.addAll(params, new String[]{ "org_code", "wave_code", "pmn_code", "wave_ref_type", "mtrl_code" });
        //辅助物料不可能拥有多个主要物料
        if (!this.isAuxWaveRefType(waveRefType)) {
            //查询波次领料单行中当前物料的所有主要物料
            String query = "select b.mtrl_code, b.main_code, b.is_main \n" +
                    " from wms_wave_mtrl a     \n" +
                    " inner join bs_mn_mtrl b on a.org_code=b.org_code and a.mn_code=b.mn_code and a.seq=b.seq \n" +
                    " where a.org_code=:org_code and a.wave_code=:wave_code and b.mtrl_code=:mtrl_code\n";
            // The query lists every bs_mn_mtrl line of this material in the wave, with its
            // main_code. Each main_code is tried in turn: failures on all rows but the last are
            // logged and skipped, and a failure on the last row reaches the caller. With no rows
            // the loop does not run.
            DataTable dsMnMtrl = this.masterDaoHelper.select(query, params);
            Iterator<DataRowImpl> it = dsMnMtrl.iterator();
            boolean isPass = false;
            while (it.hasNext()) {
                DataRow drMnMtrl = it.next();
                //复制主要物料编码
                drWaveMtrl.setString("main_code", drMnMtrl.getString("main_code"));
                //非最后一条时校验失败则尝试下一个主要物料
                if (it.hasNext()) {
                    try {
                        this.checkLpnByWaveRefType(params, drWaveMtrl);
                        isPass = true;
                    } catch (ClientConfirmException confirmException) {
                        // Client confirmations are rethrown with the same name and message so the
                        // prompt still reaches the user. This catch comes before the general catch
                        // so a confirmation is never treated as a failed candidate.
                        throw new ClientConfirmException(confirmException.getName(), confirmException.getMessage(), confirmException);
                    } catch (Exception e) {
                        //记录debug日志，不中断循环
                        if (logger.isDebugEnabled()) {
                            String logMsg = this.messageHelper.getAsFormat("wms.msg.1169", waveCode, this.columnMapHelper.getColumnValueName("wave_ref_type", waveRefType), pmnCode);
                            logger.debug(logMsg, e);
                        }
                    }
                    // The first main_code that passes ends the search. Its check results are
                    // already merged into params by checkLpnByWaveRefType.
                    if (isPass) {
                        return;
                    }
                } else { //最后一条直接抛出错误信息
                    this.checkLpnByWaveRefType(params, drWaveMtrl);
                }
            }
        } else {
            // Auxiliary types skip the main-code search. With no main_code on drWaveMtrl,
            // checkLpnByWaveRefType uses mtrl_code as the main code.
            this.checkLpnByWaveRefType(params, drWaveMtrl);
        }

    }

    //未指定领料单时校验待选领料单
    @SuppressWarnings("AlibabaAvoidComplexCondition")
    private void checkLpnMtrlCodeByPmnCodeEmpty(DataRow params) {
        //step:参数
        this.checkHelper.checkParams(params, new String[]{ "org_code", "lpn_mtrl_code", "wave_code", "mtrl_code", "is_use_sku" }, 3L);

        //局部变量
        String waveCode = params.getString("wave_code");

        //step:获取波次领料表格信息
        DataTable waveMtrlDs = this.getRemainWaveMtrlTableBySort(params);

        //step:是否显示待选领料单
        boolean isShowPickPmn = params.existsAndNotEmpty("is_show_pick_pmn_mtrl_mn")
                && "y".equals(params.getString("is_show_pick_pmn_mtrl_mn"));
        // When the client asked to show candidates, the sorted table is returned in
        // PICK_PMN_MTRL_MN_TABLE and no lpn check runs.
        if (isShowPickPmn) {
            //复制待选领料单表格
            params.setObject(PICK_PMN_MTRL_MN_TABLE, waveMtrlDs);
            return;
        }

        //step:按照优先级遍历可用的领料记录
        Iterator<DataRowImpl> it = waveMtrlDs.iterator();
        // Becomes true once one candidate requisition passes. Together with the table, it decides
        // whether the candidate list is offered after the loop.
        boolean isPass = false;
        // Rows come in priority order from getRemainWaveMtrlTableBySort, so the first row that
        // passes is the one with the largest remaining need.
        while (it.hasNext()) { //按照优先级顺序遍历

            //获取通配符数据
            DataRow drWaveMtrl = it.next();

            //领料单号
            String mnCode = drWaveMtrl.getString("pmn_code");
            //波次参照类型
            int waveRefType = drWaveMtrl.getInt("wave_ref_type");
            //剩余需求数量
            BigDecimal auditUncmpQty = drWaveMtrl.getNumeric("audit_uncmp_qty");
            //标记
            String pointTag = drWaveMtrl.getString("point_tag");
            //已剩余数量
            BigDecimal reQtys = drWaveMtrl.getNumeric("re_qtys");

            //data:物料待领料,物料没有需要领料物料
            boolean isOk = !"1".equals(pointTag) && NumberUtils.greater(auditUncmpQty, BigDecimal.ZERO)
                    || "1".equals(pointTag) && NumberUtils.greater(reQtys, BigDecimal.ZERO);
            // When point_tag is "1" the row needs a positive re_qtys; otherwise a positive
            // audit_uncmp_qty. Example: point_tag "1", audit 0, re_qtys 5 qualifies; point_tag "0"
            // with audit 0 is skipped and stays in the table.
            if (isOk) {

                //MO/投产供货类型或生产领料时不要求剩余需求数量不为0
                if (this.isMoOrProdSupplyType(waveRefType) || 1 == waveRefType) {
                    //最后一条记录直接校验,不捕获例外
                    if (!it.hasNext()) {
                        // The last row is checked without a catch, so its exception goes to the
                        // caller. On success pmn_code and wave_ref_type are recorded, and the
                        // continue ends the loop because no row is left.
                        this.checkLpnByWaveRefType(params, drWaveMtrl);

                        //复制通配符号
                        params.setString("pmn_code", mnCode);
                        //复制通配符类型
                        params.setInt("wave_ref_type", waveRefType);
                        isPass = true;
                        continue;
                    } else {
                        try {
                            // On a row that is not last, a failure is logged and the row is
                            // removed from waveMtrlDs, so a later candidate list does not offer
                            // that requisition.
                            this.checkLpnByWaveRefType(params, drWaveMtrl);
                            isPass = true;
                        } catch (ClientConfirmException confirmException) {
                            throw new ClientConfirmException(confirmException.getName(), confirmException.getMessage(), confirmException);
                        } catch (Exception e) {
                            //记录debug日志，不中断循环
                            if (logger.isDebugEnabled()) {
                                String logMsg = this.messageHelper.getAsFormat("wms.msg.1169", waveCode, this.columnMapHelper.getColumnValueName("wave_ref_type", waveRefType), mnCode);
                                logger.debug(logMsg, e);
                            }
                            //删除该数据，不进行抛出
                            it.remove();
                        }
                        if (!isPass) {
                            continue;
                        }
                        //复制通配符号
                        params.setString("pmn_code", mnCode);
                        //复制通配符类型
                        params.setInt("wave_ref_type", waveRefType);
                        // The first passing row's document code and type become the requisition
                        // used by the save step.
                        break;
                    }
                } else if (NumberUtils.notEqual(auditUncmpQty, BigDecimal.ZERO)) {
                    //最后一条记录直接校验,不捕获例外
                    if (!it.hasNext()) {
                        // Other types reach this branch only with a non-zero audit_uncmp_qty. A
                        // point_tag "1" row with zero need and positive re_qtys passes isOk but is
                        // still skipped here.
                        this.checkLpnByWaveRefType(params, drWaveMtrl);

                        //复制通配符号
                        params.setString("pmn_code", mnCode);
                        //复制通配符类型
                        params.setInt("wave_ref_type", waveRefType);
                        isPass = true;
                        continue;
                    } else {
                        try {
                            this.checkLpnByWaveRefType(params, drWaveMtrl);
                            isPass = true;
                        } catch (ClientConfirmException confirmException) {
                            throw new ClientConfirmException(confirmException.getName(), confirmException.getMessage(), confirmException);
                        } catch (Exception e) {
                            //记录debug日志，不中断循环
                            if (logger.isDebugEnabled()) {
                                String logMsg = this.messageHelper.getAsFormat("wms.msg.1169", waveCode, this.columnMapHelper.getColumnValueName("wave_ref_type", waveRefType), mnCode);
                                logger.debug(logMsg, e);
                            }
                            //删除该数据，不进行抛出
                            it.remove();
                        }
                        if (!isPass) {
                            continue;
                        }
                        //复制通配符号
                        params.setString("pmn_code", mnCode);
                        //复制通配符类型
                        params.setInt("wave_ref_type", waveRefType);
                        // After the loop, if nothing passed but rows remain (for example every row
                        // failed isOk), is_show_pick_pmn_mtrl_mn becomes y and the surviving rows
                        // go back as the candidate table for the user to pick.
                        break;
                    }
                }


            }
        }

        //如果没有匹配成功
        if (!isPass && waveMtrlDs.isNotEmpty()) {
            //复制显示待选领料单
            params.setString("is_show_pick_pmn_mtrl_mn", "y");

            //复制待选领料单表格
            params.setObject(PICK_PMN_MTRL_MN_TABLE, waveMtrlDs);

        }
    }
    //endregion

    //region: 获取波次领料可用表格
    //获取波次领料可用表格
    private DataTable getRemainWaveMtrlTableBySort(DataRow params) {
        // Returns this material's candidate requisition rows in the wave, filtered by lot and sku
        // and sorted by remaining need. It throws when filtering leaves nothing or when the
        // material is not in the wave.
        this.checkHelper.checkParams(params, new String[]{ "org_code", "lpn_mtrl_code", "wave_code", "mtrl_code", "is_use_sku" }, 3L);
        DataRow waveParams;
        DataRow waveResult;
        //错误消息
        String message = "";
        //局部变量:组织编码
        String orgCode = params.getString("org_code");
        //局部变量:波次编码
        String waveCode = params.getString("wave_code");
        //局部变量:条码物料
        String lpnMtrlCode = params.getString("lpn_mtrl_code");
        //局部变量:物料编码
        String mtrlCode = params.getString("mtrl_code");
        //局部变量:扫描的批号
        String lpnLotno = params.getString("lotno");
        //局部变量:扫描的sku
        String skuCodeLpn = params.getString("sku_code");
        //局部变量:是否启用SKU
        boolean isUseSku = "y".equals(params.getString("is_use_sku"));
        //获取待拣货信息(参数带前缀a)
        waveParams = BsUtils.addColumnCodePrefixA(params, new String[]{ "org_code", "wave_code", "mtrl_code" });
        // tag 3 is passed to wmsGetWaveMtrl for the main lookup; the fallback below repeats the
        // call with tag 4.
        waveParams.setInt("tag", 3);
        waveResult = this.wmsWaveCommonService.wmsGetWaveMtrl(waveParams);
        //波次物料表
        DataTable waveMtrlDs = waveResult.getObject("wave_mtrl_ds", DataTable.class);

        //step:如果有波次领料
        if (waveMtrlDs != null && !waveMtrlDs.isEmpty()) {
            //获取领用批号控制策略
            int bsp131 = this.wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);
            //如果启用批号管控时
            if (1 == bsp131 && !this.isMgTypePartNo(params)) {
                // When the lot-control setting is 1 and the material is not part-no managed, rows
                // are kept only if their lotno is empty, "-", or equal to the scanned lot.
                // Example: rows L1, "-" and L2 with scanned lot L1 keep L1 and "-".
                List<DataRowImpl> waveMtrlDsList = waveMtrlDs.stream()
                        .filter(dataRow -> {
                            if (dataRow.existsAndNotEmpty("lotno")) {
                                boolean filter = !"-".equals(dataRow.getString("lotno")) && !lpnLotno.equals(dataRow.getString("lotno"));
                                return !filter;
                            }
                            return true;
                        })
                        .collect(Collectors.toList());
                // The rows are replaced in place, so the same DataTable object flows on to the sku
                // filter and the sort.
                waveMtrlDs.clearRows();
                waveMtrlDs.addRows(waveMtrlDsList);

                //data:物料拣货批号不匹配
                if (waveMtrlDs.isEmpty()) {
                    // Message 1196 also names the scanned code for lpn-managed materials; message
                    // 1197 names only the material.
                    if (this.isMgTypeForLpn(orgCode, mtrlCode)) {
                        message = this.messageHelper.getAsFormat("wms.msg.1196", lpnMtrlCode, mtrlCode, this.messageHelper.getColumn("lotno"), lpnLotno, waveCode);
                    } else {
                        message = this.messageHelper.getAsFormat("wms.msg.1197", mtrlCode, this.messageHelper.getColumn("lotno"), lpnLotno, waveCode);
                    }
                    throw new BusinessException(message);
                }
            }

            //如果启用SKU
            if (isUseSku) {
                // A row sku of "-" counts as no sku, which keeps the row in the plain comparison
                // below whatever the scanned sku is.
                Iterator<DataRowImpl> it = waveMtrlDs.iterator();
                while (it.hasNext()) {
                    DataRow drWaveMtrl = it.next();
                    //wms_wave_mtrl中的sku_code
                    String skuCode = drWaveMtrl.getString("sku_code");
                    //默认值的处理
                    if ("-".equals(skuCode)) {
                        skuCode = "";
                    }

                    //波次参照类型
                    int waveRefType = drWaveMtrl.getInt("wave_ref_type");

                    //是否包含线边仓
                    boolean includePos = false;
                    // For MO or production-supply types, the MO's include_pos decides the matching
                    // rule. Type 10 holds the MO code directly; other types reach it through the
                    // wms_aux row's mn_code.
                    if (this.isMoOrProdSupplyType(waveRefType)) {
                        //mo表
                        DataRow drBsMo = new DataRowImpl();
                        drBsMo.setString("org_code", orgCode);
                        //10.MO时通配符号即MO单号
                        if (10 == waveRefType) {
                            drBsMo.setString("mo_code", drWaveMtrl.getString("pmn_code"));
                        } else {
                            //否则根据辅助物料单获取MO单号
                            DataRow drWmsAux = DataRowImpl.create()
                                    .setString("org_code", orgCode)
                                    .setString("wms_aux_code", drWaveMtrl.getString("pmn_code"));
                            drWmsAux = this.checkHelper.checkData("wms_aux", drWmsAux, 1L);
                            drBsMo.setString("mo_code", drWmsAux.getString("mn_code"));
                        }
                        //获取mo表中对应数据
                        drBsMo = this.checkHelper.checkData("bs_mo", drBsMo, 1L);
                        //复制是否包含线边仓
                        includePos = 1 == drBsMo.getInt("include_pos");
                    }

                    //step:如果是投产供货类型 且存在线边仓时匹配SKU替代码
                    if (this.isMoOrProdSupplyType(waveRefType) && includePos) {
                        // For such rows with include_pos set, a row is removed when the scanned
                        // sku is non-empty and bsGetDiffSkuValue returns any row for the wave-sku
                        // and lpn-sku pair.
                        DataRow diffSkuParams = new DataRowImpl();
                        //组织
                        diffSkuParams.setString("aorg_code", orgCode);
                        //物料
                        diffSkuParams.setString("amtrl_code", mtrlCode);
                        //波次sku
                        diffSkuParams.setString("ato_sku_code", skuCode);
                        //条码sku
                        diffSkuParams.setString("afm_sku_code", skuCodeLpn);
                        //获取SKU替代码
                        DataTable diffSkuTable = this.bsService.bsGetDiffSkuValue(diffSkuParams);
                        //data:物料指定SKU不相符,如果扫描条码的SKU在配置表中存在,则表示需要扣减当前行
                        if (StringUtils.isNotEmpty(skuCodeLpn) && diffSkuTable.isNotEmpty()) {
                            it.remove();
                        }
                    } else {
                        //data:物料指定SKU不相符时移除当前行
                        if (StringUtils.isNotEmpty(skuCode) && !skuCode.equals(skuCodeLpn)) {
                            // Otherwise a row with a sku is removed when it differs from the
                            // scanned one. Example: row S1 with scan S2 is removed; row "-" is
                            // kept.
                            it.remove();
                        }
                    }
                }

                //data:物料不符合拣货SKU 货品是否启用SKU=是
                if (waveMtrlDs.isEmpty()) {
                    // The same message choice as the lot check, now naming the sku column and the
                    // scanned sku.
                    if (this.isMgTypeForLpn(orgCode, mtrlCode)) {
                        message = this.messageHelper.getAsFormat("wms.msg.1196", lpnMtrlCode, mtrlCode, this.messageHelper.getColumn("sku_code"), skuCodeLpn, waveCode);
                    } else {
                        message = this.messageHelper.getAsFormat("wms.msg.1197", mtrlCode, this.messageHelper.getColumn("sku_code"), skuCodeLpn, waveCode);
                    }
                    throw new BusinessException(message);
                }
            }

            //按照优先级排序可用的领料记录
            //先按照剩余需求数量倒序排列,再按照剩余数量倒序排列
            List<DataRowImpl> waveMtrlList = waveMtrlDs.stream()
                    .sorted(Comparator.comparing((DataRow row) -> row.getNumeric("audit_uncmp_qty"), Comparator.reverseOrder())
                            .thenComparing((DataRow row) -> row.getNumeric("re_qtys"), Comparator.reverseOrder()))
                    .collect(Collectors.toList());
            // Sorted by audit_uncmp_qty descending, then re_qtys descending. Example: rows (10,
            // 0), (25, 3) and (25, 7) come out as (25, 7), (25, 3), (10, 0).
            waveMtrlDs.clearRows();
            waveMtrlDs.addRows(waveMtrlList);
            return waveMtrlDs;

            //step:如果没有可用行
        } else {
            //step:验证是否存在可用物料记录
            String qryWaveMtrl = "select 1 from wms_wave_mtrl where org_code = :org_code and wave_code = :wave_code and mtrl_code = :mtrl_code";
            // No open rows came back. If the material is still part of the wave, the client is
            // told to show candidates with the remaining need hidden, and the tag 4 table is
            // returned as it is.
            if (this.masterDaoHelper.hasData(qryWaveMtrl, params)) {
                //step:物料在波次中存在但无剩余需求,显示待选领料单
                //复制显示待选领料单
                params.setString("is_show_pick_pmn_mtrl_mn", "y");
                //复制隐藏剩余需求数量
                params.setString("is_hide_remain_qty", "y");
                waveParams.setInt("tag", 4);
                waveResult = this.wmsWaveCommonService.wmsGetWaveMtrl(waveParams);
                //波次物料表
                waveMtrlDs = waveResult.getObject("wave_mtrl_ds", DataTable.class);
                return waveMtrlDs;

                //data:物料不在波次中
            } else {
                // The material has no wms_wave_mtrl row in this wave at all, so message 1195 names
                // the material and the wave.
                message = this.messageHelper.getAsFormat("wms.msg.1195", mtrlCode, waveCode);
                throw new BusinessException(message);
            }
        }
    }
    //endregion

    //region wmsGetWaveMtrl
    /** 获取波次待拣货物料表格 */
    public DataTable getWavePickMtrlTable(DataRow params) {
        //获取待拣货信息(参数带前缀a)
        DataRow waveParams = BsUtils.addColumnCodePrefixA(params, new String[]{ "org_code", "wave_code" });
        // No material filter is applied, so the whole wave's pending rows come back. A null result
        // becomes an empty table, so callers can iterate without a null check.
        waveParams.setInt("tag", 3);
        DataRow waveResult = this.wmsWaveCommonService.wmsGetWaveMtrl(waveParams);
        //波次物料表
        DataTable waveMtrlDs = waveResult.getObject("wave_mtrl_ds", DataTable.class);
        //data:领料单,没有可拣货的物料及领料单记录
        if (waveMtrlDs == null) {
            waveMtrlDs = new DataTable();
        }
        return waveMtrlDs;
    }
    //endregion

    //region 是否是条码管理物料
    public boolean isMgTypeForLpn(String orgCode, String mtrlCode) {
        // With flag 1L the bs_mtrl row is used without a null check, so the material code must
        // exist in the org.
        DataRow drMtrl = DataRowImpl.create()
                .setString("org_code", orgCode)
                .setString("mtrl_code", mtrlCode);
        //data:条码物料,物料编码不存在,无数值
        drMtrl = this.checkHelper.checkData("bs_mtrl", drMtrl, 1L);
        // Only mg_type 1 counts as lpn-managed; any other value returns false.
        return 1 == drMtrl.getInt("mg_type");
    }
    //endregion

    //region 验证条码
    /**
     * 验证条码
     *
     * @param params {@link DataRow<String,Object>}
     *               org_code:组织编码
     *               lpn:条码
     *               lpn_id:条码id
     */
    @Override
    public DataRow checkLpnByWaveRefType(DataRow params, DataRow drWaveMtrl) {
        // Runs the check for one candidate row and returns its result. The result is also merged
        // into params and kept as lpn_check_result, which saveMpPick copies into its save
        // parameters. A type that neither branch accepts returns an empty row.
        DataRow result = new DataRowImpl();
        //局部变量:组织编码
        String orgCode = params.getString("org_code");
        //局部变量:参照类型标识
        int waveRefType = drWaveMtrl.getInt("wave_ref_type");
        //局部变量:波次参照通配符号
        String mnCode = drWaveMtrl.getString("pmn_code");
        //局部变量:物料编码
        String mtrlCode = drWaveMtrl.getString("mtrl_code");
        //局部变量:主料号
        String mainCode = mtrlCode;
        // main_code falls back to the row's own mtrl_code. Example: a row without main_code for
        // material A checks with main_code A.
        if (drWaveMtrl.existsAndNotEmpty("main_code")) {
            //局部变量:主料号
            mainCode = drWaveMtrl.getString("main_code");
        }

        //step:组织参数用于调用逻辑
        DataRow mpParams = new DataRowImpl();
        //复制校验参数
        mpParams.addAll(params);
        //移除扫描条码类型
        mpParams.remove("scan_lpn_type");
        //出库策略:物料
        mpParams.setString("ob_rute", "mtrl_code");
        //是否检查FIFO:n:否
        mpParams.setString("is_check_fifo", "n");
        //是否校验拆包(y:是;n:否)
        mpParams.setString("is_check_bulk", "n");
        //是否校验MSD(y:是;n:否)
        mpParams.setString("is_check_msd", "n");
        //是否校验测试锁(y:是;n:否)
        mpParams.setString("is_check_ts_lock", "n");
        //是否校验条码锁定类型(y:是;n:否)
        mpParams.setString("is_check_lpn_lock_type", "n");
        //是否跳过接收检查(y:是;n:否)
        mpParams.setString("is_skip_rec_check", "n");
        //是否跳过超收校验(y:是;n:否)
        mpParams.setString("is_skip_over", "n");
        //是否跳过新条码检验(y:是;n:否)
        mpParams.setString("is_skip_check_new_lpn", "n");
        // These values override any same-named keys copied from params, so the candidate row's
        // material decides what is checked. The FIFO, bulk, MSD, test-lock and lock-type checks
        // are all switched off for the called service.
        mpParams.setString("org_code", orgCode);
        mpParams.setString("mtrl_code", mtrlCode);
        mpParams.setString("main_code", mainCode);
        if (params.existsAndNotEmpty("lpn")) {
            mpParams.setString("lpn", params.getString("lpn"));
        }
        // lpn_id is always copied, even when empty, so a material-only scan passes the empty value
        // on to the service.
        mpParams.setString("lpn_id", params.getString("lpn_id"));

        //如果是生产领料等单据关联
        if (this.isPmnWaveRefType(waveRefType)) {
            // Document-based types bind the code as pmn_code, while the MO branch below binds the
            // same code as mn_code.
            mpParams.setString("pmn_code", mnCode);
            result = this.checkLpnByPmnWaveRefType(mpParams, waveRefType);
        }
        //如果是MO
        if (this.isMoWaveRefType(waveRefType)) {
            mpParams.setString("mn_code", mnCode);
            result = this.checkLpnByMoWaveRefType(mpParams, waveRefType);
        }

        //复制计算结果到数据行对象中
        params.addAll(result);
        // Because the result is merged into params, keys returned by the service overwrite
        // same-named keys the caller had already set.
        params.setObject("lpn_check_result", result);
        return result;
    }

    /**
     * Runs at most one service for the type, picking the lpn or material variant by isMgTypeLpn. A
     * type outside 1 to 6 and 11 returns an empty row.
     */
    @Override
        protected DataRow checkLpnByPmnWaveRefType(DataRow mpParams, int waveRefType) {
                DataRow result = new DataRowImpl();
                if (this.isMgTypeLpn(mpParams)) {
                        if (1 == waveRefType) { //[生产领料]单
                                result = this.wmsMnProdByLpnService.checkByLpnForThird(mpParams);
                            }
                        if (2 == waveRefType) { //[其他领料]单
                                result = this.wmsMnOtherByLpnService.checkByLpnForThird(mpParams);
                            }
                        if (3 == waveRefType) { //[不良出库]单
                                result = this.wmsMnBadByLpnService.checkByLpnForThird(mpParams);
                            }
                        if (4 == waveRefType) { //[供应商退货]单
                                result = this.wmsMnSupSrByLpnService.checkByLpnForThird(mpParams);
                            }
                        if (5 == waveRefType) { //[报废申请出库]单
                                result = this.wmsMnScrapByLpnService.checkByLpnForThird(mpParams);
                            }
                        if (6 == waveRefType) { //[客供退货及维修出库]单
                                result = this.wmsMnCustomByLpnService.checkByLpnForThird(mpParams);
                            }
                        if (11 == waveRefType) { //[产出应发]单
                                result = this.wmsMnProdShipByLpnService.checkByLpnForThird(mpParams);
                            }
                    } else {
                        if (1 == waveRefType) { //[生产领料]单
                                result = this.wmsMnProdByMtrlService.checkByMtrlForThird(mpParams);
                            }
                        if (2 == waveRefType) { //[其他领料]单
                                result = this.wmsMnOtherByMtrlService.checkByMtrlForThird(mpParams);
                            }
                        if (3 == waveRefType) { //[不良出库]单
                                result = this.wmsMnBadByMtrlService.checkByMtrlForThird(mpParams);
                            }
                        if (4 == waveRefType) { //[供应商退货]单
                                result = this.wmsMnSupSrByMtrlService.checkByMtrlForThird(mpParams);
                            }
                        if (5 == waveRefType) { //[报废申请出库]单
                                result = this.wmsMnScrapByMtrlService.checkByMtrlForThird(mpParams);
                            }
                        if (6 == waveRefType) { //[客供退货及维修出库]单
                                result = this.wmsMnCustomByMtrlService.checkByMtrlForThird(mpParams);
                            }
                        if (11 == waveRefType) { //[产出应发]单
                                result = this.wmsMnProdShipByMtrlService.checkByMtrlForThird(mpParams);
                            }
                    }

                return result;
            }

    /**
     * Type 10 routes by the MO's phase_type, include_pos and mo_type; types 7 and 9 route to the
     * auxiliary receive and supply services. Any other type returns an empty row.
     */
    @Override
    protected DataRow checkLpnByMoWaveRefType(DataRow mpParams, int waveRefType) {
        DataRow result = new DataRowImpl();
        //局部变量:组织编码
        String orgCode = mpParams.getString("org_code");
        //局部变量:通配符号
        String mnCode = mpParams.getString("mn_code");

        //MO
        if (10 == waveRefType) {
            //复制mo
            mpParams.setString("mo_code", mnCode);
            //获取MO信息
            DataRow drBsMo = new DataRowImpl();
            drBsMo.setString("org_code", orgCode);
            drBsMo.setString("mo_code", mnCode);
            // The MO must exist. Its pl_code, when present, and its phase_code are copied into
            // mpParams for the called service.
            drBsMo = this.checkHelper.checkData("bs_mo", drBsMo, 1L);

            //如果存在产线代码
            if (drBsMo.existsAndNotEmpty("pl_code")) {
                //复制产线代码
                mpParams.setString("pl_code", drBsMo.getString("pl_code"));
            }

            // Phase type 3 returns at once through the not-IMS service. Otherwise include_pos
            // chooses between the per-location services and the return-back or trial-produce
            // services.
            boolean includePos = 1 == drBsMo.getInt("include_pos"); //是否包含线边仓
            int phaseType = drBsMo.getInt("phase_type"); //阶段类型

            //赋值阶段代码
            String phaseCode = drBsMo.getString("phase_code");
            mpParams.setString("phase_code", phaseCode);

            //获取mo料号匹配的逻辑位置关系
            DataRow mtrlLocParams = new DataRowImpl();
            // mtrlLocParams selects the MO's logical locations for this material and main code,
            // which the loops below try in turn.
            mtrlLocParams.setString("org_code", orgCode);
            mtrlLocParams.setString("mo_code", mnCode);
            mtrlLocParams.setString("mtrl_code", mpParams.getString("mtrl_code"));
            mtrlLocParams.setString("main_code", mpParams.getString("main_code"));
            //3.非IMS投产
            if (3 == phaseType) {
                //如果是条码
                if (this.isMgTypeLpn(mpParams)) {
                    result = this.wmsNotImsMpSaveService.checkByLpnForThird(mpParams);
                } else { //普通、序列、包装物料
                    result = this.wmsNotImsMpSaveService.checkByMtrlForThird(mpParams);
                }
                return result;
            }
            //是否包含线边仓
            if (includePos) {
                // i counts attempts so that only a failure on the last location is rethrown.
                // Example: with three locations where the first two fail and the third passes, the
                // third's result is used.
                int i = 0;
                //step:如果阶段类型是2:按逻辑位置逐个尝试
                if (2 == phaseType) {
                    // Phase type 2 passes mpParams itself to the service, after overwriting
                    // pl_code and the sel_ location keys on each attempt. With no locations the
                    // result stays empty.
                    DataTable dsMtrlLoc = this.wmsWaveCommonService.getMtrlLocForSmt(mtrlLocParams);
                    for (DataRowImpl drMtrlLoc : dsMtrlLoc.getRows()) {
                        i = i + 1;
                        //复制产线代码
                        mpParams.setString("pl_code", drMtrlLoc.getString("pl_code"));
                        mpParams.setString("sel_wp_code", drMtrlLoc.getString("wp_code"));
                        mpParams.setString("sel_dev_code", drMtrlLoc.getString("dev_code"));
                        mpParams.setString("sel_sub_code", drMtrlLoc.getString("sub_code"));
                        mpParams.setString("sel_pos_code", drMtrlLoc.getString("pos_code"));
                        mpParams.setString("sel_sku_code", drMtrlLoc.getString("sku_code"));
                        try {
                            //如果是条码
                            if (this.isMgTypeLpn(mpParams)) {
                                result = this.wmsSmtMpSaveService.checkByLpnForThird(mpParams);
                            } else { //普通、序列、包装物料
                                result = this.wmsSmtMpSaveService.checkByMtrlForThird(mpParams);
                            }
                            break;
                        } catch (ClientConfirmException confirmException) {
                            // Confirmations stop the search at once, whichever location is being
                            // tried.
                            throw confirmException;
                        } catch (Exception e) {
                            if (i == dsMtrlLoc.size()) {
                                throw e;
                            }
                        }
                    }
                    //step:如果阶段类型不是2:按逻辑位置逐个尝试
                } else {
                    // Other phase types get a new row filled from mpParams on each attempt, so
                    // values a failed attempt writes into that row do not carry over to the next
                    // location.
                    DataTable dsMtrlLoc = this.wmsWaveCommonService.getMtrlLocForMes(mtrlLocParams);
                    for (DataRowImpl drMtrlLoc : dsMtrlLoc.getRows()) {
                        i = i + 1;
                        //复制逻辑位置
                        mpParams.setString("sel_dev_code", drMtrlLoc.getString("dev_code"));
                        mpParams.setString("sel_wp_code", drMtrlLoc.getString("wp_code"));
                        mpParams.setString("sel_wu_code", drMtrlLoc.getString("wu_code"));
                        mpParams.setString("sel_sku_code", drMtrlLoc.getString("sku_code"));

                        try {
                            DataRow checkMpParams = DataRowImpl.create().addAll(mpParams);
                            //如果是条码
                            if (this.isMgTypeLpn(mpParams)) {
                                result = this.wmsUniversalMpSaveService.checkByLpnForThird(checkMpParams);
                            } else { //普通、序列、包装物料
                                result = this.wmsUniversalMpSaveService.checkByMtrlForThird(checkMpParams);
                            }
                            break;
                        } catch (ClientConfirmException confirmException) {
                            throw confirmException;
                        } catch (Exception e) {
                            if (i == dsMtrlLoc.size()) {
                                throw e;
                            }
                        }
                    }
                }
            } else {
                // Without include_pos, mo_type 1 or 2 goes to the return-back service and every
                // other mo_type to the trial-produce service, each called once.
                DataRow checkMpParams = DataRowImpl.create().addAll(mpParams);
                int moType = drBsMo.getInt("mo_type");
                if (1 == moType || 2 == moType) {
                    //MO类型为1或2时不包含线边仓的处理
                    if (this.isMgTypeLpn(mpParams)) {
                        result = this.wmsReturnBackMpSaveService.checkByLpnForThird(checkMpParams);
                    } else { //普通、序列、包装物料
                        result = this.wmsReturnBackMpSaveService.checkByMtrlForThird(checkMpParams);
                    }
                } else {
                    //试投不包含线边仓的处理
                    if (this.isMgTypeLpn(mpParams)) {
                        result = this.wmsTrialProduceMpSaveService.checkByLpnForThird(checkMpParams);
                    } else { //普通、序列、包装物料
                        result = this.wmsTrialProduceMpSaveService.checkByMtrlForThird(checkMpParams);
                    }
                }
            }
        }

        //辅助物料收货
        if (7 == waveRefType) {
            //复制通配符号
            mpParams.setString("wms_aux_code", mnCode);
            //如果是条码
            if (this.isMgTypeLpn(mpParams)) {
                // Auxiliary receive and supply both bind the document code as wms_aux_code.
                result = this.wmsAuxRcvMpSaveService.checkByLpnForThird(mpParams);
            } else { //普通、序列、包装物料
                result = this.wmsAuxRcvMpSaveService.checkByMtrlForThird(mpParams);
            }
        }

        //辅助物料供货
        if (9 == waveRefType) {
            //复制通配符号
            mpParams.setString("wms_aux_code", mnCode);
            //如果是条码
            if (this.isMgTypeLpn(mpParams)) {
                result = this.wmsAuxSupplyMpSaveService.checkByLpnForThird(mpParams);
            } else { //普通、序列、包装物料
                result = this.wmsAuxSupplyMpSaveService.checkByMtrlForThird(mpParams);
            }
        }

        return result;
    }
    //endregion

    //region 获取条码参数
    /**
     * 获取条码参数
     *
     * @param params {@link DataRow<String,Object>}
     *               org_code:组织编码
     *               lpn_mtrl_code:条码物料
     *               wave_code:波次编码
     */
    private void analysisLpnMtrlCode(DataRow params) {
        //错误消息
        String msg = "";

        //局部变量:波次条码
        String qryWaveLpn = "";
        DataTable dsWaveLpn = new DataTable();

        //局部变量:组织编码
        String orgCode = params.getString("org_code");
        //局部变量:条码物料
        String lpnMtrlCode = params.getString("lpn_mtrl_code");
        //局部变量:波次编码
        String waveCode = params.getString("wave_code");
        // obj_tag ends as 0 for a material code, 2 for a pack lpn, or stays 1 for a single lpn.
        // getWaveLpnByMtrlOrPackLpn relies on this value.
        params.setInt("obj_tag", 1);

        //step:验证是物料
        DataRow drMtrl = new DataRowImpl();
        drMtrl.setString("org_code", orgCode);
        drMtrl.setString("mtrl_code", lpnMtrlCode);
        //data:物料,物料编码不存在,无数值
        drMtrl = this.checkHelper.checkData("bs_mtrl", drMtrl, 0L);
        // A material scan is accepted only if it is not mg_type 1, is_valid is y, it has lpns in
        // this wave, and at least one of those lpns is available.
        if (drMtrl != null) {
            //data:物料,物料是条码管理型物料,不能直接扫描物料
            if (1 == drMtrl.getInt("mg_type")) {
                // mg_type 1 materials must be picked by scanning their lpns, not the material
                // code.
                msg = this.checkHelper.getColumnStatNotOptMsg(drMtrl, "mtrl_code", "mg_type");
                throw new BusinessException(msg);
            }
            //data:物料,物料编码不能使用
            if (!"y".equals(drMtrl.getString("is_valid"))) {
                msg = this.checkHelper.getColumnNotEnableMsg(drMtrl, new String[]{ "org_code", "mtrl_code" });
                throw new BusinessException(msg);
            }
            //step:验证波次下物料
            qryWaveLpn = "select 1 from wms_wave_lpn where org_code = :org_code and wave_code = :wave_code and mtrl_code = :mtrl_code";
            // mtrl_code is written to params here, and it is the value later steps read as the
            // selected material.
            params.setString("mtrl_code", lpnMtrlCode);
            //data:物料,物料编码不在波次中
            if (!this.masterDaoHelper.hasData(qryWaveLpn, params)) {
                msg = this.messageHelper.getAsFormat("wms.msg.1192", this.checkHelper.getColumnNameAndValue(params, "mtrl_code"), waveCode);
                throw new BusinessException(msg);
            }
            //获取波次条码信息
            params.setInt("obj_tag", 0);
            // obj_tag 0 makes the lookup filter wave lpns by the scanned material code, so it
            // returns only available lpns of this material.
            dsWaveLpn = this.getWaveLpnByMtrlOrPackLpn(params);
            //data:条码,波次中没有可用的条码
            if (dsWaveLpn.isEmpty()) {
                msg = this.messageHelper.get("wms.msg.1194");
                throw new BusinessException(msg);
            }
            // The material path returns without setting lpn, scan_lpn or scan_lpn_type.
            return;
        }

        //step:根据二维码获取条码
        params.setString("lpn_qrcode", lpnMtrlCode);
        // The QR text is resolved to an lpn first; lpn and scan_lpn both take that value, and
        // scan_lpn_type defaults to 1.
        lpnMtrlCode = this.bsIdQrcodeService.getLpn(params);

        params.setString("lpn", lpnMtrlCode);
        params.setInt("scan_lpn_type", 1);
        params.setString("scan_lpn", lpnMtrlCode);

        //step:验证包装条码
        DataRow drLpnReg = new DataRowImpl();
        drLpnReg.setString("lpn", lpnMtrlCode);
        // bs_lpn_reg is looked up by lpn alone, so the pack's org is compared with the current org
        // right after.
        drLpnReg = this.checkHelper.checkData("bs_lpn_reg", drLpnReg, 0L);
        //data:条码,是包装条码
        if (drLpnReg != null && 2 == drLpnReg.getInt("lpn_type")) {

            //验证包装条码组织
            if (!orgCode.equals(drLpnReg.getString("org_code"))) {
                msg = this.checkHelper.getColumnStatNotOptMsg(drLpnReg, "lpn", "org_code");
                throw new BusinessException(msg);
            }
            //复制条码类型
            //表示包装条码
            params.setInt("scan_lpn_type", 2);

            //step:包装条码
            DataRow drLpnTree = this.bsLpnCommonService.getBsLpnTreeDataRow(lpnMtrlCode, orgCode);
            //data:条码,条码没有层级信息
            if (drLpnTree == null) {
                // A pack lpn needs a bs_lpn_tree entry; its node_path drives the subtree match in
                // getWaveLpnByMtrlOrPackLpn.
                msg = this.messageHelper.getAsFormat("wms.msg.0615", lpnMtrlCode);
                throw new BusinessException(msg);
            }

            //复制nodePath
            params.setString("node_path", drLpnTree.getString("node_path"));
            //表示获取的是包装的条码信息
            params.setInt("obj_tag", 2);
            // getAllSeqLpnForPackLpn also sets is_all_seq_lpn, which the checks below read through
            // isAllSeqLpn.
            dsWaveLpn = this.getAllSeqLpnForPackLpn(params);

            //data:条码,波次中没有可用的条码
            if (dsWaveLpn.isEmpty()) {
                msg = this.messageHelper.get("wms.msg.1194");
                throw new BusinessException(msg);
            }

            //全序列条码时需已选择领料单并确认包装条码出库
            if (this.isAllSeqLpn(params)) {
                // An all-sequence pack needs a requisition already chosen in the table.
                if (!params.existsAndNotEmpty("select_pmn_code")) {
                    msg = this.messageHelper.getAsFormat("wms.msg.2119", lpnMtrlCode);
                    throw new BusinessException(msg);
                }

                // A missing, empty or n flag raises a confirmation named pack_lpn_out_flag. Any
                // other value, for example y after the user confirms, lets the pack through.
                if (params.notExistsOrIsEmpty("pack_lpn_out_flag") || "n".equals(params.getString("pack_lpn_out_flag"))) {
                    msg = this.messageHelper.getAsFormat("wms.msg.0954", lpnMtrlCode);
                    throw new ClientConfirmException("pack_lpn_out_flag", msg);
                }
            }

            // The pack path ends with obj_tag 2 and scan_lpn_type 2 left in params.
            return;
        }

        //step:验证条码不是包装条码(当作物料条码)
        //验证条码存在
        DataRow drLpnStock = new DataRowImpl();
        drLpnStock.setString("lpn", lpnMtrlCode);
        drLpnStock = this.checkHelper.checkData("bs_lpn_stock", drLpnStock, 0L);
        //data:条码,条码已不存在
        if (drLpnStock == null) {
            // A plain lpn only has to exist in bs_lpn_stock here. Lock and wave membership are
            // checked later by checkLpnStockAttr.
            msg = this.messageHelper.getAsFormat("common.undefined.with.org", this.messageHelper.get("wms.msg.1188"), lpnMtrlCode, orgCode);
            throw new BusinessException(msg);
        }
    }
    //endregion

    //region 获取波次可用条码
    private DataTable getWaveLpnByMtrlOrPackLpn(DataRow params) {
        // Lists lpns locked to this wave: the join requires ref_lock_code to equal the wave_code,
        // and the filter requires lpn_qty > 0 and lpn_lock_type 1. rma_code is null when no
        // bs_lpn_attr row of lpnattr_type 1 exists.
        this.checkHelper.checkParams(params, new String[]{ "org_code", "wave_code", "obj_tag" }, 3L);

        //局部变量
        int objTag = params.getInt("obj_tag");

        StringBuilder query = new StringBuilder();
        query.append("select a.org_code, a.lpn_id, a.lpn, a.lpn_type, a.mtrl_code, a.lpn_qty, a.init_lqty, a.lotno, a.sku_code, d.sku_name,\n");
        query.append("a.store_code, a.qlty_stat, a.ext_lpn, a.fifo_date, a.lpn_lock_type, e.lpnattr_value rma_code,b.mtrl_name,b.mtrl_desc \n");
        query.append("from bs_lpn_stock a   \n");
        query.append("  inner join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code \n");
        query.append("  inner join wms_wave_lpn c on a.org_code = c.org_code and a.lpn_id = c.lpn_id  and a.ref_lock_code = c.wave_code\n");
        query.append("  left join bs_mtrl_sku_hd d on a.org_code = d.org_code and a.sku_code = d.sku_code and b.mtrl_code = d.mtrl_code\n");
        query.append("  left join bs_lpn_attr e on a.lpn_id = e.lpn_id and e.lpnattr_type = 1\n");
        //条码数量大于0且锁定类型为1
        query.append("where a.org_code = :org_code and c.wave_code = :wave_code and a.lpn_qty > 0 and a.lpn_lock_type = 1\n");
        // obj_tag 0 binds the scanned material code against a.mtrl_code.
        if (objTag == 0) {
            query.append("and a.mtrl_code=:lpn_mtrl_code \n");
        }
        // The pack's subtree is matched by node_path prefix on ext_lpn. Example: node_path /P1/
        // matches tree rows with /P1/C1/ and /P1/C1/D2/.
        if (objTag == 2) {
            this.checkHelper.checkParams(params, "node_path", 3L);
            //使用like获取包装条码下的所有子层级条码
            query.append("and exists(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.node_path like :node_path || '%') \n");
        }

        // With pmn_code present, only lpns whose material appears on a document line in this wave
        // are kept, read through wms_aux_mtrl or bs_mn_mtrl by type.
        if (params.existsAndNotEmpty("pmn_code")) {
            this.checkHelper.checkParams(params, "wave_ref_type", 3L);
            int waveRefType = params.getInt("wave_ref_type");
            if (this.isAuxWaveRefType(waveRefType)) {
                query.append("and exists(select 1 \n");
                query.append("   from wms_wave_mtrl a1 \n");
                //注意：辅助物料时关联wms_aux_mtrl取物料
                query.append("   inner join wms_aux_mtrl b1 on a1.org_code=b1.org_code and a1.mn_code=b1.wms_aux_code and a1.seq=b1.seq   \n");
                query.append("   where a1.org_code=a.org_code and a1.wave_code=:wave_code and b1.mtrl_code=a.mtrl_code)\n");
            } else {
                query.append("  and exists(select 1 \n");
                query.append("   from wms_wave_mtrl a1     \n");
                query.append("   inner join bs_mn_mtrl b1 on a1.org_code=b1.org_code and a1.mn_code=b1.mn_code and a1.seq=b1.seq   \n");
                query.append("   where a1.org_code=a.org_code and a1.wave_code=:wave_code and b1.mtrl_code=a.mtrl_code)\n");
            }
        }

        // Rows come back in no set order, since the query has no order by.
        return this.masterDaoHelper.select(query.toString(), params);
    }
    //endregion

    //计算物料最大可领数量
    @SuppressWarnings("ConstantConditions")
    @Override
    public DataRow calcMtrlMaxNeedMpQty(DataRow params) {
        // Reports the total wave lpn quantity and count for one material, and whether anything is
        // left to pick. It prefers the selected requisition and falls back to the whole wave.
        this.checkHelper.checkParams(params, new String[] { "org_code", "wave_code", "mtrl_code" }, 3L);

        // countResult holds only the org, wave and material keys, the two totals and
        // is_cur_mtrl_mp_ok, plus pmn_code when the fallback ran.
        DataRow countResult = new DataRowImpl();


        //先取物料在选中领料单上的数量,未找到时再取其他领料
        //局部变量:物料
        String mtrlCode = params.getString("mtrl_code");
        //波次条码数量
        BigDecimal waveLpnQty = BigDecimal.ZERO;
        //波次物料条码个数
        BigDecimal waveLpnCn = BigDecimal.ZERO;

        //在选中领料的前提下
        if (params.existsAndNotEmpty("pmn_code")) {
            // The material's row is looked up in the table narrowed to pmn_code.
            DataTable dsWaveMpPick = this.getWaveMpPickMtrlTable(params);
            List<DataRowImpl> pmnMtrlMpPickList = dsWaveMpPick.stream()
                    .filter(drWavePick -> mtrlCode.equals(drWavePick.getString("mtrl_code")))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(pmnMtrlMpPickList)) {
                waveLpnQty = pmnMtrlMpPickList.get(0).getNumeric("wms_wave_lpn_qty");
                waveLpnCn = pmnMtrlMpPickList.get(0).getNumeric("wms_wave_lpn_cn");
            }
            //选中领料单上没找到对应的物料数量,继续找其他领料
            if (NumberUtils.lessEqual(waveLpnQty, BigDecimal.ZERO)) {
                // If the narrowed lookup gives zero or nothing, pmn_code is taken out of params
                // for good and echoed in countResult. Example: P1 yields nothing, the whole wave
                // yields 40, so the result is qty 40 with pmn_code P1.
                countResult.setString("pmn_code", params.getString("pmn_code"));
                params.remove("pmn_code");
                //其他领料
                dsWaveMpPick = this.getWaveMpPickMtrlTable(params);

                pmnMtrlMpPickList = dsWaveMpPick.stream()
                        .filter(drWavePick -> mtrlCode.equals(drWavePick.getString("mtrl_code")))
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(pmnMtrlMpPickList)) {
                    waveLpnQty = pmnMtrlMpPickList.get(0).getNumeric("wms_wave_lpn_qty");
                    waveLpnCn = pmnMtrlMpPickList.get(0).getNumeric("wms_wave_lpn_cn");
                }
            }
        } else {
            //step:直接取待选物料
            DataTable dsWaveMpPick = this.getWaveMpPickMtrlTable(params);
            //获取当前选中物料的信息
            List<DataRowImpl> pmnMtrlMpPickList = dsWaveMpPick.stream()
                    .filter(drWavePick -> mtrlCode.equals(drWavePick.getString("mtrl_code")))
                    .collect(Collectors.toList());

            // Without a requisition the whole-wave row is used; a material with no row keeps zero
            // totals.
            if (CollectionUtils.isNotEmpty(pmnMtrlMpPickList)) {
                waveLpnQty = pmnMtrlMpPickList.get(0).getNumeric("wms_wave_lpn_qty");
                waveLpnCn = pmnMtrlMpPickList.get(0).getNumeric("wms_wave_lpn_cn");
            }

        }

        // The totals default to zero when no row matched, which marks the material as fully
        // picked.
        countResult.addAll(params, new String[] { "org_code", "wave_code", "mtrl_code" });
        //复制波次数量
        countResult.setNumeric("wms_wave_lpn_qty", waveLpnQty);
        //复制波次物料条码个数
        countResult.setNumeric("wms_wave_lpn_cn", waveLpnCn);

        //当前物料是否已领完
        String isCurMtrlMpOk = "n";
        //波次条码数量小于等于0时表示已领完
        if (NumberUtils.lessEqual(waveLpnQty, BigDecimal.ZERO)) {
            // Zero or less left in the wave's lpns means nothing more can be picked for this
            // material.
            isCurMtrlMpOk = "y";
        }
        countResult.setString("is_cur_mtrl_mp_ok", isCurMtrlMpOk);

        return countResult;
    }

    //为包装条码保存时新生成的条码检查物料是否有库存
    @Override
    protected void checkMtrlInStockForNewPackLpn(DataRow params) {
        // New lpns made when saving a pack are checked with the stock-preparation variant of the
        // base check.
        super.checkMtrlInStockForNewPackLpnByMpPick(params);
    }

    //region 保存扫描的全序列条码
    /**
     * 保存扫描的全序列条码
     *
     * @param params {@link DataRow<String,Object>}
     *               org_code:组织编码
     *               wave_code:波次编码
     *               lpn_qty:条码数量
     *               select_wave_mtrl_id:表格选择的波次领料通配符流水号
     */
    @MasterTransactional
    @Override
    public void saveByLpnForSeqLpn(DataRow params) {
        // The lpn is loaded from params with flag 1L. The wave state is checked again at save
        // time, and the returned wave row feeds the status update.
        this.checkHelper.checkParams(params, new String[] { "org_code", "wave_code" }, 3L);

        //获取条码
        DataRow drLpnStock = this.checkHelper.checkData("bs_lpn_stock", params, 1L);

        DataRow drWave = this.checkWaveCodeBase(params);

        // The selected table row is merged into params, which can supply pmn_code and
        // wave_ref_type; saveMpPick requires both.
        params.addAll(this.getSelectTableRow(params));
        this.saveMpPick(params, drWave, drLpnStock);
    }

    private void saveMpPick(DataRow params, DataRow drWave, DataRow drLpnStock) {
        // Order matters: the lock is released, the per-document save runs, the wave lpn is then
        // deleted or re-locked, and last the wave status is updated.
        this.checkHelper.checkParams(params, new String[] { "org_code", "wave_code", "pmn_code", "wave_ref_type" }, 3L);


        //局部变量:操作人
        String userCode = this.requestHelper.getUser().getUserCode();
        //局部变量:当前时间
        Date currentDate = this.masterDaoHelper.getServerDateTime();
        //局部变量:组织编码
        String orgCode = params.getString("org_code");
        //局部变量:波次编码
        String waveCode = params.getString("wave_code");
        //局部变量:旧条码id
        String oldLpnId = drLpnStock.getString("lpn_id");
        //局部变量:原始条码数量
        BigDecimal oldLpnQty = drLpnStock.getNumeric("lpn_qty");


        //step:解除条码的波次锁定
        DataRow updateLpnStock = new DataRowImpl();
        // Releases the lock: lpn_lock_type becomes 0 and ref_lock_code null. The prior values are
        // kept in the old_ entries and in refLockCode so a partial pick can restore them.
        updateLpnStock.setObject("old_lpn_id", oldLpnId);
        updateLpnStock.setObject("old_lpn_lock_type", drLpnStock.getObject("lpn_lock_type"));
        updateLpnStock.setObject("old_ref_lock_code", drLpnStock.getObject("ref_lock_code"));
        updateLpnStock.setObject("lpn_lock_type", 0);
        //复制旧波次编码
        String refLockCode = drLpnStock.getString("ref_lock_code");
        updateLpnStock.setNull("ref_lock_code");
        this.masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);

        //条码移动履历
        //产生保存日志
        BsLogDto bsLogDto = new BsLogDto();
        // The movement log records the lpn with ref_trx_code set to the wave, and carries the same
        // row used for the stock update.
        bsLogDto.getBody().setString("org_code", orgCode);
        //事件:WMS-波次拣货
        bsLogDto.getBody().setString("evt_code", "EVT_WMS00058");
        bsLogDto.getBody().setString("lpn_id", oldLpnId);
        bsLogDto.getBody().setString("lpn", drLpnStock.getString("lpn"));
        bsLogDto.getBody().setString("mtrl_code", drLpnStock.getString("mtrl_code"));
        bsLogDto.getBody().setString("ref_trx_code", waveCode);
        DataRow otherRow = bsLogDto.add("bs_lpn_stock");
        otherRow.addAll(updateLpnStock);

        //移除不改变的字段
        BsUtils.removeNotUpdatedOldKey(otherRow);

        // The log is written right after the unlock and before the per-document save.
        this.bsService.insertBsLog(bsLogDto);

        //局部变量:领料单号
        String mnCode = params.getString("pmn_code");
        //局部变量:波次参照类型
        int waveRefType = params.getInt("wave_ref_type");

        DataRow saveParams = new DataRowImpl();
        //复制验证条码时的结果
        if (params.existsAndNotEmpty("lpn_check_result")) {
            // The check result is copied first, so the save service sees the values computed
            // during checking. scan_lpn and scan_lpn_type are copied only when both are present.
            saveParams.addAll(params.getObject("lpn_check_result", DataRow.class));
        }
        if (params.existsAndNotEmpty("scan_lpn") && params.existsAndNotEmpty("scan_lpn_type")) {
            saveParams.setObject("scan_lpn", params.getObject("scan_lpn"));
            saveParams.setObject("scan_lpn_type", params.getObject("scan_lpn_type"));
        }
        //额外单据操作类型
        saveParams.setInt("opt_src_type", 108);

        //根据波次参照类型复制波次履历事件
        this.setEvtCodeByWaveRefType(saveParams, waveRefType);

        // These flags are set before dispatch; the MO branch sets them again after loading the MO.
        saveParams.setString("is_mes", "n");
        saveParams.setString("is_update_mo", "y");

        //如果是生产领料等单据关联
        if (this.isPmnWaveRefType(waveRefType)) {
            // Same type mapping as checkLpnByPmnWaveRefType, now calling the save variants.
            this.savePickAndAllocByPmnWaveRefType(saveParams, waveRefType);
        }

        //如果是MO
        if (this.isMoWaveRefType(waveRefType)) {
            //如果不存在MO单号
            if (saveParams.notExistsOrIsEmpty("mn_code")) {
                // mn_code falls back to pmn_code when the check result did not supply one.
                saveParams.setString("mn_code", mnCode);
            }
            this.savePickAndAllocByMoWaveRefType(saveParams, waveRefType);
        }

        //最终出库数量
        BigDecimal finalOutQty = saveParams.getNumeric("final_lpn_qty");
        //复制计算结果到数据行对象中
        params.addAll(saveParams);
        //复制领料单号
        //复制波次参照类型标识
        params.setString("pmn_code", mnCode);
        // pmn_code and wave_ref_type are restored after params takes on all of saveParams, since
        // the merge may have overwritten them.
        params.setInt("wave_ref_type", waveRefType);

        //如果全拣
        if (NumberUtils.equal(finalOutQty, oldLpnQty)) {
            // A full pick, where final_lpn_qty equals the original lpn_qty, deletes the wave lpn
            // row and leaves the lock released. Example: lpn 50, final 50 deletes the row; final
            // 20 keeps it and re-locks below.
            DataRow deleteWaveLpn = new DataRowImpl();
            deleteWaveLpn.setObject("old_org_code", orgCode);
            deleteWaveLpn.setObject("old_wave_code", waveCode);
            deleteWaveLpn.setObject("old_lpn_id", oldLpnId);
            this.masterDaoHelper.deleteTable("wms_wave_lpn", deleteWaveLpn);
        }

        //如果部分拣,恢复条码的波次锁定
        if (NumberUtils.less(finalOutQty, oldLpnQty)) {
            // The stock row is reread because the save changed it. The old_ values are refreshed
            // before lock type 1 and the original wave code are restored.
            drLpnStock = this.checkHelper.checkData("bs_lpn_stock", drLpnStock, 1L);
            //复原条码关于波次锁定的信息
            updateLpnStock.setObject("old_lpn_lock_type", drLpnStock.getObject("lpn_lock_type"));
            updateLpnStock.setObject("old_ref_lock_code", drLpnStock.getObject("ref_lock_code"));
            updateLpnStock.setObject("lpn_lock_type", 1);
            updateLpnStock.setObject("ref_lock_code", refLockCode);
            this.masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);

            //条码移动履历
            //产生保存日志
            bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", orgCode);
            //事件:WMS-波次拣货
            bsLogDto.getBody().setString("evt_code", "EVT_WMS00058");
            bsLogDto.getBody().setString("lpn_id", oldLpnId);
            bsLogDto.getBody().setString("lpn", drLpnStock.getString("lpn"));
            bsLogDto.getBody().setString("mtrl_code", drLpnStock.getString("mtrl_code"));
            // The second log entry references the restored lock code, which is the wave this lpn
            // returns to.
            bsLogDto.getBody().setString("ref_trx_code", refLockCode);
            otherRow = bsLogDto.add("bs_lpn_stock");
            otherRow.addAll(updateLpnStock);

            //移除不改变的字段
            BsUtils.removeNotUpdatedOldKey(otherRow);

            // Only partial picks write this second movement log.
            this.bsService.insertBsLog(bsLogDto);
        }

        //局部变量:原始出库拣货状态
        int oldOutPickStat = drWave.getInt("out_pick_stat");

        //步骤:判断是否需要更新WAVE
        boolean isUpdateWave = false;
        // out_pick_stat becomes 1 while any wave lpn remains. When none remain, it becomes 2 if
        // the wave has no pending material rows, and 1 otherwise.
        DataRow updateWave = new DataRowImpl();
        updateWave.setObject("old_org_code", drWave.getObject("org_code"));
        updateWave.setObject("old_wave_code", drWave.getObject("wave_code"));
        updateWave.setObject("old_out_pick_stat", drWave.getObject("out_pick_stat"));
        //如果波次中有对应的条码,则属于出库部分拣货
        String queryWaveLpn = "select 1 from wms_wave_lpn where org_code = :org_code "
                + " and wave_code = :wave_code";
        // This query binds org_code and wave_code from params, which still hold the picked wave.
        if (!this.masterDaoHelper.hasData(queryWaveLpn, params)) {
            //已拣完的波次条码,验证波次剩余物料
            DataRow waveMtrlParams = BsUtils.addColumnCodePrefixA(params, new String[] { "org_code", "wave_code" });
            waveMtrlParams.setInt("tag", 3);
            DataTable toPickMtrlDs = this.wmsWaveCommonService.wmsGetWaveMtrl(waveMtrlParams)
                    .getObject("wave_mtrl_ds", DataTable.class);
            //如果未能查询到待拣货信息
            if (toPickMtrlDs.isEmpty()) {
                updateWave.setObject("out_pick_stat", 2);
            } else {
                updateWave.setObject("out_pick_stat", 1);
            }
        } else {
            updateWave.setObject("out_pick_stat", 1);
        }
        int outPickStat = updateWave.getInt("out_pick_stat");
        //复制出库拣货状态
        params.setInt("out_pick_stat", outPickStat);
        // The wave is written only on its first pick (old status 0) or on completion (new status
        // 2). The first-scan and completion fields set below reach the table only in those cases.
        if (0 == oldOutPickStat || 2 == outPickStat) {
            isUpdateWave = true;
        }

        //如果出库拣货首扫信息为空
        if (drWave.notExistsOrIsEmpty("out_pick_bof_by")) {
            // The first-scan user and date are filled only while they are empty, so the first
            // picker stays recorded.
            updateWave.setObject("old_out_pick_bof_by", drWave.getObject("out_pick_bof_by"));
            updateWave.setObject("out_pick_bof_by", userCode);
        }
        if (drWave.notExistsOrIsEmpty("out_pick_bof_date")) {
            updateWave.setObject("old_out_pick_bof_date", drWave.getObject("out_pick_bof_date"));
            updateWave.setObject("out_pick_bof_date", currentDate);
        }
        // Completion records the current user and the server time, along with their previous
        // values.
        if (2 == outPickStat) {
            updateWave.setObject("old_out_pick_cmp_by", drWave.getObject("out_pick_cmp_by"));
            updateWave.setObject("old_out_pick_cmp_date", drWave.getObject("out_pick_cmp_date"));
            updateWave.setObject("out_pick_cmp_by", userCode);
            updateWave.setObject("out_pick_cmp_date", currentDate);
        }

        // The status update and its document log are written together, under the pick event code.
        if (isUpdateWave) {
            //更新波次状态
            this.masterDaoHelper.updateTable("wms_wave", updateWave);

            //保存单据操作日志
            BsLogDto bsLogDocDto = new BsLogDto();
            bsLogDocDto.getBody().setString("org_code", drWave.getString("org_code"));
            //事件:WMS-波次拣货
            bsLogDocDto.getBody().setString("evt_code", "EVT_WMS00058");
            bsLogDocDto.getBody().setString("doc_code", waveCode);
            //数据来源类型
            bsLogDocDto.getBody().setInt("doc_src_type", 1);
            DataRow otherDocLogRow = bsLogDocDto.add("wms_wave");
            otherDocLogRow.addAll(updateWave);
            //写入日志
            this.bsService.insertBsDocLog(bsLogDocDto);
        }
    }

    /** 根据波次参照类型跳转具体处理服务类 生产领料/其他领料/不良出库/供应商退货/报废申请出库/客供退货及维修出库/产出应发 */
    @Override
    protected void savePickAndAllocByPmnWaveRefType(DataRow saveParams, int waveRefType) {
        // Runs at most one save service; a type outside 1 to 6 and 11 saves nothing.
        if (this.isMgTypeLpn(saveParams)) {
            if (1 == waveRefType) { //[生产领料]单
                this.wmsMnProdByLpnService.saveByLpnForThird(saveParams);
            }
            if (2 == waveRefType) { //[其他领料]单
                this.wmsMnOtherByLpnService.saveByLpnForThird(saveParams);
            }
            if (3 == waveRefType) { //[不良出库]单
                this.wmsMnBadByLpnService.saveByLpnForThird(saveParams);
            }
            if (4 == waveRefType) { //[供应商退货]单
                this.wmsMnSupSrByLpnService.saveByLpnForThird(saveParams);
            }
            if (5 == waveRefType) { //[报废申请出库]单
                this.wmsMnScrapByLpnService.saveByLpnForThird(saveParams);
            }
            if (6 == waveRefType) { //[客供退货及维修出库]单
                this.wmsMnCustomByLpnService.saveByLpnForThird(saveParams);
            }
            if (11 == waveRefType) { //[产出应发]单
                this.wmsMnProdShipByLpnService.saveByLpnForThird(saveParams);
            }
        } else {
            if (1 == waveRefType) { //[生产领料]单
                this.wmsMnProdByMtrlService.saveByMtrlForThird(saveParams);
            }
            if (2 == waveRefType) { //[其他领料]单
                this.wmsMnOtherByMtrlService.saveByMtrlForThird(saveParams);
            }
            if (3 == waveRefType) { //[不良出库]单
                this.wmsMnBadByMtrlService.saveByMtrlForThird(saveParams);
            }
            if (4 == waveRefType) { //[供应商退货]单
                this.wmsMnSupSrByMtrlService.saveByMtrlForThird(saveParams);
            }
            if (5 == waveRefType) { //[报废申请出库]单
                this.wmsMnScrapByMtrlService.saveByMtrlForThird(saveParams);
            }
            if (6 == waveRefType) { //[客供退货及维修出库]单
                this.wmsMnCustomByMtrlService.saveByMtrlForThird(saveParams);
            }
            if (11 == waveRefType) { //[产出应发]单
                this.wmsMnProdShipByMtrlService.saveByMtrlForThird(saveParams);
            }
        }
    }

    /**
     * Follows the same routing as checkLpnByMoWaveRefType, but calls each save service once with
     * saveParams, without trying logical locations one by one.
     */
    @Override
    protected void savePickAndAllocByMoWaveRefType(DataRow saveParams, int waveRefType) {
        //MO
        if (10 == waveRefType) {
            //获取MO信息
            DataRow drBsMo = new DataRowImpl();
            drBsMo.setString("org_code", saveParams.getString("org_code"));
            drBsMo.setString("mo_code", saveParams.getString("mn_code"));
            // The MO is loaded from mn_code, which saveMpPick filled from pmn_code when it was
            // empty.
            drBsMo = this.checkHelper.checkData("bs_mo", drBsMo, 1L);
            //复制mo
            saveParams.setString("mo_code", drBsMo.getString("mo_code"));
            //赋值阶段代码
            saveParams.setString("phase_code", drBsMo.getString("phase_code"));
            //修改MO已发料数量
            saveParams.setString("is_update_mo", "y");
            //是否推送MES:否
            saveParams.setString("is_mes", "n");

            // Phase type 3 uses the not-IMS service. Otherwise include_pos picks the phase-type-2
            // or universal service, and without it mo_type picks return-back or trial-produce.
            int phaseType = drBsMo.getInt("phase_type");
            boolean includePos = 1 == drBsMo.getInt("include_pos");

            //3.非IMS投产
            if (3 == phaseType) {
                //如果是条码
                if (this.isMgTypeLpn(saveParams)) {
                    this.wmsNotImsMpSaveService.saveByLpnForThird(saveParams);
                } else { //普通、序列、包装物料
                    this.wmsNotImsMpSaveService.saveByMtrlForThird(saveParams);
                }
            } else if (includePos) {
                //阶段类型为2
                if (2 == phaseType) {
                    //如果是条码
                    if (this.isMgTypeLpn(saveParams)) {
                        this.wmsSmtMpSaveService.saveByLpnForThird(saveParams);
                    } else { //普通、序列、包装物料
                        this.wmsSmtMpSaveService.saveByMtrlForThird(saveParams);
                    }
                } else {
                    //如果是条码
                    if (this.isMgTypeLpn(saveParams)) {
                        this.wmsUniversalMpSaveService.saveByLpnForThird(saveParams);
                    } else { //普通、序列、包装物料
                        this.wmsUniversalMpSaveService.saveByMtrlForThird(saveParams);
                    }
                }
            } else {
                // mo_type 1 or 2 saves through the return-back service; any other mo_type saves
                // through the trial-produce service.
                int moType = drBsMo.getInt("mo_type");
                if (1 == moType || 2 == moType) {
                    //如果是条码
                    if (this.isMgTypeLpn(saveParams)) {
                        this.wmsReturnBackMpSaveService.saveByLpnForThird(saveParams);
                    } else { //普通、序列、包装物料
                        this.wmsReturnBackMpSaveService.saveByMtrlForThird(saveParams);
                    }
                } else {
                    //如果是条码
                    if (this.isMgTypeLpn(saveParams)) {
                        this.wmsTrialProduceMpSaveService.saveByLpnForThird(saveParams);
                    } else { //普通、序列、包装物料
                        this.wmsTrialProduceMpSaveService.saveByMtrlForThird(saveParams);
                    }
                }
            }
        }

        //辅助物料收货
        if (7 == waveRefType) {
            //如果是条码
            if (this.isMgTypeLpn(saveParams)) {
                // Auxiliary receive picks its lpn or material save by isMgTypeLpn on saveParams.
                this.wmsAuxRcvMpSaveService.saveByLpnForThird(saveParams);
            } else { //普通、序列、包装物料
                this.wmsAuxRcvMpSaveService.saveByMtrlForThird(saveParams);
            }
        }

        //辅助物料供货
        if (9 == waveRefType) {
            //如果是条码
            if (this.isMgTypeLpn(saveParams)) {
                // Auxiliary supply makes the same lpn-or-material choice as auxiliary receive.
                this.wmsAuxSupplyMpSaveService.saveByLpnForThird(saveParams);
            } else { //普通、序列、包装物料
                this.wmsAuxSupplyMpSaveService.saveByMtrlForThird(saveParams);
            }
        }
    }
    //endregion

}
