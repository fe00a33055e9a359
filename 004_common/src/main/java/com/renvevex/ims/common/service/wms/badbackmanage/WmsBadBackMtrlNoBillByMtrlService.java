/*
 * Handles bad-material returns with no bill by material code or lot number, checked against a
 * production order (bill_type 0) or a wms_mn document. checkStepScanMtrlLotnoByMtrl fetches the
 * allowed-return range ct and the confirm range cs, then records scan_input_type. It loads
 * returnable LPN rows through queryBackMtrlByMtrl, enforces ct and sets row remarks from cs.
 * Finally it either flags the selection popup or, when back_mtrl_data_table is already present,
 * applies the first chosen row. checkSelectBackMtrlRow applies a chosen row as a separate step.
 * queryBackMtrlByMtrl reads scan_input_type from params, so the scan step must set it first.
 */
package com.renvevex.ims.common.service.wms.badbackmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackMtrlByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsBadBackMtrlNoBillByMtrlService extends BaseWmsBadBackMtrlService {
    @Autowired
    private WmsBackMtrlByMtrlService wmsBackMtrlByMtrlService;

    /**
     * 1 when the scanned text matches a bs_mtrl row, 0 when it is treated as a lot number.
     */
    public static final String SCAN_INPUT_TYPE = "scan_input_type";
    /**
     * Rows picked in the popup. When present, checkStepScanMtrlLotnoByMtrl applies the first
     * picked row instead of asking for the table.
     */
    public static final String BACK_MTRL_DATA_TABLE = "back_mtrl_data_table";
    public static final String SHOW_MTRL_DATA_TABLE = "show_mtrl_data_table";

    public void checkStepSelectOrgCodeByMtrl(DataRow params) {
        wmsBackMtrlByMtrlService.checkStepSelectOrgCodeByMtrl(params);
    }

    /**
     * 检查扫描的物料编号或批号是否可退回
     *
     * @param params 输入参数
     * @return ds_mn
     */
    public DataTable checkStepScanMtrlLotnoByMtrl(DataRow params) {
        //1 检查传递参数
        checkHelper.checkParams(params, new String[]{"org_code", "bill_type", "mn_code", "mtrl_lotno"}, 3L);
        int billType = params.getInt("bill_type");
        String orgCode = params.getString("org_code");
        String mtrlLotno = params.getString("mtrl_lotno");
        String mnCode = params.getString("mn_code");
        String ct = "";
        String cs = "";
        String phaseCode = "";
        // Stays empty when billType is 0; the checks below read it only in the non-zero branches.
        DataRow drWmsMn = new DataRowImpl();
        if (0 == billType) {//2 单据类型-生产单退料
            //2.1	检查单据是否在制
            DataRow drBsMo = new DataRowImpl();
            drBsMo.setString("org_code", orgCode);
            drBsMo.setString("mo_code", mnCode);
            drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1L);
            phaseCode = drBsMo.getString("phase_code");
            //2.2	获取工序的允许退料范围参数
            ct = wmsStrategyService.getPhasePrmAllowBackMtrlRangeStrategy(params, orgCode, phaseCode);
            //2.3	获取工序的退料确认范围参数
            cs = wmsStrategyService.getPhasePrmBackMtrlConfirmRangeStrategy(params, orgCode, phaseCode);
        } else {//2 单据类型-来源其他无生产单
            //2.4	检查停序单是否存在
            drWmsMn.setString("org_code", orgCode);
            drWmsMn.setString("pmn_code", mnCode);
            drWmsMn = checkHelper.checkData("wms_mn", drWmsMn, 1L);
            if (drWmsMn.existsAndNotEmpty("phase_code")) {
                // 存在工序信息，获取工序参数
                phaseCode = drWmsMn.getString("phase_code");
                ct = wmsStrategyService.getPhasePrmAllowBackMtrlRangeStrategy(params, orgCode, phaseCode);
                cs = wmsStrategyService.getPhasePrmBackMtrlConfirmRangeStrategy(params, orgCode, phaseCode);
            } else {
                // 不存在工序信息时，获取基础参数
                ct = wmsStrategyService.getBsPrmAllowBackMtrlRangeStrategy(params, orgCode);
                cs = wmsStrategyService.getBsPrmBackMtrlConfirmRangeStrategy(params, orgCode);
            }
        }
        //判断输入的是物料编号还是批号
        DataRow mtrlParams = DataRowImpl.create();
        mtrlParams.setString("org_code", orgCode);
        mtrlParams.setString("mtrl_code", mtrlLotno);
        //检验bs_mtrl
        DataRow mtrlDataRow = checkHelper.checkData("bs_mtrl", mtrlParams, 0L);
        if (mtrlDataRow != null) {
            params.setInt(SCAN_INPUT_TYPE, 1);
        } else {
            params.setInt(SCAN_INPUT_TYPE, 0);
        }
        // Only a real material gets the mg_type 2 or 3 status check and the further 9L check; a
        // lot number skips both.
        if (mtrlDataRow != null) {
            checkHelper.checkStat(mtrlDataRow, "mtrl_code", "mg_type", new int[]{2, 3});
            checkHelper.checkData("bs_mtrl", mtrlParams, 9L);
        }
        //3.1	查询可退回的物料批次
        DataTable dsMnTable = queryBackMtrlByMtrl(params);
        //a.检查表dsMn为空
        if (dsMnTable.isEmpty()) {
            String inputTypeName = messageHelper.getColumn("mtrl_code");
            if (params.existsAndNotEmpty(SCAN_INPUT_TYPE) && params.getInt(SCAN_INPUT_TYPE) == 0) {
                inputTypeName = messageHelper.getColumn("lotno");
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1384", new Object[]{inputTypeName, mtrlLotno, mnCode}));
        }
        //判断是否能够退料返回
        if (0 == billType) {//3 单据类型-生产单退料
            if (!BsUtils.includeElement(ct, new Object[]{1})) { // 3.1)来源为生产单时
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1123", new Object[]{mnCode}));
            }
        } else {//3 单据类型-来源其他无生产单
            if (drWmsMn.existsAndNotEmpty("phase_code")) {
                if (!BsUtils.includeElement(ct, new Object[]{2})) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1123", new Object[]{mnCode}));
                }
            } else { //3.3）不存在工序信息，则按停序单类型判断
                int pmnType = drWmsMn.getInt("pmn_type");
                if (!BsUtils.includeElement(ct, new Object[]{pmnType})) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1123", new Object[]{mnCode}));
                }
            }
        }
        // 判断是否在退料确认范围内
        String csIncludebillType = "n";
        if (0 == billType) {  //3.4）生产单
            if (BsUtils.includeElement(cs, new Object[]{1})) {
                csIncludebillType = "y";
            }
        } else if (drWmsMn.existsAndNotEmpty("phase_code")) {   //3.5）存在工序信息，生产单以外的单据
            if (BsUtils.includeElement(cs, new Object[]{2})) {
                csIncludebillType = "y";
            }
        } else { //3.6）
            int pmnType = drWmsMn.getInt("pmn_type");
            if (BsUtils.includeElement(cs, new Object[]{pmnType})) {
                csIncludebillType = "y";
            }
        }
        List<DataRowImpl> dsMnList = dsMnTable.getRows();
        // Inside the confirm range, rows with is_online_chk "y" get a null remark and all other
        // rows get the wms.msg.1397 text. Outside the range, every remark keeps the null that the
        // query selected.
        if ("y".equals(csIncludebillType)) {
            dsMnList.forEach(dataRow -> {
                if ("y".equals(dataRow.getString("is_online_chk"))) {
                    dataRow.setNull("remark");
                } else {
                    dataRow.setString("remark", messageHelper.get("wms.msg.1397"));
                }
            });
        }

        //排序
        List<DataRowImpl> orderList = dsMnList.stream().sorted(Comparator.comparing(dataRow -> dataRow.getString("remark"))).collect(Collectors.toList());
        dsMnList.clear();
        dsMnList.addAll(orderList);

        // On a pass with a selection, SHOW_MTRL_DATA_TABLE is removed and copyNotBlankValue copies
        // the listed columns of the first picked row into params. The LPN is then checked. Without
        // a selection, only the popup flag is set.
        if (params.existsAndNotEmpty(BACK_MTRL_DATA_TABLE)) {
            //弹出表格后选中的数据，勾选数据进行赋值
            params.remove(SHOW_MTRL_DATA_TABLE);
            DataTable selectDt = params.getObject(BACK_MTRL_DATA_TABLE, DataTable.class);
            List<DataRowImpl> selectDataRows = selectDt.getRows();
            DataRow selectDataRow = selectDataRows.get(0);
            BsUtils.copyNotBlankValue(selectDataRow, params, new String[]{"mn_inc", "lotno", "mtrl_code", "sku_code", "lpn_init_qty", "remain_qty", "lpn_mp_stat", "wp_code", "remark", "mtrl_name", "mtrl_desc", "lpn_id"});
            params.setString("is_back_by_mtrl", "y");
            // is_mtrl_code "n" is set only for lot-number scans; a material-code scan leaves it as
            // it is.
            if (params.existsAndNotEmpty(SCAN_INPUT_TYPE) && params.getInt(SCAN_INPUT_TYPE) == 0) {
                params.setString("is_mtrl_code", "n");
            }
            wmsBackLpnCommonService.checkLpnForNotAnalysisQrCode(params);
        } else {
            //尚未选择，需弹出物料表格
            params.setString(SHOW_MTRL_DATA_TABLE, "y");
        }
        return dsMnTable;
    }

    /**
     * 取选中的物料行并校验
     *
     * @param params 参数
     */
    public void checkSelectBackMtrlRow(DataRow params) {
        // Merges the first row of back_mtrl_data_table into params and marks the return as
        // by-material with opt_src_type 21. It then runs checkLpnForNotAnalysisQrCode and
        // checkByLpnApi with table source 38, in that order.
        params.addAll(params.getObject(BACK_MTRL_DATA_TABLE, DataTable.class).get(0));
        //按物料进行退料
        params.setString("is_back_by_mtrl", "y");
        if (params.existsAndNotEmpty(SCAN_INPUT_TYPE) && params.getInt(SCAN_INPUT_TYPE) == 0) {
            params.setString("is_mtrl_code", "n");
        }
        params.setInt("opt_src_type", 21);
        wmsBackLpnCommonService.checkLpnForNotAnalysisQrCode(params);
        wmsBackLpnCommonService.checkByLpnApi(params, getMtrlMpTableSrc());
    }

    @Override
    protected int getMtrlMpTableSrc() {
        return 38;
    }

    /**
     * Returns bs_mn_lpn rows for mn_code with lpn_out_stat 1 and mn_out_date between
     * beforeOfDay(now, 180) and afterOfDay(now, 1), where now is the server time. Each row must
     * have either no bs_mn_lpn_qc row or in_qc_stat 2, and its material must be mg_type 2 or 3.
     */
    public DataTable queryBackMtrlByMtrl(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_lotno", "mn_code"}, 3L);
        String orgCode = params.getString("org_code");
        String mtrlLotno = params.getString("mtrl_lotno");
        String mnCode = params.getString("mn_code");
        // Each bound of the window reads the server time with its own call.
        Date dateStart = CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180);
        Date dateEnd = CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1);
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", orgCode);
        checkParams.setString("mn_code", mnCode);
        checkParams.setString("mtrl_lotno", mtrlLotno);
        checkParams.setDate("date1", dateStart);
        checkParams.setDate("date2", dateEnd);
        StringBuilder query = new StringBuilder();
        // The left join to bs_mn_lpn_qc gives a null is_online_chk and in_qc_stat to LPNs with no
        // QC row; the where clause accepts these. The remark column starts as null so that the
        // scan step can fill it.
        query.append("select a.mtrl_code,a.lpn_id,a.mn_inc,a.lpn_mp_stat,a.remain_qty,a.lpn_init_qty, \n" +
            "  a.wp_code, a.wu_code,a.dev_code,c.mtrl_name,c.mtrl_desc,d.is_online_chk,d.in_qc_stat,null remark, \n" +
            " a.lotno, b.sku_code \n" +
            "from \n" +
            "bs_mn_lpn a \n" +
            "inner join bs_lpn_stock b on a.lpn_id=b.lpn_id \n" +
            "inner join bs_mtrl c on a.org_code = c.org_code and a.mtrl_code = c.mtrl_code and c.mg_type in (2, 3) \n" +
            "left join bs_mn_lpn_qc d on a.mn_inc = d.mn_inc \n" +
            "where \n" +
            "a.org_code =:org_code \n" +
            "and a.mn_code =:mn_code \n" +
            "and a.lpn_out_stat = 1 \n" +
            "and a.mn_out_date between :date1 and :date2 \n" +
            "and (d.in_qc_stat is null or d.in_qc_stat = 2)");
        // Needs SCAN_INPUT_TYPE already in params. 1 filters on mtrl_code and any other value on
        // lotno, both bound to the same mtrl_lotno value.
        if (params.getInt(SCAN_INPUT_TYPE) == 1) {
            query.append("and a.mtrl_code=:mtrl_lotno \n");
        } else {
            query.append("and a.lotno=:mtrl_lotno");
        }

        return masterDaoHelper.select(query.toString(), checkParams);
    }

    @Override
    public void checkInputBackQty(DataRow params) {
        wmsBackLpnCommonService.checkStepScanBackQty(params);
    }
}
