package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

public class MesPreTranService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * 合并时，参数检查
     */
    private void mergeMoTfParams(DataRow params) {
        checkHelper
                .checkParams(params, new String[]{"forg", "fm", "ms", "tfy"}, 3L);
    }

    /**
     * 合并基础检查mo
     */
    private void mergeMoTfCkBsMo(DataRow params, DataRow row) {
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getString("forg"));
        in.setObject("mo_code", params.getString("fm"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        // is_prochk为n时不允许继续
        if ("n".equals(dataRow.getString("is_prochk"))) {
            String msg = messageHelper.getAsFormat("mes.msg.0220",
                    messageHelper.getColumn("mo_code"), params.getString("fm"));
            throw new BusinessException(msg);
        }
        /* 阶段检查 */
        in.clear();
        in.setObject("model_code", "bs_phase");
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("phase_code", dataRow.getObject("phase_code"));
        in.setLong("check_type", 9L);
        DataRow phaseRow = checkHelper.checkData(in);

        //阶段类型不为1时，抛异常
        if (1 != phaseRow.getInt("phase_type")) {
            // The name is looked up only for the error text.
            String value = columnMapHelper.getColumnValueName("phase_type", phaseRow.getInt("phase_type"));
            String msg = messageHelper.getAsFormat("mes.msg.0221", params
                    .getString("fm"), dataRow.getString("phase_code"), value);
            throw new BusinessException(msg);
        }

        // tm is optional, so bs_mo_tm_hd is only present when tm was given.
        if (params.existsAndNotEmpty("tm")) {
            in.clear();
            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("forg"));
            in.setObject("mo_code", params.getObject("tm"));
            in.setLong("check_type", 1L);
            DataRow dataRow2 = checkHelper.checkData(in);
            row.setObject("bs_mo_tm_hd", dataRow2);
        }
        row.setObject("bs_mo_fm_hd", dataRow);
        row.setObject("bs_phase_fm_hd", phaseRow);
        // Stored under the key mesp_0121, although the parameter is named mesp0121.
        int mesp_0121 = bsPhasePrmService.getInt(params.getString("forg"), dataRow.getString("phase_code"), "mesp0121", true);
        row
                .setObject("mesp_0121", mesp_0121);
    }

    /**
     * 子组件生产工单检查
     */
    private void mergeMoTfTmsTmMnNotTbBk(DataRowImpl tbReSultSub, DataRow row) {
        String mtrlCode = tbReSultSub.getString("mtrl_code");
        DataTable tmMn = (DataTable) row.getObject("tm_mn", DataTable.class);
        DataTable tbBk = (DataTable) row.getObject("tb_bk", DataTable.class);
        AtomicBoolean t1 = new AtomicBoolean(true);
        AtomicBoolean t2 = new AtomicBoolean(false);
        // 第一种情况，tm_mn中没有该物料，不允许合并
        tmMn.forEach(j -> {
            if (j.get("mtrl_code").equals(mtrlCode)) {
                t1.set(false);
            }
        });
        // 第二种情况，属于不被合并的物料，不允许合并
        if (!t1.get()) {
            tbBk.forEach(j -> {
                if (j.get("mtrl_code").equals(mtrlCode)) {
                    t2.set(true);
                }
            });
        }
        if (t1.get() || t2.get()) {
            row.setObject("end", "y");
        }
    }

    /**
     * 收集与tm_mn中物料和主料相同的子组件
     */
    private void mergeMoTfTmsSub(DataRowImpl tbReSultSub, DataRow row) {
        String mtrlCode = tbReSultSub.getString("mtrl_code");
        DataTable tbTm = (DataTable) row.getObject("tb_tm", DataTable.class);
        DataTable tmMn = (DataTable) row.getObject("tm_mn", DataTable.class);
        DataTable temp = new DataTable();
        if (row.notExists("tb_tm_sub")) {
            row.setObject("tb_tm_sub", temp);
        }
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
                    // This return only ends the current row's lambda; the scan continues with the
                    // next tb_tm row.
                    return;
                }
            }
        });
    }

    /**
     * 子组件生产工单检查
     */
    private void mergeMoTfTmsTactics(DataRowImpl tbReSultSub, DataRow row) {
        DataRow bsPhaseFmHd = (DataRow) row.getObject("bs_phase_fm_hd", DataRow.class);
        DataTable tmMn = (DataTable) row.getObject("tm_mn", DataTable.class);
        DataTable fmMn = (DataTable) row.getObject("fm_mn", DataTable.class);
        String orgCode = bsPhaseFmHd.getString("org_code");
        String phaseCode = bsPhaseFmHd.getString("phase_code");
        // bsp0001 is read from the fm phase and decides whether the same-main-code rule applies.
        int bsp001 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);

        AtomicInteger countTm = new AtomicInteger(0);
        AtomicInteger countFm = new AtomicInteger(0);
        String mtrlCode = tbReSultSub.getString("mtrl_code");
        if (tmMn.isNotEmpty()) {
            List<DataRowImpl> tmMtrls =
                    tmMn.stream().filter(b -> mtrlCode.equals(b.getString("mtrl_code")))
                            .collect(Collectors.toList());
            if (!tmMtrls.isEmpty()) {
                // Only the first main_code group with at least 2 rows is counted; a material with
                // no such group leaves the count at 0.
                for (DataRowImpl d : tmMtrls) {
                    String mainCode = d.getString("main_code");
                    List<DataRowImpl> tmMains =
                            tmMn.stream().filter(b -> mainCode.equals(b.getString("main_code")))
                                    .collect(Collectors.toList());
                    // 说明至少有2个以上
                    if (tmMains.size() >= 2) {
                        countTm.set(tmMains.size());
                        break;
                    }
                }
            }
            // bsp0001为0且同一主料下物料数不少于2时，不允许合并
            boolean flags = 0 == bsp001 && countTm.get() >= 2;
            if (flags) {
                row.setObject("end", "y");
                return;
            }
            // 物料标记为not_merge时，不允许合并
            List<DataRowImpl> list1 = tmMn.stream()
                    .filter(b -> (mtrlCode.equals(b.getString("mtrl_code"))
                            && "y".equals(b.getString("not_merge")))).collect(Collectors.toList());
            if (!list1.isEmpty()) {
                row.setObject("end", "y");
                return;
            }
        }
        if (fmMn.isNotEmpty()) {
            List<DataRowImpl> fmMtrls =
                    fmMn.stream().filter(b -> mtrlCode.equals(b.getString("mtrl_code")))
                            .collect(Collectors.toList());
            if (!fmMtrls.isEmpty()) {
                for (DataRowImpl d : fmMtrls) {
                    String mainCode = d.getString("main_code");
                    //挑选同主料代码的物料
                    List<DataRowImpl> fmMains =
                            fmMn.stream().filter(b -> mainCode.equals(b.getString("main_code")))
                                    .collect(Collectors.toList());
                    // 说明至少有2个以上
                    if (fmMains.size() >= 2) {
                        countFm.set(fmMains.size());
                        break;
                    }
                }
            }
            //bsp0001为0且同一主料下物料数不少于2时，不允许合并
            boolean flags = 0 == bsp001 && countFm.get() >= 2;
            if (flags) {
                row.setObject("end", "y");
                return;
            }
            //物料标记为not_merge时，不允许合并
            List<DataRowImpl> list2 = fmMn.stream()
                    .filter(b -> (mtrlCode.equals(b.getString("mtrl_code"))
                            && "y".equals(b.getString("not_merge")))).collect(Collectors.toList());
            if (!list2.isEmpty()) {
                row.setObject("end", "y");
                return;
            }
        }
    }

    /**
     * 获取目标工单的结构信息
     */
    private void mergeMoTfTmsTmMn(DataRow params, DataRow row, DataRowImpl ttm) {
        DataRow bsMoFmHd = (DataRow) row.getObject("bs_mo_fm_hd", DataRow.class);
        String orgCode = params.getString("forg");
        String phaseCode = bsMoFmHd.getString("phase_code");
        int p13 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);

        // The window max spreads not_merge across each main_code, so one y row marks every
        // material sharing that main code; only rows with a positive planned quantity are kept,
        // and group by removes duplicates. The phase parameter comes from the fm order's phase,
        // not from ttm.
        String sql =
                "select a.mtrl_code,a.main_code,a.not_merge\n"
                        + "from (select  a.mtrl_code,a.main_code,max(a.not_merge)\n"
                        + "over(partition by a.main_code) not_merge,a.tn_qty,a.tn_qty_s\n"
                        + "from bs_mn_mtrl a where a.org_code=:org_code and a.mn_code=:ttm ) a\n"
                        + "where case when :p13=0 then a.tn_qty  else a.tn_qty_s end>0\n"
                        + "group by a.mtrl_code,a.main_code,a.not_merge ";

        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("ttm", ttm.getObject("mo_code"));
        in.setObject("p13", p13);

        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("tm_mn", dts);
    }

    /**
     * 获取目标工单的子组件信息
     */
    private void mergeMoTfTmsTbTm(DataRow params, DataRow row,
                                 DataRow ttm) {
        // A null wu_code becomes '-', so positions compare the same way as in tb_result. The g
        // subquery only keeps work units that have progress rows with wp_stat other than 4. The
        // mtrl_spcl filter matches the tb_result query, so both sides cover the same materials.
        String sql =
                "select a.pos_type,a.sub_code,b.mtrl_spcl,a.global_id,"
                        + "a.pl_code,a.wp_code, \n"
                        + "case when g.wu_code is null then cast('-' as varchar(256))  "
                        + "else  cast(g.wu_code as varchar(256))\n"
                        + "end wu_code ,"
                        + "a.dev_code,a.pos_code,a.mtrl_code,a.is_main,a.main_code,b.is_use_sku, "
                        + "case when \n"
                        + "b.is_use_sku='y' then a.sku_code else  null end sku_code ,\n"
                        + "c.mo_code,b.mtrl_name,b.mtrl_desc,b.is_led \n"
                        + "from bs_mo_mtrlloc a   \n"
                        + "inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code  \n"
                        + "inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code  \n"
                        + "left join bs_wp d on a.org_code=d.org_code and a.wp_code=d.wp_code   \n"
                        + "left join bs_dev e on a.org_code=e.org_code and a.dev_code=e.dev_code  \n"
                        + "left join bs_mtrl f on a.org_code=f.org_code and a.main_code=f.mtrl_code \n"
                        + "left join ( select distinct x1.wp_code,x2.wu_code \n"
                        + "from bs_mo_tpwp x1 inner join bs_mo_sched_wp x2 "
                        + "on x1.org_code=x2.org_code and x1.mo_code=x2.mo_code \n"
                        + "where x1.mo_code=:tm and x1.mo_tpwp_id=x2.mo_tpwp_id \n"
                        + "and exists(select 1 from bs_mo_prog_wp x where x.org_code=x1.org_code "
                        + "and x.mo_code=x1.mo_code \n"
                        + "and x1.mo_tpwp_id=x.mo_tpwp_id \n"
                        + "and x2.wu_code=x.wu_code and x.wp_stat<>4)) g on a.wp_code=g.wp_code  \n"
                        + "where a.org_code=:org_code  and c.mo_code=:tm  and b.mtrl_spcl in (1,4,5)   \n"
                        + "order by a.wp_code,g.wu_code,a.main_code,a.dev_code,a.pos_code";

        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("tm", ttm.getObject("mo_code"));

        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("tb_tm", dts);
    }

    /**
     * 获取同组的其他工单编码，按计划时间排序
     */
    private void mergeMoTfTbTms(DataRow params, DataRow row) {
        String sql = "select a.mo_code  \n" + "from bs_mo a  \n"
                + "inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code  \n"
                + "where \n";

        DataRow in = new DataRowImpl();
        // Without tm, 1 = 0 makes the query return no rows while keeping the same SQL shape and
        // binds.
        if (params.notExistsOrIsEmpty("tm")) {
            sql += " 1 = 0 ";
        } else {
            sql += " 1 = 1 ";
        }
        // The fm order itself is excluded; the earliest pbdate comes first.
        sql += " and a.org_code=:org_code and a.mo_stat in (1,2,3,5)  \n"
                + " and a.mo_grp=:mo_grp  and a.mo_code<>:fm  order by b.pbdate";

        // Needs bs_mo_fm_hd from mergeMoTfCkBsMo for mo_grp.
        DataRow bsMoFmHd = (DataRow) row.getObject("bs_mo_fm_hd", DataRow.class);

        in.setObject("mo_grp", bsMoFmHd.getObject("mo_grp"));
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("tb_tms", dts);
    }

    /**
     * 获取不允许合并的物料
     */
    private void mergeMoTfTbBk(DataRow params, DataRow row) {
        // The like pattern matches any nthd_type text that contains a 3 anywhere.
        String sql =
                "select mtrl_code from mes_nthd_mtrl where org_code=:org_code and nthd_type  "
                        + "like '%3%'";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("forg"));

        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("tb_bk", dts);
    }

    /**
     * 获取fm工单的结构信息
     */
    private void mergeMoTfFmMn(DataRow params, DataRow row) {
        DataRow bsMoFmHd = (DataRow) row.getObject("bs_mo_fm_hd", DataRow.class);
        String orgCode = params.getString("forg");
        String phaseCode = bsMoFmHd.getString("phase_code");
        int p13 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);

        // Same rules as the target structure query: not_merge spread per main_code, positive
        // quantity only, duplicates removed.
        String sql =
                "select a.mtrl_code,a.main_code,a.not_merge \n"
                        + "from (select  a.mtrl_code,a.main_code,max(a.not_merge) \n"
                        + "over(partition by a.main_code) not_merge,a.tn_qty,a.tn_qty_s \n"
                        + "from bs_mn_mtrl a where a.org_code=:org_code and a.mn_code=:fm ) a \n"
                        + "where case when :p13=0 then a.tn_qty  else a.tn_qty_s end>0 \n"
                        + "group by a.mtrl_code,a.main_code,a.not_merge ";

        DataRow in = new DataRowImpl();
        in.setObject("fm", params.getObject("fm"));
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("p13", p13);

        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("fm_mn", dts);
    }

    /**
     * 合并时获取合并的信息，过滤
     */
    private void mergeMoTfGetTbResult(DataRow params) {
        // remain_qty is taken from the active load record (ld_stat 1) when lpn_mp_stat is 2.
        // Because that join is a left join, the f columns are null when there is no active load. A
        // null wu_code becomes '-', matching the tb_tm query.
        String sql = "select a.pl_code,f.feeder_code,c.munit,a.mn_out_way,c.mtrl_name,\n"
                + "c.mtrl_desc,a.global_id,a.org_code,\n"
                + "a.mtrl_code,a.lpn_id,a.lpn,a.lpn_mp_stat,a.wp_code,a.sub_code,\n"
                + "case when a.wu_code is null then cast('-' as varchar(256)) else "
                + "cast(a.wu_code as varchar(256)) end wu_code ,\n"
                + "a.dev_code,a.pos_code,a.is_main,a.main_code,c.is_use_sku, \n"
                + "case when c.is_use_sku='y' then b.sku_code else null end sku_code, \n"
                + " 0 tf_m_stat,"
                + "c.mtrl_lev,"
                + "c.mtrl_spcl,"
                + "a.is_rc,"
                + "a.tf_code,  \n"
                + " case when a.lpn_mp_stat=2 then f.remain_qty else a.remain_qty end remain_qty,\n"
                + " a.mn_inc,f.ld_inc,f.used_qty,f.loss_qty,a.check_cause,att.lpnattr_type ";

        sql += "from bs_mn_lpn a \n"
                + "inner join bs_lpn_stock b on a.lpn_id=b.lpn_id and a.org_code=b.org_code \n"
                + "left join bs_mtrl c on a.mtrl_code = c.mtrl_code and a.org_code=c.org_code  \n"
                + "left join mes_mo_mtrl_ld f on a.mn_inc=f.mn_inc and a.org_code=f.org_code and "
                + "f.ld_stat=1\n"
                + " left join bs_lpn_attr att on att.lpn_id = a.lpn_id and "
                + "att.lpnattr_type = 1 \n"
                // lpn_mp_stat = 1或2
                + "where a.mn_code=:fm  and a.lpn_mp_stat in(1,2)"
                + " and a.mtrl_spcl in (1,4,5)"
                + " and a.org_code=:org_code ";

        DataRow in = new DataRowImpl();

        // wp_array filters whenever the key exists, even if empty, while the wu_array, wp_code and
        // wu_code filters need a non-empty value.
        if (params.exists("wp_array")) {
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

        // 添加排序规则
        sql += " order by a.wp_code,a.wu_code,a.main_code,a.dev_code,a.pos_code, "
                + "a.lpn_mp_stat desc,f.ld_inc desc";

        in.setObject("fm", params.getObject("fm"));
        in.setObject("org_code", params.getObject("forg"));

        DataTable dts = masterDaoHelper.select(sql, in);
        if (dts.isNotEmpty()) {
            // The *_t fields are cleared so the target position can be filled in later; tf_m_stat
            // starts at 0 from the query.
            dts.forEach(b -> {
                b.setNull("mn_code_t");
                b.setNull("wp_code_t");
                b.setNull("wu_code_t");
                b.setNull("pl_code_t");
                b.setNull("dev_code_t");
                b.setNull("pos_code_t");
                b.setNull("mp_stat_t");
                b.setNull("main_code_t");
                // fns_mo_flg为空或为n时，不检查数量并清空检查原因
                if (params.notExistsOrIsEmpty("fns_mo_flg") || (params.existsAndNotEmpty("fns_mo_flg") && "n".equals(params.getString("fns_mo_flg")))) {
                    b.setObject("is_check_qty", "n");
                    b.setNull("check_cause");
                }
                // 如果没有是否进行盘点就默认为否
                if (b.notExistsOrIsEmpty("is_check_qty")) {
                    b.setObject("is_check_qty", "n");
                }
                b.setObject("pos_code_final", "n");
            });
        }
        // Stored even when empty, so later steps can always read tb_result.
        params.setObject("tb_result", dts);
    }

    /**
     * 合并后补充tm_mp，并把tm_mp中未出现的主料子组件放入tb_result_db
     */
    private void ngMergeMoTm(DataRow params, DataRow row) {
        ngMergeMoTmGetTmMp(params, row);
        DataTable tbResult = (DataTable) params.getObject("tb_result", DataTable.class);
        DataTable tmMp = (DataTable) row.getObject("tm_mp", DataTable.class);
        DataTable tempRow = new DataTable();
        // New rows go into this copy, so tmMp is not changed while it is scanned for each
        // tf_m_stat 3 row.
        tempRow.addRows(tmMp.getRows());
        // tf_m_stat为3且位置不在tm_mp中的记录，追加到tm_mp
        tbResult.forEach(b -> {
            if (b.getInt("tf_m_stat") == 3) {
                String mtrlCode = b.getString("mtrl_code");
                String wpCode = b.getString("wp_code_t");
                String wuCode = b.getString("wu_code_t");
                String devCode = b.getString("dev_code_t");
                String posCode = b.getString("pos_code_t");
                // The key is a plain concatenation of the target (_t) fields; a null part becomes
                // the text "null" and still compares equal to another null.
                String temp = mtrlCode + wpCode + wuCode + devCode + posCode;
                AtomicBoolean flag = new AtomicBoolean(true);
                tmMp.forEach(j -> {
                    String mtrlCodej = j.getString("mtrl_code");
                    String wpCodej = j.getString("wp_code");
                    String wuCodej = j.getString("wu_code");
                    String devCodej = j.getString("dev_code");
                    String posCodej = j.getString("pos_code");
                    String temp21 = mtrlCodej + wpCodej + wuCodej + devCodej + posCodej;
                    if (temp.equals(temp21)) {
                        flag.set(false);
                    }
                });
                if (flag.get()) {
                    DataRowImpl temp1 = new DataRowImpl();
                    temp1.setObject("mtrl_code", mtrlCode);
                    temp1.setObject("wp_code", wpCode);
                    temp1.setObject("wu_code", wuCode);
                    temp1.setObject("dev_code", devCode);
                    temp1.setObject("pos_code", posCode);
                    tempRow.add(temp1);
                }
            }
        });
        // Replaces tm_mp with the copy that now includes the appended positions.
        row.remove("tm_mp");
        row.setObject("tm_mp", tempRow);
        DataTable tbTm = (DataTable) row.getObject("tb_tm", DataTable.class);
        tbTm.forEach(c -> {
            // Only an explicit n skips the row; a null is_main is treated as a main material.
            if ("n".equals(c.getString("is_main"))) {
                return;
            }
            String mtrlCode = c.getString("mtrl_code");
            String wpCode = c.getString("wp_code");
            String wuCode = c.getString("wu_code");
            String devCode = c.getString("dev_code");
            String posCode = c.getString("pos_code");
            String temp = mtrlCode + wpCode + wuCode + devCode + posCode;
            List<DataRowImpl> rowList = tempRow.stream()
                    .filter(j -> temp.equals(j.getString("mtrl_code") + j.getString("wp_code") + j.getString("wu_code")
                            + j.getString("dev_code") + j.getString("pos_code"))).collect(Collectors.toList());
            if (rowList.size() > 0) {
                return;
            }
            DataTable tbResultDb = null;
            // Created on first use and then reused, so rows from every call stay collected.
            if (params.exists("tb_result_db")) {
                tbResultDb = (DataTable) params.getObject("tb_result_db", DataTable.class);
            } else {
                tbResultDb = new DataTable();
            }
            params.setObject("tb_result_db", tbResultDb);
            tbResultDb.add(c);
        });
    }

}
