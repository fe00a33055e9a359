package com.renvevex.ims.bs.service;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class BsMoService extends BaseService {
    @Autowired
    private BsService bsService;

    /**
     * Replaces the tool, post and, when reFreshMtrlLoc is "y", material location rows of one
     * order. Each table is cleared by org_code and mo_code before the new rows are inserted, so
     * param must carry both keys.
     */
    private void updatePostMtoolMtrlloc(DataRow param, DataRow dsMo,
                                        DataTable dsMtool, DataTable dsPst,
                                        String reFreshMtrlLoc, DataTable dsMtrlLoc) {
        // BS_MO_MN_MTOOL
        String deleteMtoolSql = "delete from bs_mo_mn_mtool where org_code=:org_code and mo_code=:mo_code";
        masterDaoHelper.update(deleteMtoolSql, param);

        masterDaoHelper.insertTable("bs_mo_mn_mtool", dsMtool);

        // BS_MO_MN_POST
        String deletePostSql = "delete from bs_mo_mn_post where org_code=:org_code and mo_code=:mo_code";
        masterDaoHelper.update(deletePostSql, param);

        masterDaoHelper.insertTable("bs_mo_mn_post", dsPst);

        //需修改先查询bs_mo_mtrlloc下mtrlloc_id，用于后续delete
        String mtrllocSql = "select mtrlloc_id from bs_mo_mtrlloc where org_code = :org_code and mo_code = :mo_code";
        // This must run before the delete at line 48, because those mtrlloc_id values are the only
        // key used later to remove the matching bs_mo_mtrlloc_mas rows.
        DataTable dsMtrllocMas = masterDaoHelper.select(mtrllocSql, param);

        // BS_MO_MTRLLOC
        if ("y".equals(reFreshMtrlLoc)) {
            String deleteMtrllocSql = "delete from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code";
            masterDaoHelper.update(deleteMtrllocSql, param);

            masterDaoHelper.insertTable("bs_mo_mtrlloc", dsMtrlLoc);

            if (5 == dsMo.getInt("phase_type")) {
                //将mtrlloc_id_list用作删除的条件
                List<String> mtrllocIdList = dsMtrllocMas.stream().map(o -> o.getString("mtrlloc_id")).collect(Collectors.toList());
                // An empty id list would leave the in () clause without elements, so one
                // placeholder element is added to keep the statement well formed.
                if (mtrllocIdList.isEmpty()) {
                    mtrllocIdList.add("''");
                }
                DataRow delMtrllocMasParam = DataRowImpl.create();
                delMtrllocMasParam.setObject("mtrlloc_id_list", mtrllocIdList);
                String deleteMtrllocMasSql = "delete from bs_mo_mtrlloc_mas where mtrlloc_id in (:mtrlloc_id_list)";
                masterDaoHelper.update(deleteMtrllocMasSql, delMtrllocMasParam);

                // The mas table receives the same rows just written to bs_mo_mtrlloc, but only for
                // phase_type 5.
                masterDaoHelper.insertTable("bs_mo_mtrlloc_mas", dsMtrlLoc);
            }
        }
    }

    /**
     * Clears the process template tables of the order. Phase_type 5 orders also lose their attr,
     * qctp and mas rows.
     */
    private void deleteSomeTable(DataRow param, DataRow dsMo) {
        // BS_MO_TP
        String deleteMoTpSql = "delete from bs_mo_tp where org_code=:org_code and mo_code=:mo_code";
        // BS_MO_TPSTRU
        String deleteMoTpstruSql = "delete from bs_mo_tpstru where org_code=:org_code and mo_code=:mo_code";
        // BS_MO_TPWP
        String deleteMoTpwpSql = "delete from bs_mo_tpwp where org_code=:org_code and mo_code=:mo_code";
        // BS_MO_LB_STDACC
        String deleteMoLbStdaccSql = "delete from bs_mo_lb_stdacc where org_code=:org_code and mo_code=:mo_code";

        masterDaoHelper.update(deleteMoTpSql, param);
        masterDaoHelper.update(deleteMoTpstruSql, param);
        masterDaoHelper.update(deleteMoTpwpSql, param);
        masterDaoHelper.update(deleteMoLbStdaccSql, param);

        if (5 == dsMo.getInt("phase_type")) {
            String deleteMoTpWpAttrSql = "delete from bs_mo_tpwp_attr where org_code=:org_code and mo_code=:mo_code";
            String deleteMoTpWpQctpSql = "delete from bs_mo_tpwp_qctp where org_code=:org_code and mo_code=:mo_code";
            String deleteMoTpMasSql = "delete from bs_mo_tp_mas where org_code=:org_code and mo_code=:mo_code";

            masterDaoHelper.update(deleteMoTpWpAttrSql, param);
            masterDaoHelper.update(deleteMoTpWpQctpSql, param);
            masterDaoHelper.update(deleteMoTpMasSql, param);
        }
    }

    /**
     * Cancels, per mo_tpwp_id, only the highest-seq progress row, and only if it is not
     * transferred and not already cancelled. If that latest row has a tf_date, nothing is
     * cancelled for that process.
     */
    private void updateBsMoGropWp(DataRow param) {
        // 将各工序最新一条未转出且未取消的进度记录置为取消
        String updateSql =
                "update bs_mo_prog_wp \n" +
                        "set is_cancel=:is_cancel_y \n" +
                        "where org_code=:org_code \n" +
                        "and mo_code=:mo_code \n" +
                        "and seq in ( \n" +
                        "select max(seq) max_seq from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code group by mo_tpwp_id) \n" +
                        "and tf_date is null \n" +
                        "and is_cancel=:is_cancel_n \n";

        DataRow updateParam = DataRowImpl.create();
        updateParam.setString("org_code", param.getString("org_code"));
        updateParam.setString("mo_code", param.getString("mo_code"));
        updateParam.setString("is_cancel_y", "y");
        updateParam.setString("is_cancel_n", "n");

        masterDaoHelper.update(updateSql, updateParam);
    }

    /**
     * Rebuilds bs_mo_fst only when pspl_fst_type is 1, with one row per process flagged
     * is_pspl_fst "y".
     */
    private void dealAboutBsMoFst(DataRow param, DataRow dsMo, DataTable dsMoTpWp) {
        DataRow dsSrcStd = new DataRowImpl();
        if (1 == dsMo.getInt("pspl_fst_type")) {
            String dsSrcStdSql =
                    "select min(pspl_fst_pqty) pspl_fst_pqty, \n" +
                            "min(pspl_fst_rate) pspl_fst_rate, \n" +
                            "min(pspl_fst_times) pspl_fst_times \n" +
                            "from bs_mo_fst \n" +
                            "where org_code=:org_code \n" +
                            "and mo_code=:mo_code \n";
            // Reading the current bs_mo_fst values must happen before the delete at line 142, so
            // that existing first-inspection settings are carried over. The min() across rows
            // picks one value per column.
            dsSrcStd = masterDaoHelper.selectOne(dsSrcStdSql, param);
            // An aggregate over no rows still returns a single row with all columns empty, so this
            // test detects "no bs_mo_fst data" rather than a missing row.
            boolean dsSrcStdIsNull = dsSrcStd.existsAndIsEmpty("pspl_fst_pqty") && dsSrcStd.existsAndIsEmpty("pspl_fst_rate") && dsSrcStd.existsAndIsEmpty("pspl_fst_times");
            // 若bs_mo_fst无对应数据，且已安装QC授权，则取qc_mtrl下的首检配置
            if (dsSrcStdIsNull && grantHelper.enableQc()) {
                String dsSrcStdSqlSecond =
                        "select pspl_fst_pqty,pspl_fst_rate,pspl_fst_times \n" +
                                "from qc_mtrl\n" +
                                "where org_code=:org_code \n" +
                                "and mtrl_code=:prod_code\n";
                DataRow dsSrcStdParamSecond = DataRowImpl.create();
                dsSrcStdParamSecond.setString("org_code", param.getString("org_code"));
                dsSrcStdParamSecond.setString("prod_code", dsMo.getString("prod_code"));
                dsSrcStd = masterDaoHelper.selectOne(dsSrcStdSqlSecond, dsSrcStdParamSecond);
            }

            // BS_MO_FST
            String deleteMoFstSql = "delete from bs_mo_fst where org_code=:org_code and mo_code=:mo_code";
            masterDaoHelper.update(deleteMoFstSql, param);

            DataTable dsFst = new DataTable();
            dsFst.addRows(dsMoTpWp.stream().filter(o -> "y".equals(o.getString("is_pspl_fst"))).collect(Collectors.toList()));
            // The lambda needs an effectively final reference.
            DataRow finalDsSrcStd = dsSrcStd;
            dsFst.forEach(row -> {
                row.setString("org_code", param.getString("org_code"));
                row.setString("mo_code", param.getString("mo_code"));
                // ref_code links each first-inspection row to its process by mo_tpwp_id.
                row.setString("ref_code", row.getString("mo_tpwp_id"));

                // Each setting falls back to zero independently when neither source supplies it.
                if (finalDsSrcStd.existsAndNotEmpty("pspl_fst_pqty")) {
                    row.setNumeric("pspl_fst_pqty", finalDsSrcStd.getNumeric("pspl_fst_pqty"));
                } else {
                    row.setNumeric("pspl_fst_pqty", BigDecimal.ZERO);
                }
                if (finalDsSrcStd.existsAndNotEmpty("pspl_fst_rate")) {
                    row.setNumeric("pspl_fst_rate", finalDsSrcStd.getNumeric("pspl_fst_rate"));
                } else {
                    row.setNumeric("pspl_fst_rate", BigDecimal.ZERO);
                }
                if (finalDsSrcStd.existsAndNotEmpty("pspl_fst_times")) {
                    row.setNumeric("pspl_fst_times", finalDsSrcStd.getNumeric("pspl_fst_times"));
                } else {
                    row.setNumeric("pspl_fst_times", BigDecimal.ZERO);
                }
            });
            masterDaoHelper.insertTable("bs_mo_fst", dsFst);
        }
    }

    /**
     * circulationParam must hold param, ds_mo, ds_sched, ds_wp_wu, ds_mtrlloc, ds_mtool and
     * ds_pst. Progress and scheduling rows of the order are rebuilt from ds_wp_wu in its row
     * order.
     */
    private void circulationDsWpWu(DataRow circulationParam, BigDecimal newStdCy, String reFreshMtrlLoc) {
        DataRow param = circulationParam.getObject("param", DataRow.class);
        DataRow dsMo = circulationParam.getObject("ds_mo", DataRow.class);
        DataRow dsSched = circulationParam.getObject("ds_sched", DataRow.class);
        DataTable dsWpWu = circulationParam.getObject("ds_wp_wu", DataTable.class);
        DataTable dsMtrlLoc = circulationParam.getObject("ds_mtrlloc", DataTable.class);
        DataTable dsMtool = circulationParam.getObject("ds_mtool", DataTable.class);
        DataTable dsPst = circulationParam.getObject("ds_pst", DataTable.class);

        // BS_MO_SCHED_WP
        String deleteBsMoSchedWpSql = "delete from bs_mo_sched_wp where org_code=:org_code and mo_code=:mo_code";
        masterDaoHelper.update(deleteBsMoSchedWpSql, param);

        // BS_MO_PROG_WP
        String deleteMoProgWpSql = "delete from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code";
        masterDaoHelper.update(deleteMoProgWpSql, param);

        DataTable bsMoSchedWpTmpl = new DataTable();
        long seq = 1;
        for (int i = 0; i < dsWpWu.size(); i++) {
            DataRow dsWpWuRow = dsWpWu.get(i);
            DataRow bsMoProdWpParam = DataRowImpl.create();
            bsMoProdWpParam.setString("org_code", param.getString("org_code"));
            bsMoProdWpParam.setString("mo_code", param.getString("mo_code"));
            // The seq is looked up again on every pass, after the previous row's insert at line
            // 321.
            bsMoProdWpParam.setLong("seq", getMaxSql("bs_mo_prog_wp", new String[]{"org_code", "mo_code"}, bsMoProdWpParam));
            // In phase_type 5, processes with wp_work_type 2 are exempt from the wu_code check;
            // every other case applies the same rule.
            if (5 == dsMo.getInt("phase_type")) {
                if (2 != dsWpWuRow.getInt("wp_work_type")) {
                    boolean judge = "y".equals(dsWpWuRow.getString("is_clct_wp")) &&
                            "n".equals(dsWpWuRow.getString("is_ngdeal_wp")) && 2 == dsMo.getInt("cal_res_type") &&
                            (dsWpWuRow.notExistsOrIsEmpty("wu_code") || "-".equals(dsWpWuRow.getString("wu_code")));
                    //采集工序、非不良处理工序且按执行机构计算产能时，wu_code不能为空或-
                    if (judge) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2907", new Object[]{dsWpWuRow.getString("wp_code")}));
                    }
                }
            } else {
                boolean judge = "y".equals(dsWpWuRow.getString("is_clct_wp")) &&
                        "n".equals(dsWpWuRow.getString("is_ngdeal_wp")) && 2 == dsMo.getInt("cal_res_type") &&
                        (dsWpWuRow.notExistsOrIsEmpty("wu_code") || "-".equals(dsWpWuRow.getString("wu_code")));
                //采集工序、非不良处理工序且按执行机构计算产能时，wu_code不能为空或-
                if (judge) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2907", new Object[]{dsWpWuRow.getString("wp_code")}));
                }
            }

            bsMoProdWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
            // An empty wu_code is stored as "-" in the progress row. The std_cy lookup at line 288
            // and the scheduling row still use the raw value.
            if (dsWpWuRow.notExistsOrIsEmpty("wu_code")) {
                bsMoProdWpParam.setString("wu_code", "-");
            } else {
                bsMoProdWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));
            }

            if ("y".equals(reFreshMtrlLoc)) {
                if (dsMtrlLoc.isEmpty()) {
                    bsMoProdWpParam.setInt("wp_ld_stat", 10);
                } else {
                    DataTable dsSubMtrlLoc = new DataTable();
                    List<DataRowImpl> subMtrlLocList = dsMtrlLoc.stream().filter(o -> dsWpWuRow.getString("wp_code").equals(o.getString("wp_code"))).collect(Collectors.toList());
                    dsSubMtrlLoc.addRows(subMtrlLocList);
                    List<DataRowImpl> hasNctlLd = dsSubMtrlLoc.stream().filter(o -> "n".equals(o.getString("nctl_ld"))).collect(Collectors.toList());
                    // wp_ld_stat is 0 only when this process has at least one material location
                    // with nctl_ld "n"; otherwise it is 10.
                    if (dsSubMtrlLoc.isNotEmpty() && !hasNctlLd.isEmpty()) {
                        bsMoProdWpParam.setInt("wp_ld_stat", 0);
                    } else {
                        bsMoProdWpParam.setInt("wp_ld_stat", 10);
                    }
                }
            } else {
                // Without a material location refresh, wp_ld_stat is 0 only for include_pos 1 with
                // phase_type 2.
                boolean judge = 1 == dsMo.getInt("include_pos") && 2 == dsMo.getInt("phase_type");
                if (judge) {
                    bsMoProdWpParam.setInt("wp_ld_stat", 0);
                } else {
                    bsMoProdWpParam.setInt("wp_ld_stat", 10);
                }
            }

            if (dsMtool.isEmpty()) {
                bsMoProdWpParam.setInt("wp_mtld_stat", 10);
            } else {
                DataTable dsSubMtool = new DataTable();
                List<DataRowImpl> subMtoolList = dsMtool.stream().filter(o -> dsWpWuRow.getString("wp_code").equals(o.getString("wp_code"))).collect(Collectors.toList());
                dsSubMtool.addRows(subMtoolList);
                // 0 when any tool row belongs to this wp_code, 10 otherwise; wp_pstld_stat below
                // follows the same rule for post rows.
                if (dsSubMtool.isNotEmpty()) {
                    bsMoProdWpParam.setInt("wp_mtld_stat", 0);
                } else {
                    bsMoProdWpParam.setInt("wp_mtld_stat", 10);
                }
            }

            if (dsPst.isEmpty()) {
                bsMoProdWpParam.setInt("wp_pstld_stat", 10);
            } else {
                DataTable dsSubPst = new DataTable();
                List<DataRowImpl> subPstList = dsPst.stream().filter(o -> dsWpWuRow.getString("wp_code").equals(o.getString("wp_code"))).collect(Collectors.toList());
                dsSubPst.addRows(subPstList);
                if (dsSubPst.isNotEmpty()) {
                    bsMoProdWpParam.setInt("wp_pstld_stat", 0);
                } else {
                    bsMoProdWpParam.setInt("wp_pstld_stat", 10);
                }
            }

            if (1 == dsMo.getInt("cal_res_type")) {
                bsMoProdWpParam.setNumeric("std_cy", newStdCy);
            } else {
                DataRow rowParam = DataRowImpl.create();
                rowParam.setString("aorg_code", dsMo.getString("org_code"));
                if (dsSched.existsAndNotEmpty("pl_code")) {
                    rowParam.setString("apl_code", dsSched.getString("pl_code"));
                }
                if (dsSched.existsAndNotEmpty("person_num")) {
                    rowParam.setNumeric("acy_num", dsSched.getNumeric("person_num"));
                }
                rowParam.setString("aprod_code", dsMo.getString("prod_code"));
                rowParam.setString("aphase_code", dsMo.getString("phase_code"));
                rowParam.setInt("abom_side", 0);
                rowParam.setString("awp_code", dsWpWuRow.getString("wp_code"));
                rowParam.setString("awu_code", dsWpWuRow.getString("wu_code"));

                DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(rowParam);
                // No configured standard capacity yields zero; otherwise only the first returned
                // row is used.
                if (stdCyDataTable.isEmpty()) {
                    bsMoProdWpParam.setNumeric("std_cy", BigDecimal.ZERO);
                } else {
                    bsMoProdWpParam.setNumeric("std_cy", stdCyDataTable.get(0).getNumeric("std_cy"));
                }
            }

            // wp_stat 2, together with tb_date and tb_user, is set only when cal_res_type is 1 and
            // mo_stat is 2 or 3; all other cases get 1.
            boolean judgeMoStat = 2 == dsMo.getInt("mo_stat") || 3 == dsMo.getInt("mo_stat");
            if (1 == dsMo.getInt("cal_res_type") && judgeMoStat) {
                bsMoProdWpParam.setInt("wp_stat", 2);
                bsMoProdWpParam.setDate("tb_date", masterDaoHelper.getServerDateTime());
                bsMoProdWpParam.setString("tb_user", requestHelper.getUser().getUserCode());
            } else {
                bsMoProdWpParam.setInt("wp_stat", 1);
            }
            if (2 == dsMo.getInt("cal_res_type")) {
                bsMoProdWpParam.setInt("wp_stat", 1);
            }
            bsMoProdWpParam.setString("is_cancel", "n");
            bsMoProdWpParam.setNumeric("wp_tqty", BigDecimal.ZERO);
            bsMoProdWpParam.setNumeric("wp_psqty", BigDecimal.ZERO);
            bsMoProdWpParam.setNumeric("wp_fpsqty", BigDecimal.ZERO);
            bsMoProdWpParam.setNumeric("wp_ngqty", BigDecimal.ZERO);
            bsMoProdWpParam.setNumeric("wp_ngqty_seq", BigDecimal.ZERO);
            bsMoProdWpParam.setNumeric("wp_scqty", BigDecimal.ZERO);
            bsMoProdWpParam.setNumeric("wp_rwqty", BigDecimal.ZERO);
            bsMoProdWpParam.setNumeric("wp_mjqty", BigDecimal.ZERO);
            bsMoProdWpParam.setNumeric("wp_flqty", BigDecimal.ZERO);
            bsMoProdWpParam.setNumeric("wp_clqty", BigDecimal.ZERO);

            masterDaoHelper.insertTable("bs_mo_prog_wp", bsMoProdWpParam);

            // Carries this row's std_cy into the scheduling row at line 342. With cal_res_type 1
            // the value passes through unchanged.
            newStdCy = bsMoProdWpParam.getNumeric("std_cy");

            // Only processes that are not defect-handling get scheduling rows, so their seq runs
            // 1, 2, 3 and so on with no gaps, independent of the progress seq.
            if ("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))) {
                //排产工序不包含不良处理工序
                DataRow bsMoSchedWpParam = DataRowImpl.create();
                bsMoSchedWpParam.setString("org_code", param.getString("org_code"));
                bsMoSchedWpParam.setString("mo_code", param.getString("mo_code"));
                bsMoSchedWpParam.setLong("seq", seq++);
                bsMoSchedWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
                bsMoSchedWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));

                //工序下存在多个执行机构时先置为-1，稍后按标准产能分摊排产量
                if (dsWpWuRow.getInt("cn") > 1) {
                    // -1 marks a process with several execution units; its quantity is split later
                    // by std_cy share, and the row is not inserted here.
                    bsMoSchedWpParam.setNumeric("p_qty", new BigDecimal(-1));
                } else {
                    bsMoSchedWpParam.setNumeric("p_qty", dsMo.getNumeric("p_qty"));
                }
                bsMoSchedWpParam.setDate("wp_pbdate", dsSched.getDate("pbdate"));
                bsMoSchedWpParam.setDate("wp_pedate", dsSched.getDate("pedate"));
                bsMoSchedWpParam.setNumeric("std_cy", newStdCy);
                bsMoSchedWpParam.setNumeric("person_num", dsSched.getNumeric("person_num"));
                bsMoSchedWpParam.setString("is_cancel", "n");

                // 先在bsMoSchedWpTmpl中缓存，单独计算并填入为-1的工序
                bsMoSchedWpTmpl.add((DataRowImpl) bsMoSchedWpParam);

                if (NumberUtils.notEqual(new BigDecimal(-1), bsMoSchedWpParam.getNumeric("p_qty"))) {
                    //排产量不为-1，说明工序只有一个执行机构，直接使用工单排产量
                    masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpParam);
                }
            }
        }

        // 处理多个执行机构的工序
        List<DataRowImpl> pQty = bsMoSchedWpTmpl.stream().filter(o -> NumberUtils.equal(new BigDecimal(-1), o.getNumeric("p_qty"))).collect(Collectors.toList());
        DataTable bsMoSchedWpFinal = new DataTable();
        Map<String, List<DataRowImpl>> moTpWpId = pQty.stream().collect(Collectors.groupingBy(o -> o.getString("mo_tpwp_id")));
        Set<String> moTpWpIdKey = moTpWpId.keySet();
        for (String key : moTpWpIdKey) {
            List<DataRowImpl> moTpWpIdList = moTpWpId.get(key);
            // Sorting by wu_code fixes which unit is last and so which one absorbs the rounding
            // remainder.
            moTpWpIdList = moTpWpIdList.stream().sorted(Comparator.comparing(o -> o.getString("wu_code"))).collect(Collectors.toList());    //保证结果稳定
            BigDecimal sumStdCy = moTpWpIdList.stream().map(o -> o.getNumeric("std_cy")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal otherSumPqty = BigDecimal.ZERO;

            for (int i = 0; i < moTpWpIdList.size(); i++) {
                // The last execution unit takes the remainder, the order quantity minus the
                // truncated shares before it, so the rows always sum exactly to the order p_qty.
                // For example, with p_qty 100 and three units of std_cy 1 each, and INT precision
                // 0, the shares are 33, 33 and 100 - 66 = 34.
                if (i == moTpWpIdList.size() - 1) {
                    // 排产量 = 工单投产量 - 前面执行机构排产量之和
                    moTpWpIdList.get(i).setNumeric("p_qty", NumberUtils.subtract(dsMo.getNumeric("p_qty"), otherSumPqty));
                } else {
                    BigDecimal tmpl = BigDecimal.ZERO;
                    BigDecimal moTpWpIdPqty = BigDecimal.ZERO;
                    // When every std_cy is zero, the non-last rows keep p_qty -1 and add zero to
                    // otherSumPqty, so the last unit receives the whole order quantity.
                    if (NumberUtils.notEqual(BigDecimal.ZERO, sumStdCy)) {
                        // 排产量 = 工单投产量 / 工序下所有执行机构标准产能之和 * 执行机构标准产能
                        tmpl = NumberUtils.divide(dsMo.getNumeric("p_qty"), sumStdCy);
                        // 数值按配置精度截取
                        if (isIntValue(dsMo.getNumeric("p_qty"))) {
                            moTpWpIdPqty = NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"), tmpl).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                        } else {
                            moTpWpIdPqty = NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"), tmpl).setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                        }
                        moTpWpIdList.get(i).setNumeric("p_qty", moTpWpIdPqty);
                    }
                    otherSumPqty = NumberUtils.add(otherSumPqty, moTpWpIdPqty);
                }
            }
            bsMoSchedWpFinal.addRows(moTpWpIdList);
        }
        // All split rows for every multi-unit process are inserted in one batch after the loop.
        masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpFinal);
    }
    
}
