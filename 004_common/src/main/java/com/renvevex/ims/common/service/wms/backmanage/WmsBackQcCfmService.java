/*
 * Handles reverse quality confirmation of barcodes recorded on a document or work order.
 * queryBackQcCfm first sets a flag from phase permissions or organisation settings. It then lists,
 * for each barcode, its newest detail row together with its quality-check data. saveBackQcCfm and
 * doSingleBackQcCfm each record one result in bs_mn_lpn_qc, inserting a row or updating one that
 * is still unconfirmed. Then, through updateBsLpnStockOfPass or updateBsLpnStockOfNg, they set the
 * stock barcode's qlty_stat, and insertBsLog writes the event log for that change. All methods
 * share the inherited checkHelper, masterDaoHelper, requestHelper and messageHelper.
 */
package com.renvevex.ims.common.service.wms.backmanage;

import com.renvevex.ims.bs.service.BsMnLpnQcService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 反向品质确认
 */
public class WmsBackQcCfmService extends BaseService {

    private static final Logger logger = LoggerFactory.getLogger(WmsBackQcCfmService.class);
    /**
     * Used only for bill types other than 10 whose document has no phase_code, where the switches
     * are looked up per bill type.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Phase permission checks; the last argument is 2 when the phase comes from a wms_mn document
     * and 1 when it comes from a work order.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Writes the log built by insertBsLog.
     */
    @Autowired
    private BsService bsService;

    /**
     * Needs org_code, mn_code, lpn_mp_stats and bill_type in params, and writes pmn_code, mo_code,
     * flg and lpn_mp_stat_list back into them. It returns a row whose "datatable" holds the
     * matching details, which is empty when the flag ends at 0.
     */
    public DataRow queryBackQcCfm(final DataRow params) {
        DataRow result = new DataRowImpl();
        //参数校验
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String mnCode = checkHelper.checkParamsAndGetValue(params, "mn_code", 3L, String.class);
        // Must be comma-separated integers such as "0,1"; a blank or non-numeric entry makes
        // Integer.valueOf throw when the list is built below.
        String lpnMgStats = checkHelper.checkParamsAndGetValue(params, "lpn_mp_stats", 3L, String.class);
        Integer billType = checkHelper.checkParamsAndGetValue(params, "bill_type", 3L, Integer.class);
        //工单除外，查询对应单据
        DataRow wmsMnDb = null;
        // The document lookup copies mn_code into pmn_code. A missing document, or one without
        // phase_code, falls through to the organisation-setting branch, not the work-order branch.
        if (10 != billType.intValue()) {
            params.setString("pmn_code", params.getString("mn_code"));
            wmsMnDb = checkHelper.checkData("wms_mn", params, 0L);
        }
        // The flag stays 2 only when the allow and check permissions hold but the confirm
        // permission does not. Missing either of the first two gives 0, and all three give 1.
        // Example: allow=true, check=true, confirm=false gives 2.
        int flg = 2;
        if (wmsMnDb != null && wmsMnDb.existsAndNotEmpty("phase_code")) {
            //出库类型单据，看对应单据阶段的相关临时权限
            boolean allowBack = bsPhasePrmService.contain(orgCode, wmsMnDb.getString("phase_code"), "wmsp0037", new Object[]{2});
            boolean backCheckMo = bsPhasePrmService.contain(orgCode, wmsMnDb.getString("phase_code"), "wmsp0031", new Object[]{2});
            boolean backCfmMo = bsPhasePrmService.contain(orgCode, wmsMnDb.getString("phase_code"), "wmsp0030", new Object[]{2});
            if (allowBack && backCheckMo) {
                if (backCfmMo) {
                    flg = 1;
                }
            } else {
                flg = 0;
            }
        } else if (10 == billType.intValue()) {
            params.setString("mo_code", params.getString("mn_code"));
            //工单
            DataRow moDb = checkHelper.checkData("bs_mo", params, 1L);
            //看工单阶段的相关临时权限
            boolean allowBack = bsPhasePrmService.contain(orgCode, moDb.getString("phase_code"), "wmsp0037", new Object[]{1});
            boolean backCheckMo = bsPhasePrmService.contain(orgCode, moDb.getString("phase_code"), "wmsp0031", new Object[]{1});
            boolean backCfmMo = bsPhasePrmService.contain(orgCode, moDb.getString("phase_code"), "wmsp0030", new Object[]{1});
            if (allowBack && backCheckMo) {
                if (backCfmMo) {
                    flg = 1;
                }
            } else {
                flg = 0;
            }
        } else {//其他单据类型,看设置里面的反向检验相关开关
            boolean allowBack = bsOrgPrmService.contain(orgCode, "bsp145", new Object[]{billType});
            boolean backCheckMn = bsOrgPrmService.contain(orgCode, "bsp147", new Object[]{billType});
            boolean backCfmMn = bsOrgPrmService.contain(orgCode, "bsp146", new Object[]{billType});
            if (allowBack && backCheckMn) {
                if (backCfmMn) {
                    flg = 1;
                }
            } else {
                flg = 0;
            }
        }
        //0:不查询 1:仅查在线检验为1、2且未确认的明细 2:查全部未确认的明细
        params.setObject("flg", flg);
        //反向品质确认明细查询：每个条码取最新的一条明细
        String tmpIncSql = "tmp_inc as (\n" +
                "  select max(a.mn_inc) max_mn_inc\n" +
                "  from bs_mn_lpn a \n" +
                "    inner join tmp_lpn b on a.lpn_id=b.lpn_id\n" +
                "  group by a.lpn_id\n" +
                ")\n";
        //工单阶段类型为3且有工单组时，只在本单明细中取最新记录
        if (billType.intValue() == 10) {
            // The work order is looked up again by mn_code. With phase_type 3 and a mo_grp,
            // tmp_inc takes the newest mn_inc only among this document's rows. Otherwise it takes
            // it across every bs_mn_lpn row of the same lpn_id. In that case a barcode whose
            // newest row is on another document fails the join with tmp_inc and is left out.
            DataRow moParam = DataRowImpl.create();
            moParam.setString("org_code", orgCode);
            moParam.setString("mo_code", mnCode);
            DataRow moDb = checkHelper.checkData("bs_mo", moParam, 1L);
            boolean flag = moDb.getInt("phase_type") == 3 && moDb.existsAndNotEmpty("mo_grp");
            if (flag) {
                tmpIncSql = "tmp_inc as (\n" +
                        "  select max(a.mn_inc) max_mn_inc\n" +
                        "  from  tmp_lpn a\n" +
                        "  group by a.lpn_id\n" +
                        ")\n";
            }
        }
        // The parsed list is bound to the IN clause; duplicates are harmless there.
        List<Integer> lpnMgStatList = Arrays.stream(lpnMgStats.split(",")).map(e -> Integer.valueOf(e)).collect(Collectors.toList());
        params.setObject("lpn_mp_stat_list", lpnMgStatList);
        // tmp_lpn is empty when flg is 0, so nothing is returned. online_chk_qty_ uses the
        // online-check quantity once it is dated, then 0 for a negative remain_qty, then
        // lpn_init_qty when lpn_mp_stat is 0, else remain_qty. Example: no online check and
        // remain_qty -5 gives 0. In the flag-2 test AND binds before OR, so barcodes with no QC
        // row always pass.
        String sql = "with tmp_lpn as (\n" +
                "\tselect *\n" +
                "\tfrom bs_mn_lpn  \n" +
                "\twhere org_code=:org_code\n" +
                "    and mn_code=:mn_code\n" +
                "    and :flg in (1,2)\n" +
                "),\n" +
                tmpIncSql +
                "select a.global_id,a.org_code,a.mn_code,a.mn_inc,a.lpn,a.mtrl_code,a.mn_out_by,a.mn_out_date,a.lpn_init_qty,a.remain_qty" +
                ", a.lpn_mp_stat,a.is_check_qty,a.check_cause,a.is_online_check,a.online_check_by,a.online_check_date " +
                ",b.out_qc_code,b.out_qc_stat,b.out_qc_by,b.out_qc_date,b.is_online_chk,b.online_chk_qty,b.online_chk_qlty,b.online_bad_reason,b.online_chk_by,b.online_chk_date" +
                ",b.in_qc_code,b.in_qc_stat,b.in_qc_by,b.in_qc_date,b.remark,m.mtrl_name,m.mtrl_desc" +
                ",u1.user_name online_check_name,u2.user_name mn_out_name,u3.user_name online_chk_name,u4.user_name in_qc_name" +
                ",ims_org.org_name,\n" +
                "case when b.online_chk_date is not null then b.online_chk_qty \n" +
                "       when a.remain_qty<0 then 0 \n" +
                "       when a. lpn_mp_stat =0 then a.lpn_init_qty\n" +
                "  else a.remain_qty end online_chk_qty_\n" +
                "from tmp_lpn a \n" +
                "  left join bs_mn_lpn_qc b on a.mn_inc=b.mn_inc\n" +
                "  inner join tmp_inc c on a.mn_inc=c.max_mn_inc\n" +
                "  left join bs_mtrl m on a.org_code=m.org_code and a.mtrl_code=m.mtrl_code " +
                "  left join ims_user u1 on u1.org_code = a.org_code and u1.user_code = a.online_check_by " +
                "  left join ims_user u2 on u2.org_code = a.org_code and u2.user_code = a.mn_out_by " +
                "  left join ims_user u3 on u3.org_code = a.org_code and u3.user_code = b.online_chk_by " +
                "  left join ims_user u4 on u4.org_code = a.org_code and u4.user_code = b.in_qc_by " +
                " left join ims_org on a.org_code = ims_org.org_code\n" +
                "where a.lpn_mp_stat in (:lpn_mp_stat_list)\n" +
                "  and a.lpn_out_stat=1\n" +
                "  and 1=case when 1=:flg and b.online_chk_qlty in (1,2) and b.in_qc_stat=0 and b.in_qc_code is null then 1 \n" +
                "       when 2=:flg and (b.mn_inc is null or b.in_qc_stat=0 and b.in_qc_code is null) then 1 \n" +
                "  else 0 end ";

        // Only barcodes with lpn_out_stat 1 and an lpn_mp_stat from the list reach here.
        DataTable dataTable = masterDaoHelper.select(sql, params);
        if (dataTable.isNotEmpty()) {
            for (DataRow dataRow : dataTable.getRows()) {
                //0未检验1合格2不合格
                //无检验记录时默认未检验
                if (dataRow.notExistsOrIsEmpty("in_qc_stat")) {
                    dataRow.setInt("in_qc_stat", 0);
                }
            }
        }
        // The table is returned as is when empty.
        result.setObject("datatable", dataTable);
        return result;
    }

    /**
     * Runs in one transaction, so a failed stock update or log write also undoes the QC row
     * change.
     */
    @MasterTransactional
    public DataRow saveBackQcCfm(final DataRow params) {
        DataRow result = new DataRowImpl();
        //参数校验
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        // The value is unboxed to a primitive; the required-check mode 3 is used the same way for
        // the other inputs.
        long mnInc = (long) checkHelper.checkDataRowAndGetValue(params, "mn_inc", 3L, Long.class);
        Integer inQcStat = checkHelper.checkDataRowAndGetValue(params, "in_qc_stat", 3L, Integer.class);
        // Server time, not client time, becomes in_qc_date.
        Date now = masterDaoHelper.getServerDateTime();

        // A result of 0 means unchecked and is refused. Values other than 1 and 2 are saved but
        // leave stock unchanged.
        if (0 == inQcStat.intValue()) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(params, "mn_inc", "in_qc_stat"));
        }
        //根据mn_inc主键查询
        String sql = BsMnLpnQcService.queryBsMnLpnQcSql() + " and w.mn_inc=:mn_inc ";
        // A null result means the barcode has no QC row yet.
        DataRow mnLpnQcDb = masterDaoHelper.selectOne(sql, params);
        DataRow saveRow = DataRowImpl.create();
        saveRow.setObject("in_qc_stat", inQcStat);
        saveRow.setObject("in_qc_by", requestHelper.getUser().getUserCode());
        saveRow.setObject("in_qc_date", now);
        saveRow.setObject("remark", params.getObject("remark"));
        // A new row gets neutral outbound and online-check values, so only the confirmation fields
        // carry data.
        if (mnLpnQcDb == null) {
            saveRow.setObject("mn_inc", mnInc);
            saveRow.setObject("out_qc_stat", 0);
            saveRow.setObject("is_online_chk", "n");
            saveRow.setObject("online_chk_qty", BigDecimal.ZERO);
            saveRow.setObject("online_chk_qlty", 0);
            masterDaoHelper.insertTable("bs_mn_lpn_qc", saveRow);
        } else {
            // A row can be confirmed only once; a second save for the same mn_inc throws instead
            // of overwriting.
            if (0 != mnLpnQcDb.getInt("in_qc_stat")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.1011",
                        new Object[]{checkHelper.getColumnNameAndValue(mnLpnQcDb, "mn_inc"), messageHelper.getColumn("in_qc_stat")}));
            }
            // The old_ entries carry the row's current values and key, mn_inc, to updateTable
            // along with the new ones.
            saveRow.setObject("old_in_qc_stat", mnLpnQcDb.getObject("in_qc_stat"));
            saveRow.setObject("old_in_qc_by", mnLpnQcDb.getObject("in_qc_by"));
            saveRow.setObject("old_mn_inc", mnInc);
            saveRow.setObject("old_remark", mnLpnQcDb.getObject("remark"));

            masterDaoHelper.updateTable("bs_mn_lpn_qc", saveRow);
        }

        //更新条码状态,
        DataRow bsMnLpnDb = checkHelper.checkData("bs_mn_lpn", params, 3L);

        //查询库存条码
        DataRow lpnStockParam = DataRowImpl.create();
        // The stock barcode is found through the lpn_id of the bs_mn_lpn row matching params.
        lpnStockParam.setString("lpn_id", bsMnLpnDb.getString("lpn_id"));
        DataRow lpnDb = checkHelper.checkData("bs_lpn_stock", lpnStockParam, 3L);
        //1.按检验结果修改库存条码的品质状态
        //2.添加日志
        if (inQcStat.intValue() == 2 && lpnDb.getInt("qlty_stat") != 3) {
            // Result 2 sets stock to 3 and result 1 sets it to 2. Each is skipped when the stock
            // already holds that value, so no log is written for an unchanged status.
            updateBsLpnStockOfNg(params, lpnDb, bsMnLpnDb);
        } else if (inQcStat.intValue() == 1 && lpnDb.getInt("qlty_stat") != 2) {
            updateBsLpnStockOfPass(params, lpnDb, bsMnLpnDb);
        }

        // The returned row is always empty; callers get success only from the absence of an
        // exception.
        return result;
    }

    /**
     * 反向品质确认-单条处理，检验结果由chg_qc_stat决定
     */
    @MasterTransactional
    public DataRow doSingleBackQcCfm(DataRow dataRow, DataRow params) {
        // params supplies org_code and chg_qc_stat shared by a batch, and dataRow supplies one
        // detail's mn_inc.
        DataRow result = new DataRowImpl();
        //参数校验
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        Integer chgQcStat = checkHelper.checkParamsAndGetValue(params, "chg_qc_stat", 3L, Integer.class);

        long mnInc = (long) checkHelper.checkDataRowAndGetValue(dataRow, "mn_inc", 3L, Long.class);
        Date now = masterDaoHelper.getServerDateTime();

        // Mode 0 is used because a missing QC row is allowed and leads to an insert.
        DataRow mnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", dataRow, 0L);
        // chg_qc_stat 2 or 4 maps to result 2 and any other value to 1. Example: 3 gives 1. Unlike
        // saveBackQcCfm, no value is refused here.
        int inQcStat = 1;
        if (chgQcStat.intValue() == 2
                || chgQcStat.intValue() == 4) {
            inQcStat = 2;
        }
        // Written back into the caller's row so it can see the result applied to each detail.
        dataRow.setObject("in_qc_stat", inQcStat);
        DataRow saveRow = DataRowImpl.create();
        saveRow.setObject("in_qc_stat", inQcStat);
        saveRow.setObject("in_qc_by", requestHelper.getUser().getUserCode());
        saveRow.setObject("in_qc_date", now);
        // Same insert-or-update rule as saveBackQcCfm, except that no remark is saved.
        if (mnLpnQcDb == null) {
            saveRow.setObject("mn_inc", mnInc);
            saveRow.setObject("out_qc_stat", 0);
            saveRow.setObject("is_online_chk", "n");
            saveRow.setObject("online_chk_qty", BigDecimal.ZERO);
            saveRow.setObject("online_chk_qlty", 0);
            masterDaoHelper.insertTable("bs_mn_lpn_qc", saveRow);
        } else {
            if (0 != mnLpnQcDb.getInt("in_qc_stat")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.1011",
                        new Object[]{checkHelper.getColumnNameAndValue(mnLpnQcDb, "mn_inc"), messageHelper.getColumn("in_qc_stat")}));
            }
            saveRow.setObject("old_in_qc_stat", mnLpnQcDb.getObject("in_qc_stat"));
            saveRow.setObject("old_in_qc_by", mnLpnQcDb.getObject("in_qc_by"));
            saveRow.setObject("old_mn_inc", mnInc);

            masterDaoHelper.updateTable("bs_mn_lpn_qc", saveRow);
        }

        //更新条码状态,
        DataRow bsMnLpnDb = checkHelper.checkData("bs_mn_lpn", dataRow, 3L);

        //查询库存条码
        DataRow lpnStockParam = DataRowImpl.create();
        lpnStockParam.setString("lpn_id", bsMnLpnDb.getString("lpn_id"));
        DataRow lpnDb = checkHelper.checkData("bs_lpn_stock", lpnStockParam, 3L);
        // insertBsLog requires org_code in the row it is given, and dataRow may not carry one.
        dataRow.setString("org_code", orgCode);
        //1.按检验结果修改库存条码的品质状态
        //2.添加日志
        if (inQcStat == 2 && lpnDb.getInt("qlty_stat") != 3) {
            updateBsLpnStockOfNg(dataRow, lpnDb, bsMnLpnDb);
        } else if (inQcStat == 1 && lpnDb.getInt("qlty_stat") != 2) {
            updateBsLpnStockOfPass(dataRow, lpnDb, bsMnLpnDb);
        }

        return result;
    }

    /**
     * Sets stock qlty_stat to 2. The loaded row's qlty_stat and lpn_id go in as old_ values, and
     * the log is written after the update.
     */
    private void updateBsLpnStockOfPass(final DataRow params, final DataRow lpnDb, final DataRow bsMnLpnDb) {
        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("qlty_stat", 2);
        updateRow.setObject("old_qlty_stat", lpnDb.getObject("qlty_stat"));
        updateRow.setObject("old_lpn_id", lpnDb.getObject("lpn_id"));
        masterDaoHelper.updateTable("bs_lpn_stock", updateRow);
        insertBsLog(params, lpnDb, updateRow, bsMnLpnDb);
    }

    /**
     * Same as the pass case but sets qlty_stat to 3.
     */
    private void updateBsLpnStockOfNg(final DataRow params, final DataRow lpnDb, final DataRow bsMnLpnDb) {
        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("qlty_stat", 3);
        updateRow.setObject("old_qlty_stat", lpnDb.getObject("qlty_stat"));
        updateRow.setObject("old_lpn_id", lpnDb.getObject("lpn_id"));
        masterDaoHelper.updateTable("bs_lpn_stock", updateRow);
        insertBsLog(params, lpnDb, updateRow, bsMnLpnDb);
    }

    /**
     * Fails if params has no org_code. When mn_src_type is 2 the barcode's mn_code is logged as
     * mo_code, otherwise as ref_trx_code. A bs_lpn_stock detail records the new and old qlty_stat
     * under event EVT_WMS00047.
     */
    private void insertBsLog(final DataRow params, final DataRow lpnDb, final DataRow updateRow, final DataRow bsMnLpnDb) {
        String orgCode = checkHelper.checkDataRowAndGetValue(params, "org_code", 3L, String.class);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", orgCode);
        bsLogDto.getBody().setObject("evt_code", "EVT_WMS00047");
        bsLogDto.getBody().setObject("mtrl_code", lpnDb.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("lpn_id", lpnDb.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", lpnDb.getObject("lpn"));
        int mnSrcType = bsMnLpnDb.getInt("mn_src_type");
        if (mnSrcType == 2) {
            bsLogDto.getBody().setObject("mo_code", bsMnLpnDb.getObject("mn_code"));
        } else {
            bsLogDto.getBody().setObject("ref_trx_code", bsMnLpnDb.getObject("mn_code"));
        }
        // old_qlty_stat is taken from lpnDb, read before the update, so it holds the value that
        // was replaced.
        DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
        otherBsLogRow.setObject("qlty_stat", updateRow.getObject("qlty_stat"));
        otherBsLogRow.setObject("old_qlty_stat", lpnDb.getObject("qlty_stat"));
        bsService.insertBsLog(bsLogDto);
    }
}
