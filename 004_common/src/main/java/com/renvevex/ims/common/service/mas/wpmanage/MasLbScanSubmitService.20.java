package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service for package scan submissions; this part revokes a package to an earlier step of its work
 * order.
 */
@Service
public class MasLbScanSubmitService extends BaseService {

    @Autowired private MasLbScanCheckService masLbScanCheckService;

    /**
     * Revokes one package of a work order back to the step in revokeBsMoTpwpDataRow. It throws a
     * BusinessException if the package is already in an input record, if the target or current
     * step cannot be resolved, or if the step records do not cover the revoke. Otherwise it cleans
     * up sampling data, resets the package by step and writes one mes_mo_lbcl header with its
     * details. lbInfo is changed in place: before_date, after_date and revoke_wp_code are set on
     * it.
     */
    private void lbRevoke(
            DataRow mesMoLbclDataRow, DataRow moInfo, DataRow lbInfo, DataRow revokeBsMoTpwpDataRow) {

        // 获取部分原料信息
        String orgCode = moInfo.getString("org_code"); // 组织编码
        String moCode = moInfo.getString("mo_code"); // 工单编码
        String lbCode = lbInfo.getString("lb_code"); // 原料包装编码

        // 设置获取mes_mo_sin的created_date的时间
        lbInfo.setDate("before_date", moInfo.getDate("created_date"));
        // This time window is reused by the created_date filters: from the work order's creation
        // to one day past the current server time. lbInfo is also the parameter source for the
        // queries, so it must carry this order's org_code, mo_code and lb_code.
        lbInfo.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        // 检查是否已在投入记录中 入参 org_code mo_code lb_code

        String sql =
                "select * from mes_mo_sin_lb mmsl\n"
                        + " left join mes_mo_sin mms on mmsl.org_code = mms.org_code and mmsl.sin_code = mms.sin_code\n"
                        + " where mms.org_code =:org_code and mms.mo_code =:mo_code and (mmsl.lb_code =:lb_code or mmsl.ext_lb_code =:lb_code)";

        // 查询
        DataRow mesMoSinLbDataRow = super.masterDaoHelper.selectOne(sql, lbInfo);
        // 原料已投入得产品不能打消
        if (null != mesMoSinLbDataRow) {
            // A match on either lb_code or ext_lb_code blocks the revoke, but only within input
            // records of this work order.
            throw new BusinessException(
                    super.messageHelper.getAsFormat(
                            "mes.msg.0137",
                            new Object[] {lbCode, mesMoSinLbDataRow.getString("sin_code")}));
        }

        // 获取生产工单工序信息
        List<DataRowImpl> wpList = masLbScanCheckService.getWpList(orgCode, moCode);
        // 获取生产工单工艺结构
        List<DataRowImpl> tpstruList = masLbScanCheckService.getTpstruList(orgCode, moCode, wpList);

        // 准备最后完成工序 入参 bs_mo_tpstrus bs_mo_tpwps

        // 获取最后产出工序
        List<DataRow> lastClctWps = masLbScanCheckService.getLastClctWp(tpstruList, wpList);
        // 准备重工包装材料信息 入参 mes_mo_info
        DataRow lbTrackWpInfo = null;
        DataRow spareLbTrackWpInfo = null;
        // 只有 phase_type 为 2 时，才需要准备重工包装信息
        if (moInfo.getInt("phase_type") == 2) {
            DataRow mesWpContext = DataRowImpl.create();
            mesWpContext.setObject("mo_tpwps", wpList);
            mesWpContext.setObject("mo_tpstrus", tpstruList);
            mesWpContext.setObject("mo_info", moInfo);
            // 填充信息
            masLbScanCheckService.fillLbTrackWp(mesWpContext); // 填充lb_track_wp_info
            masLbScanCheckService.fillSpareLbTrackWp(mesWpContext); // 填充spare_lbtrack_lb_info
            // Both values stay null when phase_type is not 2 or the fill leaves them empty.
            // lbRevokeByWps receives them either way.
            if (mesWpContext.existsAndNotEmpty("lb_track_wp_info")) {
                lbTrackWpInfo = mesWpContext.getObject("lb_track_wp_info", DataRow.class);
            }
            if (mesWpContext.existsAndNotEmpty("spare_lbtrack_lb_info")) {
                spareLbTrackWpInfo = mesWpContext.getObject("spare_lbtrack_lb_info", DataRow.class);
            }
        }

        DataRow revokeWpInfo = null; // 打消至工序
        DataRow lbwpInfo = null; // 原料包装当前工序

        // 查找打消至工序
        List<DataRow> findByWpCode =
                wpList.stream()
                        .filter(
                                b ->
                                        b.getString("mo_tpwp_id")
                                                .equals(revokeBsMoTpwpDataRow.getString("mo_tpwp_id")))
                        .collect(Collectors.toList());
        if (findByWpCode != null && findByWpCode.size() > 0) {

            // Only the first matching step is used. No match throws with org_code, mo_code and
            // wp_code.
            revokeWpInfo = findByWpCode.get(0);
        } else {
            // 没有找到工序
            throw new BusinessException(
                    super.checkHelper.getColumnUndefinedMsg(
                            revokeBsMoTpwpDataRow, new String[] {"org_code", "mo_code", "wp_code"}));
        }

        List<DataRow> findByMoTpwpId =
                wpList.stream()
                        .filter(w -> w.getString("mo_tpwp_id").equals(lbInfo.getString("mo_tpwp_id")))
                        .collect(Collectors.toList());
        if (findByMoTpwpId.size() > 0) {
            // A miss here is not yet an error; the fallback below handles it.
            lbwpInfo = findByMoTpwpId.get(0);
        }

        //当前的工序不在工单工序中
        if(lbwpInfo ==null){
            // Fallback for a package whose current step is not an order step: look it up in
            // mas_lb_tpwp by the same id. An empty id and a missing row both give mes.msg.0819.
            if(!lbInfo.existsAndNotEmpty("mo_tpwp_id")){
                throw new BusinessException(super.messageHelper.getAsFormat("mes.msg.0819", new Object[] {lbInfo.getString("lb_code")}));
            }
            String SQL = "select * from mas_lb_tpwp where lb_tpwp_id =:mo_tpwp_id \n";
            lbwpInfo = super.masterDaoHelper.selectOne(SQL, lbInfo);
            if (lbwpInfo == null) {
                throw new BusinessException(super.messageHelper.getAsFormat("mes.msg.0819", new Object[] {lbInfo.getString("lb_code")}));
            }
            // Copy the id under mo_tpwp_id so later code reads the current step the same way,
            // whichever source it came from.
            lbwpInfo.setString("mo_tpwp_id",lbInfo.getString("mo_tpwp_id"));
        }

        // 原料包装编码数组
        List<String> lbCodes = new ArrayList<>();
        lbCodes.add(lbCode);
        // src_lb_type 不为 2 时，带出其前关联的转换包装材料
        if (lbInfo.getInt("src_lb_type") != 2) {
            // For src_lb_type 2 no lookup runs and only the package's own code is used.
            getTfLbsPrev(orgCode, moCode, lbCode, lbCodes);
        }

        // 获取原料信息 入参 mes_mo_info lbCodes rp_wp_info
        List<DataRowImpl> lbwpDataRows = null;
        // 合包时按 rp_wp_info 的工序获取
        if (mesMoLbclDataRow.existsAndNotEmpty("is_rp_merge")
                && "y".equals(mesMoLbclDataRow.getString("is_rp_merge"))) {
            // When is_rp_merge is y, rp_wp_info must be present, because its mo_tpwp_id is read
            // with no null check.
            DataRow rpMerge = mesMoLbclDataRow.getObject("rp_wp_info", DataRow.class);
            lbwpDataRows =
                    masLbScanCheckService.getLbwpsByLbsRp(
                            orgCode, moCode, lbCodes, rpMerge.getString("mo_tpwp_id"));
        } else {
            lbwpDataRows = masLbScanCheckService.getLbwpsByLbs(orgCode, moCode, lbCodes);
        }

        // 不良处理工序：补充带返工工艺的工序记录，并按过站时间倒序
        if ("y".equals(lbwpInfo.getString("is_ngdeal_wp"))) {
            DataRow dataRow = new DataRowImpl();
            dataRow.setString("org_code", orgCode);
            dataRow.setString("mo_code", moCode);
            dataRow.setString("mo_tpwp_id", lbwpInfo.getString("mo_tpwp_id"));
            dataRow.setObject("lb_code", lbCodes);
            sql =
                    "select * from mes_mo_lbwp"
                            + " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id"
                            + " and lb_code in (:lb_code) and rework_tp_code is not null";
            DataTable dataTable = super.masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty()) {
                lbwpDataRows.addAll(dataTable.getRows());
                // Sorting happens only when extra rework rows were found. It compares the string
                // value of lbwp_pbdate, newest first, so each row needs a non-null value in a
                // format that sorts by time.
                lbwpDataRows =
                        lbwpDataRows.stream()
                                .sorted(
                                        Comparator.comparing(
                                                j -> j.getString("lbwp_pbdate"), Comparator.reverseOrder()))
                                .collect(Collectors.toList());
            }
        }

        // 外层包装打消
        if (lbInfo.existsAndNotEmpty("outer_lb_info")) {
            DataRow outerLbInfo = lbInfo.getObject("outer_lb_info", DataRow.class);
            // 取出外层包装的工序记录
            List<DataRowImpl> outerLbwpForms =  masLbScanCheckService.getLbwpsByLb(orgCode, moCode, outerLbInfo.getString("lb_code"), null);
            if(outerLbwpForms.size()>0){
                // 多条时，外层包装最后一条工序记录不带入
                String tfMoTpwpId = null;
                // The cut depends on the package's own record count, not the outer one. With a
                // single own record, tfMoTpwpId stays null, matches nothing, and every outer
                // record is kept.
                if(lbwpDataRows.size() > 1){
                    tfMoTpwpId = outerLbwpForms.get(outerLbwpForms.size() - 1).getString("mo_tpwp_id");
                }
                // 将不需要打消的工序除去
                Iterator<DataRowImpl> iterator = outerLbwpForms.iterator();
                while (iterator.hasNext()) {
                    DataRowImpl outerLbwpDataRow = iterator.next();
                    // Every outer record on the same step as the last outer record is dropped, not
                    // just that last row. The rest are re-labelled to this package and marked
                    // self_Lbwp n.
                    if(outerLbwpDataRow.getString("mo_tpwp_id").equals(tfMoTpwpId)){
                        iterator.remove();
                    }else{
                        // 归属到当前包装
                        outerLbwpDataRow.setString("lb_code",lbCode);
                        outerLbwpDataRow.setString("self_Lbwp","n");
                    }
                }

                lbwpDataRows.addAll(outerLbwpForms);
            }
        }

        // isrp_tpwp 为 y 时不做打消检查
        Boolean check = true;
        String masSql = "select m.isrp_tpwp from mes_mo_lb_mas m \n" +
                "where m.lb_code =:lb_code \n" +
                "and m.mo_code =:mo_code and m.org_code=:org_code \n" ;
        DataRow lbMasInfo =  masterDaoHelper.selectOne(masSql, lbInfo);
        if(lbMasInfo !=null && "y".equals(lbMasInfo.getString("isrp_tpwp"))){
            check=false;
        }
        // 打消验证，看本次打消是否超出工序记录范围
        List<DataRow> noFindWpList;
        // The check still runs when isrp_tpwp is y; its result is then ignored.
        boolean flag =
                checkLbRevokeLbwp(lbwpDataRows, revokeWpInfo, lbwpInfo);
        if (flag || !check) {
            // mes_mo_lbcl 部分数据
            DataRow mesMoLbclDto = DataRowImpl.create();
            mesMoLbclDto.setString("lbcl_id", uuidHelper.next()); // 原料打消主键
            mesMoLbclDto.setString("org_code", orgCode); // 组织编码
            mesMoLbclDto.setString("mo_code", moCode); // 工单编码
            mesMoLbclDto.setString("lb_code", lbCode); // 原料包装编码
            mesMoLbclDto.setString("lbtype_code", lbInfo.getString("lbtype_code")); // 原料包装类型编码
            mesMoLbclDto.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty")); // 原料包装订单交易数量
            mesMoLbclDto.setString("clb_mo_tpwp_id", lbInfo.getString("mo_tpwp_id")); // 原料包装当前工序
            mesMoLbclDto.setString(
                    "cle_mo_tpwp_id", revokeWpInfo.getString("mo_tpwp_id")); // 原料包装打消工序
            // cl_lau_type 打消方式
            mesMoLbclDto.setInt("cl_lau_type", mesMoLbclDataRow.getInt("cl_lau_type"));

            // 原料包装打消说明
            if (mesMoLbclDataRow.existsAndNotEmpty("cl_cause")) {
                mesMoLbclDto.setString("cl_cause", mesMoLbclDataRow.getString("cl_cause"));
            }
            // The record is written as already posted and audited, both by the current user at
            // server time.
            mesMoLbclDto.setInt("lbcel_stat", 3); // 原料包装打消状态
            mesMoLbclDto.setString(
                    "post_by", super.requestHelper.getUser().getUserCode()); // 原料包装打消过账人
            mesMoLbclDto.setDate("post_date", super.masterDaoHelper.getServerDateTime()); // 原料包装打消过账日期
            mesMoLbclDto.setString(
                    "audit_by", super.requestHelper.getUser().getUserCode()); // 原料包装打消审核人
            mesMoLbclDto.setDate("audit_date", super.masterDaoHelper.getServerDateTime()); // 原料包装打消审核日期
            List<DataRow> mesMoLbclDtList = new ArrayList<>();
            // The same list instance stays under mes_mo_lbcl_dts and is inserted below. Details
            // added through the dto during lbRevokeByWps are therefore saved with the header.
            mesMoLbclDto.setObject("mes_mo_lbcl_dts", mesMoLbclDtList); // 原料包装打消明细

            // 原料进行抽检的，处理抽检的包装材料
            if ("y".equals(lbInfo.getString("is_sdcl"))) {
                // 获取抽样测试
                sql =
                        "select mmsl.org_code, mmsl.sdcl_code, mmsl.lb_code\n"
                                + " from mes_mo_sdcl mms left join mes_mo_sdcl_lb mmsl on mms.org_code = mmsl.org_code and mms.sdcl_code = mmsl.sdcl_code"
                                + " where mms.org_code =:org_code and mms.mo_code =:mo_code and mms.sdcl_stat != 3"
                                + " and mms.created_date between :before_date and :after_date"
                                + " and mmsl.created_date between :before_date and :after_date"
                                + " and (mmsl.lb_code =:lb_code or mmsl.ext_lb_code = :lb_code)";

                // 查询
                DataTable dataTable = super.masterDaoHelper.select(sql, lbInfo);
                // Only sampling groups not in state 3 and created within the window are touched. A
                // row can match by lb_code or by ext_lb_code.
                if (dataTable.isNotEmpty()) {
                    // 按抽验编码分组
                    Map<String, List<DataRowImpl>> sdclGrp =
                            dataTable.getRows().stream()
                                    .collect(
                                            Collectors.groupingBy(
                                                    mesMoSinLb -> mesMoSinLb.getString("sdcl_code")));

                    // 处理数据
                    for (Map.Entry<String, List<DataRowImpl>> entry : sdclGrp.entrySet()) {
                        // 获取抽检信息
                        DataRow mesMoSdcl = DataRowImpl.create();
                        mesMoSdcl.setString("org_code", orgCode); // 组织编码
                        mesMoSdcl.setString("sdcl_code", entry.getKey()); // 抽验编码
                        mesMoSdcl.setDate("before_date", moInfo.getDate("created_date")); // 前时间
                        mesMoSdcl.setDate(
                                "after_date",
                                DateTimeUtils.addDays(super.masterDaoHelper.getServerDateTime(), 1)); // 后时间

                        sql =
                                "select org_code, sdcl_code, mo_code, sd_mo_tpwp_id, sd_cl_user, sd_cl_date, lb_qty, sdcl_stat, qc_mo_tpwp_id, cl_lev_type, cl_code, cl_rs, mrb_code, mrb_rs, ck_cl_user, ck_cl_date\n"
                                        + " from mes_mo_sdcl\n"
                                        + " where org_code =:org_code and sdcl_code =:sdcl_code and created_date between :before_date and :after_date";

                        // 查询
                        mesMoSdcl = super.masterDaoHelper.selectOne(sql, mesMoSdcl);

                        // 是否已经处理
                        if (mesMoSdcl.getInt("sdcl_stat") == 3) {
                            throw new BusinessException(
                                    super.checkHelper.getColumnStatNotOptMsg(mesMoSdcl, "sdcl_code", "sdcl_stat"));
                        }

                        // 没有处理就去检查是否有审核
                        DataRow qcCl = super.checkHelper.checkData("qc_cl", mesMoSdcl, 0L);
                        // 是否已经审核
                        if (null != qcCl) {
                            // 是否完结
                            if (qcCl.getInt("cl_stat") != 3) {
                                // 删除审核批次
                                List<DataRowImpl> mesMoSdclLbList = entry.getValue();
                                List<DataRow> deleteQcLpnList = new ArrayList<>(mesMoSdclLbList.size());

                                // 获取批次
                                List<String> sdclLbCodeList =
                                        mesMoSdclLbList.stream()
                                                .map(mesMoSdclLb -> mesMoSdclLb.getString("lb_code"))
                                                .collect(Collectors.toList());

                                // 获取包装的 seq
                                DataRow dataRow = DataRowImpl.create();
                                dataRow.setString("org_code", orgCode); // 组织编码
                                dataRow.setString("cl_code", qcCl.getString("cl_code")); // 审核编码
                                dataRow.setDate("before_date", moInfo.getDate("created_date")); // 前时间
                                dataRow.setDate(
                                        "after_date",
                                        DateTimeUtils.addDays(
                                                super.masterDaoHelper.getServerDateTime(), 1)); // 后时间

                                // 定义数据表
                                dataTable = new DataTable();
                                sql =
                                        "select org_code, cl_code, lpn, seq, init_lqty from qc_cl_lpn\n"
                                                + " where org_code =:org_code and cl_code =:cl_code and lpn in (:lpn) and created_date between :before_date and :after_date";

                                // 按500条分组查询，避免in条件过长
                                List<List<String>> grpList = BsUtils.splitList(new ArrayList<>(sdclLbCodeList), 500);
                                // 处理每一个组
                                for (List<String> grp : grpList) {
                                    // 设置
                                    dataRow.setObject("lpn", grp);

                                    // 查询
                                    DataTable grpDataTable = super.masterDaoHelper.select(sql, dataRow);

                                    // 加入到总集合
                                    dataTable.addRows(grpDataTable.getRows());
                                }

                                // 按lpn建立索引
                                Map<String, DataRowImpl> map = new HashMap<>(dataTable.size());
                                // 循环处理
                                dataTable.forEach(qcClLpn -> map.put(qcClLpn.getString("lpn"), qcClLpn));

                                // 循环处理
                                for (DataRowImpl mesMoSdclLb : mesMoSdclLbList) {
                                    // 获取审核lpn
                                    DataRow qcClLpn = map.get(mesMoSdclLb.getString("lb_code"));

                                    // 加入到删除的集合内
                                    if (null != qcClLpn) {
                                        // Only lpn rows of this audit that match these package
                                        // codes are deleted.
                                        DataRow deleteQcLpn = DataRowImpl.create();
                                        deleteQcLpn.setObject("old_org_code", qcClLpn.getObject("org_code"));
                                        deleteQcLpn.setObject("old_cl_code", qcClLpn.getObject("cl_code"));
                                        deleteQcLpn.setObject("old_seq", qcClLpn.getObject("seq"));
                                        // 加入到集合
                                        deleteQcLpnList.add(deleteQcLpn);
                                    }
                                }

                                // 删除
                                super.masterDaoHelper.deleteTable("qc_cl_lpn", deleteQcLpnList);

                                // 获取剩余的 qc_cl_lpn
                                dataRow = DataRowImpl.create();
                                dataRow.setString("org_code", orgCode); // 组织编码
                                dataRow.setString("cl_code", qcCl.getString("cl_code")); // 审核编码
                                dataRow.setDate("before_date", moInfo.getDate("created_date")); // 前时间
                                dataRow.setDate(
                                        "after_date",
                                        DateTimeUtils.addDays(
                                                super.masterDaoHelper.getServerDateTime(), 1)); // 后时间

                                // This runs after the delete, so the sum covers only the lpn rows
                                // left. If none are left, the qc_cl row itself is deleted.
                                sql =
                                        "select sum(lpn_qty) lpn_qty from qc_cl_lpn\n"
                                                + " where org_code =:org_code and cl_code =:cl_code and  created_date between :before_date and :after_date";
                                dataRow = super.masterDaoHelper.selectOne(sql, dataRow);

                                // 有，修改
                                if (NumberUtils.greater(dataRow.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                                    // 修改qc_cl
                                    DataRow updateQcCl = DataRowImpl.create();
                                    updateQcCl.setObject("old_org_code", qcCl.getObject("org_code"));
                                    updateQcCl.setObject("old_cl_code", qcCl.getObject("cl_code"));
                                    updateQcCl.setObject("old_sd_mqty", qcCl.getObject("sd_mqty"));
                                    updateQcCl.setNumeric("sd_mqty", dataRow.getNumeric("lpn_qty"));

                                    // 修改
                                    super.masterDaoHelper.updateTable("qc_cl", updateQcCl);
                                } else { // 没有，删除
                                    // 删除qc_cl
                                    dataRow = DataRowImpl.create();
                                    dataRow.setObject("old_org_code", qcCl.getObject("org_code"));
                                    dataRow.setObject("old_cl_code", qcCl.getObject("cl_code"));

                                    // 删除
                                    super.masterDaoHelper.deleteTable("qc_cl", dataRow);
                                }
                            } else if (mesMoLbclDataRow.getInt("cl_lau_type") == 2) {
                                // A finished audit blocks the revoke only for cl_lau_type 2. For
                                // other types this sampling group is left as is and the revoke
                                // goes on.
                                throw new BusinessException(
                                        super.checkHelper.getColumnStatNotOptMsg(qcCl, "cl_code", "cl_stat"));
                            }
                        }

                        // 如果没有审核或者审核未完结，删除
                        if (null == qcCl || qcCl.getInt("cl_stat") != 3) {
                            // 删除抽样批次
                            List<DataRowImpl> mesMoSdclLbList = entry.getValue();

                            // Only this package's sampling rows are removed; rows of other
                            // packages in the same sampling stay.
                            List<DataRow> deleteMesMoSdclLbList = new ArrayList<>(mesMoSdclLbList.size());
                            for (DataRowImpl mesMoSdclLb : mesMoSdclLbList) {
                                DataRow dataRow = DataRowImpl.create();
                                dataRow.setObject("old_org_code", mesMoSdclLb.getObject("org_code"));
                                dataRow.setObject("old_sdcl_code", mesMoSdclLb.getObject("sdcl_code"));
                                dataRow.setObject("old_lb_code", mesMoSdclLb.getObject("lb_code"));

                                // 加入到集合
                                deleteMesMoSdclLbList.add(dataRow);
                            }

                            // 删除
                            super.masterDaoHelper.deleteTable("mes_mo_sdcl_lb", deleteMesMoSdclLbList);

                            // 获取剩余的抽样lpn
                            DataRow dataRow = DataRowImpl.create();
                            dataRow.setString("org_code", orgCode); // 组织编码
                            dataRow.setString("sdcl_code", mesMoSdcl.getString("sdcl_code")); // 抽验编码
                            dataRow.setDate("before_date", moInfo.getDate("created_date")); // 前时间
                            dataRow.setDate(
                                    "after_date",
                                    DateTimeUtils.addDays(
                                            super.masterDaoHelper.getServerDateTime(), 1)); // 后时间

                            // This runs after the delete, so the sum covers only the sampling rows
                            // left. If none are left, the mes_mo_sdcl row itself is deleted.
                            sql =
                                    "select sum(lb_qty) lb_qty from mes_mo_sdcl_lb\n"
                                            + " where org_code =:org_code and sdcl_code =:sdcl_code and created_date between :before_date and :after_date";
                            dataRow = super.masterDaoHelper.selectOne(sql, dataRow);

                            // 有，修改
                            if (NumberUtils.greater(dataRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                                // 修改抽样
                                DataRow updateMesMoSdcl = DataRowImpl.create();
                                updateMesMoSdcl.setObject("old_org_code", mesMoSdcl.getObject("org_code"));
                                updateMesMoSdcl.setObject("old_sdcl_code", mesMoSdcl.getObject("sdcl_code"));
                                updateMesMoSdcl.setObject("old_lb_qty", mesMoSdcl.getObject("lb_qty"));
                                updateMesMoSdcl.setNumeric("lb_qty", dataRow.getNumeric("lb_qty"));

                                // 修改
                                super.masterDaoHelper.updateTable("mes_mo_sdcl", updateMesMoSdcl);
                            } else { // 没有删除
                                // 删除
                                dataRow = DataRowImpl.create();
                                dataRow.setObject("old_org_code", mesMoSdcl.getObject("org_code"));
                                dataRow.setObject("old_sdcl_code", mesMoSdcl.getObject("sdcl_code"));

                                // 删除
                                super.masterDaoHelper.deleteTable("mes_mo_sdcl", dataRow);
                            }
                        }
                    }
                }
            }

            // 合包打消时带出 rp_info
            if (mesMoLbclDataRow.existsAndNotEmpty("is_rp_merge")
                    && "y".equals(mesMoLbclDataRow.getString("is_rp_merge"))) {
                DataRow rpInfo = mesMoLbclDataRow.getObject("rp_info", DataRow.class);
                // revokeWpInfo is the same row object held in wpList, so rp_info is also seen
                // through wpList when both are passed to lbRevokeByWps.
                revokeWpInfo.setObject("rp_info", rpInfo);
            }

            // 重置包装材料信息
            lbRevokeByWps(
                    moInfo,
                    lbInfo,
                    lbwpDataRows,
                    revokeWpInfo,
                    lbTrackWpInfo,
                    spareLbTrackWpInfo,
                    lastClctWps,
                    mesMoLbclDto,
                    wpList,
                    tpstruList);

            // 包装材料打消处理
            lbInfo.setString("revoke_wp_code", revokeBsMoTpwpDataRow.getString("wp_code"));
            // revoke_wp_code is set before the call so the target step code travels on lbInfo.
            masLbRevoke(lbInfo);

            // 保存mesMoLbclDtList ,mesMoLbclDto到数据库
            super.masterDaoHelper.insertTable("mes_mo_lbcl_dt", mesMoLbclDtList);

            super.masterDaoHelper.insertTable("mes_mo_lbcl", mesMoLbclDto);
        } else {
            // On a normal step a failed check always throws. It names the first step in range that
            // has no record (mes.msg.1092), or else reports the target step (mes.msg.0514).
            if ("n".equals(lbwpInfo.getString("is_ngdeal_wp"))) {
                // 构建打消范围内的工序集合
                List<DataRow> revokeWpList = new ArrayList<>();
                for (DataRow bsMoTpwp : wpList) {
                    // 不良处理工序除外，仅取seq在打消至工序与当前工序之间的工序
                    if ("y".equals(bsMoTpwp.getString("is_ngdeal_wp"))) {
                        continue;
                    }
                    // Both ends are inclusive and steps are compared by seq. With the target at
                    // seq 20 and the current step at seq 50, steps 20 through 50 must each have a
                    // record, including the target and current steps themselves.
                    if (bsMoTpwp.getLong("seq") < revokeWpInfo.getLong("seq")
                            || bsMoTpwp.getLong("seq") > lbwpInfo.getLong("seq")) {
                        continue;
                    }
                    revokeWpList.add(bsMoTpwp);
                }
                // 查找没有工序记录的工序
                List<String> list =
                        lbwpDataRows.stream()
                                .map(mesMoLbwp -> mesMoLbwp.getString("mo_tpwp_id"))
                                .collect(Collectors.toList());
                noFindWpList =
                        revokeWpList.stream()
                                .filter(revokeWp -> !list.contains(revokeWp.getString("mo_tpwp_id")))
                                .collect(Collectors.toList());

                if (noFindWpList.size() > 0) {
                    throw new BusinessException(
                            super.messageHelper.getAsFormat(
                                    "mes.msg.1092",
                                    new Object[] {
                                            lbInfo.getString("lb_code"), noFindWpList.get(0).getString("wp_code")
                                    }));
                } else {
                    throw new BusinessException(
                            super.messageHelper.getAsFormat(
                                    "mes.msg.0514",
                                    new Object[] {lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")}));
                }
            } else {
                // This branch covers a current step whose is_ngdeal_wp is not n. A failed check
                // throws here only for cl_lau_type 1 with an outer package. In every other case
                // the method returns without writing anything.
                if (mesMoLbclDataRow.getInt("cl_lau_type") == 1 && lbInfo.existsAndNotEmpty("outer_lb_info")) {
                    throw new BusinessException(
                            super.messageHelper.getAsFormat(
                                    "mes.msg.0514",
                                    new Object[] {lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")}));
                }
            }
        }
    }

}
