package com.renvevex.ims.bs.model;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/*
 *SMT工单
 */
@DataModel(value = "bs/bsMoSmt", supportAtt = true)
public class BsMoSmtModel extends MasterDataModel {

    @Autowired
    private BsService bsService;

    /*
     *查询可加入工单组的列表
     */
    private DataRow queryMoGrpList(Params params) {
        DataTable bsMoGrpList = params.getObject("bs_mo_grp_list", DataTable.class);
        DataRow result = new DataRowImpl();
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(" select a.org_code,b.pl_code,a.mo_code,a.phase_code,a.mo_type,f.phase_name,e.mtrl_code prod_code,a.p_qty,b.pbdate,b.pedate,a.pt_code,a.mo_stat,a.mo_mp_stat,a.is_bonded,a.fl_rule,a.mtrl_mp_stat,e.mtrl_name prod_name,e.mtrl_desc prod_desc,a.remark,a.mo_grp, a.mo_grp_type\n");
        sqlBuilder.append("from bs_mo a \n");
        sqlBuilder.append("  inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code \n");
        sqlBuilder.append("  left join bs_mtrl e on a.org_code=e.org_code and a.prod_code=e.mtrl_code \n");
        sqlBuilder.append("  inner join bs_phase f on a.org_code=f.org_code and a.phase_code=f.phase_code and f.phase_type='2'\n");//制程类型-SMT
        sqlBuilder.append("where 1=1\n");
        sqlBuilder.append("  and a.org_code=:org_code \n");
        sqlBuilder.append("  and a.mo_stat in (1,2,5) \n");
        sqlBuilder.append("  and a.is_cancel=N'n' \n");
        sqlBuilder.append("  and a.is_over=N'n' \n");
        // Keeps only orders that belong to no group (null or empty mo_grp) or already belong to
        // the group given in :mo_grp.
        sqlBuilder.append("  and case when a.mo_grp='' or a.mo_grp is null or a.mo_grp=:mo_grp then N'-' else a.mo_grp end = N'-' \n ");
        sqlBuilder.append("and a.mo_type in (0,3) \n");
        sqlBuilder.append(" and a.include_pos= 1  \n");
        sqlBuilder.append("   and a.phase_code=:phase_code\n");
        sqlBuilder.append("   and a.mo_code not in (:mo_code_list) ");
        // The line filter is applied only when pl_code is present and not empty.
        if (params.existsAndNotEmpty("pl_code")) {
            sqlBuilder.append(" and b.pl_code=:pl_code ");
        }
        sqlBuilder.append(" order by a.phase_code,b.pl_code,b.pbdate "); //排序

        DataTable moGrpDt = new DataTable();
        // Mo codes from bs_mo_grp_list are the ones kept out of the result.
        List<String> moCodeList = bsMoGrpList.stream().map( o -> o.getString("mo_code")).collect(Collectors.toList());
        // With no codes to exclude, a single blank is bound so the not in list still has a value
        // and one query runs.
        if (moCodeList.isEmpty()) {
            params.setString("mo_code_list", " ");
            moGrpDt = masterDaoHelper.select(sqlBuilder.toString(), params);
        } else {
            // The codes are split by BsUtils.splitList with size 500. The same query runs once per
            // group, and its rows are appended in group order.
            List<List<String>> moCodeListForLoop = BsUtils.splitList(moCodeList, 500);
            for (List<String> moCodeListGroup : moCodeListForLoop) {
                // This overwrites mo_code_list on the caller's params on each pass, so the caller
                // sees the last group afterwards.
                params.setObject("mo_code_list", moCodeListGroup);
                DataTable moGrpDtGroup = masterDaoHelper.select(sqlBuilder.toString(), params);
                moGrpDt.addRows(moGrpDtGroup.getRows());
            }
        }

        for (int i = 0; i < moGrpDt.size(); i++) {
            DataRow groupRow = moGrpDt.getRows().get(i);
            // Each returned row gets a new uuid, so the same order gets a different global_id on
            // every call.
            groupRow.setString("global_id", uuidHelper.next());
        }

        result.setObject("mo_grp_dt", moGrpDt);
        return result;
    }

    /*
     *从工单组移除工单
     */
    private DataRow remFromMoGrps(final Params params) {
        return bsService.remFromMoGrps(params);
    }

    /**
     * 工单组保存
     */
    @ResponseBody
    @RequestMapping(value = "/saveMoGrp", method = RequestMethod.POST)
    public DataRow saveMoGrp(@RequestBody final Params params) {
        // Phase type 2 marks SMT, the same value the group query filters on through bs_phase.
        params.setInt("phase_type", 2);//用来区分是否是SMT

        String moGrp = params.getString("mo_grp");
        String moGrpCode = "";
        // A new group code is generated only for "add_group". In every other case mo_grp_code is
        // passed on as an empty string.
        if ("add_group".equals(moGrp)) {
            // 生成mo_grp_code
            DataRow moGrpParams = new DataRowImpl();
            moGrpParams.setString("org_code", params.getString("org_code"));
            moGrpParams.setString("dn_rule_code", "BS_MO_GRP");

            moGrpCode = bsService.createCode(moGrpParams);
        }
        params.setString("mo_grp_code", moGrpCode);
        params.setString("is_smt", "y");
        return bsService.saveMoGrp(params);
    }


    /**
     * SMT工单撤销.
     */
    @ResponseBody
    @RequestMapping(value = "/moCancelForSmt", method = RequestMethod.POST)
    @MasterTransactional
    public DataRow moCancelForSmt(@RequestBody final Params params) {
        // The check runs before any change, and its row supplies the old_* values used in the
        // update and the log.
        DataRow dsMo = bsMoCheckCancelOrDelForSmt(params);

        String dsBindLpnSql = "select lpn_id, lpn, feeder_code \n"
                + "from bs_mn_lpn \n"
                + "where org_code = :org_code \n"
                + "and mn_code = :mo_code \n"
                + "and is_bind= 'y' ";
        DataTable dsBindLpn = masterDaoHelper.select(dsBindLpnSql, params);//已绑定上料位置的料卷
        for (int i = 0; i < dsBindLpn.size(); i++) {

        }

        DataRow updateMoParam = DataRowImpl.create();
        updateMoParam.setString("is_cancel", "y");
        updateMoParam.setString("cancel_user", this.requestHelper.getUser().getUserCode());
        // Server time, not client time. The log reuses this same value.
        updateMoParam.setDate("cancel_date", masterDaoHelper.getServerDateTime());
        if (params.existsAndNotEmpty("cancel_cause")) {
            updateMoParam.setString("cancel_cause", params.getString("cancel_cause"));
        }
        // The old_* fields carry the values as read before the change, taken from dsMo and the
        // request keys.
        updateMoParam.setObject("old_is_cancel", "n");
        updateMoParam.setObject("old_cancel_user", dsMo.getString("cancel_user"));
        updateMoParam.setObject("old_cancel_date", dsMo.getDate("cancel_date"));
        updateMoParam.setObject("old_cancel_cause", dsMo.getString("cancel_cause"));
        updateMoParam.setObject("old_org_code", params.getString("org_code"));
        updateMoParam.setObject("old_mo_code", params.getString("mo_code"));
        updateMoParam.setObject("old_is_over", dsMo.getString("is_over"));
        updateMoParam.setObject("old_mo_stat", dsMo.getInt("mo_stat"));
        // 更新工单
        masterDaoHelper.updateTable("bs_mo", updateMoParam);

        // 工单日志
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", params.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00011");
        bsLogDto.getBody().setString("doc_code", params.getString("mo_code"));
        bsLogDto.getBody().setInt("doc_src_type", 3);
        DataRow otherRow = bsLogDto.add("bs_mo");
        otherRow.setObject("old_is_cancel", "n");
        otherRow.setObject("is_cancel", "y");
        otherRow.setObject("old_cancel_date", dsMo.getDate("cancel_date"));
        otherRow.setObject("cancel_date", updateMoParam.getDate("cancel_date"));
        otherRow.setObject("old_cancel_user", dsMo.getString("cancel_user"));
        otherRow.setObject("cancel_user", updateMoParam.getString("cancel_user"));
        otherRow.setObject("old_cancel_cause", dsMo.getString("cancel_cause"));
        // The log takes the cause straight from the request, even when it is absent. The update
        // above sets it only when it is non-empty.
        otherRow.setObject("cancel_cause", params.getString("cancel_cause"));
        bsService.insertBsDocLog(bsLogDto);


        String dsLpnSql = "select org_code, mn_inc, lpn_id, lpn, mtrl_code, lpn_mp_stat \n"
                + "from bs_mn_lpn \n"
                + "where org_code = :org_code \n"
                + "and mn_code = :mo_code \n"
                + "and lpn_mp_stat = 1 ";//已装载上线的
        DataTable dsLpn = masterDaoHelper.select(dsLpnSql, params);//料卷
        // Every roll still at lpn_mp_stat 1 is moved to 4, with one update and one log entry per
        // roll.
        for (int i = 0; i < dsLpn.size(); i++) {// 可以更新的和不可以更新的，都更新为已卸载
            DataRow dsLpnRow = dsLpn.get(i);
            DataRow updateDsLpnParam = DataRowImpl.create();
            updateDsLpnParam.setInt("lpn_mp_stat", 4);//LPN状态-已卸料
            updateDsLpnParam.setObject("old_lpn_mp_stat", dsLpnRow.getObject("lpn_mp_stat"));
            updateDsLpnParam.setObject("old_mn_inc", dsLpnRow.getObject("mn_inc"));
            masterDaoHelper.updateTable("bs_mn_lpn", updateDsLpnParam);
            // Each roll is logged separately under the same event code as the order.
            insertBsLog(dsLpnRow);//日志

        }
        // Returns the update row, which holds the new cancel values and the old_* values.
        return updateMoParam;
    }

    /**
     * Logs one roll's change of lpn_mp_stat from its read value to 4, keyed by org, lpn_id, lpn
     * and material.
     */
    private void insertBsLog(DataRow dsLpnRow) {
        // insert bs log
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", dsLpnRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00011");
        bsLogDto.getBody().setString("lpn_id", dsLpnRow.getString("lpn_id"));
        bsLogDto.getBody().setString("lpn", dsLpnRow.getString("lpn"));
        bsLogDto.getBody().setString("mtrl_code", dsLpnRow.getString("mtrl_code"));
        DataRow updatePrams = new DataRowImpl();
        updatePrams.setInt("lpn_mp_stat", 4);//LPN状态-已卸料
        updatePrams.setInt("old_lpn_mp_stat", dsLpnRow.getInt("lpn_mp_stat"));
        bsLogDto.add("bs_mn_lpn").addAll(updatePrams);
        bsService.insertBsLog(bsLogDto);
    }
}
