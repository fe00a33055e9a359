/*
 * Validates and submits repair-weld scans of labelled bags (lb rows) through the shared check and
 * submit services, then repeats the same call for each other work order whose mixed-pack bag
 * shares the label code. checkLb and submitLb both copy the caller's context before the primary
 * service call, because that call's result replaces the context. The copy is the base for each
 * mixed-bag call, with only mo_code swapped in. submitLbForWpcl wraps submitLb: it reshapes tables
 * and rows into lists and fresh row objects first, then restores tables and Params wrappers
 * afterwards. topNgItem ranks defect items for a product.
 */
package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 补焊扫描服务
 */
@Service
public class MesNgRpWpScanService extends BaseService {
    /**
     * Runs validation for checkLb, once for the scanned work order and once per mixed-bag work
     * order.
     */
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;
    /**
     * Runs submission for submitLb; only the result of the first call is returned to the caller.
     */
    @Autowired
    private MesLbScanSubmitService mesLbScanSubmitService;
    /**
     * Looks up the repair records stored as lbwp_qcs when the work position handles NG parts.
     */
    @Autowired
    private MesLbScanCommonService mesLbScanCommonService;
    @Autowired
    private BsService bsService;

    /**
     * 参数: 只校验和自己相关的必填项
     * <pre>
     *   org_code            = ‘111’,
     *   wp_op_return_type   = '6'
     *   mo_code             = '1002', mo_code_ims_flag ='m'
     *   lb_code             ='111', lb_code_ims_flag ='m'
     *   multi_checker_codes = '1666',
     *   multi_assiter_codes = '1668',
     *   ‘wp_rs'             = '3',
     *   ‘lbwp_remark’ : ‘0x1234'
     *   created_by          = '1888'
     * <pre>
     *
     * @param mesWpContext
     */
    public void submitLbForWpcl(DataRow mesWpContext) {
        // The order matters: submitLb reads grp_other_lbs as a List, which exists only after the
        // before step. The after step expects the list shapes the before step and the submit
        // service leave behind.
        wpclInvokeMesMethodBefore(mesWpContext);
        submitLb(mesWpContext);
        wpclInvokeMesMethodAfter(mesWpContext);
    }

    private void wpclInvokeMesMethodBefore(DataRow mesWpContext) {
        // The DataTable is replaced by its row list; the after step turns any mo_tpwps list back
        // into a DataTable.
        if(mesWpContext.existsAndNotEmpty("mo_tpwps")) {
            DataTable dataTable = mesWpContext.getObject("mo_tpwps", DataTable.class);
            mesWpContext.setObject("mo_tpwps", dataTable.getRows());
        }

        if(mesWpContext.existsAndNotEmpty("mo_tpstrus")) {
            DataTable dataTable = mesWpContext.getObject("mo_tpstrus", DataTable.class);
            // Each nested tpwp row is copied into a new DataRowImpl so that later steps work on
            // plain rows. The after step wraps these rows in Params.
            for (DataRow dataRow : dataTable.getRows()) {
                DataRow tpwpRow = DataRowImpl.create();
                tpwpRow.addAll(dataRow.getObject("bs_mo_tpwp", DataRow.class));
                dataRow.setObject("bs_mo_tpwp", tpwpRow);

                DataRow prevTpwpRow = DataRowImpl.create();
                prevTpwpRow.addAll(dataRow.getObject("prev_bs_mo_tpwp", DataRow.class));
                dataRow.setObject("prev_bs_mo_tpwp", prevTpwpRow);
            }
            mesWpContext.setObject("mo_tpstrus", dataTable.getRows());
        }

        // mo_info is rebuilt as a plain DataRowImpl holding the same entries; the after step wraps
        // it in Params.
        if(mesWpContext.existsAndNotEmpty("mo_info")) {
            DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
            DataRow dataRow = DataRowImpl.create();
            dataRow.addAll(moInfo);
            mesWpContext.setObject("mo_info", dataRow);
        }

        if(mesWpContext.existsAndNotEmpty("cur_lbs")) {
            DataTable curLbsTable = mesWpContext.getObject("cur_lbs", DataTable.class);
            for (DataRow curRow : curLbsTable.getRows()) {
                // Only grp_other_lbs is unwrapped to a row list; cur_lbs itself stays a DataTable,
                // which submitLb and mixedBags both read as one.
                if (curRow.existsAndNotEmpty("grp_other_lbs")) {
                    DataTable dataTable = curRow.getObject("grp_other_lbs", DataTable.class);
                    curRow.setObject("grp_other_lbs", dataTable.getRows());
                }
            }
        }

    }

    private void wpclInvokeMesMethodAfter(DataRow mesWpContext) {
        // Each single-row entry that is present and not empty is wrapped in a new Params built
        // from that row; absent keys are left untouched.
        if(mesWpContext.existsAndNotEmpty("mo_info")) {
            mesWpContext.setObject("mo_info", new Params(mesWpContext.getObject("mo_info", DataRow.class)));
        }

        if(mesWpContext.existsAndNotEmpty("wp_info")) {
            mesWpContext.setObject("wp_info", new Params(mesWpContext.getObject("wp_info", DataRow.class)));
        }

        if(mesWpContext.existsAndNotEmpty("lb_info")) {
            mesWpContext.setObject("lb_info", new Params(mesWpContext.getObject("lb_info", DataRow.class)));
        }

        if(mesWpContext.existsAndNotEmpty("mo_tpwps")) {
            // Reads back the list form left by the before step and puts a new DataTable holding
            // those rows into the context.
            List<DataRowImpl> moTpwps = mesWpContext.getObject("mo_tpwps", List.class);
            DataTable dataTable = new DataTable();
            dataTable.addRows(moTpwps);
            mesWpContext.setObject("mo_tpwps", dataTable);
        }

        if(mesWpContext.existsAndNotEmpty("mo_tpstrus")) {
            List<DataRowImpl> moTpstrus = mesWpContext.getObject("mo_tpstrus", List.class);

            // The nested rows are wrapped before the list is turned back into a table, so the
            // returned table holds rows that contain Params.
            for (DataRowImpl bsMoTpstru : moTpstrus) {
                bsMoTpstru.setObject("bs_mo_tpwp", new Params(bsMoTpstru.getObject("bs_mo_tpwp", DataRow.class)));
                bsMoTpstru.setObject("prev_bs_mo_tpwp", new Params(bsMoTpstru.getObject("prev_bs_mo_tpwp", DataRow.class)));
            }

            DataTable dataTable = new DataTable();
            dataTable.addRows(moTpstrus);
            mesWpContext.setObject("mo_tpstrus", dataTable);
        }

        if(mesWpContext.existsAndNotEmpty("lbwp_info")) {
            mesWpContext.setObject("lbwp_info", new Params(mesWpContext.getObject("lbwp_info", DataRow.class)));
        }

        if(mesWpContext.existsAndNotEmpty("cur_lbs")) {
            DataTable curLbsTable = mesWpContext.getObject("cur_lbs", DataTable.class);
            for (DataRow curRow : curLbsTable.getRows()) {
                if (curRow.existsAndNotEmpty("grp_other_lbs")) {
                    List<DataRowImpl> grpOtherLbs = curRow.getObject("grp_other_lbs", List.class);
                    DataTable dataTable = new DataTable();
                    dataTable.addRows(grpOtherLbs);
                    curRow.setObject("grp_other_lbs", dataTable);
                }
            }
        }

    }

    /**
     * 只校验自己相关的必填项
     * @param mesWpContext
     */
    public DataRow checkLb(DataRow mesWpContext) {
        // wp_code is checked separately so that a missing value raises the column-specific "value
        // is null" message.
        checkHelper.checkParams(mesWpContext, "org_code,cur_lbs".split(","), 3L);
        if (mesWpContext.notExistsOrIsEmpty("wp_code")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null",
                    messageHelper.getColumn("wp_code")));
        }
        // Takes a copy of the unvalidated input before check runs, because mesWpContext is
        // reassigned to check's result. Each mixed-bag check starts from this copy.
        DataRow otherMesWpContext = DataRowImpl.create();
        otherMesWpContext.addAll(mesWpContext);

        // mixedBags reads cur_lbs, lb_code and mo_code from the checked context, not from the
        // copy.
        mesWpContext = mesLbScanCheckService.check(mesWpContext);
        //非入间岗位和岗位关系复杂的，混包，后续需要拆分成按一次包进行接口处理
        List<DataRow> mixedBags = mixedBags(mesWpContext);
        for (DataRow curMesWpContext : mixedBags) {
            DataRow cpxMesWpContext = DataRowImpl.create();
            cpxMesWpContext.addAll(otherMesWpContext);
            //拼装后续需要的参数
            cpxMesWpContext.setString("mo_code", curMesWpContext.getString("mo_code"));
            // The result of each mixed-bag check is discarded; any failure is expected to surface
            // as an exception.
            mesLbScanCheckService.check(cpxMesWpContext);
        }
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        // The repair-record lookup and the NG-list flag are filled in only when the work position
        // is marked as an NG-handling position.
        if ("y".equals(wpInfo.getString("is_ngdeal_wp"))){
            DataTable lbwpQcs =new DataTable();
            DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
            DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
            //返修补焊
            if ("y".equals(mesWpContext.getString("is_rework"))){
                lbwpQcs = mesLbScanCommonService.selectReworkLbwpRp(lbInfo);
            }else {
                lbwpQcs= mesLbScanCommonService.selectLbwpRp(moInfo,lbInfo.getString("lb_code"));
            }

            mesWpContext.setObject("lbwp_qcs",lbwpQcs);
            // Defaults to 'n' and becomes 'y' only when the previous work position has at least
            // one bs_wp_ng_item row.
            wpInfo.setString("exists_ng","n");
            //根据当前工单工序判断前工序是否配置nglist
            if (lbInfo.existsAndNotEmpty("mo_tpwp_id")){
                // Here mo_tpwps is read as a list of rows. The first tpwp whose mo_tpwp_id matches
                // the bag's supplies the previous work position code.
                List<DataRowImpl> wpList = mesWpContext.getObject("mo_tpwps", List.class);
                List<DataRowImpl> temp = wpList.stream()
                        .filter(bsMoTpwp -> lbInfo.getString("mo_tpwp_id").equals(bsMoTpwp.getString("mo_tpwp_id")))
                        .collect(Collectors.toList());
                wpInfo.setString("pre_wp_code",temp.get(0).getString("wp_code"));
                String sql = "select 1 from bs_wp_ng_item where org_code =:org_code and wp_code =:pre_wp_code";
                // wpInfo is the parameter source, so org_code is bound from wp_info, and
                // pre_wp_code was set on it just before this query.
                if (masterDaoHelper.hasData(sql,wpInfo)){
                    wpInfo.setString("exists_ng","y");
                }
            }


        }

        return mesWpContext;
    }

    /**
     * 参数: 只校验和自己相关的必填项
     * <pre>
     *   org_code            = ‘111',
     *   wp_op_return_type   = '6'
     *   mo_code             = '1002', mo_code_ims_flag ='m'
     *   lb_code             ='111', lb_code_ims_flag ='m'
     *   multi_checker_codes = '1666',
     *   multi_assiter_codes = '1668',
     *   ‘wp_rs'             = 'y',
     *   ‘lbwp_remark’       = '补焊',
     *   'lbwp_ng_judge_type' = 4 //0:合格1:待判2:ng 3:ing 4:关闭 5:让步 6:特采。
     *   created_by          = '1888'
     * <pre>
     * @param mesWpContext
     * @return
     */
    public DataRow submitLb(DataRow mesWpContext) {
        checkHelper.checkParams(mesWpContext, "org_code,mo_code,cur_lbs,wp_rs,lbwp_ng_judge_type".split(","), 3L);

        int ngJudgeType = mesWpContext.getInt("lbwp_ng_judge_type");
        String remark = mesWpContext.getString("lbwp_remark");
        //支持同岗位多包补焊
        DataTable dataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        // Every bag in cur_lbs gets the same judge type and remark. So do the grouped bags listed
        // under each row's grp_other_lbs, so that one scan can close several bags at once.
        for (DataRow mesMoLbDataRow : dataTable.getRows()) {
            mesMoLbDataRow.setInt("lbwp_ng_judge_type", ngJudgeType);
            mesMoLbDataRow.setString("lbwp_remark", remark);
            if(mesMoLbDataRow.existsAndNotEmpty("grp_other_lbs")) {
                List<DataRow> grpOtherLbs = mesMoLbDataRow.getObject("grp_other_lbs", List.class);
                for (DataRow lbGrp : grpOtherLbs) {
                    lbGrp.setInt("lbwp_ng_judge_type", ngJudgeType);
                    lbGrp.setString("lbwp_remark", remark);
                }
            }
        }
        // The snapshot is taken after the stamping loop, so the copy handed to each mixed-bag
        // submit already carries the judge type and remark.
        DataRow otherMesWpContext = DataRowImpl.create();
        otherMesWpContext.addAll(mesWpContext);

        mesWpContext = mesLbScanSubmitService.submit(mesWpContext);

        //非入间岗位和岗位关系复杂的，混包，后续需要拆分成按一次包进行接口处理
        List<DataRow> mixedBags = mixedBags(mesWpContext);
        for (DataRow curMesWpContext : mixedBags) {
            DataRow cpxMesWpContext = DataRowImpl.create();
            cpxMesWpContext.addAll(otherMesWpContext);
            //去除UTM
            cpxMesWpContext.remove("ims_mes_atts");
            //拼装后续需要的参数
            cpxMesWpContext.setString("mo_code", curMesWpContext.getString("mo_code"));
            // Results of these extra submits are not returned; only the primary submit's context
            // goes back to the caller.
            mesLbScanSubmitService.submit(cpxMesWpContext);
        }

        return mesWpContext;
    }

    /**
     * Delegates to the submit service unchanged.
     */
    public DataRow accLbCheck(DataRow params) {
        return mesLbScanSubmitService.accLbCheck(params);
    }


    /**
     * Returns one small context, holding only org_code and mo_code, for each other work order
     * sharing the scanned label. An empty list means no extra calls.
     */
    private List<DataRow> mixedBags(DataRow mesWpContext) {
        List<DataRow> list = new ArrayList<>();
        //多包只取第一个包判断
        DataTable dataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        // Only the first bag decides mixed-pack handling, even when several bags are scanned
        // together.
        DataRow mesMoLbDataRow = dataTable.get(0);
        //未配置或配置了不是混包
        if (mesMoLbDataRow.notExistsOrIsEmpty("is_cpx_pack") || "n".equals(mesMoLbDataRow.getString("is_cpx_pack"))) {
            return list;
        } else {
            //判断是否混包，混包的单独处理
            String sql = "select org_code, mo_code, lb_code from mes_mo_lb\n" +
                    " where org_code =:org_code and mo_code !=:mo_code and lb_code =:lb_code and is_cpx_pack = 'y'";
            // Binds org_code, mo_code and lb_code from the context's top level. Example: if label
            // 111 is packed as mixed under work orders 1002 and 1003, scanning it under 1002
            // returns one row, for 1003.
            dataTable = masterDaoHelper.select(sql, mesWpContext);
            if (dataTable.isEmpty()) {
                return list;
            }

            //非入间岗位和岗位关系复杂的，混包，后续需要拆分成按一次包进行接口处理
            for (DataRowImpl lbDto : dataTable.getRows()) {
                DataRow cpxMesWpContext = DataRowImpl.create();
                cpxMesWpContext.setString("org_code", lbDto.getString("org_code"));
                cpxMesWpContext.setString("mo_code", lbDto.getString("mo_code"));
                list.add(cpxMesWpContext);
            }
            return list;
        }
    }


    public DataTable topNgItem(DataRow dataRow) {
        // org_code and prod_code must both be present before the query runs.
        checkHelper.checkDataRow(dataRow, "org_code,prod_code".split(","), 5L);
        // Counts repair records per NG item for the product's work orders, skipping lbwp rows
        // whose ng_judge_type is 2. Results are ordered with the most frequent item first.
        String sql = "select rp.ng_item_code, ng.ng_item_name, count(1) count_ng_item from mes_mo_lbwp_rp rp\n" +
                "  left join mes_mo_lbwp lp on rp.lbwp_id = lp.lbwp_id\n" +
                " left join bs_ng_item ng on lp.org_code = ng.org_code and rp.ng_item_code = ng.ng_item_code\n" +
                " left join bs_mo mo on mo.mo_code = rp.mo_code and mo.org_code = lp.org_code\n" +
                " where mo.org_code =:org_code and mo.prod_code =:prod_code and lp.ng_judge_type != 2\n" +
                " group by rp.ng_item_code, ng.ng_item_name order by count_ng_item desc ";
        return masterDaoHelper.select(sql, dataRow);
    }
}
