package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MesPreTranService extends BaseService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * 工单转拨表单物料校验
     *
     * @param params forg(组织)、tm(转拨目的工单编号)、tfy(转拨类型)、tb_result(源工单lpn数据)
     * @param row    中间结果
     */
    private void ngMergeMoTfCkTbTm(DataRow params, DataRow row) {
        // 查询工单转拨回冲单据的物料
        ngMergeMoTfGetTbBk(params, row);
        // 转拨类型1、4不做表单FM物料校验
        if (1 != params.getInt("tfy") && 4 != params.getInt("tfy")) {
            // 获取目的工单Bom信息
            ngMergeMoTfGetTmMn(params, row);
            // 获取目的工单可替代信息
            ngMergeMoTfGetTmMnOpts(params, row);
            //表单物料匹配
            ngMergeMoTfTbTmTbResult(params, row);
        }
    }
    // 获取表单可替代信息
    private void ngMergeMoTfGetTmMnOpts(DataRow params, DataRow row) {
        String orgCode = params.getString("forg");
        // Only substitutes with a positive sku_mn_qty and a non-null SKU are loaded.
        String sql = "select mtrl_code,sku_code,sup_code \n" +
                "from bs_mn_opts \n" +
                "where org_code=:org_code and mn_code=:tm \n" +
                "and sku_mn_qty>0 and sku_code is not null ";
        DataRow in = new DataRowImpl();
        in.setObject("tm", params.getObject("tm"));
        in.setObject("org_code", orgCode);
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("tm_mn_opts", dts);
    }
    //转拨表单物料匹配
    private void ngMergeMoTfTbTmTbResult(DataRow params, DataRow row) {
        DataTable tbResult = (DataTable) params.getObject("tb_result", DataTable.class);
        DataTable alist = new DataTable();
        // alist is put into the row before the loop so addAlist adds to this same table.
        row.setObject("alist", alist);
        tbResult.forEach(tbReSultSub -> {
            //FM的物料是否存在物料基本信息中
            tbResultGetMtrl(tbReSultSub, row);
            //FM的物料等级是否满足表单转拨的校验(bs_mtrl_result_hd)
            tbResultMtrlLev(row);
            // The check methods signal a block only by putting "end" into the shared row. It is
            // removed before skipping this LPN row, so the next row starts unblocked. The return
            // leaves only this lambda call, not the loop.
            if (row.exists("end")) {
                row.remove("end");
                return;
            }

            //FM的物料是否在TM表单物料BOM
            tbResultIsTmMnNotTbBk(tbReSultSub, row);
            if (row.exists("end")) {
                row.remove("end");
                return;
            }
            //转拨战术校验
            tbResultTactics(tbReSultSub, row);
            if (row.exists("end")) {
                row.remove("end");
                return;
            }
            //FM的物料获取TM同物料的数据(tb_tm->tb_tm_sub)
            tbResultTbTmSub(tbReSultSub, row);

            //目的BOM SKU获取
            tbResultSkuTbTmSub(tbReSultSub, params);
            // Dropping tb_tm_sub lets tbResultTbTmSub build a fresh table for the next LPN row. It
            // only creates one when the key is absent, so leaving it would pile up rows from
            // earlier materials.
            row.remove("tb_tm_sub");
        });
    }

    //目的BOM SKU获取
    private void tbResultSkuTbTmSub(DataRowImpl tbReSultSub, DataRow params) {
        // The shared intermediate row is read from the "row" entry of params, not passed in. It
        // must be the same DataRow the loop fills with tb_tm_sub and alist, or the lookups below
        // read other tables.
        DataRow row = (DataRow) params.getObject("row", DataRow.class);
        String isUseSku = tbReSultSub.getString("is_use_sku");
        if ("y".equals(isUseSku)) {
            preTfGetTmSkuMtrlLoc(tbReSultSub, params);
            DataTable tbTmSub = (DataTable) row.getObject("tb_tm_sub", DataTable.class);
            // For SKU materials, a single candidate left after preTfGetTmSkuMtrlLoc is used at
            // once. Otherwise it falls through to position matching.
            if (tbTmSub.size() == 1) {
                addAlist(tbReSultSub, tbTmSub.get(0), row);
                return;
            }
        }
        DataTable tbTmSub = (DataTable) row.getObject("tb_tm_sub", DataTable.class);
        for (int i = 0; i < tbTmSub.size(); i++) {
            //fm lpn信息
            String fmTemp0 = tbReSultSub.getString("mtrl_code");
            String fmTemp1 = tbReSultSub.getString("wp_code");
            String fmTemp2 = tbReSultSub.getString("wu_code");
            String fmTemp3 = tbReSultSub.getString("dev_code");
            String fmTemp4 = tbReSultSub.getString("pos_code");

            //tm bom信息
            String tmTemp0 = tbTmSub.get(i).getString("mtrl_code");
            String tmTemp1 = tbTmSub.get(i).getString("wp_code");
            String tmTemp2 = tbTmSub.get(i).getString("wu_code");
            String tmTemp3 = tbTmSub.get(i).getString("dev_code");
            String tmTemp4 = tbTmSub.get(i).getString("pos_code");
            String tmTemp5 = tbTmSub.get(i).getString("main_code");
            // Null fields concatenate as the text "null", so two nulls compare equal. Both queries
            // turn a null wu_code into "-", which keeps that column comparable.
            String tempCompare1 = fmTemp1 + fmTemp2 + fmTemp3 + fmTemp4;
            String tempCompare2 = tmTemp1 + tmTemp2 + tmTemp3 + tmTemp4;
            if (tempCompare1.equals(tempCompare2)) {
                DataTable alist = (DataTable) row.getObject("alist", DataTable.class);
                AtomicBoolean flagAlist = new AtomicBoolean(true);
                // The key is widened with material and main code so it has the same shape as the
                // alist keys built below.
                tempCompare2 = tmTemp0 + tempCompare2 + tmTemp5;
                if (alist.isNotEmpty()) {
                    for (int k = 0; k < alist.getRows().size(); k++) {
                        String tempAlist0 = alist.get(k).getString("mtrl_code");
                        String tempAlist1 = alist.get(k).getString("wp_code");
                        String tempAlist2 = alist.get(k).getString("wu_code");
                        String tempAlist3 = alist.get(k).getString("dev_code");
                        String tempAlist4 = alist.get(k).getString("pos_code");
                        String tempAlist5 = alist.get(k).getString("main_code");
                        String temp2 = tempAlist0 + tempAlist1 + tempAlist2 + tempAlist3 + tempAlist4 + tempAlist5;
                        if (tempCompare2.equals(temp2)) {
                            flagAlist.set(false);
                        }
                    }
                }
                int lpnMpStat = tbReSultSub.getInt("lpn_mp_stat");
                // A target position already in alist is normally skipped. A source LPN with
                // lpn_mp_stat 2 may still take it.
                if (flagAlist.get() || 2 == lpnMpStat) {
                    addAlist(tbReSultSub, tbTmSub.get(i), row);
                    return;
                }
            }
        }
        // Fallback pass. Take the first target row whose key is not in alist yet. When every row
        // is taken, the last one is reused. For three rows all taken, i == 2 is chosen. With an
        // empty tb_tm_sub nothing is assigned, and the *_t fields stay null.
        for (int i = 0; i < tbTmSub.size(); i++) {
            String tmTemp0 = tbTmSub.get(i).getString("mtrl_code");
            String tmTemp1 = tbTmSub.get(i).getString("wp_code");
            String tmTemp2 = tbTmSub.get(i).getString("wu_code");
            String tmTemp3 = tbTmSub.get(i).getString("dev_code");
            String tmTemp4 = tbTmSub.get(i).getString("pos_code");
            String tmTemp5 = tbTmSub.get(i).getString("main_code");
            DataTable alist = (DataTable) row.getObject("alist", DataTable.class);
            AtomicBoolean flagAlist = new AtomicBoolean(true);
            String tempAlist1 = tmTemp0 + tmTemp1 + tmTemp2 + tmTemp3 + tmTemp4 + tmTemp5;
            alist.forEach(k -> {
                String k0 = k.getString("mtrl_code");
                String k1 = k.getString("wp_code");
                String k2 = k.getString("wu_code");
                String k3 = k.getString("dev_code");
                String k4 = k.getString("pos_code");
                String k5 = k.getString("main_code");
                String temp2 = k0 + k1 + k2 + k3 + k4 + k5;
                if (tempAlist1.equals(temp2)) {
                    flagAlist.set(false);
                }
            });
            if (flagAlist.get() || tbTmSub.size() - 1 == i) {
                addAlist(tbReSultSub, tbTmSub.get(i), row);
                return;
            }
        }
    }

    //回写目的位置信息并加入alist
    private void addAlist(DataRow tbReSultSub, DataRow data, DataRow row) {
        //判断关键工序&关键设备&关键位置
        if(StringUtils.equals(data.getString("pos_code"),tbReSultSub.getString("pos_code"))){
            tbReSultSub.setObject("pos_code_final", "y");
        }
        // The target work order code is the mo_code of the matched target row.
        tbReSultSub.setObject("mn_code_t",data.getObject("mo_code"));
        tbReSultSub.setObject("wp_code_t",data.getObject("wp_code"));
        tbReSultSub.setObject("wu_code_t",data.getObject("wu_code"));
        tbReSultSub.setObject("pl_code_t",data.getObject("pl_code"));
        tbReSultSub.setObject("dev_code_t",data.getObject("dev_code"));
        tbReSultSub.setObject("pos_code_t",data.getObject("pos_code"));
        tbReSultSub.setObject("main_code_t",data.getObject("main_code"));
        // The full position match is tested only when all ten fields are present. When it holds,
        // pos_code_final becomes "y"; it starts as "n" in ngMergeMoTfGetTbResult.
        String[] fleds = new String[]{"wp_code_t","wp_code","wu_code_t","wu_code","dev_code_t","dev_code","pos_code_t","pos_code","pl_code_t","pl_code"};
        if (isExistss(tbReSultSub, fleds)) {
            if(StringUtils.equals(tbReSultSub.getString("wp_code_t"), tbReSultSub.getString("wp_code")) &&
                    StringUtils.equals(tbReSultSub.getString("wu_code_t"), tbReSultSub.getString("wu_code")) &&
                    StringUtils.equals(tbReSultSub.getString("dev_code_t"), tbReSultSub.getString("dev_code")) &&
                    StringUtils.equals(tbReSultSub.getString("pos_code_t"), tbReSultSub.getString("pos_code")) &&
                    StringUtils.equals(tbReSultSub.getString("pl_code_t"), tbReSultSub.getString("pl_code"))){
                tbReSultSub.setObject("pos_code_final", "y");
            }
        }
        DataTable alist = null;
        if (row.notExists("alist")) {
            alist = new DataTable();
        } else {
            alist = (DataTable) row.getObject("alist", DataTable.class);
        }
        // An empty list gets data here. The duplicate check below then finds it and adds no second
        // copy.
        if (alist.isEmpty()) {
            alist.add((DataRowImpl) data);
        }
        // alist holds each mtrl+wp+wu+dev+pos+main key at most once.
        AtomicBoolean flag = new AtomicBoolean(true);
        String m0 = data.getString("mtrl_code");
        String m1 = data.getString("wp_code");
        String m2 = data.getString("wu_code");
        String m3 = data.getString("dev_code");
        String m4 = data.getString("pos_code");
        String m5 = data.getString("main_code");
        String temp1 = m0 + m1 + m2 + m3 + m4 + m5;
        alist.forEach(k -> {
            String k0 = k.getString("mtrl_code");
            String k1 = k.getString("wp_code");
            String k2 = k.getString("wu_code");
            String k3 = k.getString("dev_code");
            String k4 = k.getString("pos_code");
            String k5 = k.getString("main_code");
            String temp2 = k0 + k1 + k2 + k3 + k4 + k5;
            if (temp1.equals(temp2)) {
                flag.set(false);
            }
        });
        if (flag.get()) {
            alist.add((DataRowImpl) data);
        }
    }

    /**
     * Returns true only when every listed field exists. An empty array gives true.
     */
    private boolean isExistss(DataRow tbReSultSub, String[] fleds) {
        boolean flag = true;
        for (String fled : fleds) {
            if (tbReSultSub.notExists(fled)) {
                flag = false;
            }
        }
        return flag;
    }

    //FM的物料获取TM同物料的数据(tb_tm->tb_tm_sub)
    private void tbResultTbTmSub(DataRowImpl tbReSultSub, DataRow row) {
        String mtrlCode = tbReSultSub.getString("mtrl_code");
        DataTable tbTm = (DataTable) row.getObject("tb_tm", DataTable.class);
        DataTable tmMn = (DataTable) row.getObject("tm_mn", DataTable.class);
        DataTable temp = new DataTable();
        if (row.notExists("tb_tm_sub")) {
            row.setObject("tb_tm_sub", temp);
        }
        // A target row of the same material is kept only when tm_mn has a row with the same
        // material and main code. With an empty tm_mn nothing is kept, and tb_tm_sub stays empty.
        tbTm.forEach(b -> {
            if (mtrlCode.equals(b.getString("mtrl_code"))) {
                String mainCode1 = b.getString("main_code");
                String temp1 = mtrlCode + mainCode1;
                if (tmMn.isNotEmpty()) {
                    Map<String, Boolean> m = new HashMap<>();
                    m.put(temp1, Boolean.TRUE);
                    boolean f = false;
                    for (DataRowImpl k : tmMn.getRows()) {
                        String temp2 = k.getString("mtrl_code") + k.getString("main_code");
                        if (m.containsKey(temp2)) {
                            f = true;
                            break;
                        }
                    }
                    if (f) {
                        ((DataTable) row.getObject("tb_tm_sub", DataTable.class)).add(b);
                    }
                }
            }
        });
    }

    //转拨战术校验
    private void tbResultTactics(DataRowImpl tbReSultSub, DataRow row) {
        String mtrlCode = tbReSultSub.getString("mtrl_code");
        DataRow bsMoFmHd = (DataRow) row.getObject("bs_mo_fm_hd", DataRow.class);
        DataTable tmMn = (DataTable) row.getObject("tm_mn", DataTable.class);
        AtomicInteger count = new AtomicInteger(0);
        //获取阶段参数bsp0001、mesp0033
        String orgCode = tbReSultSub.getString("org_code");
        String phaseCode = bsMoFmHd.getString("phase_code");
        int bsp001 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
        int bsp033 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0033", true);
        if (tmMn.isNotEmpty()) {
            //1.同物料数量
            List<DataRowImpl> tmMtrls = tmMn.stream().filter(k -> mtrlCode.equals(k.getString("mtrl_code"))).collect(Collectors.toList());
            // A material missing from the target BOM is not blocked here. tbResultIsTmMnNotTbBk
            // has already ended such rows.
            if (tmMtrls.isEmpty()) {
                return;
            }
            //2.同主件数量
            for (DataRowImpl d : tmMtrls) {
                String mainCode = d.getString("main_code");
                List<DataRowImpl> tmMains = tmMn.stream()
                        .filter(b -> mainCode.equals(b.getString("main_code")))
                        .collect(Collectors.toList());
                // count keeps the size of the last main-code group with two or more BOM rows. For
                // example, rows (M1,P) and (M2,P) give 2. Groups of one row leave it at 0.
                if (tmMains.size() >= 2) {
                    count.set(tmMains.size());
                }
            }
            //3.根据参数转拨战术判定是否阻断
            if (0 == bsp001 && bsp033 == 1 && count.get() >= 2) {
                row.setObject("end", "y");
                return;
            }
        }
    }

    //FM的物料是否在TM表单物料BOM
    private void tbResultIsTmMnNotTbBk(DataRowImpl tbReSultSub, DataRow row) {
        String mtrlCode = tbReSultSub.getString("mtrl_code");
        DataTable tmMn = (DataTable) row.getObject("tm_mn", DataTable.class);
        DataTable tbBk = (DataTable) row.getObject("tb_bk", DataTable.class);
        AtomicBoolean t1 = new AtomicBoolean(true);
        AtomicBoolean t2 = new AtomicBoolean(false);

        tmMn.forEach(j -> {
            if (j.get("mtrl_code").equals(mtrlCode)) {
                t1.set(false);
            }
        });
        if (!t1.get()) {
            tbBk.forEach(j -> {
                if (j.get("mtrl_code").equals(mtrlCode)) {
                    t2.set(true);
                }
            });
        }
        // The row is blocked when the material is absent from the target BOM, or when it is
        // present but also listed in tb_bk. An empty tm_mn blocks every row.
        if (t1.get() || t2.get()) {
            row.setObject("end", "y");
        }
    }

    //FM的物料等级是否满足表单转拨的校验(bs_mtrl_result_hd)
    private void tbResultMtrlLev(DataRow row) {
        DataRow bsMtrlResultHd = (DataRow) row.getObject("bs_mtrl_result_hd", DataRow.class);
        DataRow cr = (DataRow) row.getObject("cr", DataRow.class);
        int mtrlLev = bsMtrlResultHd.getInt("mtrl_lev");
        String temp = null;
        // Level 1 reads wmsp0007, level 2 reads wmsp0008, and any other level reads wmsp0009.
        if (1 == mtrlLev) {
            temp = "wmsp0007";
        } else if (2 == mtrlLev) {
            temp = "wmsp0008";
        } else {
            temp = "wmsp0009";
        }
        // A missing or empty parameter blocks the row, as does a value for which
        // BsUtils.includeElement does not report 1.
        if (cr.notExistsOrIsEmpty(temp)) {
            row.setObject("end", "y");
            return;
        }
        String value = cr.getString(temp);
        if (!BsUtils.includeElement(value, 1)) {
            row.setObject("end", "y");
        }
    }

    //FM的物料是否存在物料基本信息中
    private void tbResultGetMtrl(DataRowImpl tbReSultSub, DataRow row) {
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mtrl");
        in.setObject("org_code", tbReSultSub.getObject("org_code"));
        in.setObject("mtrl_code", tbReSultSub.getObject("mtrl_code"));
        in.setLong("check_type", 9);
        // The check result is stored as bs_mtrl_result_hd, which tbResultMtrlLev reads next. The
        // two calls must stay in this order.
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("bs_mtrl_result_hd", dataRow);
    }

    /**
     * 查询工单转拨回冲单据的物料数据
     *
     * @param params 入参
     * @param row    返回参数
     */
    private void ngMergeMoTfGetTbBk(DataRow params, DataRow row) {
        // LIKE '%3%' matches any nthd_type containing the character 3, such as "3" or "13".
        String sql = "select mtrl_code from mes_nthd_mtrl where org_code=:org_code and nthd_type  like '%3%'";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("forg"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("tb_bk", dts);
    }

    // 查询工单转拨的目标工单BOM
    private void ngMergeMoTfGetTmMn(DataRow params, DataRow row) {
        DataRow bsMoFmHd = (DataRow) row.getObject("bs_mo_fm_hd", DataRow.class);
        String orgCode = params.getString("forg");
        String phaseCode = bsMoFmHd.getString("phase_code");
        int p13 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
        // When bsp0001 is 0, tn_qty decides the quantity, otherwise tn_qty_s. Only positive
        // quantities count, and the grouping leaves one row per material and main code pair.
        String sql = "select  a.mtrl_code,a.main_code  \n" +
                "from bs_mn_mtrl a where" +
                "  a.mn_code=:tm and \n" +
                "case when :p13='0' then  a.tn_qty " +
                " else a.tn_qty_s end>0 group by a.mtrl_code,a.main_code";
        DataRow in = new DataRowImpl();
        in.setObject("tm", params.getObject("tm"));
        in.setObject("p13", p13);
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("tm_mn", dts);
    }

    //查询工单转拨的目标工单所有工单,工序信息
    private void ngMergeMoTfGetTbTm(DataRow params, DataRow row) {

        // Without a target work order nothing is queried, and tb_tm stays unset.
        if (params.notExistsOrIsEmpty("tm")) {
            return;
        }
        // The ordering by wp, wu, main, dev and pos sets which target row counts as "first" in
        // tbResultSkuTbTmSub.
        String sql = "select a.pos_type,a.sub_code,b.mtrl_spcl,a.global_id,a.pl_code," +
                "a.wp_code, \n" +
                "case when g.wu_code is null then cast('-' as varchar(256)) " +
                " else  cast(g.wu_code as varchar(256))\n" +
                "end wu_code ," +
                "a.dev_code,a.pos_code,a.mtrl_code," +
                "a.is_main,a.main_code,b.is_use_sku, case when \n" +
                "b.is_use_sku='y' then a.sku_code else  null end sku_code ,\n" +
                "c.mo_code,b.mtrl_name,b.mtrl_desc,b.is_led \n" +
                "from bs_mo_mtrlloc a   \n" +
                "inner join bs_mtrl b on a.org_code=" +
                "b.org_code and a.mtrl_code=b.mtrl_code  \n" +
                "inner join bs_mo c on a.org_code=" +
                "c.org_code and a.mo_code=c.mo_code  \n" +
                "left join bs_wp d on a.org_code=" +
                "d.org_code and a.wp_code=d.wp_code   \n" +
                "left join bs_dev e on a.org_code=" +
                "e.org_code and a.dev_code=e.dev_code  \n" +
                "left join bs_mtrl f on a.org_code=" +
                "f.org_code and a.main_code=f.mtrl_code \n" +
                "left join ( select distinct x1.wp_code," +
                "x2.wu_code \n" +
                "from bs_mo_tpwp x1 " +
                "inner join bs_mo_sched_wp x2 on x1.org_code=" +
                "x2.org_code and x1.mo_code=x2.mo_code \n" +
                "where x1.mo_code=:tm and x1.mo_tpwp_id=" +
                "x2.mo_tpwp_id \n" +
                "and exists(" +
                "select 1 from bs_mo_prog_wp x where x.org_code=" +
                "x1.org_code and x.mo_code=x1.mo_code \n" +
                "and x1.mo_tpwp_id=x.mo_tpwp_id \n" +
                "and x2.wu_code=x.wu_code and x.wp_stat<>4)) g on a.wp_code=" +
                "g.wp_code  \n" +
                "where a.org_code=:org_code  and " +
                "c.mo_code=:tm  and b.mtrl_spcl in (1,4,5)   \n" +
                "order by a.wp_code,g.wu_code,a." +
                "main_code,a.dev_code,a.pos_code";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("tm", params.getObject("tm"));
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("tb_tm", dts);
    }

    //查询工单转拨的原工单lpn数据
    private void ngMergeMoTfGetTbResult(DataRow params) {

        String sql = "select " +
                "a.pl_code,f.feeder_code,a.pos_type,c.munit,a.sub_code,a.mn_out_way,c.mtrl_name,\n" +
                "c.mtrl_desc,a.global_id,a.org_code,a.mtrl_code,\n" +
                "a.lpn_id,a.lpn,a.lpn_mp_stat,a.wp_code,case when a.wu_code is null \n" +
                "then cast('-' as varchar(256))  else cast(a.wu_code as varchar(256)) end wu_code ,\n" +
                "a.dev_code,a.pos_code,a.is_main,a.main_code," +
                "c.is_use_sku, \n" +
                "case when c.is_use_sku='y' then b.sku_code " +
                "else null end sku_code, 0 tf_m_stat,c.mtrl_lev,c.mtrl_spcl,\n" +
                "a.is_rc,a.tf_code," +
                "case when a.lpn_mp_stat=2 then f.remain_qty else a.remain_qty end remain_qty,\n" +
                "a.is_check_qty,a.mn_inc,f.ld_inc,f.used_qty,f.loss_qty,a.check_cause,att.lpnattr_type ";
        sql += " from bs_mn_lpn a inner join bs_lpn_stock b on a.lpn_id=b.lpn_id and a.org_code=b.org_code \n"
                + "left join bs_mtrl c on a.mtrl_code = c.mtrl_code and a.org_code=c.org_code " +
                " left join mes_mo_mtrl_ld f on a.mn_inc=f.mn_inc and a.org_code=f.org_code and f.ld_stat=1 "
                + " left join bs_lpn_attr att on att.lpn_id = a.lpn_id and att.lpnattr_type = 1 \n"
                + "where a.mn_code=:mo_code and a.lpn_mp_stat in(1,2) and a.mtrl_spcl in (1,4,5)  and a.org_code=:org_code ";
        DataRow in = new DataRowImpl();
        in.setObject("mo_code", params.getObject("fm"));
        in.setObject("org_code", params.getObject("forg"));
        // The filters are ANDed, so a list and a single code on the same column must both match.
        if (params.existsAndNotEmpty("wp_array")) {
            sql += " and a.wp_code in (:wp_array) ";
            in.setObject("wp_array", params.getObject("wp_array"));
        }
        if (params.existsAndNotEmpty("wu_array")) {
            sql += " and a.wu_code in(:wu_array) ";
            in.setObject("wu_array", params.getObject("wu_array"));
        }
        if (params.existsAndNotEmpty("wp_code")) {
            sql += " and a.wp_code = :wp_code ";
            in.setObject("wp_code", params.getObject("wp_code"));
        }
        if (params.existsAndNotEmpty("wu_code")) {
            sql += " and a.wu_code =:wu_code ";
            in.setObject("wu_code", params.getObject("wu_code"));
        }
        // Within one position, lpn_mp_stat 2 rows and the newest load record come first. Target
        // positions are handed out first come, first served, so this order decides which LPN gets
        // a free slot.
        sql += " order by a.wp_code,a.wu_code,a.main_code,a.dev_code,a.pos_code, a.lpn_mp_stat desc, f.ld_inc  desc";
        DataTable dts = masterDaoHelper.select(sql, in);
        if (dts.isNotEmpty()) {
            dts.forEach(b -> {
                // The target fields start null and are filled only by addAlist.
                b.setNull("mn_code_t");
                b.setNull("wp_code_t");
                b.setNull("wu_code_t");
                b.setNull("pl_code_t");
                b.setNull("dev_code_t");
                b.setNull("pos_code_t");
                b.setNull("mp_stat_t");
                b.setNull("main_code_t");
                // && binds tighter than ||. Quantity checking is therefore turned off when
                // fns_mo_flg is missing, empty or "n".
                if (params.notExistsOrIsEmpty("fns_mo_flg") ||
                        params.existsAndNotEmpty("fns_mo_flg")
                                && "n".equals(params.getString("fns_mo_flg"))) {
                    b.setObject("is_check_qty", "n");
                    b.setObject("check_cause", "");
                }
                if (b.notExistsOrIsEmpty("is_check_qty")) {
                    b.setObject("is_check_qty", "n");
                }
                b.setObject("pos_code_final", "n");
            });
        }
        // The LPN rows go into params as tb_result, where ngMergeMoTfTbTmTbResult reads them.
        params.setObject("tb_result", dts);
    }
}
