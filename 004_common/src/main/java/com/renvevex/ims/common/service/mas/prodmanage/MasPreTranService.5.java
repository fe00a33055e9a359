package com.renvevex.ims.common.service.mas.prodmanage;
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

/**
 * Loads LPN rows of the order in params "fm" into tb_result and pairs each with a material
 * location of the order in "tm", writing the chosen location into the result row's *_t fields.
 */
public class MasPreTranService extends BaseService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    private void ngMergeMoTfTbTmTbResult(DataRow params, DataRow row) {

        DataTable tbResult = (DataTable) params.getObject("tb_result",DataTable.class);
        DataTable alist = new DataTable();
        row.setObject("alist",alist);

        tbResult.forEach(tbReSultSub -> {

            // 查询物料信息，按物料等级检查对应参数
            tbResultGetMtrl(tbReSultSub,row);

            tbResultMtrlLev(row);

            // Each step signals a skip by setting "end". It is removed before returning so the
            // next tb_result row starts without it.
            if (row.exists("end")) {
                row.remove("end");
                return;
            }

            // 物料不在用料中，或在 tb_bk 中时跳过
            tbResultIsTmMnNotTbBk(tbReSultSub,row);

            if (row.exists("end")) {
                row.remove("end");
                return;
            }

            // 按阶段参数与同一主料下的用料数判断是否跳过
            tbResultTactics(tbReSultSub, row);

            if (row.exists("end")) {
                row.remove("end");
                return;
            }

            // 取 tb_tm 中与当前物料及用料主料匹配的记录
            tbResultTbTmSub(tbReSultSub, row);

            tbResultSkuTbTmSub(tbReSultSub,params);

            // tbResultTbTmSub only creates tb_tm_sub when it is absent. Removing it here keeps one
            // tb_result row's candidates out of the next row.
            row.remove("tb_tm_sub");

        });
    }

    private void tbResultSkuTbTmSub(DataRowImpl tbReSultSub,DataRow params) {

        // tb_tm_sub and alist are read from the row held in params under "row".
        DataRow row = (DataRow) params.getObject("row",DataRow.class);

        String isUseSku = tbReSultSub.getString("is_use_sku");

        // Only "y" uses the SKU lookup. Any other value, including null, goes straight to location
        // matching.
        if ("y".equals(isUseSku)) {

            // 启用 sku 时按 sku 取料位记录
            preTfGetTmSkuMtrlLoc(tbReSultSub,params);

            DataTable tbTmSub = (DataTable) row.getObject("tb_tm_sub", DataTable.class);

            // 只有一条时直接加入 alist
            if (1 == tbTmSub.size()) {
                addAlist(tbReSultSub,tbTmSub.get(0),row);
                return;
            }

        }

        DataTable tbTmSub = (DataTable) row.getObject("tb_tm_sub", DataTable.class);

        // alist 增加行逻辑
        // 1- 先取工序、单元、设备、站位都匹配且未在 alist 中的记录（lpn_mp_stat 为 2 时不论是否已在 alist 中）
        // 2- 否则取第一条未在 alist 中的记录，都已在 alist 中则取最后一条

        for (int i = 0 ; i < tbTmSub.size() ; i++) {

            String tbResultMtrl = tbReSultSub.getString("mtrl_code");
            String tbResultWp = tbReSultSub.getString("wp_code");
            String tbResultWu = tbReSultSub.getString("wu_code");
            String tbResultDev = tbReSultSub.getString("dev_code");
            String tbResultPos = tbReSultSub.getString("pos_code");

            String bs_mn_mtrlMtrl = tbTmSub.get(i).getString("mtrl_code");
            String bs_mn_mtrlWp = tbTmSub.get(i).getString("wp_code");
            String bs_mn_mtrlWu = tbTmSub.get(i).getString("wu_code");
            String bs_mn_mtrlDev = tbTmSub.get(i).getString("dev_code");
            String bs_mn_mtrlPos = tbTmSub.get(i).getString("pos_code");
            String bs_mn_mtrlMain = tbTmSub.get(i).getString("main_code");

            // Locations are compared as plain concatenations. For example, wp "W1", wu "-", dev
            // "D1" and pos "P1" give "W1-D1P1".
            String t1 = tbResultWp+tbResultWu+tbResultDev+tbResultPos;
            String t2 = bs_mn_mtrlWp+bs_mn_mtrlWu+bs_mn_mtrlDev+bs_mn_mtrlPos;

            if (t1.equals(t2)) {

                DataTable alist = ( DataTable ) row.getObject("alist",DataTable.class);

                AtomicBoolean flagAlist = new AtomicBoolean(true);

                t2 = bs_mn_mtrlMtrl + t2 + bs_mn_mtrlMain;

                if (alist.isNotEmpty()) {

                    for (int k = 0 ; k < alist.getRows().size() ; k++) {

                        String ALisBsMNMtrlMtrl = alist.get(k).getString("mtrl_code");
                        String ALisBsMNMaterialWp = alist.get(k).getString("wp_code");
                        String ALisBsMNMaterialWu = alist.get(k).getString("wu_code");
                        String ALisBsMNMaterialDev = alist.get(k).getString("dev_code");
                        String ALisBsMNMaterialPos = alist.get(k).getString("pos_code");
                        String ALisBsMNMaterialMain = alist.get(k).getString("main_code");

                        String temp2 = ALisBsMNMtrlMtrl+ALisBsMNMaterialWp+ALisBsMNMaterialWu+ALisBsMNMaterialDev+ALisBsMNMaterialPos+ALisBsMNMaterialMain;

                        if (t2.equals(temp2)) {
                            flagAlist.set(false);
                        }
                    }
                }

                int lpnMpStat = tbReSultSub.getInt("lpn_mp_stat");

                // A status-2 row takes a matching location even when that location is already in
                // alist. The method returns after one add, so each tb_result row gets at most one
                // target.
                if (flagAlist.get() || 2 == lpnMpStat) {
                    addAlist(tbReSultSub,tbTmSub.get(i),row);
                    return;
                }

            }
        }

        for (int i = 0 ; i < tbTmSub.size() ; i++) {

            String bs_mn_mtrlMtrl = tbTmSub.get(i).getString("mtrl_code");
            String bs_mn_mtrlWp = tbTmSub.get(i).getString("wp_code");
            String bs_mn_mtrlWu = tbTmSub.get(i).getString("wu_code");
            String bs_mn_mtrlDev = tbTmSub.get(i).getString("dev_code");
            String bs_mn_mtrlPos = tbTmSub.get(i).getString("pos_code");
            String bs_mn_mtrlMain = tbTmSub.get(i).getString("main_code");

            DataTable alist = ( DataTable ) row.getObject("alist",DataTable.class);
            AtomicBoolean flagAlist = new AtomicBoolean(true);

            String tempAlist1 = bs_mn_mtrlMtrl + bs_mn_mtrlWp + bs_mn_mtrlWu + bs_mn_mtrlDev + bs_mn_mtrlPos + bs_mn_mtrlMain;

            alist.forEach( k -> {

                String ALisBsMNMtrlMtrl = k.getString("mtrl_code");
                String ALisBsMNMaterialWp = k.getString("wp_code");
                String ALisBsMNMaterialWu = k.getString("wu_code");
                String ALisBsMNMaterialDev = k.getString("dev_code");
                String ALisBsMNMaterialPos = k.getString("pos_code");
                String ALisBsMNMaterialMain = k.getString("main_code");

                String temp2 = ALisBsMNMtrlMtrl+ALisBsMNMaterialWp+ALisBsMNMaterialWu+ALisBsMNMaterialDev+ALisBsMNMaterialPos+ALisBsMNMaterialMain;

                if (tempAlist1.equals(temp2)) {
                    flagAlist.set(false);
                }
            });

            // This takes the first candidate whose material, location and main-code key is not yet
            // in alist. When every candidate is already there, the last one is taken anyway, so
            // reaching this loop with a non-empty tb_tm_sub always adds a row.
            if (flagAlist.get() || (tbTmSub.size() - 1) == i) {
                addAlist(tbReSultSub, tbTmSub.get(i), row);
                return;
            }
        }
    }

    private void addAlist(DataRow tbReSultSub, DataRow data, DataRow row) {

       if (StringUtils.equals(data.getString("pos_code"),tbReSultSub.getString("pos_code"))) {
           tbReSultSub.setObject("pos_code_final","y");
       }

        // The chosen target row is written back into the tb_result row as its *_t fields.
        tbReSultSub.setObject("mn_code_t",data.getObject("mo_code"));
        tbReSultSub.setObject("wp_code_t",data.getObject("wp_code"));
        tbReSultSub.setObject("wu_code_t",data.getObject("wu_code"));
        tbReSultSub.setObject("pl_code_t",data.getObject("pl_code"));
        tbReSultSub.setObject("dev_code_t",data.getObject("dev_code"));
        tbReSultSub.setObject("pos_code_t",data.getObject("pos_code"));
        tbReSultSub.setObject("main_code_t",data.getObject("main_code"));

        String[] fleds = {
                "wp_code_t","wp_code","wu_code_t","wu_code","dev_code_t","dev_code","pos_code_t","pos_code","pl_code_t","pl_code"
        };

        // pos_code_final becomes y only when all ten keys exist and the target's process, unit,
        // device, position and line equal the row's own.
        if (isExistss(tbReSultSub,fleds)
                && StringUtils.equals(tbReSultSub.getString("wp_code_t"),tbReSultSub.getString("wp_code"))
                && StringUtils.equals(tbReSultSub.getString("wu_code_t"),tbReSultSub.getString("wu_code"))
                && StringUtils.equals(tbReSultSub.getString("dev_code_t"),tbReSultSub.getString("dev_code"))
                && StringUtils.equals(tbReSultSub.getString("pos_code_t"),tbReSultSub.getString("pos_code"))
                && StringUtils.equals(tbReSultSub.getString("pl_code_t"),tbReSultSub.getString("pl_code"))) {
            tbReSultSub.setObject("pos_code_final", "y");
        }

        DataTable alist = null;

        if (row.notExists("alist")) {
            alist = new DataTable();
        } else {
            alist = ( DataTable ) row.getObject("alist",DataTable.class);
        }

        // When alist is empty the row is added here, and the duplicate check below then finds it
        // again, so it is still added only once.
        if (alist.isEmpty()) {
            alist.add((DataRowImpl) data);
        }

        // The duplicate key is material, process, unit, device, position and main code.
        AtomicBoolean flag = new AtomicBoolean(true);

        // 条件:不重复

        String m0 = data.getString("mtrl_code");
        String m1 = data.getString("wp_code");
        String m2 = data.getString("wu_code");
        String m3 = data.getString("dev_code");
        String m4 = data.getString("pos_code");
        String m5 = data.getString("main_code");

        String temp1 = m0+m1+m2+m3+m4+m5;

        alist.forEach(k -> {
            String k0 = k.getString("mtrl_code");
            String k1 = k.getString("wp_code");
            String k2 = k.getString("wu_code");
            String k3 = k.getString("dev_code");
            String k4 = k.getString("pos_code");
            String k5 = k.getString("main_code");
            String temp2 = k0+k1+k2+k3+k4+k5;
            if (temp1.equals(temp2)) {
                flag.set(false);
            }
        });

        if (flag.get()) {
            alist.add((DataRowImpl) data);
        }

    }

    /**
     * Returns true only when every key exists; an empty array gives true.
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

    private void tbResultTbTmSub(DataRowImpl tbReSultSub, DataRow row) {

        String mtrlCode = tbReSultSub.getString("mtrl_code");
        DataTable tbTm = (DataTable) row.getObject("tb_tm",DataTable.class);
        DataTable tmMn = (DataTable) row.getObject("tm_mn",DataTable.class);

        DataTable temp = new DataTable();

        if (row.notExists("tb_tm_sub")) {
            row.setObject("tb_tm_sub",temp);
        }

        tbTm.forEach( b -> {

            if (mtrlCode.equals(b.getString("mtrl_code"))) {

                String mainCode1 = b.getString("main_code");
                String temp1 = mtrlCode+mainCode1;

                // With an empty tm_mn no candidate is collected for this material.
                if (tmMn.isNotEmpty()) {

                    Map<String,Boolean> m = new HashMap<>();
                    m.put(temp1,Boolean.TRUE);

                    boolean f = false;

                    // The tb_tm row is kept only if its material and main-code pair appears in
                    // tm_mn.
                    for(DataRowImpl k : tmMn.getRows()) {
                        String temp2 = k.getString("mtrl_code") + k.getString("main_code");
                        if (m.containsKey(temp2)) {
                            f = true;
                            break;
                        }
                    }

                    if (f) {
                        ((DataTable)row.getObject("tb_tm_sub",DataTable.class)).add(b);
                    }

                }

            }
        });

    }

    private void tbResultTactics(DataRowImpl tbReSultSub, DataRow row) {

        String mtrlCode = tbReSultSub.getString("mtrl_code");
        DataRow bsMoFmHd = (DataRow) row.getObject("bs_mo_fm_hd",DataRow.class);
        DataTable tmMn = (DataTable) row.getObject("tm_mn",DataTable.class);
        AtomicInteger count = new AtomicInteger(0);

        String orgCode = tbReSultSub.getString("org_code");
        String phaseCode = bsMoFmHd.getString("phase_code");
        // Both phase parameters are read even when tm_mn is empty.
        int bsp001 = this.bsPhasePrmService.getInt(orgCode,phaseCode,"bsp0001",true);
        int bsp033 = this.bsPhasePrmService.getInt(orgCode,phaseCode,"mesp0033",true);

        if (tmMn.isNotEmpty()) {

            List<DataRowImpl> tmMtrls = (List<DataRowImpl>) tmMn.stream().filter(k -> mtrlCode.equals(k.getString("mtrl_code")))
                    .collect(Collectors.toList());

            // A material missing from tm_mn returns here without setting "end".
            if (tmMtrls.isEmpty()) {
                return;
            }

            for (DataRowImpl d : tmMtrls) {
                String mainCode = d.getString("main_code");
                List<DataRowImpl> tmMains = (List<DataRowImpl>) tmMn.stream().filter(b -> mainCode.equals(b.getString("main_code")))
                        .collect(Collectors.toList());
                // count keeps the size of the last main-code group with two or more rows, not the
                // largest; groups of one leave it unchanged. For example, groups of 3 then 1 give
                // 3, and groups of 3 then 2 give 2.
                if (tmMains.size() >= 2) {
                    count.set(tmMains.size());
                }
            }

            // bsp0001 为 0、mesp0033 为 1 且同一主料下有两条及以上用料时跳过
            if (0 == bsp001 && bsp033 == 1 && count.get() >= 2) {
                row.setObject("end", "y");
            }
        }
    }

    private void tbResultIsTmMnNotTbBk(DataRowImpl tbReSultSub, DataRow row) {

        String mtrlCode = tbReSultSub.getString("mtrl_code");

        DataTable tmMn = (DataTable) row.getObject("tm_mn",DataTable.class);
        DataTable tbBk = (DataTable) row.getObject("tb_bk",DataTable.class);

        AtomicBoolean t1 = new AtomicBoolean(true);
        AtomicBoolean t2 = new AtomicBoolean(false);

        // The row goes on only if its material is in tm_mn and not in tb_bk. tb_bk is scanned only
        // when the first condition holds.
        tmMn.forEach( j -> {
            if (j.get("mtrl_code").equals(mtrlCode)) {
                t1.set(false);
            }
        });

        if (!t1.get()) {
            tbBk.forEach( j -> {
                if (j.get("mtrl_code").equals(mtrlCode)) {
                    t2.set(true);
                }
            });
        }

        // 在用料中且不在 tb_bk 中时继续，否则结束
        if (!t1.get() && !t2.get()) {
            return;
        }
        row.setObject("end", "y");

    }

    private void tbResultMtrlLev(DataRow row) {

        DataRow bsMtrlResultHd = (DataRow) row.getObject("bs_mtrl_result_hd",DataRow.class);

        DataRow cr = (DataRow) row.getObject("cr",DataRow.class);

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

        // A missing or empty parameter skips the row. So does a value in which
        // BsUtils.includeElement does not find 1.
        if (cr.notExistsOrIsEmpty(temp)) {
            row.setObject("end","y");
            return;
        }

        String value = cr.getString(temp);

        if (!BsUtils.includeElement(value,new Object[]{1})) {
            row.setObject("end", "y");
        }

    }

    private void tbResultGetMtrl(DataRowImpl tbReSultSub, DataRow row) {

        DataRow in = new DataRowImpl();
        in.setObject("model_code","bs_mtrl");
        in.setObject("org_code",tbReSultSub.getObject("org_code"));
        in.setObject("mtrl_code",tbReSultSub.getObject("mtrl_code"));
        in.setLong("check_type",9L);

        // The result is kept on row for tbResultMtrlLev and is overwritten for each tb_result row.
        DataRow dataRow = this.checkHelper.checkData(in);

        row.setObject("bs_mtrl_result_hd",dataRow);

    }

    private void ngMergeMoTfGetTbBk(DataRow params, DataRow row) {

        // like '%3%' matches any nthd_type containing the character 3, such as "3" or "13".
        String sql = "select mtrl_code from mes_nthd_mtrl where org_code=:org_code and nthd_type  like '%3%'";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("forg"));

        DataTable dts = this.masterDaoHelper.select(sql,temp);

        row.setObject("tb_bk",dts);
    }

    private void ngMergeMoTfGetTmMn(DataRow params, DataRow row) {

        DataRow bsMoFmHd = (DataRow) row.getObject("bs_mo_fm_hd",DataRow.class);

        String orgCode = params.getString("forg");
        String phaseCode = bsMoFmHd.getString("phase_code");

        int p13 = this.bsPhasePrmService.getInt(orgCode,phaseCode,"bsp0001",true);

        // p13 is bound as an int and compared with '0'. When bsp0001 is 0, tn_qty is used,
        // otherwise tn_qty_s. Only pairs with a positive quantity are kept, each pair once because
        // of the group by.
        String sql = "select  a.mtrl_code,a.main_code  \n" +
                "from bs_mn_mtrl a where  a.mn_code=:tm and \n" +
                "case when :p13='0' then  a.tn_qty  else a.tn_qty_s end>0 group by a.mtrl_code,a.main_code";

        DataRow in = new DataRowImpl();
        in.setObject("tm",params.getObject("tm"));
        in.setObject("p13",p13);

        DataTable dts = this.masterDaoHelper.select(sql,in);

        row.setObject("tm_mn",dts);

    }

    // 查询目标工单的料位用料，放入 tb_tm
    private void ngMergeMoTfGetTbTm(DataRow params, DataRow row) {

        // Without a target order in "tm", tb_tm is left unset.
        if (params.notExistsOrIsEmpty("tm")) {
            return;
        }

        // wu_code falls back to '-' as in the tb_result query, so location keys built from both
        // tables still compare equal when neither side has a work unit. The order by sets the
        // order of tb_tm_sub, which decides the first and last candidates in tbResultSkuTbTmSub.
        String sql = "select a.pos_type,a.sub_code,b.mtrl_spcl,a.global_id,a.pl_code,a.wp_code, \n" +
                "case when g.wu_code is null then cast('-' as varchar(256))  else  cast(g.wu_code as varchar(256))\n" +
                "end wu_code ,a.dev_code,a.pos_code,a.mtrl_code,a.is_main,a.main_code,b.is_use_sku, case when \n" +
                "b.is_use_sku='y' then a.sku_code else  null end sku_code ,\n" +
                "c.mo_code,b.mtrl_name,b.mtrl_desc,b.is_led \n" +
                "from bs_mo_mtrlloc a   \n" +
                "inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code  \n" +
                "inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code  \n" +
                "left join bs_wp d on a.org_code=d.org_code and a.wp_code=d.wp_code   \n" +
                "left join bs_dev e on a.org_code=e.org_code and a.dev_code=e.dev_code  \n" +
                "left join bs_mtrl f on a.org_code=f.org_code and a.main_code=f.mtrl_code \n" +
                "left join ( select distinct x1.wp_code,x2.wu_code \n" +
                "from bs_mo_tpwp x1 inner join bs_mo_sched_wp x2 on x1.org_code=x2.org_code and x1.mo_code=x2.mo_code \n" +
                "where x1.mo_code=:tm and x1.mo_tpwp_id=x2.mo_tpwp_id \n" +
                "and exists(select 1 from bs_mo_prog_wp x where x.org_code=x1.org_code and x.mo_code=x1.mo_code \n" +
                "and x1.mo_tpwp_id=x.mo_tpwp_id \n" +
                "and x2.wu_code=x.wu_code and x.wp_stat<>4)) g on a.wp_code=g.wp_code  \n" +
                "where a.org_code=:org_code  and c.mo_code=:tm  and b.mtrl_spcl in (1,4,5)   \n" +
                "order by a.wp_code,g.wu_code,a.main_code,a.dev_code,a.pos_code";

        DataRow in = new DataRowImpl();

        in.setObject("org_code",params.getObject("forg"));
        in.setObject("tm",params.getObject("tm"));

        DataTable dts = this.masterDaoHelper.select(sql,in);

        row.setObject("tb_tm",dts);
    }

    private void ngMergeMoTfGetTbResult(DataRow params) {
        String sql = "select a.pl_code,f.feeder_code,a.pos_type,c.munit,a.sub_code,a.mn_out_way,c.mtrl_name,\n" +
                "c.mtrl_desc,a.global_id,a.org_code,a.mtrl_code,\n" +
                "a.lpn_id,a.lpn,a.lpn_mp_stat,a.wp_code,case when a.wu_code is null \n" +
                "then cast('-' as varchar(256))  else cast(a.wu_code as varchar(256)) end wu_code ,\n" +
                "a.dev_code,a.pos_code,a.is_main,a.main_code,c.is_use_sku, \n" +
                "case when c.is_use_sku='y' then b.sku_code else null end sku_code, 0 tf_m_stat,c.mtrl_lev,c.mtrl_spcl,\n"+
                "a.is_rc,a.tf_code,case when a.lpn_mp_stat=2 then f.remain_qty else a.remain_qty end remain_qty,\n"+
                "a.is_check_qty,a.mn_inc,f.ld_inc,f.used_qty,f.loss_qty,a.check_cause,att.lpnattr_type "+
                "  ";

        sql = sql + " from bs_mn_lpn a inner join bs_lpn_stock b on a.lpn_id=b.lpn_id and a.org_code=b.org_code \n" +
                "left join bs_mtrl c on a.mtrl_code = c.mtrl_code and a.org_code=c.org_code  left join mes_mo_mtrl_ld f on a.mn_inc=f.mn_inc and a.org_code=f.org_code and f.ld_stat=1\n"+
                " left join bs_lpn_attr att on att.lpn_id = a.lpn_id and att.lpnattr_type = 1 \n" +
                "where a.mn_code=:mo_code and a.lpn_mp_stat in(1,2) and a.mtrl_spcl in (1,4,5)  and a.org_code=:org_code ";

        DataRow in = new DataRowImpl();
        in.setObject("mo_code",params.getObject("fm"));
        in.setObject("org_code",params.getObject("forg"));

        if (params.existsAndNotEmpty("wp_array")) {
            sql = sql + " and a.wp_code in (:wp_array) ";
            in.setObject("wp_array",params.getObject("wp_array"));
        }

        if (params.existsAndNotEmpty("wu_array")) {
            sql = sql + " and a.wu_code in(:wu_array) ";
            in.setObject("wu_array",params.getObject("wu_array"));
        }

        if (params.existsAndNotEmpty("wp_code")) {
            sql = sql + " and a.wp_code = :wp_code ";
            in.setObject("wp_code",params.getObject("wp_code"));
        }

        if (params.existsAndNotEmpty("wu_code")) {
            sql = sql + " and a.wu_code =:wu_code ";
            in.setObject("wu_code",params.getObject("wu_code"));

        }

        // lpn_mp_stat desc puts status-2 rows ahead of status-1 rows at the same location, then
        // the highest ld_inc first. Result rows are matched in this order, so earlier rows claim
        // locations first.
        sql = sql + " order by a.wp_code,a.wu_code,a.main_code,a.dev_code,a.pos_code, a.lpn_mp_stat desc, f.ld_inc  desc";

        DataTable dts = this.masterDaoHelper.select(sql,in);

        if (dts.isNotEmpty()) {

            dts.forEach( b -> {
                        // The target fields start as null and are filled by addAlist when a target
                        // is picked.
                        b.setNull("mn_code_t");
                        b.setNull("wp_code_t");
                        b.setNull("wu_code_t");
                        b.setNull("pl_code_t");
                        b.setNull("dev_code_t");
                        b.setNull("pos_code_t");
                        b.setNull("mp_stat_t");
                        b.setNull("main_code_t");
                // is_check_qty is forced to n and check_cause cleared unless fns_mo_flg holds a
                // non-empty value other than "n".
                if (params.notExistsOrIsEmpty("fns_mo_flg") ||
                        (params.existsAndNotEmpty("fns_mo_flg") && "n".equals(params.getString("fns_mo_flg")))) {
                    b.setObject("is_check_qty","n");
                    b.setObject("check_cause","");
                }
                if(b.notExistsOrIsEmpty("is_check_qty")){
                    b.setObject("is_check_qty" , "n");
                }
                // Every row starts with pos_code_final n. addAlist sets it to y when the target
                // location matches.
                b.setObject("pos_code_final", "n");
            });

        }
        // The table is stored even when empty; ngMergeMoTfTbTmTbResult reads it from here.
        params.setObject("tb_result",dts);
    }

}
