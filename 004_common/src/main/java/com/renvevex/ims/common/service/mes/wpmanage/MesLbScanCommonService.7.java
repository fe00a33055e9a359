package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MesLbScanCommonService extends BaseService {
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsLabelPrintService bsLabelPrintService;

    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    @MasterTransactional
    public void saveMesWpRptworkData(DataRow params) {
        // 对字段进行非空校验和类型检测
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "mo_tpwp_id", "seq", "rptwork_bdate", "rptwork_edate", "cur_rptqty", "cur_psqty"}, 3L);

        // Defaults the NG quantity to zero so the NG check and the wp_ngqty sum below always have
        // a number.
        if(params.notExistsOrIsEmpty("cur_ngqty")){
            params.setNumeric("cur_ngqty",BigDecimal.ZERO);
        }
        // The report row is inserted straight from params, so the quantities are also stored under
        // the wp_* column names.
        if(params.existsAndNotEmpty("cur_rptqty")){
            params.setNumeric("wp_rptqty",params.getNumeric("cur_rptqty"));
        }
        if(params.existsAndNotEmpty("cur_ngqty")){
            params.setNumeric("wp_ngqty",params.getNumeric("cur_ngqty"));
        }
        if(params.existsAndNotEmpty("cur_psqty")){
            params.setNumeric("wp_psqty",params.getNumeric("cur_psqty"));
        }

        DataRow dataRow = new DataRowImpl();
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("dn_rule_code", "MES_RPTWORK_CODE");
        // The report code must exist before both inserts, because every NG item row references it.
        params.setString("wp_rptwork_code", this.bsService.createCode(dataRow));
        // 写入工位报工信息
        this.masterDaoHelper.insertTable("mes_wp_rptwork", params);
        // 写入不良项目信息
        if(params.existsAndNotEmpty("cur_ngqty") && NumberUtils.greater(params.getNumeric("cur_ngqty"),BigDecimal.ZERO)){
            // When cur_ngqty is above zero, bs_ng_item must hold the NG rows. They are numbered
            // from 1 within this report. Example: three items get seq 1, 2, 3.
            DataTable bsNgItemDataTable = (DataTable) params.getObject("bs_ng_item", DataTable.class);
            Long seq = 0L;
            for(DataRow bsNgItem: bsNgItemDataTable.getRows()){
                bsNgItem.setString("org_code", params.getString("org_code"));
                bsNgItem.setString("wp_rptwork_code", params.getString("wp_rptwork_code"));
                bsNgItem.setLong("seq", seq = seq + 1L);
            }
            this.masterDaoHelper.insertTable("mes_wp_rptwork_ng", bsNgItemDataTable.getRows());
        }
        // ==== 更新制造单工位进度 begin ====
        String sql = "select org_code, mo_code, mo_tpwp_id, seq, wp_tbdate, wp_tedate, wp_tqty, wp_psqty, wp_fpsqty, wp_ngqty\n from bs_mo_prog_wp\n where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and seq =:seq";
        DataRow bsMoProgWpDataRow = (DataRow)this.masterDaoHelper.selectOne(sql, params);

        if (null == bsMoProgWpDataRow) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0042", new Object[]{params.getString("org_code"), params.getString("mo_code")}));
        } else {
            // Each changed column is paired with an old_ entry holding the value just read. Key
            // columns are copied the same way.
            DataRow update = DataRowImpl.create();
            update.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
            update.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
            update.setObject("old_mo_tpwp_id", bsMoProgWpDataRow.getObject("mo_tpwp_id"));
            update.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
            update.setObject("old_wp_tqty", bsMoProgWpDataRow.getObject("wp_tqty"));
            update.setObject("old_wp_psqty", bsMoProgWpDataRow.getObject("wp_psqty"));
            update.setObject("old_wp_fpsqty", bsMoProgWpDataRow.getObject("wp_fpsqty"));
            update.setObject("old_wp_ngqty", bsMoProgWpDataRow.getObject("wp_ngqty"));
            // The start date only moves earlier and the end date only moves later, so the stored
            // window always covers every report. Example: stored 08:00–10:00 and a report of
            // 07:30–09:00 give 07:30–10:00.
            if (bsMoProgWpDataRow.existsAndIsEmpty("wp_tbdate") || bsMoProgWpDataRow.getDate("wp_tbdate").after(params.getDate("rptwork_bdate"))) {
                update.setObject("old_wp_tbdate", bsMoProgWpDataRow.getObject("wp_tbdate"));
                update.setDate("wp_tbdate", params.getDate("rptwork_bdate"));
            }

            if (bsMoProgWpDataRow.existsAndIsEmpty("wp_tedate") || bsMoProgWpDataRow.getDate("wp_tedate").before(params.getDate("rptwork_edate"))) {
                update.setObject("old_wp_tedate", bsMoProgWpDataRow.getObject("wp_tedate"));
                update.setDate("wp_tedate", params.getDate("rptwork_edate"));
            }

            // Totals accumulate. Example: wp_tqty 100 plus cur_rptqty 20 stores 120. The pass
            // quantity is added to both wp_psqty and wp_fpsqty.
            update.setNumeric("wp_tqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_tqty"), params.getNumeric("cur_rptqty")));

            update.setNumeric("wp_psqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_psqty"), params.getNumeric("cur_psqty")));
            update.setNumeric("wp_fpsqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_fpsqty"), params.getNumeric("cur_psqty")));
            update.setNumeric("wp_ngqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_ngqty"), params.getNumeric("cur_ngqty")));

            this.masterDaoHelper.updateTable("bs_mo_prog_wp", update);

            String orgCode = params.getString("org_code");
            String moCode = params.getString("mo_code");
            List<DataRowImpl> wpList = this.mesLbScanCheckService.getWpList(orgCode, moCode);
            this.mesLbScanCheckService.getTpstruList(orgCode, moCode, wpList);
            // Among workstations flagged last with is_rnd_wp_type 2, the one with the highest seq
            // is kept as last. Every other workstation has is_last_wp cleared, but only in wpList
            // in memory. This decides the is_last_wp check below. When no workstation matches, the
            // flags stay as loaded.
            DataRow rndLastWp = (DataRow)wpList.stream().filter((bsMoTpwp1) -> {
                return "y".equals(bsMoTpwp1.getString("is_last_wp")) && 2 == bsMoTpwp1.getInt("is_rnd_wp_type");
            }).max(Comparator.comparing((bsMoTpwp1) -> {
                return bsMoTpwp1.getLong("seq");
            })).orElse(null);

            if (null != rndLastWp) {
                for (DataRow bsMoTpwp : wpList) {
                    if (!bsMoTpwp.getString("mo_tpwp_id").equals(rndLastWp.getString("mo_tpwp_id"))) {
                        bsMoTpwp.setString("is_last_wp", "n");
                    }
                }
            }

            // Several progress rows may exist. Newest first, and only the first one is updated.
            sql = "select org_code, mo_code, seq, fw_bdate, fw_edate, lw_bdate, lw_edate, t_qty\n from bs_mo_prog\n where org_code =:org_code and mo_code =:mo_code order by created_date desc";
            DataTable bsMoProgDataTable = this.masterDaoHelper.select(sql, params);
            if (bsMoProgDataTable.isEmpty()) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0042", new Object[]{params.getString("org_code"), params.getString("mo_code")}));
            } else {
                DataRow bsMoProgDataRow = (DataRow)bsMoProgDataTable.get(0);
                update = DataRowImpl.create();
                update.setObject("old_org_code", bsMoProgDataRow.getObject("org_code"));
                update.setObject("old_mo_code", bsMoProgDataRow.getObject("mo_code"));
                update.setObject("old_seq", bsMoProgDataRow.getObject("seq"));
                // The current workstation is matched by params wp_code. That key is not in the
                // checked list above, and the first match is used.
                List<DataRowImpl> curWpList = (List)wpList.stream().filter((bsMoTpwp1) -> {
                    return bsMoTpwp1.getString("wp_code").equals(params.getString("wp_code"));
                }).collect(Collectors.toList());
                DataRow curWp = (DataRow)curWpList.get(0);
                boolean isUpdate = false;
                // Only the first workstation moves the fw dates. Only the last workstation moves
                // the lw dates and t_qty.
                if ("y".equals(curWp.getString("is_first_wp"))) {
                    if (bsMoProgDataRow.existsAndIsEmpty("fw_bdate") || bsMoProgDataRow.getDate("fw_bdate").after(params.getDate("rptwork_bdate"))) {
                        update.setObject("old_fw_bdate", bsMoProgDataRow.getObject("fw_bdate"));
                        update.setDate("fw_bdate", params.getDate("rptwork_bdate"));
                        isUpdate = true;
                    }

                    if (bsMoProgDataRow.existsAndIsEmpty("fw_edate") || bsMoProgDataRow.getDate("fw_edate").before(params.getDate("rptwork_edate"))) {
                        update.setObject("old_fw_edate", bsMoProgDataRow.getObject("fw_edate"));
                        update.setDate("fw_edate", params.getDate("rptwork_edate"));
                        isUpdate = true;
                    }
                }

                if ("y".equals(curWp.getString("is_last_wp"))) {
                    if (bsMoProgDataRow.existsAndIsEmpty("lw_bdate") || bsMoProgDataRow.getDate("lw_bdate").after(params.getDate("rptwork_bdate"))) {
                        update.setObject("old_lw_bdate", bsMoProgDataRow.getObject("lw_bdate"));
                        update.setDate("lw_bdate", params.getDate("rptwork_bdate"));
                        isUpdate = true;
                    }

                    if (bsMoProgDataRow.existsAndIsEmpty("lw_edate") || bsMoProgDataRow.getDate("lw_edate").before(params.getDate("rptwork_edate"))) {
                        update.setObject("old_lw_edate", bsMoProgDataRow.getObject("lw_edate"));
                        update.setDate("lw_edate", params.getDate("rptwork_edate"));
                        isUpdate = true;
                    }

                    if (curWp.existsAndNotEmpty("par_wp_grp")) {
                        if (curWp.getInt("par_wp_grp_type") == 1) {
                            // Type 1 group: t_qty becomes the smallest latest wp_tqty among all
                            // workstations sharing this par_wp_grp. It runs after the update
                            // above, so this workstation's new total is included. Example: members
                            // at 120, 95 and 110 give t_qty 95.
                            List<String> moTpwpIdList = (List)wpList.stream().filter((bsMoTpwp1) -> {
                                return curWp.getString("par_wp_grp").equals(bsMoTpwp1.getString("par_wp_grp"));
                            }).map((bsMoTpwp1) -> {
                                return bsMoTpwp1.getString("mo_tpwp_id");
                            }).collect(Collectors.toList());
                            DataRow param = DataRowImpl.create();
                            param.setString("org_code", params.getString("org_code"));
                            param.setString("mo_code", params.getString("mo_code"));
                            param.setObject("mo_tpwp_id", moTpwpIdList);
                            // row_number keeps only the newest bs_mo_prog_wp row per mo_tpwp_id.
                            sql = "select * from (select org_code, mo_code, mo_tpwp_id, wp_tqty, row_number() over(partition by mo_tpwp_id order by created_date desc) rw\n from bs_mo_prog_wp\n where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id in (:mo_tpwp_id)) a where a.rw = 1";
                            DataTable parWpGrpDataTable = this.masterDaoHelper.select(sql, param);
                            DataRow minParWpGrpDataRow = (DataRow)parWpGrpDataTable.stream().min(Comparator.comparing((parWpGrpDataRow) -> {
                                return parWpGrpDataRow.getNumeric("wp_tqty");
                            })).get();
                            update.setObject("old_t_qty", bsMoProgDataRow.getObject("t_qty"));
                            update.setNumeric("t_qty", minParWpGrpDataRow.getNumeric("wp_tqty"));
                            isUpdate = true;
                        } else if (curWp.getInt("par_wp_grp_type") == 2) {
                            update.setObject("old_t_qty", bsMoProgDataRow.getObject("t_qty"));
                            update.setNumeric("t_qty", NumberUtils.add(bsMoProgDataRow.getNumeric("t_qty"), params.getNumeric("cur_rptqty")));
                            isUpdate = true;
                        }
                    } else {
                        update.setObject("old_t_qty", bsMoProgDataRow.getObject("t_qty"));
                        update.setNumeric("t_qty", NumberUtils.add(bsMoProgDataRow.getNumeric("t_qty"), params.getNumeric("cur_rptqty")));
                        isUpdate = true;
                    }
                }

                // bs_mo_prog is written only when a date or t_qty actually changed.
                if (isUpdate) {
                    this.masterDaoHelper.updateTable("bs_mo_prog", update);
                }

                // The custom hook runs last, after all progress rows are written.
                this.checkHelper.checkCustomInterfaceCall(() -> {
                    this.mesServiceIntercept.mesWpRptWorkSaveForApi(params);
                });
            }
        }
    }

    /**
     * 获取标签的web列印参数
     *
     * @param params：org_code,mo_code,wp_code,lb_code
     * @return 打印参数及标签数据
     */
    public DataRow getPrintMoTpwpData(DataRow params) {
        // lb_code is not checked here but is required by the label query and the error message
        // below.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 3L);

        // 取本工位的标签模板及打印设置
        String sql = "select label_temp_code,is_tf_lb,lbcre_type from bs_mo_tpwp where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code";
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, params);
        if (dataRow == null)
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1868", new Object[]{params.getString("mo_code"), params.getString("wp_code"), params.getString("org_code")}));
        // Transfer-label workstations cannot be printed from here.
        if ("y".equals(dataRow.getString("is_tf_lb"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1867", new Object[]{params.getString("mo_code"), params.getString("wp_code")}));
        }

        //---取本标签模版-------------------------------------------
        if (dataRow.notExistsOrIsEmpty("label_temp_code") || dataRow.getInt("lbcre_type") != 2) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1835", new Object[]{params.getString("lb_code"), params.getString("wp_code")}));
        }
        params.setString("label_temp_code", dataRow.getString("label_temp_code"));

        // 共用获取打印参数的方法
        DataRow result = bsLabelPrintService.checkLabelTempData(params);

        //获取当前标签数据
        sql = "select a.global_id,a.org_code,a.mo_code,a.lb_code,a.lb_qty,a.init_lb_qty,a.sku_code,\n" +
                "a.lbtype_code,a.lb_grp,a.tmp_lb_grp,a.mo_tpwp_id,a.dev_code,a.wu_code,a.lbwp_pbdate,\n" +
                "a.lbwp_pedate,a.wp_rs,a.ng_judge_type,a.next_mo_tpwp_id,a.is_tf_lb,a.new_lbtype_code,\n" +
                "a.new_lb_code,a.src_lb_code,a.src_mo_code,a.src_lb_type,a.is_split_lb,a.wp_rp_qty,\n" +
                "a.wp_mj_qty,a.wp_sp_qty,a.wp_rw_qty,a.wp_pt_qty,a.cur_wvalue,a.et_side,a.track_num,\n" +
                "a.lpn_id,a.lpn,a.lb_grp_user,a.lb_grp_date,a.lbwp_id,a.bat_lbwp_id,a.rma_code,\n" +
                "a.is_wp_cmp,a.is_chg_lb,a.chg_mo_code,a.chglb_user,a.chglb_date,a.is_print,\n" +
                "a.print_user,a.print_date,a.print_times,a.is_sdcl,a.sd_cl_user,a.sd_cl_date,\n" +
                "a.is_cpx_pack,a.pallet_code,a.rework_tp_code,a.remark,a.created_by,a.created_date,\n" +
                "a.updated_by,a.updated_date,a.org_lb_code,a.is_third_print,a.next_wp_code,\n" +
                "b.prod_code,b.prod_sku_code,c.prod_name,c.prod_desc,b.cust_code,\n" +
                "d.cust_name,c.prod_model,\n" +
                "case when a.prod_lotno is null then b.prod_lotno else a.prod_lotno end prod_lotno \n" +
                "from mes_mo_lb a\n" +
                "left join bs_mo b on a.org_code=b.org_code and a.mo_code=b.mo_code  \n" +
                "left join vi_bs_prod c on c.org_code=b.org_code and b.prod_code=c.prod_code\n" +
                "left join bs_cust d on b.cust_code=d.cust_code\n" +
                "where a.org_code=:org_code \n" +
                "and a.mo_code=:mo_code\n" +
                "and a.lb_code=:lb_code";
        DataTable dsMoLbPrint = this.masterDaoHelper.select(sql, params);
        // The rows are copied into a new table with the column attributes and the mes_mo_lb table
        // name.
        DataTable printDataTable = new DataTable();
        printDataTable.mergeDataTable(dsMoLbPrint);
        printDataTable.assignedColumnAttribute(dsMoLbPrint);
        printDataTable.setTableName("mes_mo_lb");
        result.setObject("print_datas", printDataTable);
        result.setString("label_temp_code", dataRow.getString("label_temp_code"));
        // cur_uri is added before the hook, which receives both params and the result.
        params.setObject("cur_uri", this.requestHelper.getRequest().getRequestURI());
        this.checkHelper.checkCustomInterfaceCall(() -> {
            this.mesServiceIntercept.mesGetWebPrintDataApi(params, result);
        });
        return result;
    }

    /**
     * 根据工位获取工作单元
     *
     * @param moInfo 工单信息
     * @param wpInfo 工位信息
     * @param wuCode 工作单元代码
     */
    private DataRow getWuByWp(DataRow moInfo, DataRow wpInfo, String wuCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("pl_code", moInfo.getString("pl_code"));
        dataRow.setString("wp_code", wpInfo.getString("wp_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        // 从排程取
        if (moInfo.getInt("cal_res_type") == 2) {
            String sql = "select b.org_code, b.wu_code, b.wu_name, b.phase_code, b.pt_code, b.pl_code from bs_wu b\n" +
                    " where b.org_code =:org_code and b.wu_code in (select wu_code from bs_mo_sched_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id) and b.is_valid = 'y'";
            // NG-handling workstations take their units from bs_mo_prog_wp instead of the
            // schedule.
            if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {//NG品工位 走bs_mo_prog_wp取
                sql = "select b.org_code, b.wu_code, b.wu_name, b.phase_code, b.pt_code, b.pl_code from bs_wu b\n" +
                        " where b.org_code =:org_code and b.wu_code in (select wu_code from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id) and b.is_valid = 'y'";
            }

            DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty()) {
                if (dataTable.size() == 1) {
                    return (DataRow) dataTable.getRows().get(0);
                } else {
                    if (StringUtils.isNotBlank(wuCode)) {
                        List<DataRow> list = (List) dataTable.stream().filter(bsWu -> bsWu.getString("wu_code").equals(wuCode)).collect(Collectors.toList());
                        if (list.size() > 0)
                            return list.get(0);
                    }
                }
            }
        }
        return null;
    }

    private void mesCheckBtUpMoTfStoreLb(DataRow params) {
        // 用户已确认过提示时不再检查
        if (params.existsAndNotEmpty("tips_msg_10") && "y".equals(params.getString("tips_msg_10"))) {
            // Clears any leftover prompt text when the check is skipped.
            params.remove("tips_msg");
            return;
        }
        DataRow row = (DataRow) params.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty("pre_wp_list")) {
            return;
        }
        List<DataRowImpl> list = (List<DataRowImpl>) row.getObject("pre_wp_list", List.class);
        if (list.isEmpty()) {
            return;
        }
        // Only the first previous workstation decides whether this is an NG workstation.
        if ("y".equals(list.get(0).getString("is_ngdeal_wp"))) {// 不良工位不检查
            return;
        }
        List<String> moTpwpIds = queryPreWps(params, list);

        String sql = "select global_id,lb_code from mes_mo_lb \n" +
                "where org_code =:org_code and mo_code =:mo_code and is_tf_lb <> 'y' and mo_tpwp_id in (:mo_tpwp_ids) and lb_qty >0 ";
        DataRow temp = new DataRowImpl();
        // Org and MO are read from the aorg_code and amo_code keys, not org_code and mo_code.
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("mo_tpwp_ids", moTpwpIds);
        DataTable lbs = masterDaoHelper.select(sql, temp);
        if (lbs.isEmpty()) {
            return;
        }
        StringBuilder s = new StringBuilder();
        // The prompt lists at most three label codes. When more than one label is found, an extra
        // message is appended before the comma.
        for (int i = 0; i < lbs.size(); i++) {
            if (i == 3) {
                break;
            }
            s.append(lbs.get(i).getString("lb_code") + messageHelper.get("common.stopsign"));
        }

        // Cuts the final character, the separator appended after the last label code, so that
        // separator must be a single character.
        String s1 = s.substring(0, s.length() - 1);
        if (lbs.size() > 1) {
            s1 = s1 + messageHelper.get("bs.msg.3107") + messageHelper.get("common.comma");
        } else {
            s1 = s1 + messageHelper.get("common.comma");
        }
        String msg = messageHelper.getAsFormat("mes.msg.1702", new Object[]{params.getString("awp_code"), s1});
        // The flag is set on params just before asking the client to confirm. A later call
        // carrying tips_msg_10 = "y" skips this whole check at the top.
        params.setString("tips_msg_10", "y");
        throw new ClientConfirmException("tips_msg", msg);
    }
}
