package com.renvevex.ims.common.service.mes.meslbmanage;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;

public class MesMoLbService extends BaseService {

    @Autowired
    protected ColumnMapHelper columnMapHelper;
    
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    
    @Autowired
    private BsLabelPrintService bsLabelPrintService;

    private void mesMoLbImpCheckPhaseSmt(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class); // 避免每个验证都逐个查询数据
        DataRow dsMo = row.getObject("mo_hd", DataRow.class); // 获取工单
        if (2 != dsMo.getInt("phase_type")) {// 判断生产阶段是否为SMT
            return;
        }

        // 判断工单是不是双面板,查询所有条码所属的工单反双面板
        String sql = "select a.mo_code,b.bom_side from bs_mo a\n" +
                "left join bs_mo_smt b on a.org_code=b.org_code \n" +
                "and a.mo_code=b.mo_code  \n" +
                "where a.org_code=:org_code and a.wplan_code=:wplan_code\n" +
                "and exists (select 1 from bs_mo_smt x where x.org_code=:org_code\n" +
                "and x.mo_code=:mo_code and b.bom_side<>x.bom_side)";
        // Stays empty when the order has no work plan, so no orders are excluded below.
        DataTable dsOtherSideMo = new DataTable();
        DataRow temp = new DataRowImpl();
        if (dsMo.existsAndNotEmpty("wplan_code")) {
            temp.addAll(params, new String[]{"org_code", "mo_code"});
            temp.setObject("wplan_code", dsMo.getString("wplan_code"));
            dsOtherSideMo = masterDaoHelper.select(sql, temp);
        }
        //从列表里查一下条码是不是单面板
        String sql1 = "select a.mo_code,a.lb_code from mes_mo_lb a\n" +
                "inner join bs_mo b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                "where a.org_code=:org_code ";
        // temp is reused. Clearing it drops the wplan_code and mo_code set for the first query.
        temp.clear();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("phase_code",dsMo.getObject("phase_code"));
        if (dsOtherSideMo.isNotEmpty()) {
            List<String> mos = new ArrayList<>();
            dsOtherSideMo.forEach(moRow -> {
                if (moRow.existsAndNotEmpty("mo_code")) {
                    mos.add(moRow.getString("mo_code"));
                }
            });
            if (!mos.isEmpty()) {
                // Excludes the work orders in the same plan whose board side differs from this
                // order's. Their labels are the other side of a double-sided board.
                sql1 += " and b.mo_code not in (:mos) ";
                temp.setObject("mos", mos);
            }
        }
        // Orders of type 1 or 2 are left out here, matching the mo_type check that ends validation
        // for those types.
        sql1+=" and  b.phase_code=:phase_code and b.mo_type not in (1,2) \n" +
                "and a.is_cpx_pack<>'y' and a.is_chg_lb<>'y' \n" +
                "and exists (select 1 from mes_mo_lb_imptemp x where a.lb_code=x.lb_code and x.lb_impid = :lb_impid) ";
        // Without the import id in the request, this check is skipped and ds_errlb is never set.
        Object obj = requestHelper.getAttribute("mes_mo_lb_uuid");
        if (null == obj) {
            return;
        }
        String uuid = (String) obj;
        temp.setObject("lb_impid", uuid);
        DataTable dsErrLb = masterDaoHelper.select(sql1, temp);
        // Labels found here are handed on in row for later steps, not rejected here.
        row.setObject("ds_errlb", dsErrLb);
    }

    private void mesMoLbImpCheckPhaseMoType(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow dsMo = row.getObject("mo_hd", DataRow.class); // 获取工单
        //工单类型为1或2时结束校验
        if (1 == dsMo.getInt("mo_type") || 2 == dsMo.getInt("mo_type")) {
            // Orders of type 1 or 2 set the end flag so that later import checks are skipped.
            params.setObject("end", "y");
        }
    }

    private void mesMoLbImpCheckPhaseDsMoLb(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class); // 避免每个验证都逐个查询数据
        DataRow dsMo = row.getObject("mo_hd", DataRow.class); // 获取工单
        // 查一下相同工单下是否已有本次导入的条码
        String sql = "select lb_code from mes_mo_lb a where a.org_code=:org_code and a.mo_code=:mo_code \n" +
                "and exists (select 1 from mes_mo_lb_imptemp x where a.lb_code=x.lb_code  and x.lb_impid=:lb_impid ) and created_date between :start and :end ";

        DataRow temp = new DataRowImpl();
        temp.setObject("start", dsMo.getObject("created_date"));
        // The window runs from the order's creation date to server time plus one day, so labels
        // created today fall inside it.
        temp.setObject("end", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        temp.addAll(params, new String[]{"org_code", "mo_code"});

        // Without the import id in the request, the duplicate check does not run.
        Object obj = requestHelper.getAttribute("mes_mo_lb_uuid");
        if (null == obj) {
            return;
        }
        String uuid = (String) obj;
        temp.setObject("lb_impid", uuid);
        DataTable dsMoLb = masterDaoHelper.select(sql, temp);
        if (dsMoLb.isNotEmpty()) {
            String msg1 = messageHelper.getColumn("lb_code") + messageHelper.get("common.colon");
            String msg2 = checkHelper.getColumnNameAndValue(params, new String[]{"mo_code"});
            // At most three label codes go into the message (i stops at 3), so the error text
            // stays short however many labels clash.
            for (int i = 0; i < dsMoLb.getRows().size() && i != 3; i++) {
                msg1 += dsMoLb.get(i).getString("lb_code") + messageHelper.get("common.stopsign");
            }
            // Removes one trailing character: the separator added after the last listed code.
            msg1 = msg1.substring(0, msg1.length() - 1);// 去掉末尾的分隔符
            String msg = messageHelper.getAsFormat("common.record.exists.with", new Object[]{msg1, msg2});
            throw new BusinessException(msg);
        }
    }

    private void mesMoLbImpCheckPhaseDsMo(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // Reuses an order already loaded into row and queries only when none is there.
        if (row.notExistsOrIsEmpty("mo_hd")) {
            DataRow in = new DataRowImpl();
            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1L);// 校验数据是否存在，并返回该笔资料
            DataRow mo = checkHelper.checkData(in);// 获取工单
            row.setObject("mo_hd", mo);
        }
    }

    private void mesMoLbImpCheckPhaseParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lb_list"}, 3L);
        // row is the shared cache that the later checks read mo_hd and other data from.
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    private void scanLbQueryMo(DataRow params) {
        scanLbQueryMoParams(params);
        // Newest record first, so a label that was moved between orders resolves to its latest
        // work order.
        String sql = "select mo_code from mes_mo_lb where org_code=:org_code and lb_code=:lb_code order by created_date desc";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "lb_code"});
        DataRow lbHd = masterDaoHelper.selectOne(sql, temp);
        // An unknown label for this org is an error, not an empty result.
        if (null == lbHd) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"lb_code", "org_code"}));
        }
        // Copies the found mo_code into params for the caller.
        params.addAll(lbHd);
    }

    private void scanLbQueryMoParams(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "lb_code"}, 3L);
    }

    private void preCheckInitCommonLbCreSide(DataRow inParams) {
        DataRow row = inParams.getObject("row", DataRow.class); // 避免每个验证都逐个查询数据
        DataRow moSmtHd = row.getObject("mo_smt_hd", DataRow.class);// 获取工单SMT资料
        DataRow moHd = row.getObject("mo_hd", DataRow.class);// 获取工单资料
        // A value of 0 means the order has no board side set.
        int bomSide = moSmtHd.getInt("bom_side");// 当前工单的表面位置
        //工单未指定板面时，无需校验
        if (0 == bomSide) {
            return;
        }
        // Without a work plan there is nothing to compare against.
        if(moHd.notExistsOrIsEmpty("wplan_code")){
            return;
        }

        // 检查生产计划的板面，校验一下当前工单的板面是否一致
        String wplanCode = moHd.getString("wplan_code");
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_wplan");
        in.setString("org_code", inParams.getString("org_code"));
        in.setString("wplan_code", wplanCode);
        in.setLong("check_type", 1L);//检验数据是否存在，并返回该资料
        DataRow wplanRow = checkHelper.checkData(in);
        int firstBomSide = wplanRow.getInt("first_bom_side");//生产计划的板面
        // 生产计划未指定板面
        if (0 == firstBomSide) {
            //检查当前生产计划里的首个条码所属的工单的板面是不是跟当前工单的一样
            String sql = "select mo_code,bom_side,rn from (select a.mo_code,b.bom_side,row_number() over(order by a.created_date asc) rn \n" +
                    "from mes_mo_lb a inner join bs_mo_smt b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                    "where a.org_code=:org_code \n" +
                    "and exists (select 1 from bs_mo x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.wplan_code=:wplan_code)) a where rn=1";
            // in already carries org_code and wplan_code, the two parameters this query binds.
            DataTable dts = masterDaoHelper.select(sql, in);
            // The first label of the plan sets the reference, so nothing is checked yet.
            if (dts.isEmpty()) {
                return;
            }
            // If the first label's order has no SMT side recorded, the check is skipped.
            if (dts.get(0).existsAndNotEmpty("bom_side")) {
                int afristMoBomSide = dts.get(0).getInt("bom_side");
                if (afristMoBomSide != bomSide) {
                    String val = columnMapHelper.getColumnValueName("bom_side", bomSide);
                    String msg = messageHelper.getAsFormat("mes.msg.1743", new Object[]{inParams.getString("mo_code"), val});
                    throw new BusinessException(msg);
                }
            }
        } else if (firstBomSide != bomSide) {
            String val = columnMapHelper.getColumnValueName("bom_side", bomSide);
            String msg = messageHelper.getAsFormat("mes.msg.1743", new Object[]{inParams.getString("mo_code"), val});
            throw new BusinessException(msg);
        }
    }

    private void preCheckInitCommonLbCrePrm(DataRow inParams) {
        DataRow row = inParams.getObject("row", DataRow.class); // 避免每个验证都逐个查询数据
        DataRow moHd = row.getObject("mo_hd", DataRow.class);// 获取工单
        // Defaults to 1 when the parameter is not configured. Only the value 2 ends further
        // checks.
        int mesp0109 = bsPhasePrmService.getIntDef(inParams.getString("org_code"), moHd.getString("phase_code"), "mesp0109", 1);
        if (2 == mesp0109) {
            inParams.setObject("end", "y");
        }
    }

    private void preCheckInitCommonLbCreData(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class); // 避免每个验证都逐个查询数据
        // in is shared by both lookups. The second lookup overwrites every key the first one set.
        DataRow in = new DataRowImpl();
        if (row.notExistsOrIsEmpty("mo_hd")) {
            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1L);// 校验数据是否存在，并返回该笔资料
            DataRow dataRow = checkHelper.checkData(in);
            row.setObject("mo_hd", dataRow);
        }
        // Orders without SMT data are not rejected: check_type 0 returns null and validation ends.
        if (row.notExistsOrIsEmpty("mo_smt_hd")) {
            in.setObject("model_code", "bs_mo_smt");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 0L);// 查询资料，不存在时返回空
            DataRow dataRowSmt = checkHelper.checkData(in);
            if (null == dataRowSmt) {//没有SMT资料时结束校验
                params.setObject("end", "y");
            } else {
                row.setObject("mo_smt_hd", dataRowSmt);
            }

        }
    }

    private void preCheckCommonLbCre(DataRow params) {
        // The org and order are resolved first, so aorg_code and amo_code are applied before any
        // check runs.
        DataRow inParams = preCheckCommonLbCreParams(params);
        preAllCheckCommonLbCre(inParams);//预校验通用型工单标签
        preCheckInitCommonLbCre(inParams);//初始化信息
    }

    public DataRow preAllCheckCommonLbCre(DataRow params) {
        getMo(params);
        checkMoStatPrm(params);
        // Returns the work order that getMo placed in row.
        return params.getObject("row", DataRow.class).getObject("mo_hd", DataRow.class);
    }

    private void checkMoStatPrm(DataRow params) {
        // Callers that set ck_mo_stat skip the status check.
        if (params.notExistsOrIsEmpty("ck_mo_stat")) {
            DataRow row = params.getObject("row", DataRow.class);//避免每个验证都逐个查询数据
            DataRow moHd = row.getObject("mo_hd", DataRow.class);// 获取工单
            Integer mesP0124 = bsPhasePrmService.getInt(moHd.getString("org_code"), moHd.getString("phase_code"), "mesp0124", false);
            // An order with mo_stat 4 is rejected unless phase parameter mesp0124 is 3.
            if (moHd.getInt("mo_stat") == 4 && 3 != mesP0124) {
                String v1 = columnMapHelper.getColumnValueName("mo_stat", moHd.getInt("mo_stat"));
                String msg = messageHelper.getAsFormat("common.column.stat.not.opt", new Object[]{messageHelper.getColumn("mo_code"), moHd.getString("mo_code"), messageHelper.getColumn("mo_stat"), v1});
                throw new BusinessException(msg);
            }
        }
    }

    private DataRow preCheckCommonLbCreParams(DataRow params) {
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
        DataRow temp = new DataRowImpl();
        // Starts as a full copy of params, so every other key passes through unchanged.
        temp.addAll(params);
        if (params.existsAndNotEmpty("org_code") && params.existsAndNotEmpty("mo_code")) {
            temp.addAll(params, new String[]{"org_code", "mo_code"});
        }
        // aorg_code and amo_code override org_code and mo_code, but only when both are present.
        if (params.existsAndNotEmpty("aorg_code") && params.existsAndNotEmpty("amo_code")) {
            temp.setObject("org_code", params.getString("aorg_code"));
            temp.setObject("mo_code", params.getString("amo_code"));
        }
        return temp;
    }

    private List<DataRow> disAccPrintData(DataRow params) {
        List<DataRow> updateList = new ArrayList<>();
        DataTable selectData = params.getObject("select_data", DataTable.class);
        DataTable dtsTemp = new DataTable();
        List<String> lbsTemp = new ArrayList<>();
        DataRow temp = new DataRowImpl();
        if (selectData.isNotEmpty()) {
            String sql = "select is_print,print_user,print_times,org_code,\n" +
                    "mo_code,acclb_code,mo_acclb_id\n" +
                    "from mes_mo_lb_acclb \n" +
                    "where org_code = :org_code and mo_code =:mo_code and acclb_code in (:lbs)";

            // Codes are queried in batches of 200 per IN list. For example, 450 selected rows give
            // queries of 200, 200 and then 50 after the loop.
            int count = 200;
            // org_code and mo_code come from the first selected row only, so every row in
            // select_data is expected to belong to that same work order.
            temp.setObject("org_code", selectData.get(0).getObject("org_code"));
            temp.setObject("mo_code", selectData.get(0).getObject("mo_code"));
            for (int i = 0; i < selectData.size(); i++) {
                lbsTemp.add(selectData.get(i).getString("acclb_code"));
                if (lbsTemp.size() >= count) {
                    temp.setObject("lbs", lbsTemp);
                    DataTable dts = masterDaoHelper.select(sql, temp);
                    if (dts.isNotEmpty()) {
                        dtsTemp.addRows(dts.getRows());
                    }
                    // The batch list is cleared only after its query has run. The next batch then
                    // reuses the same list object that temp holds.
                    lbsTemp.clear();
                }
            }

            // Sends the remainder that did not fill a full batch. It is skipped when the row count
            // is an exact multiple of 200.
            if (lbsTemp.size() > 0) {
                temp.setObject("lbs", lbsTemp);
                DataTable dts = masterDaoHelper.select(sql, temp);
                if (dts.isNotEmpty()) {
                    dtsTemp.addRows(dts.getRows());
                }
            }

            for (DataRow dataRow : dtsTemp.getRows()) {
                DataRow updateRow = DataRowImpl.create();
                // Records the current values as old values before the fields below are
                // overwritten. The update can then carry both before and after values.
                BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow, new String[]{"is_print", "print_user", "print_times", "org_code", "mo_code", "acclb_code", "mo_acclb_id"});
                updateRow.setObject("is_print", "y");
                updateRow.setObject("print_user", requestHelper.getUser().getUserCode());
                updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
                // Adds one to the stored count. A row printed twice before ends with print_times
                // 3.
                updateRow.setObject("print_times", dataRow.getLong("print_times") + 1L);
                updateList.add(updateRow);
            }
        }

        return updateList;
    }

    private List<DataRow> disLbPrintData(DataRow params) {
        List<DataRow> updateList = new ArrayList<>();
        DataTable selectData = params.getObject("select_data", DataTable.class);
        List<String> lbsTemp = new ArrayList<>();
        DataTable dtsTemp = new DataTable();
        DataRow temp = new DataRowImpl();
        if (selectData.isNotEmpty()) {
            // Same 200-code batching as for accessory labels. For example, 201 rows give one query
            // of 200 and one of 1.
            int count = 200;
            String sql = "select is_print,print_user,print_times,org_code,mo_code,lb_code\n" +
                    " from mes_mo_lb \n" +
                    "where org_code = :org_code and mo_code =:mo_code and lb_code in (:lbs)";

            // Only the first selected row's org_code and mo_code are used for all batches.
            temp.setObject("org_code", selectData.get(0).getObject("org_code"));
            temp.setObject("mo_code", selectData.get(0).getObject("mo_code"));

            for (int i = 0; i < selectData.size(); i++) {
                lbsTemp.add(selectData.get(i).getString("lb_code"));
                if (lbsTemp.size() >= count) {
                    temp.setObject("lbs", lbsTemp);
                    DataTable dts = masterDaoHelper.select(sql, temp);
                    if (dts.isNotEmpty()) {
                        dtsTemp.addRows(dts.getRows());
                    }
                    lbsTemp.clear();
                }
            }

            if (lbsTemp.size() > 0) {
                temp.setObject("lbs", lbsTemp);
                DataTable dts = masterDaoHelper.select(sql, temp);
                if (dts.isNotEmpty()) {
                    dtsTemp.addRows(dts.getRows());
                }
            }

            for (DataRow dataRow : dtsTemp.getRows()) {
                DataRow updateRow = DataRowImpl.create();
                BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow, new String[]{"is_print", "print_user", "print_times", "org_code", "mo_code", "lb_code"});
                updateRow.setObject("is_print", "y");
                updateRow.setObject("print_user", requestHelper.getUser().getUserCode());
                updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
                updateRow.setObject("print_times", dataRow.getLong("print_times") + 1L);
                updateList.add(updateRow);
            }
        }
        return updateList;
    }

    private void printMesMoLbAccLb(DataRow params) {
        DataTable selectData = params.getObject("select_data", DataTable.class);
        DataRow printParams = DataRowImpl.create();
        printParams.setString("org_code", params.getString("org_code"));
        printParams.setString("acclb_code", selectData.get(0).getString("acclb_code"));
        DataRow mesReslt = null;
        // The code list is passed only for multi-row selections. A single row is printed by its
        // acclb_code alone.
        if (selectData.size() > 1) {
            List<String> lbs = new ArrayList<>();
            selectData.forEach(selectRow -> {
                lbs.add(selectRow.getString("acclb_code"));
            });
            printParams.setObject("acclb_codes", lbs);
        }

        mesReslt = mesGetMoLbPrintTempAcc(printParams);

        DataTable dsMoLbPrint = mesReslt.getObject("ds_mo_lb_print", DataTable.class);
        DataTable printDataTable = new DataTable();
        printDataTable.mergeDataTable(dsMoLbPrint);
        printDataTable.assignedColumnAttribute(dsMoLbPrint);//复制字段类型
        printDataTable.setTableName("mes_mo_lb_acclb");
        // A template given by the caller takes priority over the one returned with the print data.
        if (params.notExistsOrIsEmpty("label_temp_code")) {
            params.setObject("label_temp_code", mesReslt.getObject("a_print_temp_code"));//指定打印模板
        }

        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        result.setObject("print_datas", printDataTable);
        params.setObject("result", result);
    }

    private void setLbMoTpwpId(DataRow params)  {
        // 未指定工序时不处理
        if (params.notExistsOrIsEmpty("wp_code")) {
            return;
        }
        String sql = "select global_id,mo_tpwp_id  from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code \n";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code", "wp_code"});
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            return;
        }
        // Only the first matching route step is used. mo_tpwp_id stays unset when none matches.
        params.setString("mo_tpwp_id", dts.get(0).getString("mo_tpwp_id"));
    }

    private void mesGetMoLbPrintDsMoLbPrintAccs(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow dsMoLb = row.getObject("ds_mo_lb", DataRow.class);
        String sql = "select z.global_id,z.org_code,z.mo_code,z.acclb_code,z.lb_code,z.mo_tpwp_id,\n" +
                "z.is_use,z.is_print,z.print_user,z.print_date,z.print_times,z.remark,\n" +
                "z.created_by,z.created_date,z.updated_by,z.updated_date,z.lb_grp,z.lb_grp_user,\n" +
                "z.lb_grp_date,z.bs_mo_lb_stdacc_id,z.mo_acclb_id,b.prod_code,b.prod_sku_code,\n" +
                "b.prod_lotno,c.prod_name,c.prod_desc,b.cust_code,d.cust_name,m.lb_qty \n" +
                "from mes_mo_lb_acclb z \n" +
                "left join mes_mo_lb m on m.org_code = z.org_code and m.mo_code = z.mo_code and z.lb_code = m.lb_code \n" +
                "left join bs_mo b on z.org_code=b.org_code and z.mo_code=b.mo_code  \n" +
                "left join vi_bs_prod c on c.org_code=b.org_code and b.prod_code=c.prod_code\n" +
                "left join bs_cust d on b.cust_code=d.cust_code\n" +
                "where z.org_code=:org_code\n" +
                "and z.mo_code =:mo_code ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        // mo_code is taken from the ds_mo_lb row, not from params.
        temp.setObject("mo_code", dsMoLb.getObject("mo_code"));
        DataTable dtsTemp = new DataTable();

        if (params.existsAndNotEmpty("acclb_codes")) {
            sql += " and z.acclb_code in(:acclb_codes) ";
            List<String> list = params.getObject("acclb_codes", List.class);
            List<String> listTemp = new ArrayList<>();
            // Batches the requested accessory codes 200 at a time, the same way as the
            // print-update lookups.
            int count = 200;
            for (int i = 0; i < list.size(); i++) {
                listTemp.add(list.get(i));
                if (listTemp.size() >= count) {
                    temp.setObject("acclb_codes", listTemp);
                    DataTable dts = masterDaoHelper.select(sql, temp);
                    if (dts.isNotEmpty()) {
                        dtsTemp.addRows(dts.getRows());
                    }
                    listTemp.clear();
                }
            }
            if (listTemp.size() > 0) {
                temp.setObject("acclb_codes", listTemp);
                DataTable dts = masterDaoHelper.select(sql, temp);
                if (dts.isNotEmpty()) {
                    dtsTemp.addRows(dts.getRows());
                }
            }
        } else {
            // Without a code list, only the single acclb_code is matched.
            sql += " and z.acclb_code = :acclb_code ";
            temp.setObject("acclb_code", params.getObject("acclb_code"));
            DataTable dts = masterDaoHelper.select(sql, temp);
            if (dts.isNotEmpty()) {
                dtsTemp.addRows(dts.getRows());
            }
        }

        params.setObject("ds_mo_lb_print", dtsTemp);
    }
}
