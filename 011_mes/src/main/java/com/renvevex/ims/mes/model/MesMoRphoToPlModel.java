/*
 * Closes open repair records for barcodes that are returned to the production line, and lists the
 * records that are still open. plCheck validates a barcode, its group members and any same-code
 * barcodes under other work orders, and returns a detail row. That validation can also run on its
 * own to pre-check the repair operator. The plSave endpoint first runs plCheck, then collects the
 * rows to close and hands them to the transactional plSave. That method sets each open mes_mo_rpho
 * record from rpho_stat 1 to 2 and records the back station, operator and time. Both stages end
 * with a call to mesServiceIntercept, after all of their own work is done.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 维修条码回线
 */
@DataModel("mes/mesMoToRphoPl")
public class MesMoRphoToPlModel extends MasterDataModel {

    /**
     * Supplies the custom hooks mesMoRepairToPlCheckForApi and mesMoRepairPlSaveForApi. Each is
     * called last in plCheck and in the transactional plSave, wrapped by
     * checkHelper.checkCustomInterfaceCall.
     */
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    /**
     * Supplies bsCheckUserPlPower. Both validation paths call it to check the logged-in user
     * against the production line of the barcode's work order.
     */
    @Autowired
    private BsService bsService;

    /**
     * Registers the model code, the base table mes_mo_rpho and the listing query. The helpers used
     * below (masterDaoHelper, checkHelper, requestHelper, messageHelper) are not declared in this
     * class, so they come from MasterDataModel.
     */
    public MesMoRphoToPlModel(){
        setModelCode("mes_mo_to_rpho_pl");
        setTableName("mes_mo_rpho");
        // The listing query returns only open repair records (rpho_stat = 1). It joins work order,
        // product, customer, scheduled line, pt and org name, plus the station of gv_mo_tpwp_id as
        // mes_gv_wp_code and mes_gv_wp_name. The WHERE test on lb.wp_rs turns the left join to
        // mes_mo_lb into a filter: a record with no matching barcode has a NULL wp_rs and is
        // dropped, and so is any barcode whose wp_rs is not 1 or 99.
        setBaseSelectSql("select mes_mo_rpho.*, mo.p_qty, mo.prod_code, m.prod_name, m.prod_desc, c.cust_code, c.cust_name, pt.pt_code, pt.pt_name, pl.pl_code, pl.pl_name, bmt1.wp_code mes_gv_wp_code, bw1.wp_name mes_gv_wp_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from mes_mo_rpho\n" +
                "left join bs_mo mo on mo.org_code = mes_mo_rpho.org_code and mo.mo_code = mes_mo_rpho.mo_code\n" +
                "left join vi_bs_prod m on m.org_code = mo.org_code and m.prod_code = mo.prod_code\n" +
                "left join bs_cust c on c.cust_code = mo.cust_code\n" +
                "left join bs_mo_sched bms on bms.org_code = mo.org_code and bms.mo_code = mo.mo_code\n" +
                "left join bs_pl pl on pl.org_code = mo.org_code and pl.pl_code = bms.pl_code \n" +
                "left join bs_pt pt on pt.org_code = mo.org_code and pt.pt_code = mo.pt_code \n" +
                "left join bs_mo_tpwp bmt1 on bmt1.mo_tpwp_id = mes_mo_rpho.gv_mo_tpwp_id\n" +
                "left join bs_wp bw1 on bmt1.wp_code = bw1.wp_code and bmt1.org_code = bw1.org_code\n" +
                "left join mes_mo_lb lb on lb.org_code = mes_mo_rpho.org_code and lb.mo_code = mes_mo_rpho.mo_code and lb.lb_code = mes_mo_rpho.lb_code\n" +
                "left join ims_org on mes_mo_rpho.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mes_mo_rpho.created_by = vi_created_name.user_code\n" +
                "left join vi_updated_name on mes_mo_rpho.updated_by = vi_updated_name.user_code\n" +
                "where mes_mo_rpho.rpho_stat = 1 and lb.wp_rs in (1,99) ");
        // Adds a relation rule that ties org_code to the ims_org table, with a flag mask built
        // from 0x01 and 0x08 via CoreUtils.bitOr.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(0x01L | 0x08L)));
    }

    /**
     * The body is empty, so this model adds nothing to the select parameters before the listing
     * query runs.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {

    }

    /**
     * Save endpoint. All checks run before any write, and the response is the main barcode's
     * detail row from plCheck.
     */
    @ResponseBody
    @RequestMapping(value = "/plSave", method = RequestMethod.POST)
    public DataRow plSave(@RequestBody Params params){

        // plCheck throws a BusinessException on any failed rule, so nothing reaches the write step
        // unless the main barcode, its group and its compound-pack siblings all pass. Its row
        // carries org_code, mo_code, lb_code and lb_grp, which the save loop needs.
        DataRow currentDataRow = plCheck(params);
        // The list holds every barcode row whose open repair record will be closed. The main
        // barcode comes first, followed by any compound-pack siblings.
        List<DataRow> mesMoLbList = new ArrayList<>();
        mesMoLbList.add(currentDataRow);

        // is_cpx_pack = 'y' means the same lb_code can exist under other work orders. Each such
        // barcode has to be closed together with the main one.
        if("y".equals(currentDataRow.getString("is_cpx_pack"))){

            String sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty, sku_code, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lpn_id, lpn, lb_grp_user, lb_grp_date, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, chglb_date, is_print, print_user, print_date, print_times, is_sdcl, sd_cl_user, sd_cl_date, is_cpx_pack, pallet_code, rework_tp_code, org_lb_code\n" +
                    " from mes_mo_lb where org_code =:org_code and mo_code <>:mo_code and lb_code =:lb_code and is_tf_lb = 'n' and is_cpx_pack = 'y'";
            // The named parameters bind from currentDataRow. mo_code <> :mo_code excludes the main
            // barcode's own work order. For example, lb_code X under work orders A (main) and B
            // returns only B's row, and only if that row is not is_tf_lb and is itself flagged as
            // compound pack.
            DataTable dataTable = masterDaoHelper.select(sql, currentDataRow);

            if(dataTable.isNotEmpty()){
                for (DataRow mesMoLb : dataTable.getRows()){
                    // plCheck already validated these siblings but discarded the result. This pass
                    // runs rphoCpxLbCheck again to obtain each sibling's detail row, which
                    // supplies org_code, mo_code, lb_code and lb_grp for the save loop.
                    final DataRow cpxPackLbDataRow = rphoCpxLbCheck(mesMoLb, params);
                    mesMoLbList.add(cpxPackLbDataRow);

                }
            }
        }

        // The write runs through checkHelper's master-transaction wrapper and reaches the
        // @MasterTransactional overload with the collected list and the original request
        // parameters.
        checkHelper.doMasterTransactionWrapper(() -> this.plSave(mesMoLbList, params));

        // The returned row is the one read during validation, so it still shows the repair record
        // as open even though it has just been closed.
        return currentDataRow;
    }

    /**
     * Closes the open repair record of each listed barcode. When lbwp_by_grp is 'y', it also
     * closes the records of the other barcodes in the same group and work order. The same params
     * drive rpbk_user and the group flag for every row.
     */
    @MasterTransactional
    public void plSave(List<DataRow> mesMoLbList, DataRow params) {
        // The logged-in user becomes rpbk_cf_user, while rpbk_user comes from the request. The
        // confirming user and the reported repair operator can therefore differ.
        final UserDto user = requestHelper.getUser();
        // One server timestamp is read once, so every record closed in this call gets identical
        // rpbk_date and rpbk_cf_date values.
        Date dateTime = masterDaoHelper.getServerDateTime();

        // Rows are processed in list order: the main barcode first, then the compound-pack
        // siblings in query order.
        for (DataRow currentDataRow : mesMoLbList){

            String sqlString = "select rpho_id, org_code, mo_code, lb_code, gv_mo_tpwp_id, gv_lbwp_id, gv_user, gv_date, gv_cf_user, gv_cf_date, bk_mo_tpwp_id, rpbk_user, rpbk_date, rpbk_cf_user, rpbk_cf_date, bk_lbwp_id, rpho_stat\n" +
                    " from mes_mo_rpho \n" +
                    "where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and rpho_stat = 1";
            // A fresh parameter row with only the three keys that identify the barcode.
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", currentDataRow.getString("org_code"));
            dataRow.setString("mo_code", currentDataRow.getString("mo_code"));
            dataRow.setString("lb_code", currentDataRow.getString("lb_code"));
            // selectOne returns null when the barcode has no open repair record. That row's own
            // update is then skipped, but the group branch below still runs for it.
            DataRow mesMoRphoDataRow = masterDaoHelper.selectOne(sqlString, dataRow);

            if (null != mesMoRphoDataRow) {
                // The barcode's station history ordered newest first. dataTable.get(0) therefore
                // supplies the latest lbwp_id and mo_tpwp_id, which are stored as the back lbwp
                // and back station.
                String sql = "select lbwp_id, mo_tpwp_id from mes_mo_lbwp where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code order by created_date desc";
                DataTable dataTable = masterDaoHelper.select(sql, currentDataRow);

                // The update row carries the previously read values under old_ keys (rpho_id,
                // rpho_stat, bk_mo_tpwp_id, bk_lbwp_id, rpbk_user, rpbk_cf_user) next to the new
                // values. It is passed to updateTable for mes_mo_rpho as a single row.
                DataRow in = DataRowImpl.create();
                in.setObject("old_rpho_id", mesMoRphoDataRow.getObject("rpho_id"));
                in.setObject("old_rpho_stat", mesMoRphoDataRow.getObject("rpho_stat"));
                in.setObject("old_bk_mo_tpwp_id", mesMoRphoDataRow.getObject("bk_mo_tpwp_id"));
                in.setString("bk_mo_tpwp_id", dataTable.get(0).getString("mo_tpwp_id"));
                in.setObject("old_bk_lbwp_id", mesMoRphoDataRow.getObject("bk_lbwp_id"));
                in.setString("bk_lbwp_id", dataTable.get(0).getString("lbwp_id"));
                in.setDate("bk_date", dateTime);
                in.setObject("old_rpbk_user", mesMoRphoDataRow.getObject("rpbk_user"));
                in.setString("rpbk_user", params.getString("rpbk_user"));
                in.setDate("rpbk_cf_date", dateTime);
                in.setDate("rpbk_date", dateTime);
                in.setObject("old_rpbk_cf_user", mesMoRphoDataRow.getObject("rpbk_cf_user"));
                in.setString("rpbk_cf_user", user.getUserCode());
                // Status 2 takes the record out of every rpho_stat = 1 query in this class: the
                // listing, the open-record joins in both validators, and the lookups in this loop.
                // A barcode that has been closed once therefore cannot be closed again.
                in.setInt("rpho_stat", 2);
                masterDaoHelper.updateTable("mes_mo_rpho", in);
            }

            // Group mode repeats the close for the barcode's group siblings. This happens for
            // every row in the list, including compound-pack siblings, each within its own lb_grp
            // and mo_code.
            if ("y".equals(params.getString("lbwp_by_grp"))){

                // 同步更新组板内主条码组维修信息
                sqlString = "select org_code, mo_code, lb_code, lbwp_id from mes_mo_lb\n" +
                        " where org_code =:org_code and mo_code =:mo_code and lb_grp =:lb_grp and lb_code <>:lb_code";
                // Parameters select same-group barcodes in the same work order. The current
                // lb_code is excluded because its record was handled just above.
                dataRow = DataRowImpl.create();
                dataRow.setString("org_code", currentDataRow.getString("org_code"));
                dataRow.setString("mo_code",currentDataRow.getString("mo_code"));
                dataRow.setString("lb_grp", currentDataRow.getString("lb_grp"));
                dataRow.setString("lb_code", currentDataRow.getString("lb_code"));
                // An empty result, for example a group with only this barcode, skips the branch
                // entirely.
                DataTable lbGrpDataTable = masterDaoHelper.select(sqlString, dataRow);
                if (!lbGrpDataTable.isEmpty()) {
                    List<DataRow> updateList = new ArrayList<>();
                    // For each sibling, the update row is built the same way as the main one,
                    // except that no bk_date is set. All sibling rows are collected so they can be
                    // written in one batch.
                    lbGrpDataTable.forEach(lbGrp -> {

                        String rphoSql = "select rpho_id, org_code, mo_code, lb_code, gv_mo_tpwp_id, gv_lbwp_id, gv_user, gv_date, gv_cf_user, gv_cf_date, bk_mo_tpwp_id, rpbk_user, rpbk_date, rpbk_cf_user, rpbk_cf_date, bk_lbwp_id, rpho_stat\n" +
                                " from mes_mo_rpho where org_code =:org_code and mo_code =:mo_code and\n lb_code =:lb_code and rpho_stat = 1";
                        DataRow rphoDataRow = DataRowImpl.create();
                        rphoDataRow.setString("org_code", lbGrp.getString("org_code"));
                        rphoDataRow.setString("mo_code", lbGrp.getString("mo_code"));
                        rphoDataRow.setString("lb_code", lbGrp.getString("lb_code"));
                        // Looks up the sibling's open repair record with the same query as the
                        // main barcode.
                        DataRow mesMoRphoGrpDataRow = masterDaoHelper.selectOne(rphoSql, rphoDataRow);

                        // A sibling without an open record is skipped silently here. plCheck
                        // rejects that case earlier with mes.msg.0330, at least for the main
                        // barcode's group.
                        if (null != mesMoRphoGrpDataRow) {
                            String sql = "select lbwp_id, mo_tpwp_id from mes_mo_lbwp where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code order by created_date desc";
                            // asMap binds org_code, mo_code and lb_code from the sibling row. As
                            // above, the first row is the sibling's newest station history entry.
                            DataTable dataTable = masterDaoHelper.select(sql, lbGrp.asMap());

                            DataRow lbGrpIn = DataRowImpl.create();
                            lbGrpIn.setObject("old_rpho_id", mesMoRphoGrpDataRow.getObject("rpho_id"));
                            lbGrpIn.setObject("old_rpho_stat", mesMoRphoGrpDataRow.getObject("rpho_stat"));
                            lbGrpIn.setObject("old_bk_mo_tpwp_id", mesMoRphoGrpDataRow.getObject("bk_mo_tpwp_id"));
                            lbGrpIn.setString("bk_mo_tpwp_id", dataTable.get(0).getString("mo_tpwp_id"));
                            lbGrpIn.setObject("old_bk_lbwp_id", mesMoRphoGrpDataRow.getObject("bk_lbwp_id"));
                            lbGrpIn.setString("bk_lbwp_id", dataTable.get(0).getString("lbwp_id"));
                            lbGrpIn.setObject("old_rpbk_user", mesMoRphoGrpDataRow.getObject("rpbk_user"));
                            lbGrpIn.setString("rpbk_user", params.getString("rpbk_user"));
                            lbGrpIn.setDate("rpbk_date", dateTime);
                            lbGrpIn.setDate("rpbk_cf_date", dateTime);
                            lbGrpIn.setObject("old_rpbk_cf_user", mesMoRphoGrpDataRow.getObject("rpbk_cf_user"));
                            lbGrpIn.setString("rpbk_cf_user", user.getUserCode());
                            lbGrpIn.setInt("rpho_stat", 2);
                            updateList.add(lbGrpIn);
                        }

                    });
                    // updateTable is called only when at least one sibling had an open record, so
                    // an empty batch is never sent.
                    if (updateList.size() > 0) {
                        masterDaoHelper.updateTable("mes_mo_rpho", updateList);
                    }
                }
            }
        }

        // The save hook runs once after all rows, including group siblings, have been updated, and
        // receives only the request parameters.
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoRepairPlSaveForApi(params));
    }

    /**
     * Validation endpoint, which plSave also calls directly. It returns either a user-only row
     * (pre-check mode) or the main barcode's detail row, enriched with work order, product,
     * customer, line, route and next-station fields.
     */
    @ResponseBody
    @RequestMapping(value = "/plCheck", method = RequestMethod.POST)
    public DataRow plCheck(@RequestBody Params params) {
        // org_code is required in both modes.
        checkHelper.checkDataRow(params, new String[] { "org_code" }, 5L);
        // Pre-check mode applies when rpbk_user is given and lb_code is absent entirely. Only the
        // repair operator is validated, and no barcode is read.
        if (params.existsAndNotEmpty("rpbk_user") && params.notExists("lb_code")) {
            // 接口 传入标识判断是否预验证rpbk_user字段使用
            final DataRow dataRow = DataRowImpl.create();
            dataRow.setString("user_code", params.getString("rpbk_user"));
            String sql = "select user_code, user_name, is_valid from ims_user where user_code =:user_code";
            // The user lookup in this mode ignores org_code.
            DataRow userDataRow = masterDaoHelper.selectOne(sql, dataRow);
            // An unknown user and a user with is_valid = 'n' are rejected with different messages.
            if (null == userDataRow) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, "rpbk_user"));
            } else if ("n".equals(userDataRow.getString("is_valid"))) {
                throw new BusinessException(checkHelper.getColumnNotEnableMsg(params, "rpbk_user"));
            }
            // In pre-check mode the result is the parameter row extended with user_name, not a
            // barcode row.
            dataRow.setString("user_name", userDataRow.getString("user_name"));
            return dataRow;
        }
        
        // 检查条码参数
        checkHelper.checkDataRow(params, new String[] { "lb_code", "lbwp_by_grp" }, 5L);

        // 获取条码关联的工单
        DataRow dataRow = DataRowImpl.create();
        // From here on, lb_code and lbwp_by_grp are both required.
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("lb_code", params.getString("lb_code"));

        // Finds every barcode with this lb_code in the org, across all work orders, newest first.
        // rpho_id is filled only where that barcode has an open repair record.
        String sql = "select m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.init_lb_qty, m.sku_code, m.lbtype_code, m.lb_grp, m.tmp_lb_grp, m.mo_tpwp_id, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type, m.next_mo_tpwp_id, m.is_tf_lb, m.new_lbtype_code, m.new_lb_code, m.src_lb_code, m.src_mo_code, m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty, m.wp_sp_qty, m.wp_rw_qty, m.wp_pt_qty, m.cur_wvalue, m.et_side, m.track_num, m.lpn_id, m.lpn, m.lb_grp_user, m.lb_grp_date, m.lbwp_id, m.bat_lbwp_id, m.rma_code, m.is_wp_cmp, m.is_chg_lb, m.chg_mo_code, m.chglb_user, m.chglb_date, m.is_print, m.print_user, m.print_date, m.print_times, m.is_sdcl, m.sd_cl_user, m.sd_cl_date, m.is_cpx_pack, m.pallet_code, m.rework_tp_code, m.org_lb_code, mmr.rpho_id\n " +
                " from mes_mo_lb m left join mes_mo_rpho mmr on m.org_code = mmr.org_code and m.mo_code = mmr.mo_code and m.lb_code = mmr.lb_code and mmr.rpho_stat = 1 where m.org_code =:org_code and m.lb_code =:lb_code order by m.created_date desc";
        DataTable mesMoLbDataTable = masterDaoHelper.select(sql,  dataRow);
        // If no barcode matches, the input is retried as a group code, but only in group mode.
        // Otherwise the unknown-barcode error is raised.
        if (mesMoLbDataTable.isEmpty()) {
            // 条码没查到记录 返回错误
            if (!"y".equals(params.getString("lbwp_by_grp"))) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, "lb_code", "org_code"));
            }
        
            // 是否是组板单
            sql = "select m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.init_lb_qty, m.sku_code, m.lbtype_code, m.lb_grp, m.tmp_lb_grp, m.mo_tpwp_id, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type, m.next_mo_tpwp_id, m.is_tf_lb, m.new_lbtype_code, m.new_lb_code, m.src_lb_code, m.src_mo_code, m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty, m.wp_sp_qty, m.wp_rw_qty, m.wp_pt_qty, m.cur_wvalue, m.et_side, m.track_num, m.lpn_id, m.lpn, m.lb_grp_user, m.lb_grp_date, m.lbwp_id, m.bat_lbwp_id, m.rma_code, m.is_wp_cmp, m.is_chg_lb, m.chg_mo_code, m.chglb_user, m.chglb_date, m.is_print, m.print_user, m.print_date, m.print_times, m.is_sdcl, m.sd_cl_user, m.sd_cl_date, m.is_cpx_pack, m.pallet_code, m.rework_tp_code, m.org_lb_code, mmr.rpho_id\n " +
                        " from mes_mo_lb m left join mes_mo_rpho mmr on m.org_code = mmr.org_code and m.mo_code = mmr.mo_code and m.lb_code = mmr.lb_code and mmr.rpho_stat = 1 where m.org_code =:org_code and m.lb_grp =:lb_code order by m.created_date desc";
            // Same query, but it matches lb_grp against the submitted lb_code, so scanning a group
            // code finds the group's barcodes.
            mesMoLbDataTable = masterDaoHelper.select(sql,  dataRow);
            if (mesMoLbDataTable.isEmpty()) {
                // 还没查到记录 返回错误
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, "lb_code", "org_code"));
            }
        }

        // Keeps only the rows with an open repair record. For example, if lb_code X exists under
        // work orders A (newer, no open record) and B (older, open record), only B's row survives.
        List<DataRow> mesMoLbList = mesMoLbDataTable.stream().filter(mesMoLb -> mesMoLb.existsAndNotEmpty("rpho_id")).collect(Collectors.toList());
        // Message mes.msg.0331 with the barcode: none of the matching barcodes has an open repair
        // record.
        if(mesMoLbList.size() == 0){
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0331", params.getString("lb_code")));
        }
        // The newest surviving row becomes the main barcode. Its mo_code selects the work order
        // for all the checks that follow.
        DataRow mesMoLbDto = mesMoLbList.get(0);
        // 获取工单主条码信息
        String orgCode = mesMoLbDto.getString("org_code");
        String moCode = mesMoLbDto.getString("mo_code");
        String lbCode = mesMoLbDto.getString("lb_code");
        // Key row used to reload the main barcode with full detail.
        dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("lb_code", lbCode);
        
        // 带入条码工单信息
        String sqlString = "select lb.org_code, lb.mo_code, lb.lb_code, lb.lb_qty, lb.init_lb_qty, lb.sku_code, lb.lbtype_code, lb.lb_grp, lb.tmp_lb_grp, lb.mo_tpwp_id, lb.dev_code, lb.wu_code, lb.lbwp_pbdate, lb.lbwp_pedate, lb.wp_rs, lb.ng_judge_type, lb.next_mo_tpwp_id, lb.is_tf_lb, lb.new_lbtype_code, lb.new_lb_code, lb.src_lb_code, lb.src_mo_code, lb.src_lb_type, lb.is_split_lb, lb.wp_rp_qty, lb.wp_mj_qty, lb.wp_sp_qty, lb.wp_rw_qty, lb.wp_pt_qty, lb.cur_wvalue, lb.et_side, lb.track_num, lb.lpn_id, lb.lpn, lb.lb_grp_user, lb.lb_grp_date, lb.lbwp_id, lb.bat_lbwp_id, lb.rma_code, lb.is_wp_cmp, lb.is_chg_lb, lb.chg_mo_code, lb.chglb_user, lb.chglb_date, lb.is_print, lb.print_user, lb.print_date, lb.print_times, lb.is_sdcl, lb.sd_cl_user, lb.sd_cl_date, lb.is_cpx_pack, lb.pallet_code, lb.rework_tp_code, lb.org_lb_code, p.phase_code,  p.phase_name, c.cust_name, c.cust_code,m.prod_code, m.prod_name, m.prod_desc, pl.pl_name, pl.pl_code, t.tp_code, t.tp_name, mmr.rpho_id, mmr.gv_mo_tpwp_id, wp.wp_code as mes_next_tpwp_code, wp.wp_name as mes_next_tpwp_name\n" +
                " from mes_mo_lb lb\n " +
                "left join bs_mo b on b.mo_code = lb.mo_code and b.org_code = lb.org_code left join bs_phase p on p.phase_code = b.phase_code and p.org_code = b.org_code " +
                " left join bs_cust c on c.cust_code = b.cust_code\n " +
                "left join vi_bs_prod m on m.prod_code = b.prod_code and m.org_code = b.org_code left join bs_mo_sched s on s.mo_code = b.mo_code and s.org_code = b.org_code left join bs_pl pl on pl.pl_code = s.pl_code and pl.org_code = s.org_code\n " +
                "left join bs_tp t on t.tp_code = b.tp_code and t.org_code = b.org_code left join bs_mo_tpwp tw on tw.mo_tpwp_id = lb.mo_tpwp_id\n " +
                "left join bs_wp wp on wp.wp_code = tw.wp_code and wp.org_code = tw.org_code left join mes_mo_rpho mmr on lb.org_code = mmr.org_code and lb.mo_code = mmr.mo_code and lb.lb_code = mmr.lb_code and mmr.rpho_stat = 1\n" +
                "where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.lb_code =:lb_code";
        // The join to bs_wp through lb.mo_tpwp_id first fills mes_next_tpwp_code and
        // mes_next_tpwp_name with the barcode's current station. They are replaced below only when
        // a next station is found.
        final DataRow returnRow = masterDaoHelper.selectOne(sqlString, dataRow);
        // Rejection order: missing row, no open record (0331), gv_mo_tpwp_id equal to the current
        // station with wp_rs 0 (1069), any other wp_rs 0 (0483), then a non-empty rework_tp_code
        // (1118). The first match decides the message.
        if(null == returnRow){
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, "org_code", "lb_code"));
        }else if(returnRow.existsAndIsEmpty("rpho_id")){
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0331", returnRow.getString("lb_code")));
        }else if(returnRow.getString("gv_mo_tpwp_id").equals(returnRow.getString("mo_tpwp_id")) && returnRow.getInt("wp_rs") == 0){
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1069", lbCode));
        }else if(returnRow.getInt("wp_rs") == 0){
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0483", lbCode));
        }else if(returnRow.existsAndNotEmpty("rework_tp_code")){
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1118", returnRow.getString("lb_code")));
        }

        // The line permission check runs only when the work order resolved to a scheduled line.
        // bsCheckUserPlPower is expected to throw if the user lacks access.
        if(returnRow.existsAndNotEmpty("pl_code")){
            DataRow paramsPower = DataRowImpl.create();
            paramsPower.setString("org_code", orgCode);
            paramsPower.setString("pl_code", returnRow.getString("pl_code"));
            paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
            bsService.bsCheckUserPlPower(paramsPower);
        }

        // 检查维修操作者
        if (params.existsAndNotEmpty("rpbk_user")) {
            // In barcode mode the repair operator only has to exist in ims_user. The is_valid flag
            // checked in pre-check mode is not consulted here.
            dataRow = DataRowImpl.create();
            dataRow.setString("user_code", params.getString("rpbk_user"));
            dataRow.setString("org_code", params.getString("org_code"));
            sql = "select user_code from ims_user where user_code =:user_code";
            if (!masterDaoHelper.hasData(sql, dataRow)) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, "rpbk_user", "org_code"));
            }
        }
        // 获取工单的下一站
        if(returnRow.existsAndNotEmpty("next_mo_tpwp_id")){
            // Binds next_mo_tpwp_id from returnRow. If no row comes back, the current-station
            // values from the detail query stay in place.
            sql = "select bw.wp_code as mes_next_tpwp_code, bw.wp_name as mes_next_tpwp_name from bs_mo_tpwp bmt left join bs_wp bw on bmt.org_code = bw.org_code and bmt.wp_code = bw.wp_code where bmt.mo_tpwp_id =:next_mo_tpwp_id";
            final DataRow nextWpRow = masterDaoHelper.selectOne(sql, returnRow);
            if(null != nextWpRow) {
                returnRow.setString("mes_next_tpwp_code", nextWpRow.getString("mes_next_tpwp_code"));
                returnRow.setString("mes_next_tpwp_name", nextWpRow.getString("mes_next_tpwp_name"));
            }
        }
        // 检查组板的条码
        if ("y".equals(params.getString("lbwp_by_grp"))) {
            // 未组板
            if (mesMoLbDto.existsAndIsEmpty("lb_grp")) {
                // Message mes.msg.0301: group mode was requested but the main barcode has no
                // lb_grp.
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0301", mesMoLbDto.getString("lb_code")));
            }
            // 检查组板下的条码
            sql = "select m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.init_lb_qty, m.sku_code, m.lbtype_code, m.lb_grp, m.tmp_lb_grp, m.mo_tpwp_id, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type, m.next_mo_tpwp_id, m.is_tf_lb, m.new_lbtype_code, m.new_lb_code, m.src_lb_code, m.src_mo_code, m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty, m.wp_sp_qty, m.wp_rw_qty, m.wp_pt_qty, m.cur_wvalue, m.et_side, m.track_num, m.lpn_id, m.lpn, m.lb_grp_user, m.lb_grp_date, m.lbwp_id, m.bat_lbwp_id, m.rma_code, m.is_wp_cmp, m.is_chg_lb, m.chg_mo_code, m.chglb_user, m.chglb_date, m.is_print, m.print_user, m.print_date, m.print_times, m.is_sdcl, m.sd_cl_user, m.sd_cl_date, m.is_cpx_pack, m.pallet_code, m.rework_tp_code, m.org_lb_code, mmr.rpho_id, mmr.gv_mo_tpwp_id\n " +
                    " from mes_mo_lb m left join mes_mo_rpho mmr on m.org_code = mmr.org_code and m.mo_code = mmr.mo_code and m.lb_code = mmr.lb_code and mmr.rpho_stat = 1 where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_grp =:lb_grp";
            // Reads all members of the main barcode's group within its work order. The main
            // barcode itself is one of them, so it is checked again.
            dataRow = DataRowImpl.create();
            dataRow.setString("org_code", mesMoLbDto.getString("org_code"));
            dataRow.setString("mo_code", mesMoLbDto.getString("mo_code"));
            dataRow.setString("lb_grp", mesMoLbDto.getString("lb_grp"));
            DataTable lbGrpDataTable = masterDaoHelper.select(sql, dataRow);
            // An empty group is reported with the same mes.msg.0301 message as a missing lb_grp.
            if (lbGrpDataTable.isEmpty())  {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0301", mesMoLbDto.getString("lb_code")));
            }
            // Each member must have an open repair record, must not have wp_rs 0 (with 1070
            // instead of 0333 when the member is at its gv station), and must have no
            // rework_tp_code. The first failing member aborts the whole check.
            lbGrpDataTable.forEach(lbGrp -> {
                if(lbGrp.existsAndIsEmpty("rpho_id")) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0330", mesMoLbDto.getString("lb_code"), lbGrp.getString("lb_code")));
                }else if(lbGrp.getString("gv_mo_tpwp_id").equals(lbGrp.getString("mo_tpwp_id")) && lbGrp.getInt("wp_rs") == 0){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1070", mesMoLbDto.getString("lb_code"), lbGrp.getString("lb_code")));
                }else if(lbGrp.getInt("wp_rs") == 0){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0333", mesMoLbDto.getString("lb_code"), lbGrp.getString("lb_code")));
                }else if(lbGrp.existsAndNotEmpty("rework_tp_code")){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1118", lbGrp.getString("lb_code")));
                }
            });
        }

        // Compound-pack siblings are found with the same query that plSave uses, bound to
        // returnRow's org_code, mo_code and lb_code.
        if("y".equals(mesMoLbDto.getString("is_cpx_pack"))){

            sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty, sku_code, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lpn_id, lpn, lb_grp_user, lb_grp_date, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, chglb_date, is_print, print_user, print_date, print_times, is_sdcl, sd_cl_user, sd_cl_date, is_cpx_pack, pallet_code, rework_tp_code, org_lb_code\n" +
                    " from mes_mo_lb where org_code =:org_code and mo_code <>:mo_code and lb_code =:lb_code and is_tf_lb = 'n' and is_cpx_pack = 'y'";
            DataTable dataTable = masterDaoHelper.select(sql, returnRow);

            if(dataTable.isNotEmpty()){
                for (DataRow mesMoLb : dataTable.getRows()){
                    // Each sibling must pass rphoCpxLbCheck. The returned rows are discarded here,
                    // and plSave gathers them again.
                    rphoCpxLbCheck(mesMoLb, params);
                }
            }
        }

        // The check hook runs only after every built-in rule has passed, and receives the request
        // parameters.
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoRepairToPlCheckForApi(params));
        return returnRow;
    }

    /**
     * Validates one compound-pack sibling and returns its detail row, built the same way plCheck
     * builds the main one. The rules are the same except that rework_tp_code is not checked, for
     * either the sibling or its group members.
     */
    private DataRow rphoCpxLbCheck(DataRow mesMoLbDto, Params params){

        // The sibling's own org_code, mo_code and lb_code identify it, so its own work order and
        // line drive the checks.
        String orgCode = mesMoLbDto.getString("org_code");
        String moCode = mesMoLbDto.getString("mo_code");
        String lbCode = mesMoLbDto.getString("lb_code");
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("lb_code", lbCode);

        // 带入条码工单信息
        String sqlString = "select lb.org_code, lb.mo_code, lb.lb_code, lb.lb_qty, lb.init_lb_qty, lb.sku_code, lb.lbtype_code, lb.lb_grp, lb.tmp_lb_grp, lb.mo_tpwp_id, lb.dev_code, lb.wu_code, lb.lbwp_pbdate, lb.lbwp_pedate, lb.wp_rs, lb.ng_judge_type, lb.next_mo_tpwp_id, lb.is_tf_lb, lb.new_lbtype_code, lb.new_lb_code, lb.src_lb_code, lb.src_mo_code, lb.src_lb_type, lb.is_split_lb, lb.wp_rp_qty, lb.wp_mj_qty, lb.wp_sp_qty, lb.wp_rw_qty, lb.wp_pt_qty, lb.cur_wvalue, lb.et_side, lb.track_num, lb.lpn_id, lb.lpn, lb.lb_grp_user, lb.lb_grp_date, lb.lbwp_id, lb.bat_lbwp_id, lb.rma_code, lb.is_wp_cmp, lb.is_chg_lb, lb.chg_mo_code, lb.chglb_user, lb.chglb_date, lb.is_print, lb.print_user, lb.print_date, lb.print_times, lb.is_sdcl, lb.sd_cl_user, lb.sd_cl_date, lb.is_cpx_pack, lb.pallet_code, lb.rework_tp_code, lb.org_lb_code, p.phase_code,  p.phase_name, c.cust_name, c.cust_code,m.prod_code, m.prod_name, m.prod_desc, pl.pl_name, pl.pl_code, t.tp_code, t.tp_name, mmr.rpho_id, mmr.gv_mo_tpwp_id, wp.wp_code as mes_next_tpwp_code, wp.wp_name as mes_next_tpwp_name\n" +
                " from mes_mo_lb lb\n " +
                "left join bs_mo b on b.mo_code = lb.mo_code and b.org_code = lb.org_code left join bs_phase p on p.phase_code = b.phase_code and p.org_code = b.org_code " +
                " left join bs_cust c on c.cust_code = b.cust_code\n " +
                "left join vi_bs_prod m on m.prod_code = b.prod_code and m.org_code = b.org_code left join bs_mo_sched s on s.mo_code = b.mo_code and s.org_code = b.org_code left join bs_pl pl on pl.pl_code = s.pl_code and pl.org_code = s.org_code\n " +
                "left join bs_tp t on t.tp_code = b.tp_code and t.org_code = b.org_code left join bs_mo_tpwp tw on tw.mo_tpwp_id = lb.mo_tpwp_id\n " +
                "left join bs_wp wp on wp.wp_code = tw.wp_code and wp.org_code = tw.org_code left join mes_mo_rpho mmr on lb.org_code = mmr.org_code and lb.mo_code = mmr.mo_code and lb.lb_code = mmr.lb_code and mmr.rpho_stat = 1\n" +
                "where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.lb_code =:lb_code";
        // Same detail query as plCheck: mes_next_tpwp_code and mes_next_tpwp_name start as the
        // current station.
        final DataRow returnRow = masterDaoHelper.selectOne(sqlString, dataRow);
        // Rejection order: missing row, no open record (0331), at its gv station with wp_rs 0
        // (1069), any other wp_rs 0 (0483).
        if(null == returnRow){
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, "org_code", "lb_code"));
        }else if(returnRow.existsAndIsEmpty("rpho_id")){
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0331", returnRow.getString("lb_code")));
        }else if(returnRow.getString("gv_mo_tpwp_id").equals(returnRow.getString("mo_tpwp_id")) && returnRow.getInt("wp_rs") == 0){
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1069", lbCode));
        }else if(returnRow.getInt("wp_rs") == 0){
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0483", lbCode));
        }

        // The sibling's line may differ from the main barcode's, so the permission check runs
        // separately for each sibling.
        if(returnRow.existsAndNotEmpty("pl_code")){
            DataRow paramsPower = DataRowImpl.create();
            paramsPower.setString("org_code", orgCode);
            paramsPower.setString("pl_code", returnRow.getString("pl_code"));
            paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
            bsService.bsCheckUserPlPower(paramsPower);
        }

        // 获取工单的下一站
        if(returnRow.existsAndNotEmpty("next_mo_tpwp_id")){
            // Replaces the current-station fields with the next station when one is configured and
            // found.
            String sql = "select bw.wp_code as mes_next_tpwp_code, bw.wp_name as mes_next_tpwp_name from bs_mo_tpwp bmt left join bs_wp bw on bmt.org_code = bw.org_code and bmt.wp_code = bw.wp_code where bmt.mo_tpwp_id =:next_mo_tpwp_id";
            final DataRow nextWpRow = masterDaoHelper.selectOne(sql, returnRow);
            if(null != nextWpRow) {
                returnRow.setString("mes_next_tpwp_code", nextWpRow.getString("mes_next_tpwp_code"));
                returnRow.setString("mes_next_tpwp_name", nextWpRow.getString("mes_next_tpwp_name"));
            }
        }
        // 检查组板的条码
        if ("y".equals(params.getString("lbwp_by_grp"))) {
            // 未组板
            if (mesMoLbDto.existsAndIsEmpty("lb_grp")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0301", mesMoLbDto.getString("lb_code")));
            }
            // 检查组板下的条码
            String sql = "select m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.init_lb_qty, m.sku_code, m.lbtype_code, m.lb_grp, m.tmp_lb_grp, m.mo_tpwp_id, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type, m.next_mo_tpwp_id, m.is_tf_lb, m.new_lbtype_code, m.new_lb_code, m.src_lb_code, m.src_mo_code, m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty, m.wp_sp_qty, m.wp_rw_qty, m.wp_pt_qty, m.cur_wvalue, m.et_side, m.track_num, m.lpn_id, m.lpn, m.lb_grp_user, m.lb_grp_date, m.lbwp_id, m.bat_lbwp_id, m.rma_code, m.is_wp_cmp, m.is_chg_lb, m.chg_mo_code, m.chglb_user, m.chglb_date, m.is_print, m.print_user, m.print_date, m.print_times, m.is_sdcl, m.sd_cl_user, m.sd_cl_date, m.is_cpx_pack, m.pallet_code, m.rework_tp_code, m.org_lb_code, mmr.rpho_id, mmr.gv_mo_tpwp_id\n " +
                    " from mes_mo_lb m left join mes_mo_rpho mmr on m.org_code = mmr.org_code and m.mo_code = mmr.mo_code and m.lb_code = mmr.lb_code and mmr.rpho_stat = 1 where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_grp =:lb_grp";
            dataRow = DataRowImpl.create();
            dataRow.setString("org_code", mesMoLbDto.getString("org_code"));
            dataRow.setString("mo_code", mesMoLbDto.getString("mo_code"));
            dataRow.setString("lb_grp", mesMoLbDto.getString("lb_grp"));
            DataTable lbGrpDataTable = masterDaoHelper.select(sql, dataRow);
            // As in plCheck, an empty group reuses the mes.msg.0301 message.
            if (lbGrpDataTable.isEmpty())  {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0301", mesMoLbDto.getString("lb_code")));
            }
            // Group members must have an open record and a non-zero wp_rs. Unlike in plCheck,
            // rework_tp_code is not checked here.
            lbGrpDataTable.forEach(lbGrp -> {
                if(lbGrp.existsAndIsEmpty("rpho_id")) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0330", mesMoLbDto.getString("lb_code"), lbGrp.getString("lb_code")));
                }else if(lbGrp.getString("gv_mo_tpwp_id").equals(lbGrp.getString("mo_tpwp_id")) && lbGrp.getInt("wp_rs") == 0){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1070", mesMoLbDto.getString("lb_code"), lbGrp.getString("lb_code")));
                }else if(lbGrp.getInt("wp_rs") == 0){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0333", mesMoLbDto.getString("lb_code"), lbGrp.getString("lb_code")));
                }
            });
        }
        // plSave appends this row to the list of barcodes whose repair records it closes.
        return returnRow;
    }

}
