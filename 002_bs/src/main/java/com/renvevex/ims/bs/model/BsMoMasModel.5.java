package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/*
* 工单模型
*/
@SuppressWarnings({"Duplicates", "unchecked", "ConstantConditions"})
@DataModel(value = "bs/bsMoMas", supportAtt = true)
public class BsMoMasModel extends MasterDataModel {

    @Autowired
    private BsService bsService;

    @Autowired
    private BsMoService bsMoService;

    // 复合工单：为复合排程下的每个子排程创建工单
    private void isComplexMo(DataRow params) {
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String wplanCode = params.getString("wplan_code");
        int moType = params.getInt("mo_type");
        String prodCode = params.getString("prod_code");

        // 获取排程下的子排程
        DataRow wplanParam = DataRowImpl.create();
        wplanParam.setString("org_code", orgCode);
        wplanParam.setString("wplan_code", wplanCode);
        // Children are the plans whose vm_wplan_code is this plan's code. The plan itself is
        // excluded by wplan_code <> :wplan_code.
        String sonWplanSql = "select org_code, \n" +
                "wplan_code, \n" +
                "erp_mo, \n" +
                "phase_code, \n" +
                "mo_type, \n" +
                "prod_code, \n" +
                "cust_code, \n" +
                "p_qty, \n" +
                "delivery_date, \n" +
                "is_outs, \n" +
                "sup_code, \n" +
                "bom_ver, \n" +
                "prod_sku_code, \n" +
                "prod_lotno, \n" +
                "mtrl_lotno \n" +
                "from bs_wplan where org_code= :org_code and vm_wplan_code= :wplan_code and wplan_code <> :wplan_code";
        DataTable dsWplan = masterDaoHelper.select(sonWplanSql, wplanParam);
        // A complex order needs at least two children. Having none or one is rejected before
        // anything is written.
        if (dsWplan.isEmpty()) {
            // 复合排程下没有子排程
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0540", new Object[]{wplanCode}));
        }
        if (dsWplan.size() == 1) {
            // 复合排程下只有一张子排程
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0541", new Object[]{wplanCode}));
        }

        // 获取子排程的部件料及站点料信息
        String dsMnSql = bsMoService.getWplanMnMtrlSql() + " a \n" +
                "where exists(select 1 from bs_wplan x where a.org_code=x.org_code and a.wplan_code=x.wplan_code and x. org_code=:org_code and x.vm_wplan_code= :wplan_code and x.wplan_code<> :wplan_code) and bom_side=0";
        String dsOptsSql = bsMoService.getWplanMnMtrlOptsSql() + " a \n" +
                "where exists(select 1 from bs_wplan x where a.org_code=x.org_code and a.wplan_code=x.wplan_code and x. org_code= :org_code and x.vm_wplan_code= :wplan_code and x.wplan_code<> :wplan_code)";
        DataTable dsMn = masterDaoHelper.select(dsMnSql, wplanParam);
        DataTable dsOpts = masterDaoHelper.select(dsOptsSql, wplanParam);
        // 子排程循环
        dsWplan.forEach(row -> {
            String wplanCodeRow = row.getString("wplan_code");
            DataTable dsSubMn = new DataTable();
            DataTable dsSubOpts = new DataTable();
            dsSubMn.addRows(dsMn.stream().filter(o -> wplanCodeRow.equals(o.getString("wplan_code"))).collect(Collectors.toList()));
            dsSubOpts.addRows(dsOpts.stream().filter(o -> wplanCodeRow.equals(o.getString("wplan_code"))).collect(Collectors.toList()));
            // Throwing here ends the loop after orders for earlier children have already been
            // inserted. Undoing them is left to the surrounding transaction.
            if (dsSubMn.isEmpty()) {
                // 子排程没有部件料
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0542", new Object[]{wplanCode, wplanCodeRow}));
            }
            // 为子排程创建工单
            DataRow bsMoParam = DataRowImpl.create();
            // The child order code is the plan code plus the phase code, e.g. plan W01 in phase P1
            // gives W01-P1.
            bsMoParam.setString("mo_code", new StringBuilder(row.getString("wplan_code")).append("-").append(row.getString("phase_code")).toString());
            bsMoParam.setString("org_code", row.getString("org_code"));
            bsMoParam.setString("phase_code", row.getString("phase_code"));
            bsMoParam.setString("wplan_code", row.getString("wplan_code"));
            bsMoParam.setString("erp_mo", row.getString("erp_mo"));
            bsMoParam.setInt("mo_type", row.getInt("mo_type"));
            bsMoParam.setString("prod_code", row.getString("prod_code"));
            bsMoParam.setString("cust_code", row.getString("cust_code"));
            bsMoParam.setNumeric("p_qty", row.getNumeric("p_qty"));
            bsMoParam.setDate("delivery_date", row.getDate("delivery_date"));
            // Planned start and end dates come from the complex order's params, not from the child
            // row, so every child gets the same dates.
            bsMoParam.setDate("init_pbdate", params.getDate("init_pbdate"));
            bsMoParam.setDate("init_pedate", params.getDate("init_pedate"));
            bsMoParam.setString("is_outs", row.getString("is_outs"));
            bsMoParam.setString("sup_code", row.getString("sup_code"));
            bsMoParam.setString("bom_ver", row.getString("bom_ver"));
            bsMoParam.setString("prod_sku_code", row.getString("prod_sku_code"));
            bsMoParam.setString("prod_lotno", row.getString("prod_lotno"));
            bsMoParam.setString("mtrl_lotno", row.getString("mtrl_lotno"));
            // Children are inserted with is_cancel "y" and linked back to the complex order
            // through complex_mo_code.
            bsMoParam.setString("is_cancel", "y");
            bsMoParam.setString("is_complex_mo", "n");
            bsMoParam.setString("complex_mo_code", moCode);
            bsMoParam.setString("is_over", "n");
            bsMoParam.setString("is_bonded", "n");
            bsMoParam.setString("is_prochk", "n");
            bsMoParam.setString("is_tf_lock", "n");
            bsMoParam.setString("have_paused", "n");
            bsMoParam.setString("is_mtrlover", "n");
            bsMoParam.setInt("lbcre_type", 10);
            bsMoParam.setNumeric("lb_stdqty", BigDecimal.ZERO);
            bsMoParam.setInt("pspl_fst_type", 0);
            bsMoParam.setInt("cal_res_type", 1);
            bsMoParam.setInt("mo_stat", 1);
            bsMoParam.setInt("fl_rule", 1);
            bsMoParam.setInt("include_pos", 1);
            bsMoParam.setInt("mtrl_mp_stat", 0);
            masterDaoHelper.insertTable("bs_mo", bsMoParam);

            for (int i = 0; i < dsSubMn.size(); i++) {
                DataRow dsSubMnRow = dsSubMn.get(i);
                // Rows are re-keyed to the new child order code so the inserts below attach them
                // to that order.
                dsSubMnRow.setString("mn_code", bsMoParam.getString("mo_code"));
                dsSubMnRow.setInt("mn_src_type", 2);
                dsSubMnRow.setString("not_merge", "n");
                dsSubMnRow.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                dsSubMnRow.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
                dsSubMnRow.setInt("mn_src_type", 2);
            }

            // 按工单类型处理部件料
            if (1 == moType || 2 == moType) {
                DataRow judeParams = DataRowImpl.create();
                judeParams.setString("prod_code", prodCode);
                judeParams.setObject("bs_mn_mtrl", dsSubMn);
                judeParams.setInt("mo_type", moType);

                bsService.judeMoTyeToBsMnMtrl(judeParams);
            }
            masterDaoHelper.insertTable("bs_mn_mtrl", dsSubMn);

            // Station material rows are re-keyed the same way. A child with none still reaches the
            // insert below with an empty table.
            for (int i = 0; i < dsSubOpts.size(); i++) {
                DataRow dsSunOptsRow = dsSubOpts.get(i);
                dsSunOptsRow.setString("mn_code", bsMoParam.getString("mo_code"));
            }
            masterDaoHelper.insertTable("bs_mn_opts", dsSubOpts);
        });

    }

    @ResponseBody
    @RequestMapping(value = "/getMoFstInfo", method = RequestMethod.POST)
    @SuppressWarnings({"unused"})
    public DataRow getMoFstInfo(@RequestBody final Params params) {
        DataRow dataRow = new DataRowImpl();
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");

        String delSql = "delete from bs_mo_fst where org_code = :org_code and mo_code = :mo_code";
        DataRow param = DataRowImpl.create();
        param.setString("org_code", orgCode);
        param.setString("mo_code", moCode);
        masterDaoHelper.update(delSql, param);

        // An aggregate without group by always yields exactly one row. The case expressions turn a
        // null min, which happens when no rows match, into 0.
        String sql = "select \n" +
                "case when min(pspl_fst_pqty) is null then 0 else min(pspl_fst_pqty) end pspl_fst_pqty,\n" +
                "case when min(pspl_fst_rate) is null then 0 else min(pspl_fst_rate) end pspl_fst_rate,\n" +
                "case when min(pspl_fst_times) is null then 0 else min(pspl_fst_times) end pspl_fst_times\n" +
                "from bs_mo_fst where org_code= :org_code and mo_code= :mo_code";
        dataRow = masterDaoHelper.selectOne(sql, param);
        return dataRow;
    }


    /**
     * 校验uci物料主档案
     *
     * @param params
     * @return
     */
    @SuppressWarnings({"unused"})
    private DataRow getMtrlByMtrlCode(DataRow params) {
        DataRow mtrlParams = DataRowImpl.create();
        mtrlParams.setString("model_code", "bs_mtrl");//模型
        mtrlParams.setLong("check_type", 1);//主键校验
        mtrlParams.setString("org_code", params.getString("org_code"));
        mtrlParams.setString("mtrl_code", params.getString("mtrl_code"));
        DataRow result = checkHelper.checkData(mtrlParams);
        return result;
    }

    /**
     * 校验uci客户信息档案
     *
     * @param params
     * @return
     */
    @SuppressWarnings({"unused"})
    private DataRow getCustByCustCode(DataRow params) {
        DataRow custParams = DataRowImpl.create();
        custParams.setString("model_code", "bs_cust");//模型
        custParams.setLong("check_type", 1);//主键校验
        custParams.setString("cust_code", params.getString("cust_code"));
        DataRow result = checkHelper.checkData(custParams);
        return result;
    }

    /**
     * 校验uci供应商信息档案
     *
     * @param params
     * @return
     */
    @SuppressWarnings({"unused"})
    private DataRow getTpInfoByTpCode(DataRow params) {
        DataRow tpParams = DataRowImpl.create();
        tpParams.setString("model_code", "bs_tp");//模型
        tpParams.setLong("check_type", 1);//主键校验
        tpParams.setString("org_code", params.getString("org_code"));
        tpParams.setString("tp_code", params.getString("tp_code"));
        DataRow result = checkHelper.checkData(tpParams);
        return result;
    }

    @ResponseBody
    @RequestMapping(value = "/getMoGroup", method = RequestMethod.POST)
    @SuppressWarnings({"rawtypes", "unchecked"})
    public DataRow getMoGroup(@RequestBody final Params params) {
        checkHelper.checkParams(params, "org_code", 3);
        checkHelper.checkParams(params, "phase_code", 3);
        DataRow result = new DataRowImpl();

        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.mo_grp \n");
        querySql.append("from bs_mo a \n");
        querySql.append("left join bs_mo_sched c on a.org_code=c.org_code and a.mo_code=c.mo_code \n");
        querySql.append("left join bs_pl d on c.org_code=d.org_code and c.pl_code=d.pl_code \n");
        querySql.append("where a.org_code=:org_code \n");
        querySql.append("and a.phase_code=:phase_code \n");
        querySql.append("and a.mo_stat<>4 and a.is_cancel='n' \n");
        querySql.append("and a.is_over='n' \n");
        // Blank and null group names are mapped to '-' and then filtered out, so only named groups
        // are listed. A group actually named '-' is dropped as well.
        querySql.append("and case when a.mo_grp='' or a.mo_grp is null then N'-' else a.mo_grp end<>N'-' \n");
        if (params.existsAndNotEmpty("pl_code")) {
            // Filtering on d.pl_code discards the rows where the left joins found no line. With
            // pl_code given, only orders scheduled on that line remain.
            querySql.append(" and d.pl_code=:pl_code ");
        }
        querySql.append(" group by a.mo_grp order by a.mo_grp desc ");

        DataTable moGroupTable = masterDaoHelper.select(querySql.toString(), params);
        result.setObject("mo_group", moGroupTable);
        return result;
    }

    @SuppressWarnings({"unused"})
    public DataRow addToMoGrps(Params params) {
        return bsService.addToMoGrps(params);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public DataRow getMoGroupDt(Params params) {
        checkHelper.checkParams(params, "org_code", 3);
        checkHelper.checkParams(params, "mo_grp", 3);
        DataRow result = new DataRowImpl();

        // phase_type is set on the caller's params object itself before it is passed to
        // getMoGrpDt.
        params.setInt("phase_type", 1);
        DataRow groupDtResult = bsService.getMoGrpDt(params);
        result.setObject("group_dt", groupDtResult.getObject("group_dt", DataTable.class));

        return result;
    }

    /**
     * 同屏相似度计算
     *
     * @param params
     * @return
     */
    public DataRow calculateSimilarity(Params params) {
        checkHelper.checkParams(params, "org_code", 3);
        return getSimilarity(params);
    }

    @SuppressWarnings({"rawtypes"})
    private DataRow getSimilarity(Params params) {
        DataTable dsMoGrpDt = params.getObject("ds_mo_grp_dt", DataTable.class);
        List<String> moCodeList = new ArrayList<String>();
        int count = 0;
        if (dsMoGrpDt.isEmpty()) {
            // With no input rows the list holds one placeholder so the in (...) clause still
            // binds. count stays 0, which no having count(1) group can equal, so the rate is 0.
            moCodeList.add("''");
        } else {
            moCodeList = (List) dsMoGrpDt.stream().map(o -> o.getString("mo_code")).collect(Collectors.toList());
            // count is the list length, not the number of distinct codes. A mo_code repeated in
            // ds_mo_grp_dt makes it larger than any material's order count, so the rate comes out
            // as 0.
            count = moCodeList.size();
        }
        StringBuilder str = new StringBuilder();
        //工单部件料且用量大于0
        str.append("with tmp_mtrl as \n");
        str.append("(select a.mo_code, b.mtrl_code \n");
        str.append("from bs_mo a \n");
        str.append("inner join bs_mn_mtrl b on a.org_code=b.org_code and a.mo_code=b.mn_code \n");
        str.append("left join bs_phase_prm c on a.org_code=c.org_code and a.phase_code=c.phase_code and c.phase_prm_code='bsp0001' \n");
        str.append("where 1=1 and a.org_code=:org_code and a.mo_code in (:mo_code_list) ");
        //bsp0001=0, 不允许超用材料，用tn_qty, =1可以超用材料，用tn_qty_s
        str.append(" and case when c.phase_prm_value='0' or c.phase_prm_code is null or c.phase_prm_code='' then b.tn_qty else b.tn_qty_s end >0 \n");
        str.append("group by a.mo_code,b.mtrl_code), \n");
        //所有工单共有的部件料
        str.append("tmp_same as ( select mtrl_code from tmp_mtrl group by mtrl_code having count(1)=:count ), \n");
        str.append("tmp_all as ( select mtrl_code from tmp_mtrl group by mtrl_code ) \n");
        // Percentage of the orders' distinct materials that every order uses, rounded to two
        // decimals. Example: 3 orders using 10 distinct materials, 4 of which appear in all three,
        // give 4*100/10 = 40. When there are no materials the result is 0 rather than a division
        // by zero.
        str.append("select round(case when a.all_cn is null or a.all_cn = 0 or b.same_cn is null then 0 else b.same_cn*100/a.all_cn end,2) save_raet \n");
        str.append("from (select count(1) all_cn from tmp_all) a \n");
        str.append("left join (select count(1) same_cn from tmp_same) b on 1=1");

        DataRow queryParam = DataRowImpl.create();
        queryParam.setString("org_code", params.getString("org_code"));
        queryParam.setObject("mo_code_list", moCodeList);
        queryParam.setInt("count", count);
        DataRow groupDt = masterDaoHelper.selectOne(str.toString(), queryParam);
        return groupDt;
    }

    /**
     * 右侧获取工单列表
     *
     * @param params
     * @return
     */
    @SuppressWarnings({"unused", "rawtypes"})
    public DataRow queryMoGrpList(Params params) {
        DataTable bsMoGrpList = params.getObject("bs_mo_grp_list", DataTable.class);
        DataRow result = new DataRowImpl();

        StringBuilder str = new StringBuilder();
        str.append(" select a.org_code,b.pl_code,a.mo_code,a.mo_type,a.phase_code,f.phase_name,e.mtrl_code prod_code,a.p_qty,b.pbdate,b.pedate,a.pt_code,a.mo_stat,a.mo_mp_stat,a.is_bonded,a.fl_rule,a.mtrl_mp_stat,e.mtrl_name prod_name,e.mtrl_desc prod_desc,a.remark,a.mo_grp, a.mo_grp_type\n");
        str.append("from bs_mo a \n");
        str.append("  inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code \n");
        str.append("  left join bs_mtrl e on a.org_code=e.org_code and a.prod_code=e.mtrl_code \n");
        str.append("  inner join bs_phase f on a.org_code=f.org_code and a.phase_code=f.phase_code and f.phase_type='1'\n");
        str.append("where 1=1\n");
        str.append("  and a.org_code=:org_code \n");
        str.append("  and a.mo_stat in ('1','2','5') \n");
        str.append("  and a.is_cancel='n' \n");
        str.append("  and a.is_over='n' \n");
        // An order is offered when it has no group or already belongs to :mo_grp. Orders in any
        // other group are left out.
        str.append("  and case when a.mo_grp='' or a.mo_grp is null or a.mo_grp=:mo_grp then N'-' else a.mo_grp end = N'-' \n ");
        str.append(" and a.mo_type=0\n");
        str.append("  and a.include_pos= 1  \n ");
        str.append("  and a.phase_code=:phase_code\n ");
        str.append("  and a.mo_code not in (:mo_code_list) ");
        if (params.existsAndNotEmpty("pl_code")) {
            str.append(" and b.pl_code=:pl_code ");
        }
        str.append(" order by a.phase_code,b.pl_code,b.pbdate ");

        DataTable moGrpDt = new DataTable();
        List<String> moCodeList = (List) bsMoGrpList.stream().map(o -> o.getString("mo_code")).collect(Collectors.toList());
        // With no codes to exclude, a single blank is bound so the not in (...) clause is still
        // valid SQL.
        if (moCodeList.isEmpty()) {
            params.setString("mo_code_list", " ");
            moGrpDt = masterDaoHelper.select(str.toString(), params);
        } else {
            //分批查询，每批500个工单
            List<List<String>> moCodeListForLoop = BsUtils.splitList(moCodeList, 500);
            for (List<String> moCodeListGroup : moCodeListForLoop) {
                params.setObject("mo_code_list", moCodeListGroup);
                DataTable moGrpDtGroup = masterDaoHelper.select(str.toString(), params);
                moGrpDt.addRows(moGrpDtGroup.getRows());
            }
        }
        for (int i = 0; i < moGrpDt.size(); i++) {
            DataRow groupRow = moGrpDt.get(i);
            // Every returned row gets a fresh global_id on each call, so these ids are not stable
            // between calls.
            groupRow.setString("global_id", uuidHelper.next());
        }
        result.setObject("mo_grp_dt", moGrpDt);
        return result;
    }

    @SuppressWarnings({"unused"})
    public DataRow remFromMoGrps(@RequestBody final Params params) {
        return bsService.remFromMoGrps(params);
    }

    @ResponseBody
    @RequestMapping(value = "/saveMoGrp", method = RequestMethod.POST)
    @MasterTransactional
    @SuppressWarnings({"unused"})
    public DataRow saveMoGrp(@RequestBody final Params params) {
        // phase_type and the fields below are written into the caller's params object before it
        // reaches saveMoGrp.
        params.setInt("phase_type", 1);
        String moGrp = params.getString("mo_grp");
        String moGrpCode = "";
        // "add_group" requests a new group, whose code comes from the numbering rule BS_MO_GRP.
        // For any other mo_grp value, mo_grp_code is passed on as an empty string.
        if ("add_group".equals(moGrp)) {
            DataRow moGrpParams = new DataRowImpl();
            moGrpParams.setString("org_code", params.getString("org_code"));
            moGrpParams.setString("dn_rule_code", "BS_MO_GRP");
            moGrpCode = bsService.createCode(moGrpParams);
        }
        params.setString("mo_grp_code", moGrpCode);
        params.setString("is_smt", "n");
        return bsService.saveMoGrp(params);
    }

    /**
     * 工单取消
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/moCancel", method = RequestMethod.POST)
    @SuppressWarnings({"unused"})
    public DataRow moCancel(@RequestBody final Params params) {
        DataRow dsMo = bsMoCheckCancelOrDel(params);
        DataRow updateMoParam = DataRowImpl.create();
        updateMoParam.setString("is_cancel", "y");
        updateMoParam.setString("cancel_user", requestHelper.getUser().getUserCode());
        updateMoParam.setDate("cancel_date", masterDaoHelper.getServerDateTime());
        if (params.existsAndNotEmpty("cancel_cause")) {
            updateMoParam.setString("cancel_cause", params.getString("cancel_cause"));
        }
        // The old_ values hold the order's prior state for the update, taken from dsMo and the
        // request. old_is_cancel is fixed at "n".
        updateMoParam.setObject("old_is_cancel", "n");
        updateMoParam.setObject("old_cancel_user", dsMo.getObject("cancel_user"));
        updateMoParam.setObject("old_cancel_date", dsMo.getObject("cancel_date"));
        updateMoParam.setObject("old_cancel_cause", dsMo.getObject("cancel_cause"));
        updateMoParam.setObject("old_org_code", params.getObject("org_code"));
        updateMoParam.setObject("old_mo_code", params.getObject("mo_code"));
        updateMoParam.setObject("old_is_over", dsMo.getObject("is_over"));
        updateMoParam.setObject("old_mo_stat", dsMo.getObject("mo_stat"));
        masterDaoHelper.updateTable("bs_mo", updateMoParam);
        //记录事务
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", params.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00011");
        bsLogDto.getBody().setString("doc_code", params.getString("mo_code"));
        bsLogDto.getBody().setInt("doc_src_type", 3);
        // The log row pairs each cancel field's old value with its new one, under event
        // EVT_BS00011.
        DataRow otherRow = bsLogDto.add("bs_mo");
        otherRow.setObject("old_is_cancel", "n");
        otherRow.setObject("is_cancel", "y");
        otherRow.setObject("old_cancel_date", dsMo.getDate("cancel_date"));
        otherRow.setObject("cancel_date", updateMoParam.getDate("cancel_date"));
        otherRow.setObject("old_cancel_user", dsMo.getString("cancel_user"));
        otherRow.setObject("cancel_user", updateMoParam.getString("cancel_user"));
        otherRow.setObject("old_cancel_cause", dsMo.getString("cancel_cause"));
        otherRow.setObject("cancel_cause", params.getString("cancel_cause"));
        bsService.insertBsDocLog(bsLogDto);
        //取消发生的时候,更新工单ID对应批次数据状态,为已取消
        String dsLpnSql = "select org_code, mn_inc, lpn_id, lpn, mtrl_code, lpn_mp_stat \n" +
                "from bs_mn_lpn \n" +
                "where org_code = :org_code \n" +
                "and mn_code = :mo_code \n" +
                "and lpn_mp_stat = 1 ";
        DataTable dsLpn = masterDaoHelper.select(dsLpnSql, params);
        // Only LPNs in state 1 are moved to state 4. Each changed LPN gets its own log entry
        // through insertBsLog.
        for (int i = 0; i < dsLpn.size(); i++) {
            DataRow dsLpnRow = dsLpn.get(i);
            DataRow updateDsLpnParam = DataRowImpl.create();
            updateDsLpnParam.setInt("lpn_mp_stat", 4);
            updateDsLpnParam.setObject("old_lpn_mp_stat", dsLpnRow.getObject("lpn_mp_stat"));
            updateDsLpnParam.setObject("old_mn_inc", dsLpnRow.getObject("mn_inc"));
            masterDaoHelper.updateTable("bs_mn_lpn", updateDsLpnParam);
            this.insertBsLog(dsLpnRow);
        }
        return updateMoParam;
    }

    /**
     * 记录批次取消事务
     *
     * @param dsLpnRow 批次行数据
     */
    private void insertBsLog(DataRow dsLpnRow) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", dsLpnRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00011");
        bsLogDto.getBody().setString("lpn_id", dsLpnRow.getString("lpn_id"));
        bsLogDto.getBody().setString("lpn", dsLpnRow.getString("lpn"));
        bsLogDto.getBody().setString("mtrl_code", dsLpnRow.getString("mtrl_code"));
        DataRow updatePrams = new DataRowImpl();
        updatePrams.setInt("lpn_mp_stat", 4);
        // The old state is copied from the row, which the query in moCancel limits to lpn_mp_stat
        // 1.
        updatePrams.setInt("old_lpn_mp_stat", dsLpnRow.getInt("lpn_mp_stat"));
        bsLogDto.add("bs_mn_lpn").addAll(updatePrams);
        bsService.insertBsLog(bsLogDto);
    }

}
