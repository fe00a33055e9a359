package com.renvevex.ims.common.service.mas.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Gathers the source and target work order data used before a merge. Each step stores its result
 * in ds or params under a fixed key, and the checks set "end" to "y" to stop the merge.
 */
public class MasPreTranService extends BaseService {

    // Column Map Helper.
    @Autowired
    private ColumnMapHelper columnMapHelper;

    // 阶段控制参数服务
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * [方法说明]----------工单合并:阶段控制参数BSP0001=0时,
     * 同一主料下物料数不少于2个或物料标记为不合并则跳出<br>
     * [参数说明]----------<br>
     * [返回数据]----------
     */
    private void mergeMoTfTmsTactics (DataRowImpl tbReSultSub, DataRow ds) {

        // 源阶段头.
        DataRow bsPhaseFmHd = (DataRow)ds.getObject("bs_phase_fm_hd", DataRow.class);
        // 目标备份工单任务物料
        DataTable tmMn = (DataTable)ds.getObject("tm_mn",DataTable.class);
        // 源备份工单任务物料
        DataTable fmMn = (DataTable)ds.getObject("fm_mn",DataTable.class);

        // 机构
        String orgCode = bsPhaseFmHd.getString("org_code");
        String phaseCode = bsPhaseFmHd.getString("phase_code");
        // 阶段控制参数BSP0001
        int bsp001 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001",true);
        // 计数器
        AtomicInteger countTm = new AtomicInteger(0);
        AtomicInteger countFm = new AtomicInteger(0);
        // 源工单备料物料编码.
        String mtrlCode = tbReSultSub.getString("mtrl_code");
        // An empty target table skips all target checks. The source checks below run only when no
        // target check has already set "end".
        if (tmMn.isNotEmpty()) {
            // 1、目标工单中同一主料下的物料计数
            List<DataRowImpl> tmMtrls = (List<DataRowImpl>)tmMn.stream()
                .filter(b -> mtrlCode.equals(b.getString("mtrl_code")))
                .collect(Collectors.toList());
            // Takes the first row of this material whose main_code group has at least two rows,
            // and records that group's size. Example: rows (A,M1), (B,M1), (A,M2) for material A
            // give countTm = 2 from group M1.
            if(!tmMtrls.isEmpty()) {
                for (DataRowImpl d : tmMtrls) {
                    String mainCode = d.getString("main_code");
                    // 获取相同主料
                    List<DataRowImpl> tmMains = (List<DataRowImpl>)tmMn.stream()
                        .filter(b -> mainCode.equals(b.getString("main_code")))
                        .collect(Collectors.toList());
                    if (tmMains.size() < 2) {
                        continue;
                    }
                    countTm.set(tmMains.size());
                    break;
                }
            }

            // 若目标工单物料子件计数大于1，则不允许合并操作
            boolean flags = (0 == bsp001 && countTm.get() >= 2);
            if (flags) {
                ds.setObject("end","y");
                return;
            }

            // 物料标记为不合并则跳出
            List<DataRowImpl> list1 = (List<DataRowImpl>)tmMn.stream()
                .filter(b -> mtrlCode.equals(b.getString("mtrl_code"))
                    && "y".equals(b.getString("not_merge")))
                .collect(Collectors.toList());

            // not_merge is already spread across each main code by the query in mergeMoTfTmsTmMn,
            // so this also stops when a sibling material is flagged.
            if (!list1.isEmpty()) {
                ds.setObject("end","y");
                return;
            }

        }

        if (fmMn.isNotEmpty()) {
            // 2、源工单中同一主料下的物料计数
            List<DataRowImpl> fmMtrls = (List<DataRowImpl>)fmMn.stream()
                .filter(b -> mtrlCode.equals(b.getString("mtrl_code")))
                .collect(Collectors.toList());
            if(!fmMtrls.isEmpty()) {
                for (DataRowImpl d : fmMtrls) {
                    String mainCode = d.getString("main_code");
                    // 获取相同主料
                    List<DataRowImpl> fmMains = (List<DataRowImpl>)fmMn.stream()
                        .filter(b -> mainCode.equals(b.getString("main_code")))
                        .collect(Collectors.toList());
                    if (fmMains.size() < 2) {
                        continue;
                    }
                    countFm.set(fmMains.size());
                    break;
                }
            }

            // 若源工单物料子件计数大于1，则不允许合并操作
            boolean flags = (0 == bsp001 && countFm.get() >= 2);
            if (flags) {
                ds.setObject("end","y");
                return;
            }

            // 物料标记为不合并则跳出
            List<DataRowImpl> list2 = (List<DataRowImpl>)fmMn.stream()
                .filter(b -> mtrlCode.equals(b.getString("mtrl_code"))
                    && "y".equals(b.getString("not_merge")))
                .collect(Collectors.toList());

            // This is the last check, so it falls out of the method without a return.
            if (!list2.isEmpty()) {
                ds.setObject("end","y");
            }

        }
    }

    /**
     * [方法说明]----------目标工单未包含此物料,或此物料为不合并主料时跳出<br>
     * [参数说明]----------<br>
     * [返回数据]----------
     */
    private void mergeMoTfTmsTmMnNotTbBk (DataRowImpl tbReSultSub, DataRow ds) {
        String mtrlCode = tbReSultSub.getString("mtrl_code");

        // 目标备份工单任务物料
        DataTable tmMn = (DataTable)ds.getObject("tm_mn",DataTable.class);
        // mes_nthd_mtrl不合并主料信息
        DataTable tbBk = (DataTable)ds.getObject("tb_bk",DataTable.class);

        // 1、目标工单未包含此物料
        AtomicBoolean t1 = new AtomicBoolean(true);
        // 2、不合并主料
        AtomicBoolean t2 = new AtomicBoolean(false);

        // The flags are AtomicBoolean because a lambda cannot assign a local variable. An empty
        // tm_mn leaves t1 true, so "end" is set.
        tmMn.forEach(j -> {
            if (j.get("mtrl_code").equals(mtrlCode)) {
                t1.set(false);
            }
        });

        // tb_bk is consulted only when the target already has the material. A material the target
        // lacks ends the merge whatever tb_bk holds.
        if (!t1.get()) {// 目标工单已有此物料时,判断此物料是否为不合并主原料
            tbBk.forEach(j -> {
                if (j.get("mtrl_code").equals(mtrlCode)) {
                    t2.set(true);
                }
            });
        }

        if (t1.get() || t2.get()) {
            ds.setObject("end","y");
        }
    }

    /**
     * [方法说明]----------目标工单任务下物料<br>
     * [参数说明]----------<br>
     * [返回数据]----------
     */
    private void mergeMoTfTmsTmMn (DataRow params, DataRow ds, DataRowImpl ttm) {

        // 源备份工单头
        DataRow bsMoFmHd = (DataRow)ds.getObject("bs_mo_fm_hd", DataRow.class);

        // The org comes from params "forg", but the phase, and so BSP0001, comes from the source
        // work order header even though this reads the target's materials.
        String orgCode = params.getString("forg");
        String phaseCode = bsMoFmHd.getString("phase_code");
        // 阶段控制参数BSP0001
        int p13 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001",true);

        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select a.mtrl_code,a.main_code,a.not_merge\n");
        // The window max is taken over every row of the same main_code before the outer quantity
        // filter runs. So one row marked 'y' under a main code marks all its materials 'y', even
        // if that row is later filtered out. max picks 'y' over 'n'.
        sqlSb.append("from (select  a.mtrl_code,a.main_code,max(a.not_merge)\n");
        sqlSb.append("over(partition by a.main_code) not_merge,a.tn_qty,a.tn_qty_s\n");
        sqlSb.append("from bs_mn_mtrl a where a.org_code=:org_code and a.mn_code=:ttm ) a\n");
        // With BSP0001 = 0 only rows with tn_qty > 0 are kept; any other value tests tn_qty_s
        // instead. The group by then leaves one row per material, main code and merge flag.
        sqlSb.append("where case when :p13=0 then a.tn_qty  else a.tn_qty_s end>0\n");
        sqlSb.append("group by a.mtrl_code,a.main_code,a.not_merge ");

        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        // The target order's mo_code is used as its mn_code.
        in.setObject("ttm", ttm.getObject("mo_code"));
        in.setObject("p13", p13);
        DataTable dts = this.masterDaoHelper.select(sqlSb.toString(), in);
        // 目标备份工单记录
        ds.setObject("tm_mn", dts);
    }

	  /**
	   * [方法说明]----------目标工单物料定位信息<br>
	   * [参数说明]----------<br>
	   * [返回数据]----------
	   */
    private void mergeMoTfTmsTbTm (DataRow params, DataRow ds, DataRow ttm) {

        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select a.pos_type,a.sub_code,b.mtrl_spcl,a.global_id,a.pl_code,a.wp_code, \n");
        // A location with no matching wu code gets '-', so wu_code is never null in tb_tm.
        sqlSb.append("case when g.wu_code is null then cast('-' as varchar(256))  else  cast(g.wu_code as varchar(256))\n");
        sqlSb.append("end wu_code ,a.dev_code,a.pos_code,a.mtrl_code,a.is_main,a.main_code,b.is_use_sku, case when \n");
        sqlSb.append("b.is_use_sku='y' then a.sku_code else  null end sku_code ,\n");
        sqlSb.append("c.mo_code,b.mtrl_name,b.mtrl_desc,b.is_led \n");
        sqlSb.append("from bs_mo_mtrlloc a   \n");
        sqlSb.append("inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code  \n");
        sqlSb.append("inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code  \n");
        sqlSb.append("left join bs_wp d on a.org_code=d.org_code and a.wp_code=d.wp_code   \n");
        sqlSb.append("left join bs_dev e on a.org_code=e.org_code and a.dev_code=e.dev_code  \n");
        sqlSb.append("left join bs_mtrl f on a.org_code=f.org_code and a.main_code=f.mtrl_code \n");
        // g holds the wp/wu pairs scheduled for the target order that have a progress row with
        // wp_stat other than 4. A wp with several such wu codes yields one location row per wu
        // code.
        sqlSb.append("left join ( select distinct x1.wp_code,x2.wu_code \n");
        sqlSb.append("from bs_mo_tpwp x1 inner join bs_mo_sched_wp x2 on x1.org_code=x2.org_code and x1.mo_code=x2.mo_code \n");
        sqlSb.append("where x1.mo_code=:tm and x1.mo_tpwp_id=x2.mo_tpwp_id \n");
        sqlSb.append("and exists(select 1 from bs_mo_prog_wp x where x.org_code=x1.org_code and x.mo_code=x1.mo_code \n");
        sqlSb.append("and x1.mo_tpwp_id=x.mo_tpwp_id \n");
        sqlSb.append("and x2.wu_code=x.wu_code and x.wp_stat<>4)) g on a.wp_code=g.wp_code  \n");
        sqlSb.append("where a.org_code=:org_code  and c.mo_code=:tm  and b.mtrl_spcl in (1,4,5)   \n");
        sqlSb.append("order by a.wp_code,g.wu_code,a.main_code,a.dev_code,a.pos_code");
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("tm", ttm.getObject("mo_code"));

        DataTable dts = this.masterDaoHelper.select(sqlSb.toString(), in);
        ds.setObject("tb_tm", dts);
    }

    /**
     * [方法说明]----------目标基准工单<br>
     * [参数说明]----------<br>
     * [返回数据]----------
     */
    private void mergeMoTfTbTms (DataRow params, DataRow ds) {

        // 查询同组工单
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select a.mo_code  \n");
        sqlSb.append("from bs_mo a  \n");
        sqlSb.append("inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code  \n");
        sqlSb.append("where \n");
        DataRow in = new DataRowImpl();
        // Without a target order the query still runs but "1 = 0" returns no rows, so tb_tms is
        // always set, possibly to an empty table.
        if (params.notExistsOrIsEmpty("tm")) {
            sqlSb.append(" 1 = 0 ");
        } else {
            sqlSb.append(" 1 = 1 ");
        }
        sqlSb.append(" and a.org_code=:org_code and a.mo_stat in (1,2,3,5)  \n");
        // Excludes the source order itself, keeps only the listed statuses and returns the group's
        // orders in pbdate order.
        sqlSb.append(" and a.mo_grp=:mo_grp  and a.mo_code<>:fm  order by b.pbdate");

        DataRow bsMoFmHd = (DataRow)ds.getObject("bs_mo_fm_hd", DataRow.class);
        in.setObject("mo_grp", bsMoFmHd.getObject("mo_grp"));
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));

        DataTable dts = this.masterDaoHelper.select(sqlSb.toString(), in);

        ds.setObject("tb_tms", dts);

    }

    /**
     * [方法说明]----------不合并主料<br>
     * [参数说明]----------<br>
     * [返回数据]----------
     */
    private void mergeMoTfTbBk (DataRow params, DataRow ds) {
        // LIKE '%3%' matches any nthd_type containing the character 3 anywhere, such as '13' or
        // '3,5'.
        String sql = "select mtrl_code from mes_nthd_mtrl where org_code=:org_code and nthd_type  like '%3%'";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("forg"));
        DataTable dts = this.masterDaoHelper.select(sql, temp); // 不合并主料
        ds.setObject("tb_bk", dts);
    }

    // 源工单备料物料信息
    private void mergeMoTfFmMn (DataRow params, DataRow ds) {


        // 源备份工单信息
        DataRow bsMoFmHd = (DataRow)ds.getObject("bs_mo_fm_hd", DataRow.class);

        String orgCode = params.getString("forg");
        String phaseCode = bsMoFmHd.getString("phase_code");
        // 阶段控制参数BSP0001
        int p13 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001",true);

        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select a.mtrl_code,a.main_code,a.not_merge \n");
        sqlSb.append("from (select  a.mtrl_code,a.main_code,max(a.not_merge) \n");
        sqlSb.append("over(partition by a.main_code) not_merge,a.tn_qty,a.tn_qty_s \n");
        sqlSb.append("from bs_mn_mtrl a where a.org_code=:org_code and a.mn_code=:fm ) a \n");
        sqlSb.append("where case when :p13=0 then a.tn_qty  else a.tn_qty_s end>0 \n");
        sqlSb.append("group by a.mtrl_code,a.main_code,a.not_merge ");

        DataRow in = new DataRowImpl();
        in.setObject("fm", params.getObject("fm"));
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("p13", p13);

        DataTable dts = this.masterDaoHelper.select(sqlSb.toString(), in);
        ds.setObject("fm_mn", dts);
    }

    /**
     * [方法说明]----------获取物料列表定位信息备料信息<br>
     * [参数说明]----------<br>
     * [返回数据]----------
     */
    private void mergeMoTfGetTbResult (DataRow params) {

        // 源工单上料信息
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select a.pl_code,f.feeder_code,c.munit,a.mn_out_way,c.mtrl_name,\n");
        sqlSb.append("c.mtrl_desc,a.global_id,a.org_code,\n");
        sqlSb.append("a.mtrl_code,a.lpn_id,a.lpn,a.lpn_mp_stat,a.wp_code,a.sub_code,\n");
        sqlSb.append("case when a.wu_code is null then cast('-' as varchar(256)) else cast(a.wu_code as varchar(256)) end wu_code ,\n");
        sqlSb.append("a.dev_code,a.pos_code,a.is_main,a.main_code,c.is_use_sku, \n");
        sqlSb.append("case when c.is_use_sku='y' then b.sku_code else null end sku_code, \n");
        sqlSb.append(" 0 tf_m_stat,c.mtrl_lev,c.mtrl_spcl,a.is_rc,a.tf_code,  \n");
        // For lpn_mp_stat 2 the remaining quantity comes from the active load record (ld_stat 1),
        // otherwise from the LPN row.
        sqlSb.append(" case when a.lpn_mp_stat=2 then f.remain_qty else a.remain_qty end remain_qty,\n");
        sqlSb.append(" a.mn_inc,f.ld_inc,f.used_qty,f.loss_qty,a.check_cause,att.lpnattr_type  ");
        sqlSb.append("from bs_mn_lpn a \n");
        sqlSb.append("inner join bs_lpn_stock b on a.lpn_id=b.lpn_id and a.org_code=b.org_code \n");
        sqlSb.append("left join bs_mtrl c on a.mtrl_code = c.mtrl_code and a.org_code=c.org_code  \n");
        sqlSb.append("left join mes_mo_mtrl_ld f on a.mn_inc=f.mn_inc and a.org_code=f.org_code and f.ld_stat=1\n");
        sqlSb.append( " left join bs_lpn_attr att on att.lpn_id = a.lpn_id and att.lpnattr_type = 1 \n");
        sqlSb.append("where a.mn_code=:fm  and a.lpn_mp_stat in(1,2) and a.mtrl_spcl in (1,4,5) and a.org_code=:org_code ");

        DataRow in = new DataRowImpl();

        // Only presence is tested here, unlike the filters below, so a wp_array that is present
        // but empty still adds the IN clause. All filters are joined with AND.
        if (params.exists("wp_array")) {
            sqlSb.append(" and a.wp_code in (:wp_array) ");
            in.setObject("wp_array", params.getObject("wp_array"));
        }
        if (params.existsAndNotEmpty("wu_array")) {
            sqlSb.append(" and a.wu_code in(:wu_array) ");
            in.setObject("wu_array", params.getObject("wu_array"));
        }
        if (params.existsAndNotEmpty("wp_code")) {
            sqlSb.append(" and a.wp_code = :wp_code ");
            in.setObject("wp_code", params.getObject("wp_code"));
        }
        if (params.existsAndNotEmpty("wu_code")) {
            sqlSb.append(" and a.wu_code =:wu_code ");
            in.setObject("wu_code", params.getObject("wu_code"));
        }

        // Within one position, higher lpn_mp_stat comes first, then the newest load increment.
        sqlSb.append(" order by a.wp_code,a.wu_code,a.main_code,a.dev_code,a.pos_code, a.lpn_mp_stat desc,f.ld_inc desc");
        in.setObject("fm", params.getObject("fm"));
        in.setObject("org_code", params.getObject("forg"));

        DataTable dts = this.masterDaoHelper.select(sqlSb.toString(), in);
        if (dts.isNotEmpty()) {
            dts.forEach(b -> {
                // Clears the target-side columns for every source row. ngMergeMoTm later reads
                // wp_code_t, wu_code_t, dev_code_t and pos_code_t from these rows.
                b.setNull("mn_code_t");
                b.setNull("wp_code_t");
                b.setNull("wu_code_t");
                b.setNull("pl_code_t");
                b.setNull("dev_code_t");
                b.setNull("pos_code_t");
                b.setNull("mp_stat_t");
                b.setNull("main_code_t");

                // A missing or empty fns_mo_flg, or "n", forces is_check_qty to "n" and drops
                // check_cause. Any other value keeps the queried check_cause.
                if (params.notExistsOrIsEmpty("fns_mo_flg") || (params.existsAndNotEmpty("fns_mo_flg")
                    && "n".equals(params.getString("fns_mo_flg")))) {
                    b.setObject("is_check_qty", "n");
                    b.setNull("check_cause");

                }
                if (b.notExistsOrIsEmpty("is_check_qty")) {
                    b.setObject("is_check_qty", "n");
                }
                b.setObject("pos_code_final", "n");
            });
        }

        params.setObject("tb_result", dts);
    }

	  /**
	   * [方法说明]----------合并重启工单关键参数校验<br>
	   * [参数说明]----------<br>
	   * [返回数据]----------
	   */
    // 源工单阶段类型须为备份工单
    private void mergeMoTfCkBsMo (DataRow params, DataRow ds) {

        DataRow in = new DataRowImpl();

        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getString("forg"));
        in.setObject("mo_code", params.getString("fm"));
        in.setLong("check_type", 1);

        DataRow dataRow = this.checkHelper.checkData(in);

        if ("n".equals(dataRow.getString("is_prochk"))) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0220",
                new Object[] {this.messageHelper.getColumn("mo_code"), params.getString("fm")});
            throw new BusinessException(msg);
        }

        in.clear();

        in.setObject("model_code", "bs_phase");
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("phase_code", dataRow.getObject("phase_code"));
        in.setLong("check_type", 9);

        DataRow phaseRow = this.checkHelper.checkData(in);

        // Any phase whose phase_type is not 5 is rejected; the message shows the type's display
        // name.
        if (5 != phaseRow.getInt("phase_type")) {
            String value = (String)this.columnMapHelper.getColumnValueName("phase_type", phaseRow.getInt("phase_type"));
            String msg = this.messageHelper.getAsFormat("mes.msg.0221",
                new Object[] {params.getString("fm"), dataRow.getString("phase_code"), value});
            throw new BusinessException(msg);
        }

        // tm 校验目标工单 //
        if (params.existsAndNotEmpty("tm")) {
            in.clear();

            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("forg"));
            in.setObject("mo_code", params.getObject("tm"));
            in.setLong("check_type", 1);

            DataRow dataRow2 = this.checkHelper.checkData(in);
            ds.setObject("bs_mo_tm_hd", dataRow2);
        }

        // The headers are stored only after every check passes, so a failed check leaves ds
        // without them.
        ds.setObject("bs_mo_fm_hd", dataRow);
        ds.setObject("bs_phase_fm_hd", phaseRow);

        // 阶段参数mesp0121
        int mesp0121 = this.bsPhasePrmService.getInt(params.getString("forg"), dataRow.getString("phase_code"), "mesp0121",true);

        ds.setObject("mesp_0121", mesp0121);
    }

    // 校验必填参数
    private void mergeMoTfParams (DataRow params) {
        // Only forg, fm, ms and tfy are required; tm may be absent and later steps handle that.
        this.checkHelper.checkParams(params, new String[] {"forg", "fm",
            "ms", "tfy"}, 3);
    }

    /**
     * [方法说明]----------不合并主料合并<br>
     * [参数说明]----------<br>
     * [返回数据]----------
     */
    private void ngMergeMoTm (DataRow params, DataRow ds) {

        // 目标备份工单物料上料信息
        this.ngMergeMoTmGetTmMp(params, ds);

        DataTable tbResult = (DataTable)params.getObject("tb_result", DataTable.class);
        DataTable tmMp = (DataTable)ds.getObject("tm_mp", DataTable.class);
        // New positions go into tempRow, not tmMp, so the scan of tmMp below compares only against
        // the rows the query returned.
        DataTable tempRow = new DataTable();
        tempRow.addRows(tmMp.getRows());

        tbResult.forEach(b -> {
            // 只处理tf_m_stat为3的记录
            if (b.getInt("tf_m_stat") != 3) {
                return;
            }
            // 已经上线LPN物料
            String mtrlCode = b.getString("mtrl_code");
            String wpCode = b.getString("wp_code_t");
            String wuCode = b.getString("wu_code_t");
            String devCode = b.getString("dev_code_t");
            String posCode = b.getString("pos_code_t");
            // Keys are plain concatenations, e.g. A01 + W1 + - + D1 + P3 gives "A01W1-D1P3". A
            // null part becomes the text "null" and only matches another null.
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
        });

        // Replaces tm_mp with the combined list so later steps see both the queried rows and the
        // added ones.
        ds.remove("tm_mp");
        ds.setObject("tm_mp", tempRow);
        // 目标工单物料定位信息
        DataTable tbTm = (DataTable)ds.getObject("tb_tm", DataTable.class);
        tbTm.forEach(c -> {
            // 只考虑主料
            if ("n".equals(c.getString("is_main"))) {
                return;
            }
            String mtrlCode = c.getString("mtrl_code");
            String wpCode = c.getString("wp_code");
            String wuCode = c.getString("wu_code");
            String devCode = c.getString("dev_code");
            String posCode = c.getString("pos_code");
            String temp = mtrlCode + wpCode + wuCode + devCode + posCode;
            // 是否已存在于上料列表
            List<DataRowImpl> rowList = (List<DataRowImpl>)tempRow.stream()
                .filter(j -> temp.equals(j.getString("mtrl_code") + j.getString("wp_code") + j.getString("wu_code")
                    + j.getString("dev_code") + j.getString("pos_code")))
                .collect(Collectors.toList());
            // 已存在则跳过
            if (rowList.size() > 0) {
                return;
            }
            // tb_result_db is created on first use and collects the target main-material locations
            // not already in the feeding list.
            DataTable tbResultDb = null;
            if (params.exists("tb_result_db")) {
                tbResultDb = (DataTable)params.getObject("tb_result_db", DataTable.class);
            } else {
                tbResultDb = new DataTable();
            }
            params.setObject("tb_result_db", tbResultDb);
            tbResultDb.add(c);
        });
    }

    /**
     * [方法说明]----------目标工单上料信息<br>
     * [参数说明]----------<br>
     * [返回数据]----------
     */
    private void ngMergeMoTmGetTmMp (DataRow params, DataRow ds) {

        StringBuffer sqlSb = new StringBuffer();
        // The first branch lists what is loaded on the target (lpn_mp_stat 1 or 2). The second
        // lists rows whose target columns point at this order (lpn_mp_stat 6) and reports those
        // target positions. The union takes its column names from the first branch and drops
        // duplicate rows.
        sqlSb.append("select  a.mtrl_code,a.mtrl_spcl,a.wp_code,a.wu_code,a.dev_code,a.pos_code         \n");
        sqlSb.append("from bs_mn_lpn  a\n");
        sqlSb.append("where  a.org_code =:org_code   and a.mn_code=:tm  and  a.lpn_mp_stat in(1,2) \n");
        sqlSb.append("group by a.mtrl_code,a.mtrl_spcl,a.wp_code,a.wu_code,a.dev_code,a.pos_code       \n");
        sqlSb.append("union  \n");
        sqlSb.append("select  a.mtrl_code,a.mtrl_spcl,a.wp_code_t,a.wu_code_t,a.dev_code_t,a.pos_code_t  \n");
        sqlSb.append("from bs_mn_lpn  a\n");
        sqlSb.append("inner join bs_dev b on a.dev_code_t=b.dev_code and a.org_code=b.org_code\n");
        sqlSb.append("    inner join bs_dev_md_pos c on b.dmd_code=c.dmd_code and a.pos_code=c.pos_code and b.org_code=c.org_code \n");
        sqlSb.append("where  a.org_code=:org_code   and a.mn_code_t=:tm and  a.lpn_mp_stat =6\n");
        sqlSb.append("group by  a.mtrl_code,a.mtrl_spcl,a.wp_code_t,a.wu_code_t,a.dev_code_t,a.pos_code_t ");

        DataRow in = new DataRowImpl();

        in.setObject("org_code", params.getObject("forg"));
        in.setObject("tm", params.getObject("tm"));
        DataTable dts = this.masterDaoHelper.select(sqlSb.toString(), in);
        // 目标备份工单
        ds.setObject("tm_mp", dts);
    }

}
