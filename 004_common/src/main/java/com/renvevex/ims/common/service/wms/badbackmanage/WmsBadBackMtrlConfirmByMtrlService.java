/*
 * Confirms bad-material returns by material code or lot number instead of by LPN, reusing the
 * checks of the LPN-based parent service. checkStepScanMtrlLotnoByMtrl takes the source document
 * from the wms_aux record and fetches the allowed-return range ct for it. It then records in
 * params whether the scanned text was a material code or a lot number, loads the unconfirmed
 * wms_aux_lpn rows through getMtrlData and enforces ct. checkSelectBackMtrlRow is a later step: it
 * takes the row the user picked from pack_mtrl_dt_table and runs LPN checks that depend on the
 * source type. showAuxMtrlDtTable lists per-material totals for the same wms_aux_code.
 */
package com.renvevex.ims.common.service.wms.badbackmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;

import java.util.Collections;

public class WmsBadBackMtrlConfirmByMtrlService extends WmsBadBackMtrlConfirmByLpnService {
    /**
     * Key under which the caller passes the rows picked in the popup; checkSelectBackMtrlRow
     * merges only the first of them into params.
     */
    public static final String PACK_MTRL_DT_TABLE = "pack_mtrl_dt_table";
    /**
     * Params key for what the scanned text was: 1 when it matched a bs_mtrl row, 0 when it is
     * treated as a lot number. Both getMtrlData and the empty-result message branch on it.
     */
    public static final String SCAN_INPUT_TYPE = "scan_input_type";
    /**
     * Set to "y" only after a scan has found rows and passed the range check.
     */
    public static final String SHOW_MTRL_DATA_TABLE = "show_mtrl_data_table";

    @Override
    public void checkSelectBill(DataRow params) {
        super.checkSelectBill(params);
    }

    @Override
    public void checkSelectMtrl(DataRow params) {
        super.checkSelectMtrl(params);
    }

    /**
     * Returns the unconfirmed wms_aux_lpn rows that match the scan, or throws BusinessException.
     * ct is fetched before the lookup but only enforced after it, so a scan that matches nothing
     * is reported before any range refusal.
     */
    public DataTable checkStepScanMtrlLotnoByMtrl(DataRow params) {
        //1 检查传递参数
        checkHelper.checkParams(params, new String[]{"org_code", "wms_aux_code", "mtrl_lotno"}, 3L);
        String orgCode = params.getString("org_code");
        String mtrlLotno = params.getString("mtrl_lotno");
        String wmsAuxCode = params.getString("wms_aux_code");
        //2 检查wms_aux存不存在
        DataRow drWmsAux = checkHelper.checkData("wms_aux", params, 3L);
        String phaseCode = "";
        String ct = "";
        String message = "";
        // mn_code is the source document number. mn_src_type decides whether it is looked up as a
        // bs_mo mo_code (type 2) or as a wms_mn pmn_code (any other type).
        String mnCode = drWmsAux.getString("mn_code");
        int mnSrcType = drWmsAux.getInt("mn_src_type");
        // Starts empty and is filled only in the non-2 branch; the range check later reads
        // pmn_type from it in that branch alone.
        DataRow drWmsMn = new DataRowImpl();
        if (2 == mnSrcType) {
            //2.1）	若来源类型为生产任务时，按工单工序获取允许退料范围参数
            DataRow drBsMo = new DataRowImpl();
            drBsMo.setString("org_code", orgCode);
            drBsMo.setString("mo_code", mnCode);
            drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1L);
            phaseCode = drBsMo.getString("phase_code");
            ct = wmsStrategyService.getPhasePrmAllowBackMtrlRangeStrategy(params, orgCode, phaseCode);
        } else {
            // 2.2）	若来源类型其它时，检查来源单号对应停序单是否存在
            drWmsMn.setString("org_code", orgCode);
            drWmsMn.setString("pmn_code", mnCode);
            drWmsMn = checkHelper.checkData("wms_mn", drWmsMn, 1L);
            if (drWmsAux.existsAndNotEmpty("phase_code")) {
                // 存在工序信息时，获取工序的允许退料范围参数
                phaseCode = drWmsMn.getString("phase_code");
                ct = wmsStrategyService.getPhasePrmAllowBackMtrlRangeStrategy(params, orgCode, phaseCode);
            } else {
                // 工序为空时获取基础参数中的允许退料范围
                ct = wmsStrategyService.getBsPrmAllowBackMtrlRangeStrategy(params, orgCode);
            }
        }
        //判断输入的是物料编号还是批号
        DataRow drBsMtrl = new DataRowImpl();
        drBsMtrl.setString("org_code", orgCode);
        drBsMtrl.setString("mtrl_code", mtrlLotno);
        // Lookup at level 0L: a null result means the scanned text is not taken as a material
        // code, so it is handled as a lot number.
        drBsMtrl = checkHelper.checkData("bs_mtrl", drBsMtrl, 0L);
        if (drBsMtrl != null) {
            // Any is_valid value other than lowercase "y", including a missing one, rejects the
            // material.
            if (!"y".equals(drBsMtrl.getString("is_valid"))) {
                message = checkHelper.getColumnNotEnableMsg(drBsMtrl, new String[]{"org_code", "mtrl_code"});
                throw new BusinessException(message);
            }
            checkHelper.checkStat(drBsMtrl, "mtrl_code", "mg_type", new int[]{2, 3});
            params.setInt(SCAN_INPUT_TYPE, 1);
        } else {
            //存放lotno
            params.setInt(SCAN_INPUT_TYPE, 0);
            params.setString("amocode", mtrlLotno);
        }
        if (drBsMtrl != null) {
            checkHelper.checkStat(drBsMtrl, "mtrl_code", "mg_type", new int[]{2, 3});
            checkHelper.checkData("bs_mtrl", drBsMtrl, 9L);
        }
        // The query binds its values from checkParams, not params. The scanned text goes in as
        // amcode and is matched against mtrl_code or lotno according to SCAN_INPUT_TYPE.
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", orgCode);
        checkParams.setString("wms_aux_code", wmsAuxCode);
        checkParams.setString("amcode", mtrlLotno);
        // 查询待确认的物料批次
        DataTable dsLpn = getMtrlData(checkParams, params);
        // 查询结果为空时不允许退回
        if (dsLpn.isEmpty()) {
            String inputTypeName = messageHelper.getColumn("mtrl_code");
            // The existence guard keeps the default "mtrl_code" label when SCAN_INPUT_TYPE is
            // absent; only the value 0 switches the message to the lot-number label.
            if (params.existsAndNotEmpty(SCAN_INPUT_TYPE) && params.getInt(SCAN_INPUT_TYPE) == 0) {
                inputTypeName = messageHelper.getColumn("lotno");
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1396", new Object[]{inputTypeName, mtrlLotno, mnCode}));
        }
        // 根据来源的参数生效范围判断是否允许退回
        if (2 == mnSrcType) {
            if (!BsUtils.includeElement(ct, new Object[]{1})) {
                message = messageHelper.getAsFormat("wms.msg.1123", new Object[]{mnCode});
                throw new BusinessException(message);
            }
        } else {
            if (drWmsAux.existsAndNotEmpty("phase_code")) {
                if (!BsUtils.includeElement(ct, new Object[]{2})) {
                    message = messageHelper.getAsFormat("wms.msg.1123", new Object[]{mnCode});
                    throw new BusinessException(message);
                }
            } else {
                int pmnType = drWmsMn.getInt("pmn_type");
                if (!BsUtils.includeElement(ct, new Object[]{pmnType})) {
                    message = messageHelper.getAsFormat("wms.msg.1123", new Object[]{mnCode});
                    throw new BusinessException(message);
                }
            }
        }
        params.setString(SHOW_MTRL_DATA_TABLE, "y");
        return dsLpn;
    }

    /**
     * Merges the first picked row into params and checks the user's power over its mtrl_code. It
     * then marks the return as by-material, with opt_src_type 21 by default and 44 for source type
     * 2. For any other source type no further LPN check runs here.
     */
    @Override
    public void checkSelectBackMtrlRow(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mn_src_type", "mn_code"}, 3L);
        DataTable selectDt = params.getObject(PACK_MTRL_DT_TABLE, DataTable.class);
        // Only row 0 of the selection is merged; any later rows are ignored.
        params.addAll(selectDt.get(0));
        String mtrlCode = params.getString("mtrl_code");
        checkUserMtrlPower(params, Collections.singletonList(mtrlCode));
        params.setString("is_back_by_mtrl", "y");
        params.setInt("opt_src_type", 21);
        String mnCode = params.getString("mn_code");
        int mnSrcType = params.getInt("mn_src_type");
        if (2 == mnSrcType) {
            params.setInt("opt_src_type", 44);
            DataRow drBsMo = new DataRowImpl();
            drBsMo.setString("org_code", params.getString("org_code"));
            drBsMo.setString("mo_code", mnCode);
            drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1L);
            int phaseType = drBsMo.getInt("phase_type");
            params.setInt("phase_type", phaseType);
            // The production order's phase_type chooses the check. 3 looks up the bs_lpn_stock row
            // to get lpn_id and checks that single LPN through checkBySingleLpn; any other value
            // goes through checkLpnForNotAnalysisQrCode.
            if (3 == phaseType) {
                DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", params, 1L);
                params.setString("lpn_id", drLpnStock.getString("lpn_id"));
                params.setString("mo_code", mnCode);
                wmsBackMtrlNotImsByLpnService.checkBySingleLpn(params);
            } else {
                wmsBackLpnCommonService.checkLpnForNotAnalysisQrCode(params);
            }
        }
    }

    /**
     * Sums online_chk_qty per material over the wms_aux_lpn rows with in_stock_chk 'n' for one
     * wms_aux_code. The result keeps only mg_type 2 or 3 and is ordered by mtrl_code.
     */
    @Override
    public DataTable showAuxMtrlDtTable(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "wms_aux_code"}, 3L);
        String orgCode = params.getString("org_code");
        String userCode = requestHelper.getUser().getUserCode();
        String query = "select a.*,b.mtrl_name,b.mtrl_desc \n" +
            "from ( \n" + "select mtrl_code,sum(online_chk_qty) online_chk_qty \n" + "from wms_aux_lpn \n"
            + "where org_code=:org_code \n" + "    and wms_aux_code=:wms_aux_code \n"
            + "    and in_stock_chk='n' \n" + "group by mtrl_code \n" + ") a \n"
            + "  inner join bs_mtrl b on b.org_code=:org_code and a.mtrl_code=b.mtrl_code \n" + "where b.mg_type in(2,3) \n";
        // When bsIsMtrlUserPower returns true for control item 4, an EXISTS filter keeps only
        // materials whose bs_mtrl_user row for this user lists 4 in user_ctl_range. Wrapping both
        // sides in commas makes '%,4,%' match the item 4 exactly, not 14 or 40.
        DataRow powerParams = DataRowImpl.create().setString("aorg_code", orgCode).setString("auser_code", userCode).setObject("auser_ctl_item", 4);
        boolean isHasMtrlPower = bsService.bsIsMtrlUserPower(powerParams);
        if (isHasMtrlPower) {
            query = query + " and exists(select 1 from bs_mtrl_user x1 \n" + " where x1.org_code=b.org_code and x1.mtrl_code=b.mtrl_code \n"
                + " and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,4,%') \n";
            // Added to params because this query binds straight from params.
            params.setString("user_code", userCode);
        }
        query = query + " order by a.mtrl_code ";
        return masterDaoHelper.select(query, params);
    }

    /**
     * Reads SCAN_INPUT_TYPE from params, so the caller must have set it; the bind values come from
     * checkParams. The left join keeps rows whose online_chk_by has no vi_created_name entry, and
     * these get a null name.
     */
    private DataTable getMtrlData(DataRow checkParams, DataRow params) {
        StringBuilder query = new StringBuilder();
        query.append("select a.org_code,a.mn_inc,a.mtrl_code,a.lpn,a.online_chk_qty,a.online_chk_by,a.online_chk_date,a.lpn_id,\n" + "b.mtrl_name,b.mtrl_desc,vi_created_name.created_name as online_chk_by_name  from wms_aux_lpn a \n" + "  inner join "
            + "bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code and b.mg_type in (2,3)\n" + "  left join vi_created_name on vi_created_name.user_code=a.online_chk_by\n"
            + "where a.org_code=:org_code \n" + "and a.wms_aux_code=:wms_aux_code \n" + "  and a.in_stock_chk='n' \n");
        if (params.getInt(SCAN_INPUT_TYPE) == 1) {
            query.append("and a.mtrl_code=:amcode \n");
        } else {
            query.append("and a.lotno=:amcode");
        }
        return masterDaoHelper.select(query.toString(), checkParams);
    }
}
