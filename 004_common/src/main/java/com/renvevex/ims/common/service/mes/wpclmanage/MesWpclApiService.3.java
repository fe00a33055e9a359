package com.renvevex.ims.common.service.mes.wpclmanage;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCheckService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanRpCheckService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.ApiComponent;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Scan steps for NG items, labels and the order and process check. Each step records its outcome
 * in the behavior row matching behavior_seq and creates that row when it is absent.
 */
@ApiComponent
public class MesWpclApiService extends BaseService {
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;
    @Autowired
    private MesLbScanRpCheckService mesLbScanRpCheckService;

    public DataRow checkNgItem(DataRow inParams) {
        this.checkParams(inParams, "ng_item_code");

        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        String orgCode = inParams.getString("org_code");
        // The NG code is read from the scan value key, not from the ng_item_code field.
        String ngItemCode = inParams.getString(this.getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("ng_item_code", ngItemCode);
        DataRow dsNgItem = this.checkHelper.checkData("bs_ng_item", p, 9L);

        // 检查 NG代码 是否在维护的物品的异常点中 获取投入品的异常点
        String wpCode = "";
        DataTable lbwpQcs = new DataTable();
        DataTable behaviorParam = (DataTable) inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        // The first non-empty wp_code and the first non-empty lbwp_qcs found across all behavior
        // rows win. Later rows never override them.
        for (DataRow dataRow : behaviorParam.getRows()) {
            DataRow output = (DataRow) dataRow.getObject("output", DataRow.class);
            //查询是否存在 投入品的异常点
            boolean containsKey = output.existsAndNotEmpty("wp_code");
            if (containsKey && StringUtils.isEmpty(wpCode)) {
                wpCode = output.getString("wp_code");
            }

            boolean containsLbwpQcs = output.existsAndNotEmpty("lbwp_qcs");
            if (containsLbwpQcs && lbwpQcs.isEmpty()) {
                lbwpQcs = (DataTable) output.getObject("lbwp_qcs", DataTable.class);
            }
        }

        if (StringUtils.isNotEmpty(wpCode)) {
            // 获取 物品的 异常点列表
            String sql = "select ng_item_code from bs_wp_ng_item where org_code=:org_code and wp_code=:wp_code";

            DataRow wpNgItemP = DataRowImpl.create();
            wpNgItemP.setObject("org_code", orgCode);
            wpNgItemP.setObject("wp_code", wpCode);
            DataTable dsWpNgItem = this.masterDaoHelper.select(sql, wpNgItemP);
            // An item with no maintained NG items accepts any NG code. Once any are maintained,
            // the scanned code must be one of them.
            if (dsWpNgItem.isNotEmpty()) {
                boolean itemCodeBool = dsWpNgItem.stream().anyMatch(row -> ngItemCode.equals(row.getString("ng_item_code")));
                BusinessAssertion.isTrue(itemCodeBool,
                        messageHelper.getAsFormat("bs.msg.3761", new Object[]{ngItemCode, wpCode}));
            }
        }



        // 投入品的异常点
        if (lbwpQcs.isNotEmpty()) {
            // An NG code already recorded for the input item is rejected, so each code is added at
            // most once.
            boolean itemCodeBool = lbwpQcs.stream().anyMatch(row -> row.getString("ng_item_code").equals(ngItemCode));
            BusinessAssertion.isFalse(itemCodeBool,
                    messageHelper.getAsFormat("bs.msg.3760", new Object[]{ngItemCode}));
        }

        //查询是否存在侧边栏参数
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            if (dataRow != null) {
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));

                DataRow output = (DataRow) dataRow.getObject("output", DataRow.class);
                // Recording an NG item sets wp_rs and final_rs to 0 and appends the code with
                // spl_item_rs 2.
                output.setObject("wp_rs", 0);
                output.setObject("final_rs", 0);
                //查询补充异常代码
                DataTable qcsTable = ((DataTable) output.getObject("lbwp_qcs", DataTable.class));
                //创建数据对象
                DataRow qcsRow = DataRowImpl.create().setObject("ng_item_code", ngItemCode).setObject("spl_item_rs", 2);
                //添加NG项，默认不良
                qcsTable.add((DataRowImpl) qcsRow);

                //侧边栏显示项
                DataRow showInfo = (DataRow) dataRow.getObject("show_info", DataRow.class);
                showInfo.setObject("ng_item_code", ngItemCode);
                // The name comes from the bs_ng_item row checked above.
                showInfo.setObject("ng_item_name", dsNgItem.getString("ng_item_name"));
            } else {
                // With no row for this behavior_seq yet, one is built with the same shape, and its
                // lbwp_qcs holds just this code.
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", ngItemCode);

                DataRow output = new DataRowImpl();
                output.setObject("wp_rs", 0);
                output.setObject("final_rs", 0);
                DataRow outPutRow = DataRowImpl.create()
                        .setObject("ng_item_code", ngItemCode)
                        .setObject("spl_item_rs", 2);
                DataTable outPutTable = new DataTable();
                outPutTable.add(((DataRowImpl) outPutRow));
                output.setObject("lbwp_qcs", outPutTable);
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = DataRowImpl.create();
                showInfo.setString("ng_item_code", ngItemCode);
                showInfo.setString("ng_item_name", dsNgItem.getString("ng_item_name"));
                dataRow.setObject("show_info", new Params(showInfo));

                ((DataTable) behaviorParam).add(dataRow);
            }

            // The behavior params in the result are replaced only when behavior_seq is given.
            // Otherwise they are returned as received.
            result.setObject(this.getBehaviorParamsKey(), behaviorParam);
        }
        return result;
    }

    public DataRow checkLb(DataRow inParams) {
        checkParams(inParams, "lb_code");

        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        String orgCode = inParams.getString("org_code");
        String lbCode = inParams.getString(this.getScanValueKey());

        DataRow meswpContext = this.getMesWpContextForBehaviorParam(inParams);
        //清除之前的生产订单确认标记
        meswpContext.remove("production_confirm");

        DataTable curLbs = new DataTable();
        // With wp_type 4 the scanned code is neither checked for duplicates nor appended. The
        // existing cur_lbs from the context is used as is, and the method returns after the
        // validations without touching the behavior row.
        boolean flag = meswpContext.existsAndNotEmpty("wp_type")
                && meswpContext.getInt("wp_type") == 4;
        if (!flag) {
            if (meswpContext.existsAndNotEmpty("cur_lbs")) {
                curLbs = (DataTable) meswpContext.getObject("cur_lbs", DataTable.class);
                // A label already in cur_lbs is rejected as a duplicate.
                boolean lbCodeBool = curLbs.stream().anyMatch(row ->
                        row.getString("lb_code").equals(lbCode));
                if (lbCodeBool) {
                    String mess = this.messageHelper.getColumn("lb_code")
                            + this.messageHelper.get("common.colon") + lbCode;
                    throw new BusinessException(this.messageHelper.getAsFormat("common.record.multi.column.exists", new Object[]{mess}));
                }
            }
            if (meswpContext.existsAndNotEmpty("cur_lbs")) {
                curLbs = (DataTable) meswpContext.getObject("cur_lbs", DataTable.class);
            }

            // The new label is appended and the list is written back to the context.
            curLbs.add(((DataRowImpl) new DataRowImpl().setObject("lb_code", lbCode)));
            meswpContext.setObject("cur_lbs", curLbs);
        } else {
            curLbs = (DataTable) meswpContext.getObject("cur_lbs", DataTable.class);
        }


        // Defaults fill only missing or empty values, so values set by earlier scans survive.
        // wp_rs and final_rs default to 1, et_side and track_num to 0, and is_check_wu to 'y'.
        // dev_code and wu_code are set to explicit nulls.
        if (meswpContext.notExistsOrIsEmpty("wp_rs")) {
            meswpContext.setObject("wp_rs", 1);
        }
        if (meswpContext.notExistsOrIsEmpty("final_rs")) {
            meswpContext.setObject("final_rs", 1);
        }
        if (meswpContext.notExistsOrIsEmpty("dev_code")) {
            meswpContext.setNull("dev_code");
        }
        if (meswpContext.notExistsOrIsEmpty("wu_code")) {
            meswpContext.setNull("wu_code");
        }
        if (meswpContext.notExistsOrIsEmpty("et_side")) {
            meswpContext.setObject("et_side", 0);
        }
        if (meswpContext.notExistsOrIsEmpty("track_num")) {
            meswpContext.setObject("track_num", 0);
        }
        if (meswpContext.notExistsOrIsEmpty("is_check_wu")) {
            meswpContext.setObject("is_check_wu", "y");
        }

        //根据投入品条码判断是否 根据工位批次优先级 进行投染色
        String sqlLb = "select a.mo_code,a.lb_code,a.lb_qty,a.is_wp_cmp,a.ng_judge_type from mes_mo_lb a \n" +
                "where a.org_code=:org_code and a.lb_code=:lb_code order by a.created_date desc";
        DataRow pLb = DataRowImpl.create();
        pLb.setObject("org_code", orgCode);
        // Both label lookups key on the first entry of cur_lbs, not on the code just scanned. Once
        // several labels are collected, later scans still resolve against the first one. cur_lbs
        // must be non-empty here, including in the wp_type 4 branch where nothing is appended.
        pLb.setObject("lb_code", curLbs.get(0).getString("lb_code"));
        DataRow dsMoLb = this.masterDaoHelper.selectOne(sqlLb, pLb);
        // The order is taken from the label only when the label row exists, its quantity is above
        // zero, is_wp_cmp is 'n' and ng_judge_type is not 4. In every other case mo_code stays
        // whatever the context already holds.
        boolean grpFlag = dsMoLb != null && NumberUtils.greater(dsMoLb.getNumeric("lb_qty"),
                BigDecimal.ZERO) && "n".equals(dsMoLb.getString("is_wp_cmp"))
                && 4 != dsMoLb.getInt("ng_judge_type");
        if (grpFlag) {
            //是否根据工位批次进行染色
            meswpContext.setObject("mo_code", dsMoLb.getObject("mo_code"));
        }
        DataRow dsLbRp = null;
        // The rework lookup by label alone runs only when no order is known. Otherwise the order
        // is loaded and the lookup is limited to that order.
        if (!meswpContext.existsAndNotEmpty("mo_code") && !grpFlag) {
            String sql = "select org_code,mo_code,lb_code,lb_tpwp_id,lb_qty,init_lb_qty,lbtype_code,lb_grp,\n" +
                    "  tmp_lb_grp,dev_code,wu_code,lbwp_pbdate,lbwp_pedate,wp_rs,ng_judge_type,next_lb_tpwp_id,\n" +
                    "  wp_rp_qty,wp_mj_qty,wp_sp_qty,wp_rw_qty,wp_pt_qty,cur_wvalue,lbwp_id,\n" +
                    "  bat_lbwp_id,is_wp_cmp,is_sdcl,sd_cl_user,remark\n" +
                    "from mes_mo_lb_rp\n" +
                    "where org_code =:org_code and lb_code =:lb_code order by global_id desc";

            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("lb_code", curLbs.get(0).getString("lb_code"));
            dsLbRp = this.masterDaoHelper.selectOne(sql, p);
        } else {
            DataRow moInfo = this.mesLbScanCheckService.getMoInfo(orgCode, meswpContext.getString("mo_code"));
            meswpContext.setObject("mo_info", new Params(moInfo));
            meswpContext.setObject("mo_type", moInfo.getObject("mo_type"));
            meswpContext.setObject("prod_code", moInfo.getObject("prod_code"));
            meswpContext.setObject("phase_code", moInfo.getObject("phase_code"));
            meswpContext.setObject("pl_code", moInfo.getObject("pl_code"));
            meswpContext.setDate("before_date", moInfo.getDate("created_date"));
            // after_date is one day past server time. For example, a scan at 10:00 gives 10:00 the
            // next day.
            meswpContext.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));

            if (moInfo.existsAndNotEmpty("production_confirm")
                    && "y".equals(moInfo.getString("production_confirm"))) {
                meswpContext.setObject("production_confirm", "y");
            }

            // Production confirmation ends this step. The behavior row is marked to jump with rule
            // 'p' and to break, cur_lbs is dropped from the stored context, and the rework and
            // label template checks below are skipped.
            if (meswpContext.existsAndNotEmpty("production_confirm")
                    && "y".equals(meswpContext.getString("production_confirm"))) {
                //生产订单确认需要跳转的逻辑
                DataTable behaviorParam = (DataTable) inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
                DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
                if (dataRow != null) {
                    dataRow.setObject("jump_rule", "p");
                    dataRow.setString("is_break", "y");

                    DataRow showInfo = new DataRowImpl();
                    dataRow.setObject("show_info", new Params(showInfo));
                    meswpContext.remove("cur_lbs");
                    dataRow.setObject("meswp_context", new Params(meswpContext));
                } else {
                    dataRow = new DataRowImpl();
                    dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                    dataRow.setString("input", inParams.getString("avalue"));


                    DataRow output = new DataRowImpl();
                    dataRow.setObject("output", new Params(output));

                    DataRow showInfo = new DataRowImpl();
                    dataRow.setObject("show_info", new Params(showInfo));
                    dataRow.setObject("jump_rule", "p");
                    dataRow.setString("is_break", "y");
                    meswpContext.remove("cur_lbs");
                    dataRow.setObject("meswp_context", new Params(meswpContext));

                    ((DataTable) behaviorParam).add(dataRow);
                }

                result.setObject(this.getBehaviorParamsKey(), behaviorParam);
                return result;
            }

            // Only rework rows created between the order's creation time and now count. A record
            // for the same label under another order is not found here.
            String sql = "select org_code,mo_code,lb_code,lb_tpwp_id,lb_qty,init_lb_qty,lbtype_code,lb_grp,\n" +
                    "tmp_lb_grp,dev_code,wu_code,lbwp_pbdate,lbwp_pedate,wp_rs,ng_judge_type,next_lb_tpwp_id,\n" +
                    "wp_rp_qty,wp_mj_qty,wp_sp_qty,wp_rw_qty,wp_pt_qty,cur_wvalue, lbwp_id,\n" +
                    " bat_lbwp_id,is_wp_cmp,is_sdcl,sd_cl_user,remark\n" +
                    " from mes_mo_lb_rp\n" +
                    "where org_code =:org_code and mo_code =:mo_code \n" +
                    "and lb_code =:lb_code \n" +
                    "and created_date between :start_date and :end_date";
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moInfo.getString("mo_code"));
            p.setObject("lb_code", curLbs.get(0).getString("lb_code"));
            p.setObject("start_date", moInfo.getObject("created_date"));
            p.setObject("end_date", this.masterDaoHelper.getServerDateTime());
            dsLbRp = this.masterDaoHelper.selectOne(sql, p);
        }

        // With no rework row the label goes through the new-label path with is_rework 'n'.
        // Otherwise is_rework becomes 'y' only after checkForWpcl passes.
        if (dsLbRp == null) {
            meswpContext.setObject("is_rework", "n");
            this.mesLbScanCheckService.mesLbCodeInfoForWpcl(meswpContext);
        } else {
            if (meswpContext.existsAndNotEmpty("mo_code")) {
                meswpContext.setObject("lb_info", new Params(dsLbRp));
            } else {
                // mo_code from the rework row is filled in only when the context has none.
                meswpContext.setObject("mo_code", dsLbRp.getObject("mo_code"));
                meswpContext.setObject("lb_info", new Params(dsLbRp));
            }

            this.mesLbScanRpCheckService.checkForWpcl(meswpContext);

            meswpContext.setObject("is_rework", "y");
        }

        if (meswpContext.existsAndNotEmpty("mo_code")
                && meswpContext.existsAndNotEmpty("wp_code")) {
            String sql = "select label_temp_code,lbcre_type \n" +
                    "from bs_mo_tpwp where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code";
            // The context itself serves as the parameter row, so its org_code, mo_code and wp_code
            // keys drive this query.
            DataTable dsOldLb = this.masterDaoHelper.select(sql, meswpContext);
            // Any route row with lbcre_type 2 and no label template rejects the scan.
            boolean tempBool = dsOldLb.stream().anyMatch(row -> 2 == row.getInt("lbcre_type") && row.notExistsOrIsEmpty("label_temp_code"));
            if (tempBool) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1876", new Object[]{lbCode,
                        meswpContext.getString("wp_code")}));
            }
        }

        if (flag) {
            return result;
        }

        if (inParams.existsAndNotEmpty("behavior_seq")) {
            DataTable behaviorParam = (DataTable) inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq"))
                    .findFirst().orElse(null);
            if (dataRow != null) {
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));

                DataRow output = (DataRow) dataRow.getObject("output", DataRow.class);
                DataTable outCurLbs = new DataTable();
                if (output.existsAndNotEmpty("cur_lbs")) {
                    outCurLbs = (DataTable) output.getObject("cur_lbs", DataTable.class);
                }
                // The label is appended to output.cur_lbs, which is kept on the behavior row
                // alongside the context list.
                outCurLbs.add(((DataRowImpl) new DataRowImpl().setObject("lb_code", lbCode)));

                output.setObject("cur_lbs", outCurLbs);
                dataRow.setObject("meswp_context", new Params(meswpContext));
                DataRow showInfo = (DataRow) dataRow.getObject("show_info", DataRow.class);
                showInfo.setObject("lb_code", lbCode);

                // Without confirmation any earlier jump is cleared and the flow continues.
                if (meswpContext.notExistsOrIsEmpty("production_confirm")
                        || "n".equals(meswpContext.getString("production_confirm"))) {
                    dataRow.remove("jump_rule");
                    dataRow.setString("is_break", "n");
                }
            } else {
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", inParams.getString(this.getScanValueKey()));

                DataRow output = DataRowImpl.create();
                // 将待处理 也存到output
                output.setObject("cur_lbs", curLbs);

                dataRow.setObject("meswp_context", new Params(meswpContext));
                dataRow.setObject("output", new Params(output));

                DataRow showInfo = DataRowImpl.create();
                showInfo.setString("lb_code", lbCode);
                dataRow.setObject("show_info", new Params(showInfo));

                if (meswpContext.notExistsOrIsEmpty("production_confirm")
                        || "n".equals(meswpContext.getString("production_confirm"))) {
                    dataRow.remove("jump_rule");
                    dataRow.setString("is_break", "n");
                }

                ((DataTable) behaviorParam).add(dataRow);
            }

            result.setObject(this.getBehaviorParamsKey(), behaviorParam);
        }
        return result;
    }

    public DataRow checkMoWp(DataRow inParams) {
        checkParams(inParams, null);

        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        DataRow meswpContext = getMesWpContextForBehaviorParam(inParams);
        //判断是否已经获取到条码了
        if (meswpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.is.null", new Object[]{this.messageHelper.getColumn("lb_code")}));
        }

        // Any is_rework value other than empty or 'n' takes the rework check.
        if (!meswpContext.notExistsOrIsEmpty("is_rework") && !"n".equals(meswpContext.getString("is_rework"))) {
            this.mesLbScanRpCheckService.checkMoWpForWpcl(meswpContext);
        } else {
            // With cpx_context each entry, keyed by order code, holds its own context and is
            // checked separately.
            if (meswpContext.existsAndNotEmpty("cpx_context")) {
                DataRow cpxContext = (DataRow) meswpContext.getObject("cpx_context", DataRow.class);

                for (String moCode : cpxContext.keySet()) {
                    DataRow newContext = (DataRow) cpxContext.getObject(moCode, DataRow.class);
                    this.mesLbScanCheckService.checkMoWpForWpcl(newContext);
                }
            } else {
                this.mesLbScanCheckService.checkMoWpForWpcl(meswpContext);
            }
        }
        DataTable behaviorParam = (DataTable) inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);

        // Unlike the other steps, the row is looked up and, if absent, added without first
        // checking that behavior_seq is present.
        DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
        if (dataRow != null) {
            // 将 meswp_context 重新放回去
            //如果是拆组回炉,不需要 生产订单确认
            if (meswpContext.notExistsOrIsEmpty("is_rework") || "n".equals(meswpContext.getString("is_rework"))) {
                if (meswpContext.existsAndNotEmpty("production_confirm")
                        && "y".equals(meswpContext.getString("production_confirm"))) {
                    dataRow.setObject("jump_rule", "p");
                    dataRow.setString("is_break", "y");

                    DataRow showInfo = new DataRowImpl();
                    dataRow.setObject("show_info", new Params(showInfo));
                    meswpContext.remove("cur_lbs");
                } else {
                    dataRow.remove("jump_rule");
                    dataRow.setString("is_break", "n");
                }
            }


            dataRow.setObject("meswp_context", new Params(meswpContext));
        } else {
            dataRow = new DataRowImpl();
            dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
            dataRow.setString("input", inParams.getString("avalue"));


            DataRow output = new DataRowImpl();
            dataRow.setObject("output", new Params(output));

            DataRow showInfo = new DataRowImpl();
            dataRow.setObject("show_info", new Params(showInfo));

            if (meswpContext.notExistsOrIsEmpty("is_rework") || "n".equals(meswpContext.getString("is_rework"))) {
                if (meswpContext.existsAndNotEmpty("production_confirm")
                        && "y".equals(meswpContext.getString("production_confirm"))) {
                    dataRow.setObject("jump_rule", "p");
                    dataRow.setString("is_break", "y");

                    meswpContext.remove("cur_lbs");
                } else {
                    dataRow.remove("jump_rule");
                    dataRow.setString("is_break", "n");
                }
            }

            dataRow.setObject("meswp_context", new Params(meswpContext));

            behaviorParam.add(dataRow);
        }
        // result is not reassigned here. It carries the behavior params taken from inParams at the
        // start.
        return result;
    }

}
