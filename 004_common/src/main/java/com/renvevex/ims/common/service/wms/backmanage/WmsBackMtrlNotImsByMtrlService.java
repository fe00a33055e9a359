/*
 * Builds and validates the return-by-material list for a manufacturing order. The list method
 * reads the input as a material code when a bs_mtrl row exists, otherwise as a lot number. It then
 * queries issued container records of material groups 2 or 3 for that order within 180 days back
 * to 1 day ahead. It explains an empty result, enforces the allow-return strategy and sets a
 * per-row remark from the confirm and QC strategies. When exactly one row has no remark, it stores
 * that row in params under BACK_MTRL_DT_TABLE with BACK_BY_ONE_ROW, which the row-check method
 * reads back and validates.
 */
package com.renvevex.ims.common.service.wms.backmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;

public class WmsBackMtrlNotImsByMtrlService extends BaseWmsBackNotImsService {
    /**
     * Params key holding the selected return rows; checkSelectBackMtrlRow reads it.
     */
    public final static String BACK_MTRL_DT_TABLE = "back_mtrl_dt_table";
    /**
     * Params flag set to y when the list has one returnable row.
     */
    public final static String BACK_BY_ONE_ROW = "back_by_one_row";

    /**
     * wms::退料按物料 ims::退料确认;
     *
     * 根据rest参数mo_code,mtrl_lotno查询退料信息
     */
    public DataTable showMoBackMtrlDtTable(DataRow params) {
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "mtrl_lotno"}, 3L);

        String orgCode = params.getString("org_code");
        String mtrlLotno = params.getString("mtrl_lotno");
        String moCode = params.getString("mo_code");
        // 校验MO
        DataRow drBsMo = this.checkHelper.checkData("bs_mo", params, 140737488361473L);
        params.addAll(drBsMo, new String[]{"prod_code", "prod_name", "phase_code"});

        String phaseCode = drBsMo.getString("phase_code");
        String message = "";
        // Each strategy string is later tested for the element 1: ct for allowing return, cs for
        // confirmation, ck for QC checking.
        String ct = this.wmsStrategyService.getPhasePrmAllowBackMtrlRangeStrategy(params, orgCode, phaseCode);
        String cs = this.wmsStrategyService.getPhasePrmBackMtrlConfirmRangeStrategy(params, orgCode, phaseCode);
        String ck = this.wmsStrategyService.getPhasePrmBackMtrlQcCheckRangeStrategy(params, orgCode, phaseCode);
        boolean isLotno = false;
        DataRow drBsMtrl = new DataRowImpl();
        drBsMtrl.setString("org_code", orgCode);
        drBsMtrl.setString("mtrl_code", mtrlLotno);
        // A null result here means the input is not a material code, so it is treated as a lot
        // number.
        drBsMtrl = this.checkHelper.checkData("bs_mtrl", drBsMtrl, 0L);
        if(drBsMtrl != null) {
            // 输入的是物料编码，校验物料是否有效
            if(!"y".equals(drBsMtrl.getString("is_valid"))) {
                message = this.checkHelper.getColumnNotEnableMsg(drBsMtrl, new String[]{"org_code", "mtrl_code"});
                throw new BusinessException(message);
            }
            // Material group must be 2 or 3, the same range the query joins on.
            this.checkHelper.checkStat(drBsMtrl, "mtrl_code", "mg_type", new int[]{2, 3});
        } else {
            // 物料不存在时，按批号查询
            isLotno = true;
        }

        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        queryParams.setString("mn_code", moCode);
        queryParams.setDate("before_date", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
        queryParams.setDate("after_date", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));
        queryParams.setString("mtrl_lotno", mtrlLotno);

        // 根据输入的退料信息，查询mn_lpn
        StringBuilder queryBackMtrl = new StringBuilder("select a.mtrl_code,a.lpn_id,a.mn_inc,a.lpn_mp_stat,a.remain_qty,a.lpn_init_qty,a.lotno,b.sku_code,\n" +
                "  a.wp_code, a.wu_code,a.dev_code,c.mtrl_name,c.mtrl_desc,d.is_online_chk,d.in_qc_stat,null remark  \n" +
                "from bs_mn_lpn a   \n" +
                "inner join bs_lpn_stock b on a.lpn_id=b.lpn_id \n" +
                "inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code and c.mg_type in (2,3)  \n" +
                "left join bs_mn_lpn_qc d on a.mn_inc=d.mn_inc  \n" +
                "where a.org_code=:org_code and a.mn_code=:mn_code and a.lpn_out_stat=1 \n" +
                " and a.mn_out_date between :before_date and :after_date ");
        // The same mtrl_lotno value filters either lotno or mtrl_code depending on how the input
        // was read.
        if(isLotno) {
            queryBackMtrl.append(" and a.lotno=:mtrl_lotno \n");
        }else {
            queryBackMtrl.append(" and a.mtrl_code=:mtrl_lotno \n");
        }
        DataTable dsBackMtrl = this.masterDaoHelper.select(queryBackMtrl.toString(), queryParams);

        // The diagnostic query drops the lpn_out_stat=1 filter: if a record exists in another
        // state, message 1124 names that state; if none exists, 1125 is used.
        if (dsBackMtrl.isEmpty()) {
            StringBuilder queryErr = new StringBuilder("select a.lpn_out_stat from bs_mn_lpn a \n" +
                    " inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code and b.mg_type in (2,3) \n" +
                    "where a.org_code=:org_code and a.mn_code=:mn_code  \n" +
                    " and a.mn_out_date between :before_date and :after_date  ");
            if(isLotno) {
                queryErr.append(" and a.lotno=:mtrl_lotno \n");
            }else {
                queryErr.append(" and a.mtrl_code=:mtrl_lotno \n");
            }

            DataRow drErr = this.masterDaoHelper.selectOne(queryErr.toString(), queryParams);
            if (drErr != null) {
                if(isLotno) {
                    message = this.messageHelper.getAsFormat("wms.msg.1124", new Object[]{this.messageHelper.getColumn("lotno"), mtrlLotno,
                            this.messageHelper.getColumn("mo_code"), moCode, this.columnMapHelper.getColumnValueName("lpn_out_stat", drErr.getInt("lpn_out_stat"))});
                }else  {
                    message = this.messageHelper.getAsFormat("wms.msg.1124", new Object[]{this.messageHelper.getColumn("mtrl_code"), mtrlLotno,
                            this.messageHelper.getColumn("mo_code"), moCode, this.columnMapHelper.getColumnValueName("lpn_out_stat", drErr.getInt("lpn_out_stat"))});
                }
            } else if(isLotno) {
                message = this.messageHelper.getAsFormat("wms.msg.1125", new Object[]{this.messageHelper.getColumn("lotno"), mtrlLotno, this.messageHelper.getColumn("mo_code"), moCode});
            } else {
                message = this.messageHelper.getAsFormat("wms.msg.1125", new Object[]{this.messageHelper.getColumn("mtrl_code"), mtrlLotno, this.messageHelper.getColumn("mo_code"), moCode});
            }
            throw new BusinessException(message);
        }

        // 根据策略判断是否允许退料
        if(!BsUtils.includeElement(ct, new Object[]{1})) {
            message = this.messageHelper.getAsFormat("bs.msg.1128", new Object[]{this.messageHelper.getColumn("mo_code"), moCode});
            throw new BusinessException(message);
        }

        String r1 = this.messageHelper.get("wms.msg.1095");
        String r2 = this.messageHelper.get("wms.msg.1096");
        // A null remark marks a row as returnable. r1 means not checked online, r2 means the QC
        // state is not 1 or 2. For example, with cs and ck both including 1, is_online_chk y and
        // in_qc_stat 3, the row gets r2. When neither includes 1, the remark stays null from the
        // query.
        dsBackMtrl.forEach(dataRow -> {
            String isOnlineChk = dataRow.getString("is_online_chk");
            int inQcStat = dataRow.getInt("in_qc_stat");
            if(BsUtils.includeElement(cs, new Object[]{1}) && BsUtils.includeElement(ck, new Object[]{1})) {
                // 退料需要确认且需要QC检验时，校验是否在线检验及QC检验状态
                boolean isRemarkNull = "y".equals(isOnlineChk) && (1 == inQcStat || 2 == inQcStat);
                if(isRemarkNull) {
                    dataRow.setNull("remark");
                } else if( !"y".equals(isOnlineChk)) {
                    dataRow.setString("remark", r1);
                } else {
                    dataRow.setString("remark", r2);
                }
            }
            if(BsUtils.includeElement(cs, new Object[]{1}) && !BsUtils.includeElement(ck, new Object[]{1})) {
                // 退料需要确认且不需要QC检验时，只校验是否在线检验
                if("y".equals(isOnlineChk)) {
                    dataRow.setNull("remark");
                } else {
                    dataRow.setString("remark", r1);
                }
            }
            if(!BsUtils.includeElement(cs, new Object[]{1}) && BsUtils.includeElement(ck, new Object[]{1})) {
                // 退料不需要确认且需要QC检验时，只校验QC检验状态
                if(1 == inQcStat || 2 == inQcStat) {
                    dataRow.setNull("remark");
                } else {
                    dataRow.setString("remark", r2);
                }
            }
        });

        // Auto-selection needs exactly one row with no remark; otherwise the caller chooses rows
        // and fills BACK_MTRL_DT_TABLE.
        if(dsBackMtrl.isNotEmpty() && dsBackMtrl.size() == 1 && dsBackMtrl.get(0).notExistsOrIsEmpty("remark")) {
            params.setString(BACK_BY_ONE_ROW, "y");
            params.setObject(WmsBackMtrlNotImsByMtrlService.BACK_MTRL_DT_TABLE, dsBackMtrl);
        }
        return dsBackMtrl;
    }

    /**
     * wms::退料按物料 ims::退料确认;
     *
     * 退料按物料，选择输入行数据之后，调用此方法，进行数据校验
     */
    public void checkSelectBackMtrlRow(DataRow params) {
        // 获取选择输入行的数据
        DataTable dsBackLpn=params.getObject(WmsBackMtrlNotImsByMtrlService.BACK_MTRL_DT_TABLE, DataTable.class);
        params.addAll(dsBackLpn.get(0));
        // lpn_type 0 with is_back_by_mtrl tells the shared checks this is a return by material.
        params.setInt("lpn_type", 0);
        params.setString("is_back_by_mtrl", "y");
        this.checkBySingleLpn(params);

        // Runs the same API check, with code 34, as the container-based return path.
        this.wmsBackLpnCommonService.checkByLpnApi(params, 34);
    }
}
