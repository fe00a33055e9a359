/*
 * Serves the group feeder-binding screen, where a reel label already mounted on a work order in an
 * order group is tied to a shared feeder rack at a device position. scanLpnToFindMoGrp resolves
 * the order group from a scanned label, and getDevSubCode, summaryBindInfo and getDetailsTable
 * list the positions still waiting for a binding. getLpnDetailsTable and getRecommendInfo suggest
 * a label for a chosen position. validateLpn, validateFeeder and save must run in that order on
 * one shared params row. Each step writes the keys the next one requires, and save re-reads the
 * work order to detect concurrent changes before it finishes.
 */
package com.renvevex.ims.common.service.smt.equipmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.sparemanage.EamSpareCommonService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedCommonService;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.othermanage.SmtOtherManageCommonService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Spring service whose DAO, check, message, request and grant helpers are inherited from
 * BaseService rather than declared here. Every public method takes and returns DataRow or
 * DataTable objects keyed by database column names. Several methods, notably validateLpn and
 * getDetailsTable, also write results back into the params row they receive, so callers must reuse
 * that row between steps.
 */
public class SmtMoGrpFeederBindService extends BaseService {

    /**
     * Resolves scanned QR content into label codes, reads label stock rows and fetches a label's
     * latest mounting record. Most checks in this class start from that mounting record.
     */
    @Autowired
    private SmtInternalService smtInternalService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Used only in validateLpn, where its attribute check returns the stock row that the rest of
     * that method keeps working with.
     */
    @Autowired
    private BsLpnStockService bsLpnStockService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Supplies phase-level parameters such as wmsp0001, mesp0003, mesp0090, mesp0121 and bsp0001.
     * These switch optional rules on and off per work order phase.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private EamSpareCommonService eamSpareCommonService;
    @Autowired
    private BsService bsService;
    @Autowired
    private WmsMsdManageService wmsMsdManageService;
    /**
     * Splits position codes and feeder codes into prefix and suffix parts, checks feeder code
     * format, and answers the SKU and material-sharing questions used during validation.
     */
    @Autowired
    private SmtEquipCommonService smtEquipCommonService;
    @Autowired
    private SmtOtherManageCommonService smtOtherManageCommonService;
    @Autowired
    private BsRcService bsRcService;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private MesUpperFeedCommonService mesUpperFeedCommonService;
    /**
     * Holds the customisation hooks, invoked through checkHelper.checkCustomInterfaceCall before
     * and after the label checks and at the end of save.
     */
    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    /**
     * 条码获取工单组
     */
    public DataRow scanLpnToFindMoGrp(DataRow params) {
        // 1.请求参数检查
        checkHelper.checkParams(params, new String[] { "org_code", "lpn_qrcode_find_mo_grp" }, 0x05);
        // 组织
        String orgCode = params.getString("org_code");
        // 条码
        String lpnQrCode = params.getString("lpn_qrcode_find_mo_grp");

        // All later lookups key on the resolved label code rather than on the raw scanned text.
        String lpn = smtInternalService.invokeGetLpn(orgCode, lpnQrCode);

        // 数据权限查询条件
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn", lpn);

        // 条码主档
        DataRow bsLpnStockRow = smtInternalService.getSeqLpnBsLpnStock(orgCode, lpn, 1029L);

        bsLpnStockRow.getInt("loc_stat");

        // 条码库位状态检查
        checkHelper.checkStatNot(bsLpnStockRow, "lpn", "loc_stat", 1);

        // lpn_id, not the label text, is the key used to fetch the label's latest mounting record.
        String lpnId = bsLpnStockRow.getString("lpn_id");

        // The latest bs_mn_lpn record shows where the label currently sits. Without one the label
        // has never been mounted, and the scan is rejected with smt.msg.0126.
        DataRow lpnBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);

        if (null == lpnBsMnLpnRow) {
            String msg = messageHelper.getAsFormat("smt.msg.0126", lpn);
            throw new BusinessException(msg);
        }

        // Only records with mn_src_type 2 go on to the work order checks. Any other source type is
        // reported together with the record's mn_code.
        int mnSrcType = lpnBsMnLpnRow.getInt("mn_src_type");

        // 条码当前在站为上料
        if (mnSrcType != 2) {
            String mnCode = lpnBsMnLpnRow.getString("mn_code");
            String msg = messageHelper.getAsFormat("smt.msg.0127", lpn, mnCode);
            throw new BusinessException(msg);
        }

        // 有效工单
        String bsMnLpnOrgCode = lpnBsMnLpnRow.getString("org_code");
        // The record's mn_code is used as a work order code. bs_mo and bs_mo_sched must both hold
        // it for the request's org, and the schedule row supplies the production line code
        // returned at the end.
        String bsMnLpnMnCode = lpnBsMnLpnRow.getString("mn_code");
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mo_code", bsMnLpnMnCode);
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 0x05);
        DataRow bsMoSchedRow = checkHelper.checkData("bs_mo_sched", p, 0x05);

        // The work order's phase decides which bs_phase row is checked next. The phase must be of
        // type 2, otherwise the readable type name goes into the error.
        String moPhaseCode = bsMoRow.getString("phase_code");
        String moPlCode = bsMoSchedRow.getString("pl_code");

        // 有效工单制程
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("phase_code", moPhaseCode);
        DataRow bsPhaseRow = checkHelper.checkData("bs_phase", p, 0x05);
        int phaseType = bsPhaseRow.getInt("phase_type");
        if (phaseType != 2) {
            String phaseTypeName = columnMapHelper.getColumnValueName("phase_type", phaseType);
            String msg = messageHelper.getAsFormat("smt.msg.0128", lpn, bsMnLpnMnCode, phaseTypeName);
            throw new BusinessException(msg);
        }

        // 有效工单组织
        if (!Objects.equals(bsMnLpnOrgCode, orgCode)) {
            // The record's org is compared with the request org only after the lookups above, and
            // those lookups were keyed by the request org.
            String msg = messageHelper.getAsFormat("smt.msg.0129", lpn, bsMnLpnMnCode, bsMnLpnOrgCode);
            throw new BusinessException(msg);
        }
        
        
        // The work order must carry a group code, and the group type must be 2. That same
        // mo_grp_type=2 filter appears in every group query further down.
        if(bsMoRow.notExistsOrIsEmpty("mo_grp")) {
            String msg = messageHelper.getAsFormat("smt.msg.1015", lpn, bsMnLpnMnCode);
            throw new BusinessException(msg);
        }
        
        
        if(bsMoRow.getInt("mo_grp_type") != 2) {
            String grpTypeName = columnMapHelper.getColumnValueName("mo_grp_type", bsMoRow.getInt("mo_grp_type"));
            String msg = messageHelper.getAsFormat("smt.msg.1016", lpn, bsMnLpnMnCode, grpTypeName);
            throw new BusinessException(msg);
        }

        String moCode = bsMoRow.getString("mo_code");

        // 有效计划代码
        isValidPlCode(orgCode, moPlCode, moCode, lpn);

        // Both validators replace any failure from the underlying check with their own message.
        // isValidPlCode runs first, so a bad production line is reported before a group that is
        // missing from the group list.
        isValidMoGrpCode(orgCode, moPlCode, bsMoRow.getString("mo_grp"), lpn);

        // The returned org_code, pl_code and mo_grp are the inputs that getDetailsTable and
        // getDevSubCode require, so the client passes them back on later calls.
        DataRow r = DataRowImpl.create();
        r.setString("org_code", orgCode);
        r.setString("pl_code", moPlCode);
        r.setString("mo_grp", bsMoRow.getString("mo_grp"));

        return r;
    }

    /**
     * 获取机台下尚未绑定的模组
     */
    public DataTable getDevSubCode(DataRow params) {
        // Lists the sub-codes of one device that still hold an unbound position in the group. Each
        // sub-code is returned in label/value form for a selection control.
        checkHelper.checkParams(params, new String[] { "org_code", "mo_grp", "dev_code" }, 0x05);

        String orgCode = params.getString("org_code");
        String moGrp = params.getString("mo_grp");
        String devCode = params.getString("dev_code");
       
        // Stays empty with no column attributes when the query finds nothing, so the caller gets
        // an empty table rather than null.
        DataTable dataTable = new DataTable();

        // A sub-code is kept if at least one of its group placement rows with pos_type 1 or 3 has
        // no bound bs_mn_lpn row at the same sub-code and position within the date window.
        // DISTINCT collapses several such positions into a single sub-code.
        String sql = "select distinct sub_code \n"
                + " from bs_mo_mtrlloc a \n"
                + " inner join bs_mo b on a.org_code = b.org_code and a.mo_code = b.mo_code \n"
                + " where a.org_code =:org_code \n"
                + " and b.mo_grp =:mo_grp \n"
                + " and dev_code =:dev_code \n"
                + " and pos_type in (1, 3) \n"
                + " and not exists(select 1 \n"
                + " from bs_mn_lpn x \n"
                + " inner join bs_mo s on x.org_code = s.org_code and x.mn_code = s.mo_code \n"
                + " where x.org_code =:org_code \n"
                + " and s.mo_grp =:mo_grp \n"
                + " and is_bind ='y' \n"
                + " and dev_code =:dev_code \n"
                + " and a.sub_code = x.sub_code \n"
                + " and a.pos_code = x.pos_code \n"
                + " and x.mn_out_date between :mn_out_date1 and :mn_out_date2 \n"
                + " ) order by sub_code";

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_grp", moGrp);
        p.setString("dev_code", devCode);
        // The window runs from 180 days before the server time to one day after it. Bound records
        // older than that no longer hide a position, so it shows up as free again.
        p.setDate("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setDate("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        
        DataTable table = masterDaoHelper.select(sql, p);
        
        if(table.isNotEmpty()) {
            // label and value both carry the sub-code, and selected starts as "n", so no option is
            // preselected.
            table.stream().forEach(x -> {
                DataRowImpl tmp = new DataRowImpl();
                tmp.setString("label", x.getString("sub_code"));
                tmp.setString("value", x.getString("sub_code"));
                tmp.setString("selected", "n");
                dataTable.add(tmp);
            });
            
            // Column attributes are declared only after rows are added, and all three columns are
            // typed "s".
            dataTable.setColumnAttribute(new ColumnAttribute("value", "s"));
            dataTable.setColumnAttribute(new ColumnAttribute("label", "s"));
            dataTable.setColumnAttribute(new ColumnAttribute("selected", "s"));
        }

        return dataTable;
    }
    
    /**
     * Returns the per-device sub-code breakdown together with the group totals. total counts the
     * distinct positions needing a binding across the whole group. remain subtracts the distinct
     * bound position-prefix and feeder combinations found in bs_mn_lpn. The optional dev_code and
     * sub_code narrow only the breakdown, never total or remain.
     */
    public DataRow summaryBindInfo(DataRow params) {
        
        checkHelper.checkParams(params, new String[] { "org_code", "mo_grp" }, 0x05);

        String orgCode = params.getString("org_code");
        String moGrp = params.getString("mo_grp");
        // Blank or missing filters become null, and the StringUtils.isNotEmpty checks below then
        // skip them.
        String devCode = params.existsAndNotEmpty("dev_code") ? params.getString("dev_code")  : null;
        String subCode = params.existsAndNotEmpty("sub_code") ? params.getString("sub_code") : null;
        
        //怕有些机台有替换和共享料等,这里得先将所有需要上料的机台以及模组查询出来
        DataTable moSubCodeTable = getNeedToBindInBsMtrlloc(orgCode, moGrp, null, null);
        
        // The totals come from the unfiltered group rows, before the device and sub-code filters
        // are applied.
        List<DataRow> totalPosCodeNumList = summaryEachDevAndSubCode(moSubCodeTable);
        
        // A copy is taken so the filters below replace the list reference and never touch the
        // table's own row list.
        List<DataRowImpl>  devSubCodeRowList =  new ArrayList<>(moSubCodeTable.getRows());
        
         // 只如果dev_code不为空, 则过滤出指定dev_code中的sub_code
         if (StringUtils.isNotEmpty(devCode)) {
             // Device filter first, then the sub-code filter on whatever survived. Giving only
             // sub_code therefore matches that sub-code on every device.
             devSubCodeRowList =  moSubCodeTable.stream().filter(x-> devCode.equals(x.getString("dev_code"))).collect(Collectors.toList());
         }
         
         // 只如果sub_code不为空, 则过滤能匹配的sub_code
         if (StringUtils.isNotEmpty(subCode)) {
             devSubCodeRowList = devSubCodeRowList.stream().filter(x -> subCode.equals(x.getString("sub_code"))).collect(Collectors.toList());
         }
         
         DataTable devSubCodeTable = new DataTable();
         devSubCodeTable.addRows(devSubCodeRowList);
         
         // The same summariser as the totals, run on the filtered rows. The breakdown and the
         // totals are therefore counted the same way.
         List<DataRow> eachDevSubCodePosCodeNumList = summaryEachDevAndSubCode(devSubCodeTable);

         
        //从已经绑定到的物料找到机台,模组,站位前缀)
        DataTable hasBindInBsMnLpnTable = getHasBindInBsMnLpn(orgCode,moGrp,null,null);
         
        
        // Bound rows are reduced to position prefix plus feeder code, with a missing part replaced
        // by "". A prefix X with feeder F9 gives "XF9", so several bound labels on one prefix and
        // feeder count once.
        Function<DataRow, String> mapper = x -> {
            String posCodePre = x.existsAndNotEmpty("pos_code") ? smtEquipCommonService.getPosCodePrefix(x.getString("pos_code")) : "";
            String feederCode = x.existsAndNotEmpty("feeder_code") ?x.getString("feeder_code") : "";
            return posCodePre + feederCode;
        };
        
         //已经绑定过的站位的数量
         Set<String>  hasBindPosPrefixSet = hasBindInBsMnLpnTable.stream().map(mapper).collect(Collectors.toSet());
         
         //汇总总站位的数量
         int totalPosCodeNum =totalPosCodeNumList.stream()
                 .flatMap(x -> {
                     // Each device row from summaryEachDevAndSubCode carries its per-sub-code rows
                     // under sub_code_row_list. The total adds up their pos_code_num values across
                     // all devices.
                     List<DataRow> tmpList = (List<DataRow>)x.getObject("sub_code_row_list",List.class);
                     return tmpList.stream();
                 })
                 .collect(Collectors.summingInt(x-> x.getInt("pos_code_num")));
         
         // remain is plain subtraction, so 40 required positions with 12 distinct bound keys give
         // 28. Nothing clamps the result at zero.
         int waitToBindNum = totalPosCodeNum - hasBindPosPrefixSet.size();
          
          DataRow r = DataRowImpl.create();
          // dev_sub_code_info holds the filtered breakdown, while total and remain describe the
          // whole group.
          r.setObject("dev_sub_code_info", eachDevSubCodePosCodeNumList);
          r.setInt("total", totalPosCodeNum);
          r.setInt("remain", waitToBindNum);
          return r;
        
    }
    
    //汇总出每个机台,模组下面的站位数量
    private List<DataRow> summaryEachDevAndSubCode(DataTable devSubCodeTable)  {
        
        // Groups the rows by device into a set of distinct sub-codes. Each device yields one
        // output row, in HashMap iteration order.
        Map<String, Set<String>> devSubCodeSetMap = devSubCodeTable.stream().collect(Collectors.groupingBy(x -> x.getString("dev_code"),Collectors.mapping(y -> y.getString("sub_code") , Collectors.toSet())));
        List<DataRow> eachDevSubCodePosCodeNumList  = new ArrayList<>();
        
        for (Map.Entry<String, Set<String>> entry : devSubCodeSetMap.entrySet()) {
            String currentDevCode = entry.getKey();
            Set<String> currentDevSubCodeSet = entry.getValue();
            
            //每个模组下面的站位数量集合
            List<DataRow> eachSubCodePosCodeNumList = new ArrayList<>();
            
            for (String currentSubCode : currentDevSubCodeSet) {
                // Only is_main 'y' rows of the current device and sub-code are kept. The match
                // compares dev_code+sub_code as one concatenated string.
                List<DataRowImpl> tmpList =devSubCodeTable.stream().filter(x->StringUtils.equals(x.getString("dev_code")+x.getString("sub_code"), currentDevCode + currentSubCode) && StringUtils.equals(x.getString("is_main"),"y")).collect(Collectors.toList());
                
                // A sub-code with no main rows is left out of the list but still counted in
                // sub_code_num, because that count is the full set size.
                if (CollectionUtils.isNotEmpty(tmpList)) {
                    
                    //模组下面的站位前缀集合
                    Set<String> currentSubCodePosCodeSet = summaryEachSubCodePosCodeNum(tmpList);
                    
                    // pos_code_num is the size of the de-duplicated position set from
                    // summaryEachSubCodePosCodeNum. Under fed_bind_type 2, positions sharing a
                    // prefix count once.
                    DataRow t = DataRowImpl.create();
                    t.setString("sub_code", currentSubCode);
                    //这里的站位前缀是去重的
                    t.setInt("pos_code_num", currentSubCodePosCodeSet.size());
                    eachSubCodePosCodeNumList.add(t);
                }
            }
            
            DataRow t = DataRowImpl.create();
            //机台
            t.setString("dev_code", currentDevCode);
            //模组种类
            t.setInt("sub_code_num",  currentDevSubCodeSet.size());
            //机台下面的模组列表
            t.setObject("sub_code_row_list", eachSubCodePosCodeNumList);
            
            // Each device row is added even when its sub-code list ends up empty.
            eachDevSubCodePosCodeNumList.add(t);
        }
        
        return eachDevSubCodePosCodeNumList;
    }
    
    /**
     * Lists up to 50 mounted labels at the selected position that are not yet bound and have
     * lpn_mp_stat 1, oldest mount date first. The position comes from the first row of
     * table_name_to_be_bind_data_table: work order, device, sub-code, position and main code must
     * all match exactly.
     */
    public DataTable getLpnDetailsTable(DataRow params){
        checkHelper.checkParams(params, new String []{"org_code", "table_name_to_be_bind_data_table"}, 0x05);
        String orgCode = params.getString("org_code");
        DataTable tableNameToBeBindDataTable = params.getObject("table_name_to_be_bind_data_table", DataTable.class);
        
        // Only row 0 is read, and an empty table is not guarded against here.
        DataRow detailsRow = tableNameToBeBindDataTable.get(0);
        String moCode = detailsRow.getString("mo_code");
        String devCode = detailsRow.getString("dev_code");
        String subCode = detailsRow.getString("sub_code");
        String posCode = detailsRow.getString("pos_code");
        String mainCode = detailsRow.getString("main_code");
        
        // bs_lpn_stock is left-joined, but the WHERE clause requires c.lpn_type=1, so labels
        // without a stock row are dropped as with an inner join. Records outside the 180-day back,
        // 1-day forward window are also excluded.
        String sql = "select a.mn_inc, a.mtrl_code ,a.is_main ,a.lpn ,a.dev_code , \n"
                + " a.sub_code ,a.pos_code , a.mn_out_date ,a.mn_out_by ,a.lpn_init_qty ,a.remain_qty,\n "
                + " b.mtrl_name ,b.mtrl_desc ,b.pack_qty ,c.init_lqty \n"
                + " from bs_mn_lpn a \n"
                + " inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n"
                + " left join bs_lpn_stock c on a.org_code =c.org_code and a.lpn_id =c.lpn_id \n"
                + " where a.lpn_mp_stat =1 \n"
                + " and a.pos_type in (1,3) \n"
                + " and a.is_bind ='n' \n"
                + " and a.org_code =:org_code \n"
                + " and a.mn_code=:mo_code \n"
                + " and a.dev_code=:dev_code \n"
                + " and a.sub_code=:sub_code \n"
                + " and a.pos_code=:pos_code \n"
                + " and a.main_code=:main_code \n"
                + " and c.lpn_type=1 \n"
                + " and a.mn_out_date between :mn_out_date1 and :mn_out_date2 \n"
                + " order by mn_out_date \n";
        
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        p.setString("dev_code", devCode);
        p.setString("sub_code", subCode);
        p.setString("pos_code", posCode);
        p.setString("main_code", mainCode);
        p.setDate("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setDate("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
       
        
        // selectTop caps the result at 50 rows, and getRecommendInfo only ever looks at this
        // capped list.
        return masterDaoHelper.selectTop(sql,p,50);
        
    }
    
    /**
     * Builds the list of required positions in the group that no work order has bound yet, one row
     * per device, sub-code and position. When several work orders need the same position, the one
     * with the earliest pbdate is kept. pl_code is required by the parameter check even though it
     * is not used further here.
     */
    public DataTable getDetailsTable(DataRow params) {
        checkHelper.checkParams(params, new String[] { "org_code", "pl_code", "mo_grp" }, 0x05);

        String orgCode = params.getString("org_code");
        params.getString("pl_code");
        String moGrp = params.getString("mo_grp");
        // "-" stands for no filter, and getDetailsTableWithAllPosCode skips both blank values and
        // "-".
        String devCode = params.existsAndNotEmpty("dev_code") ? params.getString("dev_code")  : "-";
        String subCode = params.existsAndNotEmpty("sub_code") ? params.getString("sub_code") : "-";
        
        //获取到从bs_mo_mtrlloc中得到的所有需要上料的站位
        DataTable detailsTableAllPosCodeTable = getDetailsTableWithAllPosCode(orgCode,moGrp,devCode,subCode);
        
        //获取到已经上料的数据
        DataTable detailsTableWithSlTable = getDetailsTableWithSl(orgCode,moGrp);
        
        // Each required row is enriched in place with the count, initial quantity and earliest
        // mount date of its unused labels. Rows are matched against the per-position summary on
        // device, sub-code, position, main code and work order.
        detailsTableAllPosCodeTable.forEach(x ->  {
            //找出是否存在,不存在为rid_cn和lpn_init_qty置0
            String devCodeTmp1 = x.getString("dev_code");
            String subCodeTmp1 = x.getString("sub_code");
            String posCodeTmp1 = x.getString("pos_code");
            String mainCodeTmp = x.getString("main_code");
            String moCodeTmp = x.getString("mo_code");
            // Keys are plain concatenations with no separator, so two different field splits that
            // join to the same text would count as the same position.
            String tmpOut1 = devCodeTmp1 + subCodeTmp1 + posCodeTmp1 + mainCodeTmp + moCodeTmp;

            Optional<DataRowImpl> findFirst =  detailsTableWithSlTable.stream().filter(y -> {
                String devCodeInner = y.getString("dev_code");
                String subCodeInner = y.getString("sub_code");
                String posCodeInner = y.getString("pos_code");
                String mainCodeInner = y.getString("main_code");
                String moCodeInner = y.getString("mo_code");
                String tmpInner = devCodeInner + subCodeInner + posCodeInner + mainCodeInner + moCodeInner;
                return StringUtils.equals(tmpOut1, tmpInner);
            }).findFirst();
    
            //如果已经存在,那么获取到绑定对应站位的数量
            if (findFirst .isPresent()) {
                DataRowImpl detailsTableWithSlRow = findFirst.get();
                // Counts and dates are copied from the summary only when that exact work order has
                // records at the position.
                x.setNumeric("rid_cn", detailsTableWithSlRow.getNumeric("rid_cn"));
                x.setNumeric("lpn_init_mpqty", detailsTableWithSlRow.getNumeric("lpn_init_mpqty"));
                x.setDate("mn_out_date", detailsTableWithSlRow.getDate("mn_out_date"));
            } 
            else { 
                // Positions without records get zero counts and a null date, so the client always
                // finds these columns.
                x.setNumeric("rid_cn", BigDecimal.ZERO);
                x.setNumeric("lpn_init_mpqty", BigDecimal.ZERO);
                x.setDate("mn_out_date", null);
                }
            
            // The bound check leaves the work order out of the key. A binding made under any work
            // order of the group therefore marks the position bound for every work order sharing
            // it.
            String tmpOut11 = devCodeTmp1 + subCodeTmp1 + posCodeTmp1 + mainCodeTmp;
            Optional<DataRowImpl> findFirstBind =  detailsTableWithSlTable.stream().filter(y -> {
                String devCodeInner = y.getString("dev_code");
                String subCodeInner = y.getString("sub_code");
                String posCodeInner = y.getString("pos_code");
                String mainCodeInner = y.getString("main_code");
                String tmpInner = devCodeInner + subCodeInner + posCodeInner + mainCodeInner;
                // is_bind in the summary is max(is_bind), which is 'y' whenever any record at that
                // position is bound.
                return StringUtils.equals(tmpOut11, tmpInner)&& Objects.equals(y.getString("is_bind"),"y");
            }).findFirst();
            
            //获取到机台,模组,站位,主料代码的关系,如果存在则为已绑定,否则为未绑定
            if (findFirstBind.isPresent()) {
                DataRowImpl detailsTableWithSlRow = findFirstBind.get();
                x.setString("is_bind", detailsTableWithSlRow.getString("is_bind"));
            }else
            {
                x.setString("is_bind", "n");
            }
        });
        
        //过滤出没有绑定过的机台，模组，站位，主料代码的关系
        List<DataRowImpl> tmpList = detailsTableAllPosCodeTable.stream().filter(x -> StringUtils.equals(x.getString("is_bind"), "n")).collect(Collectors.toList());
        
        // Rows are sorted by the schedule pbdate before de-duplication, so the earliest scheduled
        // work order wins each position.
        List<DataRow> detailsTable = tmpList.stream().sorted(Comparator.comparing(p-> p.getDate("pbdate"))).collect(Collectors.toList());

        //同一机台,模组,站位只取第一笔装入map中,用于机台和模组的滑动
        Map<String, DataRowImpl> detailsPosMap = new HashMap<>(16);
        // Keeps the first row per device+sub-code+position. Later rows for the same position, such
        // as other work orders of the group, are dropped.
        for (DataRow d : detailsTable) {
            String devCodeTmp = d.getString("dev_code");
            String subCodeTmp = d.getString("sub_code");
            String posCodeTmp = d.getString("pos_code");
            String tmpOut = devCodeTmp + subCodeTmp + posCodeTmp;
            if (null == detailsPosMap.get(tmpOut)) {
                detailsPosMap.put(tmpOut, (DataRowImpl) d);
            }
        }
        
        //将自定义的map结构变成正常的List结构列表
        List<DataRowImpl>  detailPos  =   detailsPosMap .values().stream().collect(Collectors.toList())
                                                            .stream().sorted(Comparator.comparing(o1 -> o1.getInt("dev_seq") + o1.getString("sub_code") + o1.getInt("new_pos_seq")))
                                                            .collect(Collectors.toList());
        // The result is ordered by the string dev_seq+sub_code+new_pos_seq. For example dev_seq 1,
        // sub_code "A" and new_pos_seq 2 give "1A2".
        DataTable detailsAllPosTable = new DataTable();
        detailsAllPosTable.addRows(detailPos);
        
        // As a side effect the caller's params receive the full position table under
        // all_pos_code_table_hidden, bound and unbound rows alike.
        params.setObject("all_pos_code_table_hidden",detailsTableAllPosCodeTable);
        
        return detailsAllPosTable;
        
        
        
       
    }
    
    /**
     * Picks one label to suggest for the selected position from getLpnDetailsTable's list,
     * following the rule in the comment below. Returns null when that list is empty.
     */
    public DataRow getRecommendInfo(DataRow params) {
        /**
         * 推荐规则:
         * wmsp0001包含1时, 优先取站位下上料数量与条码初始数量不同的第一笔;
         * 否则取站位下所有未绑定的物料中的第一笔.
         */
        
        checkHelper.checkParams(params, new String [] {"org_code","table_name_to_be_bind_data_table"}, 0x05);
        
        // Stays null unless candidate labels exist, so callers must handle a null result.
        DataRow recommendRow =null;
        String orgCode = params.getString("org_code");
        DataTable toBindDataTable = params.getObject("table_name_to_be_bind_data_table", DataTable.class);
        
        // Only the first to-bind row is used, and its work order must exist in bs_mo before the
        // phase parameter can be read.
        DataRow currentToBindDataRow = toBindDataTable.get(0);
        String moCode = currentToBindDataRow.getString("mo_code");
        
        // 有效工单
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 0x05);

        String phaseCode = bsMoRow.getString("phase_code");
        
        //当前站位下所有未扫的物料
        DataTable currentPosCodeLpnDetailsTable = getLpnDetailsTable(params);
        
        if(currentPosCodeLpnDetailsTable.isNotEmpty()) {        
            // getWmsp0001 falls back to "" when the phase parameter is not set.
            String wmsp0001Val = getWmsp0001(orgCode, phaseCode);
            
            // BsUtils.includeElement checks whether the value 1 appears in the wmsp0001 setting.
            if (BsUtils.includeElement(wmsp0001Val, 1)) {
                for (DataRow x : currentPosCodeLpnDetailsTable.getRows()) {
                    // Looks for a label whose mounted initial quantity differs from the stock's
                    // init_lqty, taking the first one in mount-date order.
                    if (NumberUtils.notEqual(x.getNumeric("lpn_init_qty"), x.getNumeric("init_lqty"))) {
                        recommendRow = x;
                        break;
                    }
                }
            }

            
            if(null == recommendRow) {
                // Fallback when wmsp0001 does not include 1 or no quantity mismatch exists: the
                // oldest unbound label at the position.
                recommendRow = currentPosCodeLpnDetailsTable.get(0);
            }
        }
        
        return recommendRow;
        
    }
    
    /**
     * Returns the label's latest mounting record as given by the internal service, which can be
     * null when the label has never been mounted.
     */
    public DataRow getRowInfo(DataRow params) {
        checkHelper.checkParams(params, new String[] { "org_code", "lpn_id" }, 0x05);
        String orgCode = params.getString("org_code");
        String lpnId = params.getString("lpn_id");
        DataRow currentLpnBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
        
        return currentLpnBsMnLpnRow;
    }
    
    /**
     * Returns the selected work order's placement rows for the material of bs_mn_lpn_row. For
     * SKU-managed materials, only rows with the label's SKU are kept. If one of the rows sits at
     * the currently selected position, the result shrinks to that single row. Without
     * bs_mn_lpn_row the result is empty.
     */
    public DataTable getAllSameMtrlPosCode(DataRow params) {
        
        DataTable resultTable = new DataTable();
        
        String orgCode = params.getString("org_code");
        // The to-bind table is read here, before the existsAndNotEmpty check below, so it must be
        // present.
        DataTable tableNameToBeBindDataTable = params.getObject("table_name_to_be_bind_data_table", DataTable.class);
        DataRow tableNameToBeBindRow = tableNameToBeBindDataTable.get(0);
        String moCode = tableNameToBeBindRow.getString("mo_code");
        
        String currentPosCode = null;
        if(params.existsAndNotEmpty("table_name_to_be_bind_data_table")){
          
            currentPosCode = tableNameToBeBindRow.getString("pos_code");
        }
        
        if(params.existsAndNotEmpty("bs_mn_lpn_row")) {
            DataRow bsMnLpnRow = params.getObject("bs_mn_lpn_row",DataRow.class);
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("mtrl_code", bsMnLpnRow.getObject("mtrl_code"));
            p.setObject("mo_code", moCode);
            
            String sql = "select mtrlloc_id ,org_code ,mo_code ,wp_code ,pl_code ,dev_code ,sub_code ,pos_code ,mtrl_code ,is_main ,\n"
                    + " main_code ,dosage ,point_str ,sku_code ,pos_type ,fed_desc ,top_dosage ,bot_dosage ,fbl_cmp ,nctl_ld , \n"
                    + " verb_code ,pole_value ,track_num ,is_mixed ,locgrp_flag ,prod_dosage \n"
                    + " from bs_mo_mtrlloc \n"
                    + " where org_code=:org_code \n"
                    + " and mo_code=:mo_code \n"
                    + " and mtrl_code=:mtrl_code \n";
            
               DataTable tmpTable = masterDaoHelper.select(sql, p);
               
               if(tmpTable.isNotEmpty()) {
                   // The material row is checked only when placement rows exist, and its
                   // is_use_sku flag decides whether the SKU filter applies.
                   DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", p, 0x05);
                   String isUseSku = bsMtrlRow.getString("is_use_sku");
                   // The label's SKU comes from its bs_lpn_stock row, looked up by lpn_id alone
                   // after the parameter row is cleared.
                   if (StringUtils.equals(isUseSku, "y")) {
                       p.clear();
                       p.setObject("lpn_id", bsMnLpnRow.getString("lpn_id"));
                       DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", p, 0x05);
                       String skuCode = bsLpnStockRow.getString("sku_code");
                       
                       //重新以sku_code进行过滤
                       List<DataRowImpl> sameSkuCodeRowList = tmpTable.stream().filter(x-> StringUtils.equals(x.getString("sku_code"), skuCode)).collect(Collectors.toList());
                       resultTable.addRows(sameSkuCodeRowList);
            
                   } else {
                       // Without SKU control, every placement row of the material is kept.
                       resultTable.mergeDataTable(tmpTable);
                   }
                   
               }
        }
        
        String currentPosCodeFinal = currentPosCode;
        // A row at the current position takes priority. Otherwise every matching position is
        // returned for the client to choose from.
        Optional<DataRowImpl> findFirstOptional =  resultTable.stream().filter(x-> StringUtils.equals(x.getString("pos_code"), currentPosCodeFinal)).findFirst();
        if(findFirstOptional.isPresent()) {
            DataRowImpl samePosCodRow = findFirstOptional.get();
            resultTable.clear();
            resultTable.add(samePosCodRow);
        }
        
        return resultTable;
    }
    
    /**
     * Validates a scanned label for binding and settles the target position. When several
     * positions are possible in custom mode, the returned row holds table_name_diy_pos_code_table
     * for the client to choose from, and nothing is written to params. On success the returned row
     * is empty, and params receive lpn, lpn_id, bs_mn_lpn_row, the chosen position table, ot_flag
     * and pole_value_tip, which validateFeeder and save read. mo_grp must also be in params,
     * because getDetailsTable requires it.
     */
    public DataRow validateLpn(DataRow params) {
        checkHelper.checkParams(params, new String[] { "org_code", "lpn_qrcode","pl_code","table_name_to_be_bind_data_table" }, 0x05);
        DataRow r = DataRowImpl.create();
        
        String orgCode = params.getString("org_code");
        
        String lpnQrcode = params.getString("lpn_qrcode");// 扫描的条码
        String plCode = params.getString("pl_code");
        
        DataTable tableNameToBeBindDataTable = params.getObject("table_name_to_be_bind_data_table", DataTable.class);
        DataRow tableNameToBeBindRow = tableNameToBeBindDataTable.get(0);
        String moCode = tableNameToBeBindRow.getString("mo_code");

        // 获取条码
        String lpn = smtInternalService.invokeGetLpn(orgCode, lpnQrcode);
        
        // The pre-check hook already sees the resolved label under lpn.
        this.checkHelper.checkCustomInterfaceCall(()->{
            params.setObject("lpn", lpn);
            smtServiceIntercept.smtBeforeCheckLpnForGrpFeederBindApi(params);
        });
        
        // "y" lets the client pick the target position itself. Any other value, including absence,
        // follows automatic allocation.
        String isCustPosCode = params.existsAndNotEmpty("is_cust_pos_code") ? params.getString("is_cust_pos_code") : "n";
        
        // On a second round the client sends back the position it chose. diyPosCodeRow is its
        // first row, and it stays null when nothing was chosen yet.
        DataTable tableNameDiyPosCodeTable = params.existsAndNotEmpty("table_name_diy_pos_code_table") ? 
                                                                                    params.getObject("table_name_diy_pos_code_table", DataTable.class) 
                                                                                  : new DataTable();
        DataRow diyPosCodeRow = null;
        if(tableNameDiyPosCodeTable.isNotEmpty()) {                                                                          
            diyPosCodeRow = tableNameDiyPosCodeTable.get(0);
        }
 
        //带入机台,模组
        String devCode = params.existsAndNotEmpty("dev_code") ? params.getString("dev_code") : null;
        // Optional device and sub-code typed by the user. They narrow the custom candidates and
        // are compared with the label's record further down.
        String subCode = params.existsAndNotEmpty("sub_code") ? params.getString("sub_code") : null;
        
        DataRow p = DataRowImpl.create();
        
        // 验证条码
        p.setString("org_code", orgCode);
        p.setString("lpn", lpn);
        // The registration row is optional here. When it exists, its lpn_type must be 1.
        DataRow bsLpnRegRow = checkHelper.checkData("bs_lpn_reg", p, 0x00);
        if (null != bsLpnRegRow) {
            bsLpnRegRow.getInt("lpn_type");
            // 条码状态必须为可用
            checkHelper.checkStat(bsLpnRegRow, "lpn", "lpn_type", 1);
        }

        // A label without a stock row fails here. A registered label with lpn_type 2 gets a status
        // error, any other registered label gets smt.msg.1321, and an unregistered one gets
        // bs.msg.0063.
        DataRow lpnBsLpnStockRow = smtInternalService.getSeqLpnBsLpnStock(orgCode, lpn, 0x00);
        if (null == lpnBsLpnStockRow) {
            // 没在库
            if (null != bsLpnRegRow) {
                int lpnType = bsLpnRegRow.getInt("lpn_type");
                // lpn_type 2 is reported with the readable name of that type.
                if (lpnType == 2) {
                    String lpnColumnName = messageHelper.get("column.lpn");
                    String lpnTypeColumnName = messageHelper.get("column.lpn_type");
                    String lpnTypeValueName = columnMapHelper.getColumnValueName("lpn_type", 2);
                    String msg = messageHelper.getAsFormat("common.column.stat.not.opt", lpnColumnName, lpn,
                            lpnTypeColumnName, lpnTypeValueName);
                    throw new BusinessException(msg);
                }
                // 在库条码{0}不存在, 请确认
                String errMsg = messageHelper.getAsFormat("smt.msg.1321", lpn);
                throw new BusinessException(errMsg);
            }
            String lpnColumnName = messageHelper.getColumn("lpn");
            String msg = messageHelper.getAsFormat("bs.msg.0063", lpnColumnName, lpn);
            throw new BusinessException(msg);
        }else {
            // 扫描的条码和条码中的组织代码必须相同
            if (!StringUtils.equals(lpnBsLpnStockRow.getString("org_code"), orgCode)) {
                // The stock row's org must equal the request org. The stock row's org value goes
                // into the message.
                String lpnColumnName = messageHelper.getColumn("lpn");
                String orgColumnName = messageHelper.getColumn("org_code");
                // 条码{0}的{1}为{2}, 无法操作, 请检查原因
                String errMsg = messageHelper.getAsFormat("common.column.stat.not.opt", lpnColumnName, lpn,
                        orgColumnName, lpnBsLpnStockRow.getString("org_code"));
                throw new BusinessException(errMsg);
            }
        }
        
        // 检查条码库存数据
        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("lpn", lpnBsLpnStockRow.getObject("lpn"));
        // A second stock check keyed by org and label text, with its own check flags, before the
        // location status must be 2.
        checkHelper.checkData("bs_lpn_stock",p, 0x100000400L);

        String lpnId = lpnBsLpnStockRow.getString("lpn_id");
        checkHelper.checkStat(lpnBsLpnStockRow, "lpn", "loc_stat", 2);
        
        // 有效MO
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        // bsMoRow is the work order from the selected to-bind row. Its mo_grp defines the group
        // used for allocation and for the group comparison further down.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 0x05);
        // 条码顶层站别对应的工单,站位为清单中的站位
        DataRow lpnLastBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
        // Without a mounting record the label cannot be bound, so it is rejected with the same
        // message as in scanLpnToFindMoGrp.
        if (null == lpnLastBsMnLpnRow) {
            String msg = messageHelper.getAsFormat("smt.msg.0126", lpn);
            throw new BusinessException(msg);
        }
        
        // A label with is_rc "y" is refused. If an rc_code is found for the record's mn_inc, the
        // message names it; otherwise a generic label message is used.
        String isRc = lpnLastBsMnLpnRow.existsAndNotEmpty("is_rc") ? lpnLastBsMnLpnRow.getString("is_rc") : "n";
        if (StringUtils.equals(isRc, "y")) {
            p.clear();
            p.setObject("aorg_code", orgCode);
            p.setObject("amn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
            DataRow rcRow = bsRcService.bsGetRcCodeForOnlineLpn(p);
            String msg = null;
            if(rcRow.existsAndNotEmpty("rc_code")) {
                msg = messageHelper.getAsFormat("smt.msg.0218", lpnLastBsMnLpnRow.getString("lpn"),rcRow.getString("rc_code"));
            } else {
                msg = messageHelper.getAsFormat("bs.msg.0480", messageHelper.get("column.lpn"),lpnLastBsMnLpnRow.getString("lpn"));
            }
            throw new BusinessException(msg);
        }

        // The SKU and material come from the stock row and drive the SKU filtering and allocation
        // below.
        String lpnSkuCode = lpnBsLpnStockRow.getString("sku_code");
        // 料号代码先获取
        String lpnMtrlCode = lpnBsLpnStockRow.getString("mtrl_code");
        // 必须为正式料
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mtrl_code", lpnMtrlCode);
        DataRow lpnBsMtrlRow = checkHelper.checkData("bs_mtrl", p, 0x05);
        // Only materials with mtrl_spcl 1 may be bound. Other values are reported with their
        // readable name.
        int mtrlSpcl = lpnBsMtrlRow.getInt("mtrl_spcl");
        if (mtrlSpcl != 1) {
            String mtrlSpclValueName = columnMapHelper.getColumnValueName("mtrl_spcl", mtrlSpcl);
            // 制程条码{0}的料号{1}, {2}, 无法操作, 请检查原因
            String msg = messageHelper.getAsFormat("wms.msg.0702", lpn, lpnMtrlCode, mtrlSpclValueName);
            throw new BusinessException(msg);
        }

        // 条码的MP状态必须为未用
        checkHelper.checkStat(lpnLastBsMnLpnRow, "lpn", "lpn_mp_stat", 1);

        // 上料,是否绑定
        String isBind = lpnLastBsMnLpnRow.getString("is_bind");
        // A label that is already bound is refused, naming the work order, device and position it
        // is bound to.
        if (StringUtils.equals(isBind, "y")) {
            String tmpMnCode = lpnLastBsMnLpnRow.getString("mn_code");
            String tmpDevCode = lpnLastBsMnLpnRow.getString("dev_code");
            String tmpPosCode = lpnLastBsMnLpnRow.getString("pos_code");
            // TODO 条码{0}已被工单{1}的设备{2}的站位{3}绑定
            String msg = messageHelper.getAsFormat("smt.msg.0265", lpn, tmpMnCode, tmpDevCode, tmpPosCode);
            throw new BusinessException(msg);
        }

        // 条码剩余数量必须大于0, 否则不允许上料
        if(NumberUtils.lessEqual(lpnLastBsMnLpnRow.getNumeric("remain_qty"), BigDecimal.ZERO)){
            // A remaining quantity of zero or less is rejected, and that quantity value appears in
            // the message.
            String lpnColumnName = messageHelper.getColumn("lpn");
            String remainQtyColumnName = messageHelper.getColumn("remain_qty");
            String msg = messageHelper.getAsFormat("common.column.stat.not.opt", lpnColumnName, lpn,remainQtyColumnName,lpnLastBsMnLpnRow.getNumeric("remain_qty"));
            throw new BusinessException(msg);
        }

        // 检查有效标签添加了批次信息或卷料物料是否生产SN

        p.clear();
        // check_type selects which attribute checks the stock service runs.
        p.setString("org_code", orgCode);
        p.setString("lpn", lpn);
        p.setString("lpn_id", lpnId);
        p.setLong("check_type", 0x4140000001L);
        // The stock row is replaced with the row the attribute check returns.
        // validateIsScatteredMtrl reads init_lqty from this replacement later.
        lpnBsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(p);

        // 判断湿敏料是否过期
        smtInternalService.invokeWmsCheckLpnIsMsdOverDue(orgCode, lpnId);

        // 条码上料记录所在的工单
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mo_code", lpnLastBsMnLpnRow.getString("mn_code"));
        // The work order the label is currently mounted on, which can differ from the selected
        // work order. Its rcv_type, phase and group drive several later rules.
        DataRow mnCodeBsMoRow = checkHelper.checkData("bs_mo", p, 0x05);
        int mnCodeRcvType = mnCodeBsMoRow.getInt("rcv_type");

        // 周转工单
        if (mnCodeRcvType != 0) {
            // When that work order has a nonzero rcv_type, the record's is_rcv must not be "n".
            String isRcv = lpnLastBsMnLpnRow.getString("is_rcv");
            if ("n".equals(isRcv)) {
                String msg = messageHelper.getAsFormat("smt.msg.0510", lpn);
                throw new BusinessException(msg);
            }
        }
        
        // Recomputes the group's unbound positions. The call also rewrites
        // all_pos_code_table_hidden in params.
        DataTable tableNameBindDataDetailTable = getDetailsTable(params);
        
        String devCodeTmp = lpnLastBsMnLpnRow.getString("dev_code");
        String subCodeTmp = lpnLastBsMnLpnRow.getString("sub_code");
        String posCodeTmp = lpnLastBsMnLpnRow.getString("pos_code");
        // Looks for the label's own device+sub-code+position among the unbound positions. If
        // found, moCode becomes the work order that getDetailsTable kept for that position.
        String tmpOut = devCodeTmp+subCodeTmp+posCodeTmp;
        Optional<DataRowImpl> findFirst =  tableNameBindDataDetailTable.stream().filter(y -> {
            String devCodeInner = y.getString("dev_code");
            String subCodeInner = y.getString("sub_code");
            String posCodeInner = y.getString("pos_code");
            String tmpInner = devCodeInner + subCodeInner + posCodeInner;
            return StringUtils.equals(tmpOut, tmpInner);
        }).findFirst();
        
        if(findFirst.isPresent()) {
            DataRowImpl detailsRow = findFirst.get();
            moCode = detailsRow.getString("mo_code");
        }else {
            
            // Outside custom mode, a label whose own position is already bound, or not required,
            // is refused.
            if(!StringUtils.equals(isCustPosCode, "y")) {
                String msg = messageHelper.getAsFormat("smt.msg.1019", lpn,devCodeTmp,posCodeTmp);
                throw new BusinessException(msg);
            }
            
            //自动获取站位
            p.clear();
            // In custom mode the label is allocated automatically. The allocated work order and
            // position must still appear among the unbound positions, otherwise the same
            // smt.msg.1019 error is raised.
            p.setObject("org_code", orgCode);
            p.setObject("mo_grp", bsMoRow.getString("mo_grp"));
            p.setObject("mtrl_code", lpnMtrlCode);
            p.setObject("lpn", lpn);
            p.setObject("lpn_id", lpnId);
            p.setObject("sku_code", lpnSkuCode);
            p.setObject("table_name_to_be_bind_data_table", tableNameToBeBindDataTable);
            // getDetailsTable runs again here, with the same parameters as the table already held
            // above.
            p.setObject("details_table", getDetailsTable(params));
              
            DataRow tmpRow = smtGetBindPosForLpn(p);
            
            // The allocation key includes the work order, unlike the lookup above, which matched
            // device, sub-code and position only.
            String tmpOutPos = tmpRow.getString("mo_code") + tmpRow.getString("dev_code") + tmpRow.getString("sub_code") + tmpRow.getString("pos_code");
            Optional<DataRowImpl> findFirstPos =  tableNameBindDataDetailTable.stream().filter(y -> {
                String moCodeInner = y.getString("mo_code");
                String devCodeInner = y.getString("dev_code");
                String subCodeInner = y.getString("sub_code");
                String posCodeInner = y.getString("pos_code");
                String tmpInner = moCodeInner + devCodeInner + subCodeInner + posCodeInner;
                return StringUtils.equals(tmpOutPos, tmpInner);
            }).findFirst();
            
            if(findFirstPos.isPresent()) {
                moCode = tmpRow.getString("mo_code");
            }else {
                String msg = messageHelper.getAsFormat("smt.msg.1019", lpn,devCodeTmp,posCodeTmp);
                throw new BusinessException(msg);
            }
        }
        
        // 有效的生产MO
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        // moCode may have changed above, so it is checked against bs_mo again.
        DataRow moRow = checkHelper.checkData("bs_mo", p, 0x05);
        

        // Runs only when the label is mounted on a work order other than the one chosen. The
        // chosen work order must have bs_mn_mtrl sums for the material, and both sums must be
        // non-empty.
        if (!StringUtils.equals(lpnLastBsMnLpnRow.getString("mn_code"), moCode)) {
            DataRow sumBsMnMtrlRow = sumQtyInBsMnMtrl(orgCode, moCode, lpnMtrlCode);
            boolean tmpBoolean = null == sumBsMnMtrlRow || sumBsMnMtrlRow.notExistsOrIsEmpty("tn_qty")
                    || sumBsMnMtrlRow.notExistsOrIsEmpty("tn_qty_s");
            // TODO 条码{0}的料号{1}, 已存在可结束工单{2}之设备, 请使用此工单
            // TODO 你输入条码的物料可以上到可结束工单【{0}】，请使用选择可结束工单进行操作
            if (tmpBoolean) {
                String msg = messageHelper.getAsFormat("smt.msg.0267", lpn, lpnMtrlCode, moCode);
                throw new BusinessException(msg);
            }

            // bsp0001 is read from the chosen work order's phase.
            int bsp01Value = bsPhasePrmService.getInt(orgCode, moRow.getString("phase_code"), "bsp0001", false);
            BigDecimal tnQty = sumBsMnMtrlRow.getNumeric("tn_qty");
            BigDecimal tnQtyS = sumBsMnMtrlRow.getNumeric("tn_qty_s");

            // Rejects when bsp0001 is 0 and tn_qty is 0, or when bsp0001 is anything but 1 and
            // tn_qty_s is 0. So bsp0001 1 with tn_qty_s 0 passes, while bsp0001 2 with tn_qty_s 0
            // is rejected.
            boolean bsp01IsYesAndTnQtyEqualsZero = (bsp01Value == 0 && NumberUtils.equal(tnQty, BigDecimal.ZERO));
            boolean bsp01IsNotAndTnQtysEqualsZero = (bsp01Value != 1 && NumberUtils.equal(tnQtyS, BigDecimal.ZERO));

            // 机种{0}试上盘数为0, 不允许上料
            if (bsp01IsYesAndTnQtyEqualsZero || bsp01IsNotAndTnQtysEqualsZero) {
                String msg = messageHelper.getAsFormat("smt.msg.0509", lpnMtrlCode, moCode);
                throw new BusinessException(msg);
            }
        }
        
        //选择是否变变更站位对应的工单
        String otFlag = "n";
        
        //前端已选择配置则使用
        if (StringUtils.equals(isCustPosCode, "y") && null == diyPosCodeRow) {
            
            //弹窗
            DataTable allPosCodeToSelectedTable = getAllPosCodeToSelected(orgCode, bsMoRow.getString("mo_grp"), lpnMtrlCode);
            
            // Custom mode without a client choice: the candidates are every placement of the
            // label's material in the group. None at all is an error.
            if(allPosCodeToSelectedTable.isEmpty()) {
                String msg = messageHelper.getAsFormat("smt.msg.1022", lpn, lpnMtrlCode, bsMoRow.getString("mo_grp"));
                throw new BusinessException(msg);
            }
            // Rows not bound as "y" remain, which includes positions without any mounting summary,
            // whose is_bind is null.
            List<DataRow> unBindPositionCodeRowList = allPosCodeToSelectedTable.stream()
                                                                                                        .filter(x -> !StringUtils.equals(x.getString("is_bind"), "y"))
                                                                                                        .collect(Collectors.toList());
            
            // When every candidate is bound, the message names the bound label at the label's own
            // position if that position is a candidate. Otherwise it reports that no usable
            // position exists.
            if (CollectionUtils.isEmpty(unBindPositionCodeRowList)) {
                String tmpDevCode = lpnLastBsMnLpnRow.getString("dev_code");
                String tmpSubCode = lpnLastBsMnLpnRow.getString("sub_code");
                String tmpPosCode = lpnLastBsMnLpnRow.getString("pos_code");
                String tmp1 = tmpDevCode + tmpSubCode + tmpPosCode;
                Optional<DataRowImpl> find = allPosCodeToSelectedTable.stream().filter(x -> {
                    String thisDevCode = x.getString("dev_code");
                    String thisSubCode = x.getString("sub_code");
                    String thisPosCode = x.getString("pos_code");
                    String tmp2 = thisDevCode + thisSubCode + thisPosCode;
                    return StringUtils.equals(tmp1, tmp2);
                }).findFirst();

                if (find.isPresent()) {
                    DataRow tmpRow = find.get();
                    String msg = messageHelper.getAsFormat("smt.msg.0269", tmpDevCode, tmpPosCode, tmpRow.getString("bind_lpn"));
                    throw new BusinessException(msg);
                } else {
                    // 没找到数据
                    // 制程条码{0}的料号{1}, {2}, 没有找到可以使用的站位, 可使用DAI并更新
                    String msg = messageHelper.getAsFormat("smt.msg.0268", lpn, lpnMtrlCode, moCode);
                    throw new BusinessException(msg);
                }
            }
            
            // mesp0121 falls back to 1 when unset, and only the value 2 enables the SKU filter
            // below.
            int mesp0121Val = getMesp0121(orgCode, bsMoRow.getString("phase_code"));
            List<DataRow> tmpPositionCodeRowList = unBindPositionCodeRowList;
            
            // A missing is_use_sku counts as "n".
            String lpnMtrlIsUseSku = lpnBsMtrlRow.existsAndNotEmpty("is_use_sku")? lpnBsMtrlRow.getString("is_use_sku") : "n";
            
            // 只如果dev_code不为空, 则过滤出指定dev_code中的数据
             if (StringUtils.isNotEmpty(devCode)) {
                 // The user's device filter applies first, then the sub-code filter on what
                 // remains.
                 tmpPositionCodeRowList = tmpPositionCodeRowList.stream().filter(x -> StringUtils.equals(x.getString("dev_code"), devCode)).collect(Collectors.toList());
             }
            // 只如果sub_code不为空, 则过滤能匹配的sub_code
            if (StringUtils.isNotEmpty(subCode)) {
                tmpPositionCodeRowList = tmpPositionCodeRowList.stream().filter(x -> StringUtils.equals(x.getString("sub_code"), subCode)).collect(Collectors.toList());
            }
            
            //使用分组的
            DataTable listPos = getDetailsTable(params);
            // Each candidate is marked is_find "y" when its device+sub-code+position+work order is
            // among the unbound positions getDetailsTable keeps for the group.
            tmpPositionCodeRowList.forEach(x-> {
                String devCodeTmpStr = x.getString("dev_code");
                String subCodeTmpStr = x.getString("sub_code");
                String posCodeTmpStr = x.getString("pos_code");
                String moCodeTmpStr = x.getString("mo_code");
                String tmpOutStr = devCodeTmpStr+subCodeTmpStr+posCodeTmpStr+moCodeTmpStr;
                Optional<DataRowImpl> findFirstFind =  listPos.stream().filter(y -> {
                    String devCodeInner = y.getString("dev_code");
                    String subCodeInner = y.getString("sub_code");
                    String posCodeInner = y.getString("pos_code");
                    String tmpInner = devCodeInner + subCodeInner + posCodeInner+y.getString("mo_code");
                    return StringUtils.equals(tmpOutStr, tmpInner);
                }).findFirst();
                
                if(findFirstFind .isPresent()) {
                    x.setString("is_find", "y");
                }else {
                    x.setString("is_find","n");
                }
            });
            
            // Only marked candidates stay, so positions that another work order won in
            // getDetailsTable drop out.
            tmpPositionCodeRowList = tmpPositionCodeRowList.stream().filter(x -> StringUtils.equals(x.getString("is_find"),"y")).collect(Collectors.toList());
            
            //只有物料是使用SKU并且使用[工单同步过SKU]伺服器参数为2 时执行
            boolean tempBool = StringUtils.equals(lpnMtrlIsUseSku,"y") && 2 == mesp0121Val;
            // The SKU filter runs only when the material uses SKU and mesp0121 is 2.
            if (tempBool) {
                tmpPositionCodeRowList = filterDataWithMesGetCrtSkuTag(orgCode, lpnMtrlCode, lpnSkuCode,tmpPositionCodeRowList); 
            }
            // Zero or several candidates are returned for the client to choose from, sorted by
            // work order, device, sub-code and position, and the method stops here. The client
            // resends with its choice in table_name_diy_pos_code_table.
            if (tmpPositionCodeRowList.size() != 1) {
                
                tmpPositionCodeRowList = tmpPositionCodeRowList
                                                            .stream()
                                                            .collect(Collectors.toList())
                                                            .stream()
                                                            .sorted(Comparator.comparing( o -> o.getString("mo_code") +  o.getString("dev_code") + o.getString("sub_code") + o.getString("pos_code")))
                                                            .collect(Collectors.toList());

                // The table arrives empty on this path, so it ends up holding exactly the sorted
                // candidates.
                tableNameDiyPosCodeTable.addRows(new ArrayList<>(tmpPositionCodeRowList));
                r.setObject("table_name_diy_pos_code_table", tableNameDiyPosCodeTable);
                return r;
            }
            
            if(null == diyPosCodeRow) {
                diyPosCodeRow = DataRowImpl.create();
            }
            
            // With exactly one candidate, it becomes the chosen position without asking the
            // client.
            diyPosCodeRow.setString("mo_code", tmpPositionCodeRowList.get(0).getString("mo_code"));
            diyPosCodeRow.setString("main_code", tmpPositionCodeRowList.get(0).getString("main_code"));
            diyPosCodeRow.setString("dev_code", tmpPositionCodeRowList.get(0).getString("dev_code"));
            diyPosCodeRow.setString("sub_code", tmpPositionCodeRowList.get(0).getString("sub_code"));
            diyPosCodeRow.setString("pos_code", tmpPositionCodeRowList.get(0).getString("pos_code"));
            diyPosCodeRow.setString("sku_code", tmpPositionCodeRowList.get(0).getString("sku_code"));
            
            //额外站位 标识
            otFlag = compareSelectedPosCodeDifferent(diyPosCodeRow,lpnLastBsMnLpnRow);
            // compareSelectedPosCodeDifferent has set ot_flag "y" if this position differs from
            // the label's current one.
            tableNameDiyPosCodeTable.add((DataRowImpl) diyPosCodeRow);
            
        }else if(StringUtils.equals(isCustPosCode,"y") && null != diyPosCodeRow){
          
            //额外站位 标识
          otFlag = compareSelectedPosCodeDifferent(diyPosCodeRow,lpnLastBsMnLpnRow);
          
        }else{
            // Automatic path. A label already on the chosen work order keeps its own record as the
            // position. Otherwise smtGetBindPosForLpn allocates one, and ot_flag starts as "n"
            // here.
            if(null == diyPosCodeRow) {
                diyPosCodeRow = DataRowImpl.create();
            }
            
            otFlag = "n";
            String lpnMoCode = lpnLastBsMnLpnRow.getString("mn_code");
            DataRow tmpRow = null;
            
           
            // moCode here is the work order settled by the details lookup above.
            if(StringUtils.equals(lpnMoCode, moCode)) {
                tmpRow = lpnLastBsMnLpnRow;
            }else {
                //使用自动分配原则
                p.clear();
                p.setObject("org_code", orgCode);
                p.setObject("mo_grp", bsMoRow.getString("mo_grp"));
                p.setObject("mtrl_code", lpnMtrlCode);
                p.setObject("lpn", lpn);
                p.setObject("lpn_id", lpnId);
                p.setObject("sku_code", lpnSkuCode);
                p.setObject("table_name_to_be_bind_data_table", tableNameToBeBindDataTable);
                p.setObject("details_table", getDetailsTable(params));
                // details_table is built by a further getDetailsTable call.
                tmpRow = smtGetBindPosForLpn(p);
            }
            
            //对自定义站位信息赋值
            if( tmpRow.existsAndNotEmpty("mo_code") ) {
                diyPosCodeRow.setString("mo_code", tmpRow.getString("mo_code"));
            }else {
                //条码上料记录中的工单
                diyPosCodeRow.setString("mo_code", tmpRow.getString("mn_code"));
            }
            
            // The work order comes from mo_code for allocated rows, or from mn_code when the
            // label's own mounting record is used.
            diyPosCodeRow.setString("main_code", tmpRow.getString("main_code"));
            diyPosCodeRow.setString("dev_code", tmpRow.getString("dev_code"));
            diyPosCodeRow.setString("sub_code", tmpRow.getString("sub_code"));
            diyPosCodeRow.setString("pos_code", tmpRow.getString("pos_code"));
            diyPosCodeRow.setString("sku_code", tmpRow.getString("sku_code"));
            // The chosen position is appended to the table that goes back to the client and to
            // validateFeeder.
            tableNameDiyPosCodeTable.add((DataRowImpl) diyPosCodeRow);
        }

        // From here on, moCode and the device, sub-code and position refer to the chosen position,
        // not the label's current one.
        moCode = diyPosCodeRow.getString("mo_code");
        String selectedDevCode = diyPosCodeRow.getString("dev_code");
        
        //选的机台的属性
        DataRow  selectedBsDevMdSmtRow = getBsDevMdSmtByDevCode (orgCode, selectedDevCode);
        
        // Device model settings come from bs_dev and then bs_dev_md_smt, looked up by the device's
        // dmd_code.
        String selectedDevMdCode = selectedBsDevMdSmtRow.getString("dmd_code");
        
        // A device model with is_need_bind "n" takes no binding at all.
        String isNeedBind = selectedBsDevMdSmtRow.getString("is_need_bind");
        
        // fed_bind_type 0 forbids sharing, while 1 and 2 are handled by validateFeeder and
        // getNewFedBindFlg.
        int fedBindType = selectedBsDevMdSmtRow.getInt("fed_bind_type");
        
        //选择的机台无需绑定站位
        if(StringUtils.equals(isNeedBind ,"n")) {
            //TODO 机台{0}无需绑定站位
            String msg = messageHelper.getAsFormat("smt.msg.0136", selectedDevCode);
            throw new BusinessException(msg);
        }
        
        //共站方式
        if (fedBindType == 0) {
            // TODO 机种{0}的共站方式为{1}, 不允许共站, 请检查原因
            String msg = messageHelper.getAsFormat("smt.msg.0270", selectedDevMdCode,
                    columnMapHelper.getColumnValueName("fed_bind_type", fedBindType));
            throw new BusinessException(msg);
        }
        
        // isDevPosCodeHadBind fails when any bound record within 180 days already exists for this
        // work order, device, sub-code and position.
        String selectedSubCode = diyPosCodeRow.getString("sub_code");
        String selectedPosCode = diyPosCodeRow.getString("pos_code");
        //当前选择机台是否已经被绑定?
        isDevPosCodeHadBind(orgCode,moCode,selectedDevCode ,selectedSubCode,selectedPosCode);
        
        //校验所绑定的物料是不是与config中的一致
        String mtrlCode = lpnLastBsMnLpnRow.getString("mtrl_code");
        //获取到对应站位的物料信息
        DataRow bsMoMtrllocRow =  getBsMoMtrllocWithSamePosCode(orgCode,plCode,moCode,selectedDevCode,selectedSubCode,selectedPosCode,mtrlCode);
        
        // The material compared is the one on the label's mounting record. The lookup also needs
        // the request's pl_code to match the placement row.
        if(null == bsMoMtrllocRow) {
            //工单{0}的机台{1}的模组{2}的站位{3}上没有找到料号为{4}的物料, 请确认
            String errMsg = messageHelper.getAsFormat("smt.msg.0898",moCode,selectedDevCode,selectedSubCode,selectedPosCode,mtrlCode);
            throw new BusinessException(errMsg);
        }
        
        
        // The placement's main_code and the label material decide whether SKU matching is
        // required.
        String mainCode = bsMoMtrllocRow.getString("main_code");
        
        //bs_mo_mtrlloc中是否存在sku_code
        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("mtrl_code", mtrlCode);
        p.setObject("main_code", mainCode);
        DataRow mesGetCrtSkuTagResultRow = mesUpperFeedCommonService.mesGetCrtSkuTag(p);
        // A tag of 1 means the SKU stored on the position must match the label's SKU, as checked
        // by the equipment service.
        if(1 == mesGetCrtSkuTagResultRow.getInt("tag")) {
            String posCodeSkuCode = bsMoMtrllocRow.getString("sku_code");
            validateSkuCodeIsTheSame(orgCode,moCode,selectedDevCode,selectedPosCode,lpnMtrlCode,mainCode,lpnSkuCode,posCodeSkuCode);
        }
        
        //散料控管
        validateIsScatteredMtrl(mnCodeBsMoRow.getString("phase_code"),moCode,lpnBsLpnStockRow,lpnLastBsMnLpnRow,diyPosCodeRow);
        
        //使用差异
        if (StringUtils.equals(moCode, mnCodeBsMoRow.getString("mo_code"))) {
            // Same work order: a typed device or sub-code must equal the label's record, unless
            // the chosen position differs from it (ot_flag "y").
            if (StringUtils.isNotEmpty(devCode)) {
                String tmpDevCode = lpnLastBsMnLpnRow.getString("dev_code");
                if (!StringUtils.equals(devCode, tmpDevCode) && StringUtils.equals(otFlag, "n")) {
                    // TODO 条码{0}的顶层站别机台为{1}, 与输入的机台代码不符, 请检查
                    String msg = messageHelper.getAsFormat("smt.msg.0275", lpn, lpnLastBsMnLpnRow.getString("dev_code"));
                    throw new BusinessException(msg);
                }
            }
            // The sub-code check follows the same rule as the device check above.
            if (StringUtils.isNotEmpty(subCode)) {
                String tmpSubCode = lpnLastBsMnLpnRow.getString("sub_code");
                if (!StringUtils.equals(subCode, tmpSubCode) && StringUtils.equals(otFlag, "n")) {
                    // TODO 条码{0}的顶层站别模组代码为{1}, 与输入的模组代码不符, 请检查
                    String msg = messageHelper.getAsFormat("smt.msg.0276", lpn, lpnLastBsMnLpnRow.getString("sub_code"));
                    throw new BusinessException(msg);
                }
            }
            // The label's own record must have pos_type 1 or 3, the same types the position
            // queries here select.
            int posType = lpnLastBsMnLpnRow.getInt("pos_type");
            if (posType != 1 && posType != 3) {
                String posTypeValueName = columnMapHelper.getColumnValueName("pos_type", posType);
                // TODO 条码{0}的站位类型为{1}, 不允许上料
                String msg = messageHelper.getAsFormat("smt.msg.0277", lpn, posTypeValueName);
                throw new BusinessException(msg);
            }

        } else {
            // 上料于A工单，且A工单须與條碼的MO的工單組別相等,否則不允許上料
            String moGrp = bsMoRow.getString("mo_grp");
            // Different work order: it must be in the same group as the label's work order, the
            // material must be shared between them, and the label must be untouched.
            String mnMoGrp = mnCodeBsMoRow.getString("mo_grp");
            if (!StringUtils.equals(moGrp, mnMoGrp)) {
                // TODO 条码{0}的MO的工单组为{1}, 与A工单的工单组别不相等,不允许上料
                String msg = messageHelper.getAsFormat("smt.msg.1026", lpn,moGrp);
                throw new BusinessException(msg);
            }

            // 验证共享
            String isShare = invokeSmtGetMtrlIsShareInGrp(orgCode, lpnMtrlCode, bsMoRow.getString("mo_code"), mnCodeBsMoRow.getString("mo_code"));
            // The share check is asked from the selected work order toward the label's current
            // one, and anything but "y" refuses.
            if (!StringUtils.equals(isShare, "y")) {
                // TODO 条码{0}不允许上到您选择的工单{1}的机台上
                String msg = messageHelper.getAsFormat("smt.msg.0273", lpn, moCode);
                throw new BusinessException(msg);
            }

            // A label whose remaining quantity differs from its initial quantity has been consumed
            // and may not move across work orders.
            BigDecimal lpnInitQty = lpnLastBsMnLpnRow.getNumeric("lpn_init_qty");
            BigDecimal remainQty = lpnLastBsMnLpnRow.getNumeric("remain_qty");
            if (NumberUtils.notEqual(lpnInitQty, remainQty)) {
                // TODO 条码{0}不允许跨料单进行转移
                String msg = messageHelper.getAsFormat("smt.msg.1341", lpn);
                throw new BusinessException(msg);
            }

            // 是否有LD记录
            boolean isHasLd = isLpnHasLd(orgCode, lpnId);
            // A consumption record in mes_mo_mtrl_ld within 180 days also blocks the transfer.
            if (isHasLd) {
                // TODO 条码{0}不允许跨料单进行转移
                String msg = messageHelper.getAsFormat("smt.msg.1341", lpn);
                throw new BusinessException(msg);
            }
            
            // ot_flag "y" makes save run a whole-label borrow to the chosen work order before
            // binding.
            otFlag = "y";
        }

        // 是否外检
        // 1.1上盘时条码状态 is_out_qc 判断，此时若为‘Y’，需确定条码外检合格，否则前台提示“条码 {0} 尚未检验，不允许上料”
        String isOutQc = lpnLastBsMnLpnRow.getString("is_out_qc");
        // For is_out_qc "y" labels, a bs_mn_lpn_qc row for this mounting record must exist.
        if (StringUtils.equals(isOutQc, "y")) {
            p.clear();
            p.setObject("mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
            DataRow bsMnLpnQcRow = checkHelper.checkData("bs_mn_lpn_qc", p, 0x00);
            if (null == bsMnLpnQcRow) {
                // TODO 条码{0}尚未检验，不允许上料
                String msg = messageHelper.getAsFormat("wms.msg.0831", lpn);
                throw new BusinessException(msg);
            }
        }
        
        // These keys are the contract with validateFeeder and save. save reads lpn_id, ot_flag,
        // bs_mn_lpn_row and the chosen position from here.
        params.setString("lpn", lpn);
        params.setString("lpn_id", lpnId);
        params.setObject("bs_mn_lpn_row", new Params(lpnLastBsMnLpnRow));
        params.setObject("table_name_diy_pos_code_table", tableNameDiyPosCodeTable);
        params.setString("ot_flag", otFlag);
        
        // The ESD tip is "" when none applies, while the pole tip is null. StringUtils.isNotEmpty
        // treats both as empty.
        String esdTip = createEsdTipMsg(lpnBsMtrlRow);
        String poleValueTip = createPoleValueTipMsg(bsMoMtrllocRow);
        

        // The warning prefix appears once. With both tips the text is warning+ESD, a line break,
        // then pole; with only the pole tip it is warning+pole.
        StringBuilder esdAndPoleTip = new StringBuilder();
        if(StringUtils.isNotEmpty(esdTip)|| StringUtils.isNotEmpty(poleValueTip)) {
            // TODO 警告
            String warningMsg = messageHelper.getAsFormat("smt.msg.0891");
            if(StringUtils.isNotEmpty(esdTip)) {
                esdAndPoleTip.append(warningMsg).append(esdTip);
                
            }
            
            if(StringUtils.isNotEmpty(poleValueTip)) {
                if(esdAndPoleTip.length()>0) {
                    esdAndPoleTip.append(System.lineSeparator());
                }else {
                    esdAndPoleTip.append(warningMsg);
                }
                esdAndPoleTip.append(poleValueTip);
            }
            
        }
        

        // Always set, as an empty string when neither tip applies.
        params.setString("pole_value_tip", esdAndPoleTip.toString());
        
        // Both post-check hooks run after params are filled, general hook first, then the
        // group-specific one.
        this.checkHelper.checkCustomInterfaceCall(()->{
            smtServiceIntercept.smtCheckLpnForFeederBindApi(params);
        });
        
        this.checkHelper.checkCustomInterfaceCall(()->{
            smtServiceIntercept.smtCheckLpnForGrpFeederBindApi(params);
        });
        
        // Empty on success. Only the candidate branch returns content.
        return r;
    }

    /**
     * Allocates a position for a label from the group's placement rows for its material. Active
     * work orders only (mo_stat not 4, not cancelled, not over, group type 2). If the material
     * uses SKU, rows are narrowed by SKU. The selected to-bind row wins when it is among them.
     * Otherwise the first row also found in details_table is used, and an error is raised if there
     * is none.
     */
    private DataRow smtGetBindPosForLpn(DataRow params) {
        checkHelper.checkParams(params, new String[] { "org_code", "mo_grp", "mtrl_code", "lpn", "lpn_id",
                "table_name_to_be_bind_data_table" }, 0x05);

        DataRow resultRow = null;

        String orgCode = params.getString("org_code");
        String moGrp = params.getString("mo_grp");
        String mtrlCode = params.getString("mtrl_code");
        params.getString("lpn_id");
        String lpn = params.getString("lpn");
        // A missing sku_code becomes "", which the SKU filter compares after trimming.
        String skuCode = params.exists("sku_code") ? params.getString("sku_code") : "";
        DataTable tableNameToBeBindDataTable = params.getObject("table_name_to_be_bind_data_table", DataTable.class);
        DataRow tableNameToBeBindRow = tableNameToBeBindDataTable.get(0);

        // 获取detailsTable原表
        DataTable detailsTable = params.getObject("details_table", DataTable.class);

        // 先根据工单组,料号 到bs_mo_mtrlloc中查询机台,模组,站位
        String sql = "select g.mo_code,dev_code,sub_code,pos_code,main_code,sku_code \n"
                + " from bs_mo_mtrlloc \n"
                + " inner join bs_mo g on bs_mo_mtrlloc.org_code =g.org_code and bs_mo_mtrlloc.mo_code =g.mo_code \n"
                + " where bs_mo_mtrlloc.org_code=:org_code and  g.mo_grp=:mo_grp and g.mo_stat<>4 and g.is_cancel='n' and g.is_over='n' and g.mo_grp_type=2 and mtrl_code=:mtrl_code \n";

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_grp", moGrp);
        p.setObject("mtrl_code", mtrlCode);
        // No ORDER BY, so "first" below follows the order the database returns.
        DataTable dsPosTable = masterDaoHelper.select(sql, p);
        
        // No placement of the material in the active group is an error before any SKU logic runs.
        if (dsPosTable.isEmpty()) {
            String errMsg = messageHelper.getAsFormat("smt.msg.1023", mtrlCode, moGrp);
            throw new BusinessException(errMsg);
        }
        
        //使用SKU管控的时候
        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("mtrl_code", mtrlCode);
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", p, 0x05);
        String isUseSku = bsMtrlRow.getString("is_use_sku");
        // SKU-managed materials drop rows whose tag is 1 and whose SKU differs from the label's.
        // Rows left over replace the table's content.
        if (StringUtils.equals(isUseSku, "y")) {
             List<DataRow> dsPosRowList = new ArrayList<>(dsPosTable.getRows());
             dsPosRowList = filterDataWithMesGetCrtSkuTag(orgCode,mtrlCode,skuCode,dsPosRowList);
             if (dsPosRowList.isEmpty()) {
                 // TODO 条码{0}的料号在工单组{0}需求LPN的SKU没有相符的站位,请确认		
                 String errMsg = messageHelper.getAsFormat("smt.msg.1024", lpn, moGrp);
                 throw new BusinessException(errMsg);
             }
             // The table is cleared and refilled with the surviving row objects, so it keeps the
             // same column layout.
             dsPosTable.clear();
             dsPosRowList.forEach(e -> dsPosTable.add((DataRowImpl)e));
        }
        
        //要开账的工单站位
        String tmp = tableNameToBeBindRow.getString("mo_code") + tableNameToBeBindRow.getString("dev_code")
                + tableNameToBeBindRow.getString("sub_code") + tableNameToBeBindRow.getString("pos_code") + tableNameToBeBindRow.getString("main_code");
        
        //过滤出一样的行
         List<DataRowImpl> samePosCodeDsPosRowList = dsPosTable.stream().filter(x-> {
            // The selected to-bind row is matched on work order, device, sub-code, position and
            // main code.
            String tmpThis = x.getString("mo_code") + x.getString("dev_code") + x.getString("sub_code") + x.getString("pos_code") + x.getString("main_code");
            return StringUtils.equals(tmp, tmpThis);
        }).collect(Collectors.toList());
        
         // When the selected position is a valid placement for the material, it is used directly.
         if(!samePosCodeDsPosRowList.isEmpty()) {
             resultRow = samePosCodeDsPosRowList.get(0);
         }else {
             //如果要开账的不在 bs_mo_mtrlloc 查询出来的列表中
             //如果条码的料号是 bs_mo_mtrlloc 中机台,模组,站位,主料代码 在detailsTable中存在
             Set<String> detailsAllMainCodeSet = detailsTable.stream().map(x-> x.getString("mo_code") + x.getString("dev_code") + x.getString("sub_code") + x.getString("pos_code") + x.getString("main_code")).collect(Collectors.toSet());
             
             //创建一个仅包含当该条码工单料号在【可结束工单】中能匹配到机台, 模组, 站位和main_code的列表
             List<DataRow> inDetailsDsPosRowList = dsPosTable.stream().filter(x ->{
                 // Otherwise only placements that are still unbound, according to details_table,
                 // qualify.
                 String thisTmp = x.getString("mo_code") + x.getString("dev_code") + x.getString("sub_code") + x.getString("pos_code") + x.getString("main_code");
                 return detailsAllMainCodeSet.contains(thisTmp);
             }).collect(Collectors.toList());
             
             // No unbound placement for the material in the group means the label cannot be placed
             // here.
             if(inDetailsDsPosRowList.isEmpty()) {
                 //条码{1}的料号{2}所使用的站位,没有在【可结束工单】中存在,请将使用此物料和该站位的MO在这界面开账
                 String errMsg = messageHelper.getAsFormat("smt.msg.1325", lpn, mtrlCode);
                 throw new BusinessException(errMsg);
             }
             
             // The first qualifying placement is taken, with no further ranking.
             resultRow = inDetailsDsPosRowList.get(0);
         }
        
        return resultRow;
    }
    
    /**
     * Validates the scanned feeder code against the position chosen by validateLpn. It checks
     * format, spare existence and type, state, usage warnings, device sharing mode, suffix rules,
     * conflicts with other bindings and the optional fed_desc match. On success params receive
     * oid, feeder_code and bs_spare_row for save. Usage warnings are raised as a
     * ClientConfirmException until the client resends with check_spare_confirm set.
     */
    public void validateFeeder(DataRow params) {
        checkHelper.checkParams(params, new String[] { "org_code", "pl_code", "lpn_id", "lpn", "feeder",
                "table_name_diy_pos_code_table" }, 0x05);
        String orgCode = params.getString("org_code");
        // The scanned code arrives as feeder. Its prefix is the spare code, and its suffix is
        // compared with the position's suffix rule.
        String oid = params.getString("feeder");
        String plCode = params.getString("pl_code");
        // An empty list lets getFeederCodeBindWithOtherMoTable apply its default statuses 1, 2 and
        // 6 by appending them to this same list.
        List<Integer> validateLpnMpStat = params.existsAndNotEmpty("validate_lpn_mp_stat_list") ?
                                                                                (List<Integer>)params.getObject("validate_lpn_mp_stat_list", List.class)
                                                                              : new ArrayList<>();
        
        // "n", the default, means usage warnings have not been confirmed by the user yet.
        String checkSpareConfirm = params.existsAndNotEmpty("check_spare_confirm") ? params.getString("check_spare_confirm") : "n";
        
        DataTable tableNameDiyPosCodeTable = params.getObject("table_name_diy_pos_code_table", DataTable.class);
        
        // The position to bind comes from the first row that validateLpn placed in
        // table_name_diy_pos_code_table.
        DataRow selectedPosCodeRow = tableNameDiyPosCodeTable.get(0);
        String devCode = selectedPosCodeRow.getString("dev_code");
        String subCode = selectedPosCodeRow.getString("sub_code");
        String posCode = selectedPosCodeRow.getString("pos_code");
        String mainCode = selectedPosCodeRow.getString("main_code");
        
        DataTable tableNameToBeBindDataTable = params.getObject("table_name_to_be_bind_data_table", DataTable.class);
        DataRow detailsRow = tableNameToBeBindDataTable.get(0);
        // The work order comes from the to-bind row, which is not in the parameter check list but
        // must be present.
        String moCode = detailsRow.getString("mo_code");

        // 检查OID格式
        boolean feederCodeFormatCorrect = smtEquipCommonService.isFeederCodeFormatCorrect(oid);
        // A code that fails the format check is refused before it is split.
        if (!feederCodeFormatCorrect) {
            // TODO 请输入正确的OID码！
            String msg = messageHelper.getAsFormat("smt.msg.0134");
            throw new BusinessException(msg);
        }
        // sid is the spare code used in every lookup below, and px is the suffix compared with the
        // position rule.
        String sid = smtEquipCommonService.getFeederCodePrefix(oid);
        String px = smtEquipCommonService.getFeederCodeSuffix(oid);


        DataRow p = DataRowImpl.create();
        // 有效MO
        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        // The work order row supplies phase_code for the mesp0090 check at the end.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 0x05);

        p.setString("org_code", orgCode);
        p.setString("spare_code", sid);
        // 验證SPARE STATE
        DataRow bsSpareRow = checkHelper.checkData("bs_spare", p, 0x00);
        // A missing spare row is reported with the spare code and org.
        if (null == bsSpareRow) {
            // TODO 共用料架{0}在组织{1}中不存在, 请检查
            String msg = messageHelper.getAsFormat("smt.msg.0278", sid, orgCode);
            throw new BusinessException(msg);
        }

        // 必须为料架类型
        // SMD种类不为料架类型
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("smd_code", bsSpareRow.getString("smd_code"));
        DataRow bsSpareMdRow = checkHelper.checkData("bs_spare_md", p, 0x05);
        int smdType = bsSpareMdRow.getInt("smd_type");
        // The spare model's smd_type must be 2, and the spare must have a bs_spare_md_feeder row
        // whose feed_type and fed_desc are used below.
        if (smdType != 2) {
            String smdTypeValueName = columnMapHelper.getColumnValueName("smd_type", smdType);
            // TODO 共用{0}的种类{1}属于{2}, 非可绑定料架, 不允许绑定, 请检查原因
            String msg = messageHelper.getAsFormat("smt.msg.0300", sid, bsSpareRow.getString("smd_code"),
                    smdTypeValueName);
            throw new BusinessException(msg);
        }

        // 要绑定物料必须为料架
        DataRow bsSpareMdFeederRow = checkHelper.checkData("bs_spare_md_feeder", p, 0x05);

        int feedType = bsSpareMdFeederRow.getInt("feed_type");

        // 共用料架状态必须为可用
        bsSpareRow.setObject("feeder_code", bsSpareRow.getObject("spare_code"));
        // spare_code is copied into feeder_code so the state check reports it under that column,
        // and spare_stat must be 0. bs_spare_row, passed on to save, keeps this extra column.
        checkHelper.checkStat(bsSpareRow, "feeder_code", "spare_stat", 0);
        
        // fed_bind_flg "000000" means no slot of the spare is bound, and it picks which usage
        // check runs.
        String fedBindFlg = bsSpareRow.getString("fed_bind_flg");

        // Usage warnings only matter before the user confirms them. A resend with
        // check_spare_confirm other than "n" skips this block.
        if (StringUtils.equals(checkSpareConfirm, "n")) {
            String warningMsgStr = null;
            // 没有绑定过设备, 启用EAM, 则调用eamCheckSpare_Online
            if (StringUtils.equals(fedBindFlg, "000000") && enableEam()) {
                // An unbound spare with EAM enabled goes through the EAM online check. Every other
                // spare gets the usage-count and day check.
                warningMsgStr = invokeEamCheckSpareForOnline(orgCode, sid);
            } else {
                // 调用bsCheckSpareTimesAndDays
                warningMsgStr = invokeBsCheckSpareTimesAndDays(orgCode, bsSpareRow, bsSpareMdRow);
            }

            if (StringUtils.isNotEmpty(warningMsgStr)) {
                // TODO 警告!{0}请是否继续作业？
                String confirmMsg = messageHelper.getAsFormat("smt.msg.0204", warningMsgStr);
                // The confirm key check_spare_confirm tells the client which flag to set when it
                // resends.
                throw new ClientConfirmException("check_spare_confirm", confirmMsg);
            }
        }

        // 验证是否可绑定
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("dev_code", devCode);
        // The device's model supplies fed_bind_type, the same setting validateLpn checked for the
        // chosen device.
        DataRow bsDevRow = checkHelper.checkData("bs_dev", p, 0x05);

        p.clear();
        p.setString("org_code", orgCode);
        p.setString("dmd_code", bsDevRow.getString("dmd_code"));
        DataRow bsDevMdSmtRow = checkHelper.checkData("bs_dev_md_smt", p, 0x05);

        // 共站方式, 必须是可绑定
        int fedBindType = bsDevMdSmtRow.getInt("fed_bind_type");
        // fed_bind_type 0 is refused here too, because this step can be called without the earlier
        // one.
        if (fedBindType == 0) {
            // TODO 机种{0}的共站方式为{1}, 不允许共站, 请检查原因
            String fedBindTypeValueName = columnMapHelper.getColumnValueName("fed_bind_type", fedBindType);
            String msg = messageHelper.getAsFormat("smt.msg.0270", bsDevMdSmtRow.getString("dmd_code"),
                    fedBindTypeValueName);
            throw new BusinessException(msg);
        }

        // 料站编码规则

        // 站位前缀
        p.clear();
        p.setObject("fed_bind_type", fedBindType);
        p.setObject("pos_code", posCode);
        p.setObject("bs_spare_md_feeder_row", bsSpareMdFeederRow);
        // The suffix the feeder code must carry is derived from the sharing mode, the position and
        // the spare's feeder settings.
        String feederSfxStr = smtEquipCommonService.getFeederSfxByPosCode(p);

        String posCodeSuffix = smtEquipCommonService.getPosCodeSuffix(posCode);
        String posCodePrefix = smtEquipCommonService.getPosCodePrefix(posCode);

        // All bindings of this spare within 180 days, whatever the work order or device.
        DataTable feederCodeBindTable = getFeederCodeBindTable(orgCode, moCode, devCode, sid);

        // 一站一料
        if (fedBindType == 1) {
            // Mode 1 (one station, one material): an empty expected suffix becomes "0", px must
            // match, and the spare must not be bound anywhere yet.
            if (StringUtils.isEmpty(feederSfxStr)) {
                feederSfxStr = "0";
            }

            if (!StringUtils.equals(px, feederSfxStr)) {
                // TODO 共用站位{0}的编码规则为{1}, 不符合规则, 请检查原因
                String msg = messageHelper.getAsFormat("smt.msg.0279", posCode, feederSfxStr);
                throw new BusinessException(msg);
            }

            // A flag other than "000000" with no binding record found is reported as a flag
            // inconsistency; otherwise the existing binding is named.
            if (!StringUtils.equals(fedBindFlg, "000000")) {

                // 绑定过其他料站, 并且料站没被清空,
                if (feederCodeBindTable.isEmpty()) {
                    // TODO 智能料站{0}的绑定标记{1}异常, 联络EAM!
                    String errMsg = messageHelper.getAsFormat("smt.msg.1365", sid, fedBindFlg);
                    throw new BusinessException(errMsg);
                }

                DataRow tmpRow = feederCodeBindTable.get(0);

                String tmpMoCode = tmpRow.getString("mn_code");
                String tmpDevCode = tmpRow.getString("dev_code");
                String tmpPosCode = tmpRow.getString("pos_code");

                // TODO 共用站位{0}已被工单{1}的机台{2}的站位{3}绑, 不允许绑定
                String msg = messageHelper.getAsFormat("smt.msg.0284", sid, tmpMoCode, tmpDevCode, tmpPosCode);
                throw new BusinessException(msg);
            }
        } else { // 一料多站
            // Other modes: a suffix mismatch is always refused. A single-feed spare on a mode-2
            // device at a position whose suffix is not "0" gets a more specific message.
            if (!StringUtils.equals(px, feederSfxStr)) {
                
                boolean isSingleFeed = feedType == 1;
                boolean fedBindTypeIsMultiple = fedBindType == 2;

                if (isSingleFeed && fedBindTypeIsMultiple && !StringUtils.equals(posCodeSuffix, "0")) {
                    String fedBindTypeValueName = columnMapHelper.getColumnValueName("fed_bind_type", fedBindType);
                    String feedTypeValueName = columnMapHelper.getColumnValueName("feed_type", feedType);
                    String errMsg = messageHelper.getAsFormat("smt.msg.1322", devCode, fedBindTypeValueName, sid,
                            feedTypeValueName
                    );
                    throw new BusinessException(errMsg);
                }

                String msg = messageHelper.getAsFormat("smt.msg.0279", posCode, feederSfxStr);
                throw new BusinessException(msg);
            }

            // 不可重复绑定
            DataTable posCodeBindTable = getPosCodeIsBindTable(orgCode, moCode, devCode, subCode, posCodePrefix);

            // The same position prefix of this work order, device and sub-code must not already be
            // bound to a different feeder.
            if (posCodeBindTable.isNotEmpty()) {

                // The LIKE prefix query can return positions whose prefix is longer. Re-deriving
                // the prefix keeps only exact prefix matches.
                Optional<DataRowImpl> findFirst = posCodeBindTable.stream().filter(x -> {
                    String tmpPosPre = smtEquipCommonService.getPosCodePrefix(x.getString("pos_code"));
                    return tmpPosPre.equals(posCodePrefix) && !StringUtils.equals(x.getString("feeder_code"), sid);
                }).findFirst();

                if (findFirst.isPresent()) {
                    String tmpFeederCode = findFirst.get().getString("feeder_code");
                    // TODO 共用站位{0}已绑定{1}料站, 不允许重复绑定, 请检查原因
                    String msg = messageHelper.getAsFormat("smt.msg.0282", posCode, tmpFeederCode);
                    throw new BusinessException(msg);
                }
            }

            // 判断当前编辑设备编码与已经有的设备码是否一致
            if (feederCodeBindTable.isNotEmpty()) {
                // Existing bindings of this spare must all be on the same device, with positions
                // starting with the current prefix. The first one that is not is reported.
                Predicate<DataRow> tmpPredicate = x -> !x.getString("pos_code").startsWith(posCodePrefix)
                        || !x.getString("dev_code").equals(devCode);
                Optional<DataRowImpl> findFirstOptional = feederCodeBindTable.stream().filter(tmpPredicate).findFirst();

                if (findFirstOptional.isPresent()) {
                    DataRow tmpRow = findFirstOptional.get();
                    String msg = messageHelper.getAsFormat("smt.msg.0283", sid, tmpRow.getString("pos_code"));
                    throw new BusinessException(msg);
                }

            }

            //过滤到绑定的料站有没有绑定其他工单的物料
            // 当前输入已被LPN_MP_STAT IN (1,2,6)且非本MO的机台绑定建议检查异常原因，且此机台的工单组需与输入工单组一致
            DataTable feederBindOtherMoTable = getFeederCodeBindWithOtherMoTable(orgCode,moCode,sid,validateLpnMpStat);
            // Bindings of this spare by other work orders are rejected when they are on another
            // line or device, or on the very same line, device and position.
            if(feederBindOtherMoTable.isNotEmpty()) {
                feederBindOtherMoTable.forEach(x-> {
                    String tmpMoCode = x.getString("mn_code");
                    String tmpPlCode = x.getString("pl_code");
                    String tmpDevCode = x.getString("dev_code");
                    String tmpSubCode = x.getString("sub_code");
                    String tmpPosCode = x.getString("pos_code");
                    // The exception is thrown inside forEach, so the first offending row stops the
                    // whole check.
                    if (!StringUtils.equals(tmpPlCode,plCode)|| 
                        !StringUtils.equals(tmpDevCode,devCode) || 
                        StringUtils.equals(tmpPlCode+tmpDevCode+tmpPosCode,plCode+devCode+posCode)) {
                        
                        // TODO 共用站位{0}已被工单{1}的机台{2}的站位{3}绑, 不允许绑定
                        String msg = messageHelper.getAsFormat("smt.msg.0284", sid, tmpMoCode, tmpDevCode, tmpPosCode);
                        throw new BusinessException(msg);
                    }else {
                        //位于同一产线的同一机台的不同站位
                        String tmpPosCodePrefix = smtEquipCommonService.getPosCodePrefix(tmpPosCode);
                        // On the same line and device but at another position, the bind is refused
                        // if the other work order has a main placement with the same prefix other
                        // than its own position.
                        Boolean isHasDataWithSamePosCodePrex =  isHasBsMoMtrllocWithSamePosCodePrex(orgCode,tmpMoCode,tmpDevCode,tmpSubCode,tmpPosCodePrefix,tmpPosCode);
                        if (isHasDataWithSamePosCodePrex) {
                            String msg = messageHelper.getAsFormat("smt.msg.0284", sid, tmpMoCode, tmpDevCode, tmpPosCode);
                            throw new BusinessException(msg);
                        }
                    }
                });
            }
        }

        // mesp0090 falls back to 0 when unset, and only 1 enables the fed_desc comparison.
        int mesp0090Val = getMesp0090(orgCode, bsMoRow.getString("phase_code"));
        if (mesp0090Val == 1) {
            // 比較站別料號之需求規格與spare所設置之备注栏(feed_desc)
            // 须与站别料號设置之栏位進行比较,如有不符除卻DAI解外,另提示
            DataRow currentPosCodeMtrllocRow = getBsMoMtrllocWithSamePosCode(orgCode,plCode, moCode, devCode, subCode, posCode, mainCode);

            // The main code is passed as the material code, so only the main material's placement
            // row matches. Both fed_desc values must be present for the comparison to run.
            boolean needToValidateFedDesc = null != currentPosCodeMtrllocRow && currentPosCodeMtrllocRow.existsAndNotEmpty("fed_desc")
                    && bsSpareMdFeederRow.existsAndNotEmpty("fed_desc");
            
            if(needToValidateFedDesc) {
                String posCodeFedDesc =currentPosCodeMtrllocRow.getString("fed_desc");
                String fedDesc= bsSpareMdFeederRow.getString("fed_desc") ;
                
                // Different fed_desc texts stop the bind, and the message names both values and
                // the spare.
                if (!StringUtils.equals(posCodeFedDesc, fedDesc)) {
                    String spareCode = bsSpareRow.getString("spare_code");
                    // TODO 机台{0}的站位{1}要求备注为{2}, 但料站{3}备注为{4}, 不符合, 请使用DAI功能进行更新
                    String errMsg = messageHelper.getAsFormat("smt.msg.1378", devCode, posCode, posCodeFedDesc, spareCode,
                            fedDesc
                    );
                    throw new BusinessException(errMsg);
                }
            }
        }


        // feeder_code carries the spare code, not the full scanned code, and is the key save
        // reads.
        params.setString("oid", oid);
        params.setString("feeder_code", sid);
        params.setObject("bs_spare_row", new Params(bsSpareRow));
    }

    /**
     * Runs in a master transaction, after validateLpn and validateFeeder have filled params. It
     * handles moisture-sensitive handling, the optional whole-label borrow, marking the mounting
     * record bound, updating the spare's binding flag and location, logging and clearing the
     * label's ext_lpn relation. It then fails if the work order's status or transfer lock changed
     * during the call.
     */
    @MasterTransactional
    public void save(DataRow params) {

        // feeder_code, ot_flag, bs_mn_lpn_row, lpn and lpn_id are the keys written by the two
        // validation steps.
        checkHelper.checkParams(params, new String[] { "org_code", "pl_code",  "lpn", "lpn_id", "feeder_code",
                 "ot_flag", "bs_mn_lpn_row", "table_name_diy_pos_code_table" }, 0x05);

        String orgCode = params.getString("org_code");
        String plCode = params.getString("pl_code");
        
        // The to-bind table is also required, since its first row gives the work order used for
        // the final state check.
        DataTable tableNameToBeBindDataTable = params.getObject("table_name_to_be_bind_data_table", DataTable.class);
        DataRow detailsRow = tableNameToBeBindDataTable.get(0);
        String moCode = detailsRow.getString("mo_code");
        
        String lpn = params.getString("lpn");
        String lpnId = params.getString("lpn_id");
        String feederCode = params.getString("feeder_code");

        String otFlag = params.getString("ot_flag");

        // The mounting record snapshot taken during validateLpn, replaced below if a borrow runs.
        DataRow bsMnLpnRow = params.getObject("bs_mn_lpn_row", DataRow.class);
        
        DataTable selectedPosCodeTable = params.getObject("table_name_diy_pos_code_table", DataTable.class);
        DataRow diyPosCodeRow = selectedPosCodeTable.get(0);
        String devCode = diyPosCodeRow.getString("dev_code");
        diyPosCodeRow.getString("sub_code");
        String posCode = diyPosCodeRow.getString("pos_code");

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn_id", lpnId);
        // Stock is read by lpn_id so the current ext_lpn value can be captured before it is
        // cleared.
        DataRow bsLpnStockRow=checkHelper.checkData("bs_lpn_stock",p, 0x05);
        String extLpn = bsLpnStockRow.getString("ext_lpn");

        // ext_lpn 要清空
        if (StringUtils.isNotEmpty(extLpn)) {
            // ext_lpn is cleared first. The captured value is used at the end to remove the
            // packing relation.
            clearBsLpnStockExtLpn(bsLpnStockRow);
        }
        
        
        String mtrlCode = bsLpnStockRow.getString("mtrl_code");
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mtrl_code", mtrlCode);
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", p, 0x05);
        
        //先查询出有关数据
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        // Snapshot of the work order before any writes, compared with a fresh read at the end.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 0x05);
        
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("dev_code", devCode);
        DataRow bsDevRow = checkHelper.checkData("bs_dev", p, 0x05);
        
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("dmd_code", bsDevRow.getString("dmd_code"));
        DataRow bsDevMdSmtRow = checkHelper.checkData("bs_dev_md_smt", p, 0x05);
        
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("spare_code", feederCode);
        p.setObject("feeder_code", feederCode);
        DataRow bsSpareRow = checkHelper.checkData("bs_spare" , p, 0x05);
        
        // Moisture handling applies only to materials with is_msd "y", and the label's msd_stat
        // picks the action.
        String isMsd = bsMtrlRow.getString("is_msd");// 是否湿敏料
        int msdStat = bsLpnStockRow.getInt("msd_stat");// 湿度状态

        // 是否湿敏料
        if (StringUtils.equals(isMsd, "y")) {

            // 解包
            if (msdStat == 3) {
                // msd_stat 3 runs the unpack check and save. msd_stat 4 runs the bake-out check
                // and save.
                invokeDisposeSaveUnPackLpn(orgCode, lpn, lpnId);
            }
            // 出烘烤
            if (msdStat == 4) {
                invokeDisposeLpnThcOut(orgCode, lpn, lpnId);
            }
        }

        // ot差异
        if (StringUtils.equals(otFlag, "y")) {
            // The whole label is borrowed into the chosen position's work order. The record is
            // then re-read so the update below keys on the label's latest mounting record, not on
            // the validateLpn snapshot.
            invokeSmtWholeBorrow(orgCode, diyPosCodeRow.getString("mo_code"), bsMnLpnRow, diyPosCodeRow);
            // 重新读取
            bsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
        }

        // 更新条码上盘时信息
        DataRow updateBsMnLpnParams = updateBsMnLpn(feederCode, bsMnLpnRow);
        // These keys are added after updateBsMnLpn has already written, so they only feed the log
        // entry.
        updateBsMnLpnParams.setString("lpn",lpn);
        updateBsMnLpnParams.setString("lpn_id",lpnId);
        updateBsMnLpnParams.setString("mtrl_code", bsMnLpnRow.getString("mtrl_code"));
        
        //eamSaveSpareForOnline,updateBsSpare
        DataRow updateBsSpareParams = null;
        // The spare's flag before this bind decides between the EAM path and the direct update.
        String fedBindFlg = bsSpareRow.getString("fed_bind_flg");
        int fedBindType =bsDevMdSmtRow.getInt("fed_bind_type");
        
        // 调用eamSaveSpareForOnline
        if (enableEam() && StringUtils.equals(fedBindFlg, "000000")) {
            // EAM enabled and spare unbound: EAM saves the spare first. The spare is then re-read
            // so the flag update keys on its latest values.
            invokeEamSaveSpareForOnline(orgCode, bsMnLpnRow, bsSpareRow);

            // 重新读取
            p.clear();
            p.setString("org_code", orgCode);
            p.setString("spare_code", feederCode);
            bsSpareRow = checkHelper.checkData("bs_spare", p, 0x05);
            // 更新料站的位置
            updateBsSpareParams = updateBsSpareWithEnableEam(posCode, fedBindType, bsSpareRow);
        }

        // This is the complement of the condition above. With enableEam() returning the same value
        // both times, exactly one branch sets updateBsSpareParams.
        if (!enableEam() || !StringUtils.equals(fedBindFlg, "000000")) {
            updateBsSpareParams = updateBsSpareWithDisableEam(plCode, devCode, posCode, fedBindType, bsSpareRow);
        }
        
        // One log event records both the mounting update and the spare update.
        insertBsLog(bsMnLpnRow, updateBsMnLpnParams, updateBsSpareParams);

        if (StringUtils.isNotEmpty(extLpn)) {
            // Uses the ext_lpn value captured before clearing, so it runs only for labels that had
            // one.
            updateBsLpnTreeData(orgCode, moCode, extLpn);
        }

        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        // A change in mo_stat or is_tf_lock between the snapshot and now raises smt.msg.0286.
        DataRow bsMoAfterRow = checkHelper.checkData("bs_mo", p, 0x05);

        int moStat = bsMoRow.getInt("mo_stat");
        String isTfLock = bsMoRow.getString("is_tf_lock");

        int moStatAfter = bsMoAfterRow.getInt("mo_stat");
        String isTfLockAfter = bsMoAfterRow.getString("is_tf_lock");

        if ((moStat != moStatAfter) || !StringUtils.equals(isTfLock, isTfLockAfter)) {
            // TODO 工单{0}状态改变, 不能继续操作, 请重新登录操作
            String msg = messageHelper.getAsFormat("smt.msg.0286", moCode);
            throw new BusinessException(msg);
        }
        // The save hook runs last, only after every write and the state check have passed.
        this.checkHelper.checkCustomInterfaceCall(()->{
            smtServiceIntercept.smtSaveForGrpFeederBindApi(params);
        });
    }

    /**
     * Removes the packing relation for the cleared ext_lpn under this work order via the common
     * label service.
     */
    private void updateBsLpnTreeData(String orgCode, String moCode, String extLpn) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("ext_lpn", extLpn);

        bsLpnCommonService.deletePackRelationForBack(p);
    }

    /**
     * Unpacks a moisture-sensitive label by running the service's check and then its save with the
     * same parameters.
     */
    private void invokeDisposeSaveUnPackLpn(String orgCode, String lpn, String lpnId) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn_qrcode", lpn);
        p.setString("lpn_id", lpnId);
        // 检查是否可以解包
        wmsMsdManageService.disposeCheckUnpackLpn(p);
        // 保存解包
        wmsMsdManageService.disposeSaveUnpackLpn(p);

    }

    /**
     * Takes a moisture-sensitive label out of baking, check first and save second, like the unpack
     * helper.
     */
    private void invokeDisposeLpnThcOut(String orgCode, String lpn, String lpnId) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn_qrcode", lpn);
        p.setString("lpn_id", lpnId);
        wmsMsdManageService.disposeCheckThcOutLpn(p);
        wmsMsdManageService.disposeSaveLpnThcOut(p);
    }

    /**
     * Sets ext_lpn to null, and the old_ values identify the stock row the same way as in the
     * other update helpers here.
     */
    private void clearBsLpnStockExtLpn(DataRow bsLpnStockRow) {
        DataRow p = DataRowImpl.create();
        p.setNull("ext_lpn");
        p.setObject("old_lpn_id", bsLpnStockRow.getObject("lpn_id"));
        p.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
        masterDaoHelper.updateTable("bs_lpn_stock", p);
    }

    /**
     * Marks the mounting record bound to the feeder by the current user at server time. Keys
     * without old_ hold new values, while old_ keys hold the key and the previous values. The same
     * row is returned for the log.
     */
    private DataRow updateBsMnLpn(String feederCode, DataRow bsMnLpnRow) {
        DataRow p = DataRowImpl.create();
        p.setObject("is_bind", "y");
        p.setObject("bind_by", requestHelper.getUser().getUserCode());
        p.setObject("bind_date", masterDaoHelper.getServerDateTime());
        p.setObject("feeder_code", feederCode);

        // 上盘表Key条件
        p.setObject("old_mn_inc", bsMnLpnRow.getObject("mn_inc"));

        // Previous values of every changed column are passed, so the update works against the
        // state that was read.
        p.setObject("old_org_code", bsMnLpnRow.getObject("org_code"));
        p.setObject("old_is_bind", bsMnLpnRow.getObject("is_bind"));
        p.setObject("old_bind_by", bsMnLpnRow.getObject("bind_by"));
        p.setObject("old_bind_date", bsMnLpnRow.getObject("bind_date"));
        p.setObject("old_feeder_code", bsMnLpnRow.getObject("feeder_code"));

        masterDaoHelper.updateTable("bs_mn_lpn", p);

        return p;
    }

    /**
     * Registers the spare in EAM as online. The line, device and work place come from the mounting
     * record, which save re-reads after a borrow.
     */
    private void invokeEamSaveSpareForOnline(String orgCode, DataRow bsMnLpnRow, DataRow bsSpareRow) {
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setString("aspare_code", bsSpareRow.getString("spare_code"));
        p.setObject("dsspare", bsSpareRow);
        p.setObject("apl_code", bsMnLpnRow.getObject("pl_code"));
        p.setObject("adev_code", bsMnLpnRow.getObject("dev_code"));
        p.setObject("awp_code", bsMnLpnRow.getObject("wp_code"));

        eamSpareCommonService.eamSaveSpareForOnline(p);
    }

    /**
     * With EAM enabled only fed_bind_flg is updated. Location, line and device are left to the EAM
     * save that ran before.
     */
    private DataRow updateBsSpareWithEnableEam(String posCode, int fedBindType, DataRow bsSpareRow) {

        // 构造fed_bind_flg
        String newFedBindFlg = getNewFedBindFlg(fedBindType, posCode, bsSpareRow);

        DataRow p = DataRowImpl.create();
        // 共用料架的机台, 站位
        p.setObject("fed_bind_flg", newFedBindFlg);

        // 共用料架Key条件
        p.setObject("old_org_code", bsSpareRow.getObject("org_code"));
        p.setObject("old_spare_code", bsSpareRow.getObject("spare_code"));

        p.setObject("old_fed_bind_flg", bsSpareRow.getObject("fed_bind_flg"));
        masterDaoHelper.updateTable("bs_spare", p);

        return p;
    }

    /**
     * Without EAM, or for an already bound spare, the update also sets loc_stat 2 and the line and
     * device, together with the new flag.
     */
    private DataRow updateBsSpareWithDisableEam(String plCode,String devCode, String posCode, int fedBindType, DataRow bsSpareRow) {
        // 构造fed_bind_flg
        String newFedBindFlg = getNewFedBindFlg(fedBindType, posCode, bsSpareRow);
        
        DataRow p = DataRowImpl.create();
        // 共用料架的机台, 站位
        p.setObject("loc_stat", 2); // 在用
        p.setObject("pl_code", plCode);
        p.setObject("dev_code", devCode); 
        p.setObject("fed_bind_flg", newFedBindFlg);

        // 共用料架Key条件
        p.setObject("old_org_code", bsSpareRow.getObject("org_code"));
        p.setObject("old_spare_code", bsSpareRow.getObject("spare_code"));

        p.setObject("old_loc_stat", bsSpareRow.getObject("loc_stat"));
        p.setObject("old_pl_code", bsSpareRow.getObject("pl_code"));
        p.setObject("old_dev_code", bsSpareRow.getObject("dev_code"));
        
        p.setObject("old_fed_bind_flg", bsSpareRow.getObject("fed_bind_flg"));
        masterDaoHelper.updateTable("bs_spare", p);

        return p;
    }

    /**
     * Writes event EVT_MES00001 with the label, material and quantity. The bs_mn_lpn and bs_spare
     * sections receive the parameter rows used by the two updates.
     */
    private void insertBsLog(DataRow bsMnLpnRow, DataRow updateBsMnLpnParams, DataRow updateBsSpareParams) {
        BsLogDto bsLogDto = new BsLogDto();
        DataRow body = bsLogDto.getBody();
        // getObjectOrOld reads the new value or falls back to the old_ value. org_code exists only
        // as old_org_code in the update row.
        body.setObject("org_code", DataRowUtils.getObjectOrOld(updateBsMnLpnParams, "org_code"));

        // 单套条码上料登入 MES
        body.setObject("evt_code", "EVT_MES00001");
        body.setObject("evt_date", masterDaoHelper.getServerDateTime());
        body.setObject("evt_by", requestHelper.getUser().getUserCode());
        body.setObject("lpn_id", DataRowUtils.getObjectOrOld(updateBsMnLpnParams, "lpn_id"));
        body.setObject("lpn", DataRowUtils.getObjectOrOld(updateBsMnLpnParams, "lpn"));
        body.setObject("mtrl_code", DataRowUtils.getObjectOrOld(updateBsMnLpnParams, "mtrl_code"));
        // Binding does not change the quantity, so the before and after quantities are both the
        // record's remain_qty.
        body.setObject("lpn_qty", bsMnLpnRow.getObject("remain_qty"));
        body.setObject("lpn_qty_bf", bsMnLpnRow.getObject("remain_qty"));

        // 更新上盘数据
        bsLogDto.add("bs_mn_lpn").addAll(updateBsMnLpnParams);
        // 更新料站
        bsLogDto.add("bs_spare").addAll(updateBsSpareParams);

        bsService.insertBsLog(bsLogDto);

    }

    /**
     * Builds the spare's new slot flag by marking one character '1'. Mode 1 marks slot 0. Mode 2
     * marks the slot given by the position suffix minus one. A mode-2 suffix that is not numeric
     * makes new BigDecimal throw NumberFormatException.
     */
    private String getNewFedBindFlg(int fedBindType, String posCode, DataRow bsSpareRow) {
        // fed_bind_flg是长度为6的字符串, 每一位代表共站位置
        // 例, 110000代表0,1站位已绑定, 2~5站位未绑定
        String spareCode = bsSpareRow.getString("spare_code");

        String fedBindFlg = bsSpareRow.getString("fed_bind_flg");
        // An empty flag is treated as all six slots unbound.
        if (StringUtils.isEmpty(fedBindFlg)) {
            // TODO 可能是数据初始化导致, 默认状态000000
            fedBindFlg = "000000";
        }

        char[] chars = fedBindFlg.toCharArray();
        // 一站一料
        if (fedBindType == 1) {
            chars[0] = '1';
        }

        // 一料多站
        if (fedBindType == 2) {
            String posCodeSuffix = smtEquipCommonService.getPosCodeSuffix(posCode);
            // Suffix "03" parses to 3 just like "3", because the suffix is read as a number.
            int index = (new BigDecimal(posCodeSuffix)).intValue();

            // Only indexes above the flag length are rejected. For a 6-character flag, suffix 6
            // passes and suffix 7 fails.
            if (index > chars.length) {
                // TODO 站位{0}的站位后缀{1}, 超出共用料架{2}的编码规则{3}, 共享失败
                String msg = messageHelper.getAsFormat("smt.msg.0285", posCode, posCodeSuffix, spareCode, chars.length);
                throw new BusinessException(msg);
            }

            // The index is reduced by one and floored at zero. Suffix 3 gives slot 2, turning
            // "000000" into "001000". Suffixes 0 and 1 both land on slot 0, and suffix 6 on slot
            // 5.
            index = --index < 0 ? 0 : index;
            chars[index] = '1';
        }

        return new String(chars);
    }

    /**
     * EAM enablement comes from the grant helper, and save calls this twice.
     */
    private boolean enableEam() {
        boolean r = grantHelper.enableEam();
        return r;
    }
    
    /**
     * Returns "y" when the chosen main code, device, sub-code and position differ from the label's
     * mounting record, otherwise "n". The four values are compared as one concatenated string.
     */
    private String compareSelectedPosCodeDifferent(DataRow selectedPosCodeRow,DataRow lpnLastBsMnLpnRow) {
        String selectedMainCode = selectedPosCodeRow.getString("main_code");
        String selectedDevCode = selectedPosCodeRow.getString("dev_code");
        String selectedSubCode = selectedPosCodeRow.getString("sub_code");
        String selectedPosCode = selectedPosCodeRow.getString("pos_code");
        String tmp1 = selectedMainCode + selectedDevCode + selectedSubCode + selectedPosCode;
        
        String mainCode = lpnLastBsMnLpnRow.getString("main_code");
        String devCode = lpnLastBsMnLpnRow.getString("dev_code");
        String subCode = lpnLastBsMnLpnRow.getString("sub_code");
        String posCode = lpnLastBsMnLpnRow.getString("pos_code");
        String tmp2 = mainCode + devCode + subCode + posCode;
        
        return !StringUtils.equals(tmp1, tmp2) ? "y" : "n";
        
    }
    
    /**
     * Lists main placements of the group's active work orders that need binding, on non-virtual
     * devices, for pos_type 1 or 3 and materials with mtrl_spcl 1. Each row gets a position prefix
     * (new_pos_code), the smallest pos_seq of its prefix (min_pos_seq) and the rank of that value
     * within its device and sub-code (new_pos_seq).
     */
    private DataTable getDetailsTableWithAllPosCode (String orgCode,String moGrp,String devCode,String subCode){
         
        DataRow p = DataRowImpl.create();
        
        StringBuilder sql = new StringBuilder (
                " select a.pl_code,a.mo_code,a.dev_code,a.main_code,e.mtrl_name,e.mtrl_desc, \n"
                + " a.sub_code,a.pos_code,a.dosage,a.fed_desc,f.pos_seq,g.init_pbdate,j.pbdate,h.dev_seq \n"
                + " from bs_mo_mtrlloc a \n"
                + " inner join bs_dev b on a.org_code =b.org_code and a.dev_code =b.dev_code \n"
                + " inner join bs_mo g on a.org_code =g.org_code and a.mo_code =g.mo_code \n"
                + " inner join bs_mo_sched j on a.org_code =j.org_code and a.mo_code =j.mo_code \n"
                + " inner join bs_dev_md c on b.org_code =c.org_code and b.dmd_code =c.dmd_code \n"
                + " inner join bs_dev_md_smt d on b.org_code =d.org_code and b.dmd_code =d.dmd_code \n"
                + " inner join bs_mtrl e on a.org_code =e.org_code and a.mtrl_code =e.mtrl_code \n"
                + " left join bs_dev_md_pos f on a.org_code =f.org_code and b.dmd_code =f.dmd_code \n"
                + " and a.sub_code =f.sub_code and a.pos_code =f.pos_code \n"
                + " left join bs_pl_dev h on a.org_code=h.org_code and a.pl_code=h.pl_code and a.dev_code=h.dev_code \n"
                + " where 1=1 \n"
                + " and a.is_main ='y' \n"
                + " and a.pos_type in (1,3) \n"
                + " and e.mtrl_spcl =1 \n"
                + " and c.is_vm_dev ='n' \n"
                + " and d.is_need_bind ='y' \n"
                + " and a.org_code =:org_code \n"
                + " and g.mo_grp=:mo_grp and g.mo_stat<>4 and g.is_cancel='n' and g.is_over='n' and g.mo_grp_type=2 \n");

        // Blank values and the "-" placeholder from getDetailsTable both leave the device and
        // sub-code unfiltered.
        if(StringUtils.isNotEmpty(devCode) && !StringUtils.equals(devCode, "-")){
            sql.append(" and a.dev_code =:dev_code \n");
            p.setString("dev_code", devCode);
        }
        
        if(StringUtils.isNotEmpty(subCode) && !StringUtils.equals(subCode, "-")){
            sql.append(" and a.sub_code =:sub_code ");
            p.setString("sub_code", subCode);
        }
        
        // Rows come out ordered by work order, device, sub-code and pos_seq, and the later
        // grouping keeps that order inside each group.
        sql.append(" order by a.mo_code,a.dev_code ,a.sub_code,f.pos_seq asc ");

        p.setString("org_code",orgCode);
        p.setString("mo_grp",moGrp);
        
        DataTable tmpTable = masterDaoHelper.select(sql.toString(), p);
        
        if(tmpTable.isNotEmpty()) {
            
           // The prefix is derived for every row and is the grouping key used below.
           tmpTable.forEach(x -> {
                String posCode = x.getString("pos_code");
                String newPosCode = smtEquipCommonService.getPosCodePrefix(posCode);
                x.setString("new_pos_code", newPosCode);
            });
            
            //在一台机台,一个模组下,站位前缀中确定站位号最小值
            Map<String,List<DataRow>> sameNewPosCodeGroupMap = tmpTable.stream().collect(Collectors.groupingBy(x-> x.getString("dev_code")+x.getString("sub_code")+x.getString("new_pos_code")));

            // Positions sharing device, sub-code and prefix all receive the smallest pos_seq of
            // that group as min_pos_seq.
            for (Map.Entry<String,List<DataRow>> entry : sameNewPosCodeGroupMap.entrySet()) {
                List<DataRow> curerntGroupRowList = entry.getValue();
                int minPosSeq = curerntGroupRowList.stream().min((x, y) ->{
                    int thisPosSeq = x.getInt("pos_seq");
                    int thatPosSeq = y.getInt("pos_seq");
                    return thisPosSeq <= thatPosSeq ? -1 : 1;
                }).get().getInt("pos_seq");
                
                //将同一台机台,一个模组下,站位前缀中站位号最小值赋值
                curerntGroupRowList.forEach(x -> x.setInt("min_pos_seq", minPosSeq));
            }
            
            // 在一台机台,一个模组中确定站位号最小值的顺序
            Map<String,List<DataRow>> sameSubCodeGroupMap = tmpTable.stream().collect(Collectors.groupingBy(x-> x.getString("dev_code")+x.getString("sub_code")));
            
            // Within each device and sub-code, the distinct min_pos_seq values are ranked from 1
            // upward, and the rank is stored as new_pos_seq.
            for (Map.Entry<String, List<DataRow>> entry : sameSubCodeGroupMap.entrySet()) {
                
                //特定站位前缀中站位号最小值获取
                List<DataRow> curerntGroupRowList = entry.getValue();
                
                //站位号最小值的顺序
                Map<BigDecimal,List<DataRow>> minPosSeqGroup = curerntGroupRowList.stream().collect(Collectors.groupingBy(x-> x.getNumeric("min_pos_seq")));

                Set<BigDecimal> tmpSet = minPosSeqGroup.keySet();
                
                //从小到大排序, 从1开始
                LinkedList<BigDecimal> collect = tmpSet.stream().sorted((x,y) ->   NumberUtils.lessEqual(x, y) ? -1 : 1).collect(Collectors.toCollection(LinkedList::new));
                //赋值顺序
                BigDecimal index = BigDecimal.ONE;
                // For min_pos_seq values 5, 5, 9 and 12 the sorted keys are 5, 9 and 12. The rows
                // get new_pos_seq 1, 1, 2 and 3.
                for (BigDecimal b : collect) {
                    for (DataRow row2 : minPosSeqGroup.get(b)) {
                        row2.setNumeric("new_pos_seq", index);
                    }
                    index = NumberUtils.add(index, BigDecimal.ONE);
                }
                
            }
            
        }
        
        return tmpTable;
    }
    
    /**
     * Summarises the group's mounting records within 180 days by work order, main code, device,
     * sub-code and position. rid_cn, lpn_init_mpqty and mn_out_date cover only lpn_mp_stat 1
     * records, while is_bind is the maximum over statuses 1 and 2.
     */
    private DataTable getDetailsTableWithSl(String orgCode,String moGrp){
        // max(is_bind) yields "y" when any record at the position is bound, since "y" sorts after
        // "n".
        String sql = "select b.mo_code,main_code,dev_code,sub_code,pos_code, \n"
                + " sum(case when lpn_mp_stat=1 then 1 else 0 end) rid_cn, \n"
                + " sum(case when lpn_mp_stat=1 then lpn_init_qty else 0 end) lpn_init_mpqty, \n"
                + " min(case when lpn_mp_stat=1 then mn_out_date else null end) mn_out_date, \n"
                + " max(is_bind) is_bind \n"
                + " from bs_mn_lpn a\n"
                + " inner join bs_mo b on a.org_code = b.org_code and a.mn_code = b.mo_code \n"
                + " where 1=1 \n"
                + " and pos_type in (1,3) \n"
                + " and mtrl_spcl=1 \n"
                + " and lpn_mp_stat in (1,2) \n"
                + " and a.org_code=:org_code \n"
                + " and b.mo_grp=:mo_grp \n"
                + " and a.mn_out_date>=:mn_out_date \n"
                + " group by b.mo_code,main_code,dev_code,sub_code,pos_code ";
        
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_grp", moGrp);
        // Only a lower date bound is set here, unlike the queries that also cap one day ahead.
        p.setDate("mn_out_date",CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        return masterDaoHelper.select(sql, p);
    }

    /**
     * Returns the group's placement rows with pos_type 1 or 3 on devices whose model needs
     * binding, together with the model's fed_bind_type. In this class it is called with null
     * device and sub-code, so no extra filter is added.
     */
    private DataTable getNeedToBindInBsMtrlloc(String orgCode,String moGrp,String devCode,String subCode) {
        
       DataRow p = DataRowImpl.create();
       StringBuilder sb = new StringBuilder();
       // The device joins are LEFT JOINs, but the WHERE clause requires c.is_need_bind 'y', so
       // rows without a matching model are dropped.
       sb.append(" select a.* ,c.fed_bind_type  \n"
               + " from bs_mo_mtrlloc a \n"
               + " inner join bs_mo e on a.org_code =e.org_code and a.mo_code =e.mo_code \n"
               + " left join bs_dev b on a.org_code =b.org_code and a.dev_code =b.dev_code \n"
               + " left join bs_dev_md_smt c on a.org_code =c.org_code and b.dmd_code =c.dmd_code \n"
               + " where 1=1 \n"
               + " and c.is_need_bind ='y' and a.pos_type in (1,3) \n"
               + " and a.org_code =:org_code and e.mo_grp =:mo_grp and e.mo_stat<>4 and e.is_cancel='n' and e.is_over='n' and e.mo_grp_type=2 \n");
       
       if (StringUtils.isNotEmpty(devCode)) {
           sb.append(" and a.dev_code=:dev_code \n");
           p.setString("dev_code", devCode);
       }
       
       if (StringUtils.isNotEmpty(subCode)) {
           sb.append(" and a.sub_code=:sub_code \n");
           p.setString("sub_code", subCode);
       }
       
       p.setString("org_code", orgCode);
       p.setString("mo_grp", moGrp);
       return masterDaoHelper.select(sb.toString(), p);
    }
    
    /**
     * Counts positions for one device and sub-code. Under fed_bind_type 2 the prefix is used, so
     * two positions sharing a prefix count as one; otherwise every full position counts
     * separately. Returning a set removes duplicates.
     */
    private Set<String> summaryEachSubCodePosCodeNum(List<DataRowImpl> devSubCodeRowList) {
        
        devSubCodeRowList.get(0).getString("fed_bind_type");
        Set<String> posCodeSet = devSubCodeRowList.stream().map(x -> {
            if (x.getInt("fed_bind_type") == 2) {
                return smtEquipCommonService.getPosCodePrefix(x.getString("pos_code"));
            } else {
                return x.getString("pos_code");
            }
        }).collect(Collectors.toSet());

        return posCodeSet;
    }
    
    
    /**
     * Distinct bound combinations of work place, main code, device, sub-code, position and feeder
     * for the group's active work orders, limited to mn_src_type 2. There is no date window here.
     */
    private DataTable getHasBindInBsMnLpn(String orgCode,String moGrp,String devCode,String subCode) {
        DataRow p = DataRowImpl.create();
        StringBuilder sb = new StringBuilder();
        sb.append(" select a.wp_code,a.main_code,a.dev_code ,a.sub_code ,a.pos_code ,feeder_code \n"
                + " from bs_mn_lpn a \n"
                + " inner join bs_mo b on a.org_code =b.org_code and a.mn_code =b.mo_code \n"
                + " where a.is_bind ='y' and a.mn_src_type =2 \n"
                + " and a.org_code =:org_code \n"
                + " and b.mo_grp =:mo_grp and b.mo_stat<>4 and b.is_cancel='n' and b.is_over='n' and b.mo_grp_type=2 \n");
        
        if (StringUtils.isNotEmpty(devCode)) {
            sb.append(" and a.dev_code=:dev_code \n");
            p.setString("dev_code", devCode);
        }
        
        if (StringUtils.isNotEmpty(subCode)) {
            sb.append(" and a.sub_code=:sub_code \n");
            p.setString("sub_code", subCode);
        }
        
        sb.append(" group by a.wp_code,a.main_code, a.dev_code ,a.sub_code ,a.pos_code ,feeder_code ");
        
        p.setString("org_code",orgCode);
        p.setString("mo_grp",moGrp);
        return masterDaoHelper.select(sb.toString(), p);
    }

    
    /**
     * Sums tn_qty and tn_qty_s of the work order's material. An aggregate without GROUP BY returns
     * one row even when nothing matches, with null sums, which validateLpn treats as missing.
     */
    private DataRow sumQtyInBsMnMtrl(String orgCode, String moCode, String mtrlCode) {
        String sql = "select sum(tn_qty) tn_qty,sum(tn_qty_s) tn_qty_s  \n"
                + " from bs_mn_mtrl \n"
                + " where org_code=:org_code \n"
                + " and mn_code=:mo_code \n"
                + " and mtrl_code=:mtrl_code ";

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        p.setString("mtrl_code", mtrlCode);
        return masterDaoHelper.selectOne(sql, p);
    }
    

    /**
     * Lists every placement of the material in the group's active work orders. Each row is joined
     * with a summary of its mounting records within the window: bound flag, bound label and record
     * count. Placements with no records get null values from the LEFT JOIN.
     */
    private DataTable getAllPosCodeToSelected(String orgCode,String moGrp,String mtrlCode) {
        
        // max(case ... lpn) picks one bound label per position for the "already bound" message.
        String sql = "with tmp_mn as ("
                + " select mn_code,main_code, dev_code, sub_code, pos_code, max(is_bind) is_bind,  max(case when is_bind ='y' then lpn else null end) bind_lpn, count(1) lpn_cn \n"
                + " from bs_mn_lpn \n"
                + " inner join bs_mo g on bs_mn_lpn.org_code =g.org_code and bs_mn_lpn.mn_code =g.mo_code \n"
                + " where bs_mn_lpn.org_code =:org_code \n"
                + "  and mn_out_date between :mn_out_date1 and :mn_out_date2 \n"
                + " and lpn_mp_stat in (1, 2) and g.mo_grp=:mo_grp and g.mo_stat<>4 and g.is_cancel='n' and g.is_over='n' and g.mo_grp_type=2  \n"
                + " group by mn_code,main_code, dev_code, sub_code, pos_code ) \n"
                + " select a.mo_code, a.main_code, a.dev_code, a.sub_code, a.pos_code, a.sku_code, b.is_bind, bind_lpn, b.lpn_cn,g.init_pbdate \n"
                + " from bs_mo_mtrlloc a \n"
                + " inner join bs_mo g on a.org_code =g.org_code and a.mo_code =g.mo_code \n"
                + " left join tmp_mn b on \n"
                + " a.dev_code = b.dev_code \n"
                + " and a.mo_code = b.mn_code \n"
                + " and a.sub_code = b.sub_code \n"
                + " and a.pos_code = b.pos_code \n"
                + " and a.main_code = b.main_code \n"
                + " where a.org_code =:org_code \n"
                + " and g.mo_grp=:mo_grp and g.mo_stat<>4 and g.is_cancel='n' and g.is_over='n' and g.mo_grp_type=2 \n"
                + " and a.mtrl_code =:mtrl_code \n"
                + " and a.pos_type in (1, 3) ";
        
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_grp", moGrp);
        p.setString("mtrl_code", mtrlCode);
        p.setDate("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setDate("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }
    
    /**
     * Reads the device, then its model's bs_dev_md_smt row, reusing the same parameter row with
     * dmd_code added.
     */
    private DataRow getBsDevMdSmtByDevCode(String orgCode,String devCode){
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("dev_code", devCode);
        DataRow bsDevRow = checkHelper.checkData("bs_dev", p, 0x05);
        
        String dmdCode = bsDevRow.getString("dmd_code");
        p.setString("dmd_code", dmdCode);
        DataRow bsDevMdSmtRow = checkHelper.checkData("bs_dev_md_smt", p, 0x05);
   
        return bsDevMdSmtRow;
    }
    
    /**
     * Fails when a bound mounting record within 180 days already exists for the work order,
     * device, sub-code and position. If several exist, selectOne's row supplies the label named in
     * the message.
     */
    private void isDevPosCodeHadBind(String orgCode,String moCode,String devCode,String subCode ,String posCode) {
        String sql = "select lpn \n"
                + " from bs_mn_lpn a \n"
                + " where \n"
                + " a.is_bind ='y' \n"
                + " and a.org_code =:org_code \n"
                + " and a.mn_code=:mo_code \n"
                + " and a.dev_code =:dev_code \n"
                + " and a.sub_code =:sub_code \n"
                + " and a.pos_code =:pos_code \n"
                + " and a.mn_out_date>=:mn_out_date";

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        p.setString("dev_code", devCode);
        p.setString("sub_code", subCode);
        p.setString("pos_code", posCode);
        p.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        
        DataRow tmpRow =  masterDaoHelper.selectOne(sql, p);
        if (null != tmpRow) {
            String lpn = tmpRow.getString("lpn");
            String msg = messageHelper.getAsFormat("smt.msg.0269", devCode,posCode,lpn);
            throw new BusinessException(msg);
        }

    }
    
    /**
     * Passes both the label SKU and the position SKU to the equipment service, which raises its
     * own error on a mismatch.
     */
    private void validateSkuCodeIsTheSame(String orgCode ,String moCode,String devCode,String posCode,String lpnMtrlCode ,String mainCode ,String lpnSkuCode ,String posCodeSkuCode ) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        p.setString("dev_code", devCode);
        p.setString("pos_code", posCode);
        p.setString("mtrl_code",  lpnMtrlCode);
        p.setString("main_code", mainCode);
        p.setString("lpn_sku_code", lpnSkuCode);
        p.setString("pos_code_sku_code", posCodeSkuCode);
        smtEquipCommonService.checkSkuCode(p);
    }
    
    /**
     * Moves the label's whole remaining quantity to the chosen position of the target work order.
     * The _t keys describe the target, and the line code comes from the label's current record.
     */
    private void invokeSmtWholeBorrow(String orgCode,String moCode,DataRow bsMnLpnRow,DataRow diyPosCodeRow ) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code_t", bsMnLpnRow.getObject("pl_code"));
        p.setObject("mo_code_t", moCode);
        p.setObject("dev_code_t", diyPosCodeRow.getObject("dev_code"));
        p.setObject("sub_code_t", diyPosCodeRow.getObject("sub_code"));
        p.setObject("pos_code_t", diyPosCodeRow.getObject("pos_code"));
        p.setObject("lpn_id", bsMnLpnRow.getObject("lpn_id"));
        p.setObject("lpn", bsMnLpnRow.getObject("lpn"));
        p.setObject("qty", bsMnLpnRow.getObject("remain_qty"));
        p.setObject("mn_inc", bsMnLpnRow.getObject("mn_inc"));
        
        smtOtherManageCommonService.wholeLpnBorrowSave(p);
        
    }
    
    /**
     * Runs only when mesp0003 is 1, and only for labels whose stock init_lqty equals the mounted
     * lpn_init_qty. Such a label is refused when another unbound, unused label at the same
     * position has differing quantities. For example, stock 1000 and mounted 1000 with a neighbour
     * at 5000 and 1000 is refused.
     */
    private void validateIsScatteredMtrl(String phaseCode,String moCode, DataRow  lpnBsLpnStockRow,DataRow lpnLastBsMnLpnRow,DataRow selectedPosCodeRow ) {
        
        String orgCode = lpnBsLpnStockRow.getString("org_code");

        // Unlike the other phase parameters, mesp0003 is read with getInt and a flag instead of a
        // default value.
        int mesp0003Val = bsPhasePrmService.getInt(orgCode,phaseCode, "mesp0003", true);
        if (mesp0003Val == 1) { // 被启用
            BigDecimal initLqty = lpnBsLpnStockRow.getNumeric("init_lqty");
            BigDecimal lpnInitQty = lpnLastBsMnLpnRow.getNumeric("lpn_init_qty");

            if (NumberUtils.equal(initLqty, lpnInitQty)) {

                String devCode = selectedPosCodeRow.getString("dev_code");
                String subCode = selectedPosCodeRow.getString("sub_code");
                String posCode = selectedPosCodeRow.getString("pos_code");
                String mainCode = selectedPosCodeRow.getString("main_code");
                
                
                // The main code is passed in the last argument, which the query compares with
                // main_code.
                DataTable samePosCodeMtrlTable = getSamePosCodeLpnInitQty(orgCode,moCode,devCode,subCode
                        ,posCode,mainCode );
                
                if (samePosCodeMtrlTable.isNotEmpty()) {
                    Optional<DataRowImpl> findFirst = samePosCodeMtrlTable.stream()
                            .filter(x -> NumberUtils.notEqual(x.getNumeric("init_lqty"), x.getNumeric("lpn_init_qty")))
                            .findFirst();
                    if (findFirst.isPresent()) {
                        // TODO 机台{0}的站位{1}已上外箱条码{2}, 不允许再上内箱或LOOSE料
                        String tmpLpn = findFirst.get().getString("lpn");
                        String msg = messageHelper.getAsFormat("smt.msg.0272", devCode, posCode, tmpLpn);
                        throw new BusinessException(msg);
                    }
                }
            }
        }
    }
    
    
    /**
     * Returns the unbound, unused mounting records at one position within 180 days, together with
     * their stock init_lqty. The last parameter, despite its name, filters main_code.
     */
    private DataTable getSamePosCodeLpnInitQty(String orgCode,String moCode,String devCode,String subCode
            ,String posCode ,String mtrlCode ) {
        
         String sql = "select a.lpn_id ,a.lpn ,a.lpn_init_qty ,b.init_lqty  \n"
                 + " from bs_mn_lpn a inner join bs_lpn_stock b on a.org_code =b.org_code and a.lpn_id =b.lpn_id \n"
                 + " where a.org_code =:org_code \n"
                 + " and a.mn_code =:mo_code \n"
                 + " and a.dev_code =:dev_code \n"
                 + " and a.sub_code =:sub_code \n"
                 + " and a.pos_code =:pos_code \n"
                 + " and a.main_code =:mtrl_code \n"
                 + " and a.lpn_mp_stat=1 \n"
                 + " and a.pos_type in (1,3) \n"
                 + " and a.is_bind ='n' \n"
                 + " and a.mn_out_date>=:mn_out_date";
         
         DataRow p = DataRowImpl.create();
         p.setString("org_code", orgCode);
         p.setString("mo_code", moCode);
         p.setString("dev_code", devCode);
         p.setString("sub_code", subCode);
         p.setString("pos_code",posCode);
         p.setString("mtrl_code",  mtrlCode);
         p.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
         
         return masterDaoHelper.select(sql, p);
        
    }
    
    /**
     * True when the label has any consumption record in mes_mo_mtrl_ld dated within the last 180
     * days.
     */
    private boolean isLpnHasLd(String orgCode,String lpnId){
        
        String sql = "select a.*  \n"
                +" from mes_mo_mtrl_ld a \n"
                +" where a.org_code =:org_code \n"
                +" and a.lpn_id =:lpn_id \n"
                +" and a.ld_date >=:ld_date ";
        
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn_id", lpnId);
        p.setDate("ld_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180) );
        
        DataTable table = masterDaoHelper.select(sql, p);
        if(table.isNotEmpty()) {
            return true;
        }else {
            return false;
        }
    }
    
    /**
     * Returns the EAM warning text, or null when the result has no warnMsg.
     */
    private String invokeEamCheckSpareForOnline (String orgCode,String spareCode) {
        String result = null;
        DataRow p = DataRowImpl.create();
        p.setObject("aorg_code", orgCode);
        p.setObject("aspare_code", spareCode);
        p.setObject("asmd_type", 2);
        
        DataRow resultRow = eamSpareCommonService.eamCheckSpareForOnline(p);
        if(resultRow.existsAndNotEmpty("warnMsg")) {
            result = resultRow.getString("warnMsg");
        }
        return result;
    }
    
    /**
     * Usage-count and day check for an already bound spare. It returns warnMsg or null, and
     * smd_type 2 is passed like the EAM check.
     */
    private String invokeBsCheckSpareTimesAndDays (String orgCode,DataRow bsSpareRow,DataRow bsSpareMdRow) {
        
        String result = null;
        DataRow p = DataRowImpl.create();
        p.setObject("aorg_code", orgCode);
        p.setObject("dsspare", bsSpareRow);
        p.setObject("dsSmd", bsSpareMdRow);
        p.setObject("asmd_type", 2);
        
        DataRow resultRow = bsService.bsCheckSpareTimesAndDays(p);
        if(resultRow.existsAndNotEmpty("warnMsg")) {
            result =  resultRow.getString("warnMsg");
        }
        return result;
    }
    
    /**
     * Asks whether the material may move from fmMoCode to toMoCode within the group. validateLpn
     * passes the selected work order first and the label's current work order second.
     */
    private String invokeSmtGetMtrlIsShareInGrp (String orgCode,String mtrlCode,String fmMoCode,String toMoCode) {
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setString("amtrl_code", mtrlCode);
        p.setString("fm_mo_code", fmMoCode);
        p.setString("to_mo_code", toMoCode);
        DataRow resultRow = smtEquipCommonService.smtGetMtrlIsShareInGrp(p);
        
        String isShare = resultRow.getString("is_share");
        return isShare;
    }
    
    /**
     * Bound mounting records of one work order, device and sub-code whose position starts with the
     * prefix, within 180 days. The "%" appended to the prefix turns it into a LIKE pattern.
     */
    private DataTable getPosCodeIsBindTable (String orgCode,String moCode,String devCode,String subCode,String posPrefix) {
        
        String sql = " select mn_inc ,org_code ,mn_code ,lpn_id ,lpn ,dev_code ,wu_code ,sub_code ,pos_code ,feeder_code ,is_bind \n"
                + " from bs_mn_lpn  \n"
                + " where \n"
                + " is_bind ='y' \n"
                + " and pos_type in (1,3) \n"
                + " and org_code =:org_code \n"
                + " and mn_code =:mo_code \n"
                + " and dev_code =:dev_code \n"
                + " and sub_code =:sub_code \n"
                + " and pos_code like :pos_code_prefix \n"
                + " and mn_out_date>=:mn_out_date ";
        
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        p.setString("dev_code", devCode);
        p.setString("sub_code", subCode);
        p.setString("pos_code_prefix",posPrefix+"%");
        p.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        
        return masterDaoHelper.select(sql, p);
    }
    
    /**
     * The query filters only by org, feeder code and date. mo_code and dev_code are set on the
     * parameter row but the SQL never references them.
     */
    private DataTable getFeederCodeBindTable (String orgCode,String moCode,String devCode,String feederCode) {
        String sql = "select mn_inc,mn_code,lpn,feeder_code ,dev_code ,sub_code ,pos_code \n"
                + " from bs_mn_lpn \n"
                + " where 1=1 \n"
                + " and is_bind ='y' \n"
                + " and org_code =:org_code \n"
                + " and feeder_code =:feeder_code \n"
                + " and mn_out_date >=:mn_out_date ";
        
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("dev_code", devCode);
        p.setObject("feeder_code", feederCode);
        p.setObject("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        return masterDaoHelper.select(sql, p);
    }
    
    /**
     * 查询料站被其他工单绑定的上料记录, 未指定上料状态时默认查询1,2,6
     */
    private DataTable getFeederCodeBindWithOtherMoTable (String orgCode,String moCode,String feederCode,List<Integer> lpnMpStatList) {
     
        // Only main-material bound records of other work orders are returned, within the 180-day
        // back, 1-day forward window.
        String sql = "select mn_inc ,mn_code ,pl_code ,dev_code ,sub_code ,pos_code ,lpn ,lpn_id ,feeder_code \n"
                + " from bs_mn_lpn \n"
                + " where 1=1 \n"
                + " and is_main='y' \n"
                + " and is_bind ='y' \n"
                + " and org_code =:org_code \n"
                + " and mn_code <>:mo_code \n"
                + " and feeder_code=:feeder_code \n"
                + " and lpn_mp_stat in (:lpn_mp_stat) \n"
                + " and mn_out_date between :mn_out_date1 and :mn_out_date2 ";
        
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("feeder_code", feederCode);
        
        // The default statuses are appended to the list passed in, so the caller's list object is
        // changed too.
        if(lpnMpStatList.isEmpty()) {
            lpnMpStatList.add(1);
            lpnMpStatList.add(2);
            lpnMpStatList.add(6);
            p.setObject("lpn_mp_stat", lpnMpStatList);
        }else {
            p.setObject("lpn_mp_stat", lpnMpStatList);
        }
        p.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        
        return masterDaoHelper.select(sql, p);
    }

    /**
     * Placement row for one line, work order, device, sub-code, position and material, or null
     * when none exists.
     */
    private DataRow getBsMoMtrllocWithSamePosCode(String orgCode,String plCode,String moCode,String devCode,String subCode,String posCode,String mtrlCode) {
        String sql= "select mtrlloc_id ,org_code ,mo_code ,wp_code ,pl_code ,dev_code ,sub_code ,pos_code ,mtrl_code ,is_main , \n"
                + " main_code ,dosage ,point_str ,sku_code ,pos_type ,fed_desc ,top_dosage ,bot_dosage ,fbl_cmp ,nctl_ld , \n"
                + " verb_code ,pole_value ,track_num ,is_mixed ,locgrp_flag ,prod_dosage \n"
                + " from bs_mo_mtrlloc \n"
                + " where org_code=:org_code \n"
                + " and pl_code=:pl_code \n"
                + " and mo_code=:mo_code \n"
                + " and dev_code=:dev_code \n"
                + " and sub_code=:sub_code \n"
                + " and pos_code=:pos_code \n"
                + " and mtrl_code=:mtrl_code \n";
        
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        p.setObject("mo_code", moCode);
        p.setObject("dev_code", devCode);
        p.setObject("sub_code", subCode);
        p.setObject("pos_code", posCode);
        p.setObject("mtrl_code", mtrlCode);
        
        return masterDaoHelper.selectOne(sql, p);
    }
    
    /**
     * True when the work order has a main placement on the device and sub-code whose position
     * starts with the prefix but is not the given position itself.
     */
    private boolean isHasBsMoMtrllocWithSamePosCodePrex(String orgCode,String moCode,String devCode,String subCode,String posCodePrefix,String posCode) {
        String sql = "select 1 \n"
                + " from bs_mo_mtrlloc \n"
                + " where is_main ='y' \n"
                + " and org_code =:org_code \n"
                + " and mo_code =:mo_code \n"
                + " and dev_code =:dev_code \n"
                + " and sub_code=:sub_code \n"
                + " and pos_code like :pos_code_prefix \n"
                + " and pos_code<> :pos_code";
        
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        p.setString("dev_code", devCode);
        p.setString("sub_code", subCode);
        p.setString("pos_code_prefix",posCodePrefix+"%");
        p.setString("pos_code",posCode);
        return masterDaoHelper.hasData(sql, p);
    }
    
    /**
     * Turns any exception from the bs_pl check into smt.msg.0130 with the label and work order, so
     * the original cause does not reach the caller.
     */
    private void isValidPlCode(String orgCode, String plCode, String moCode, String lpn) {
        // 验证计划代码是否存在bs_pl 中
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);

        try {
            checkHelper.checkData("bs_pl", p, 0x4100D);
        } catch (Exception e) {
            // TODO 条码{0}不允许在制程进行操作,请检查
            String errMsg = messageHelper.getAsFormat("smt.msg.0130", lpn, moCode);
            throw new BusinessException(errMsg);
        }
    }

    /**
     * The group must be in mo_grp_code_feeder_bind for the line. Any failure is reported as
     * smt.msg.1020.
     */
    private void isValidMoGrpCode(String orgCode, String plCode, String moGrp, String lpn) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_grp", moGrp);
        p.setObject("pl_code", plCode);
        try {
            checkHelper.checkData("mo_grp_code_feeder_bind", p, 0x01);
        } catch (Exception e) {
            // TODO 条码{1}所对应的工单组{2}不在【共站工单组】中
            String errMsg = messageHelper.getAsFormat("smt.msg.1020", lpn, moGrp);
            throw new BusinessException(errMsg);
        }
    }

    /**
     * Returns "" when the phase does not set wmsp0001.
     */
    private String getWmsp0001(String orgCode, String phaseCode) {
        String phasePrmCode = "wmsp0001";
        String value = bsPhasePrmService.getStringDef(orgCode, phaseCode, phasePrmCode, "");
        return value;
    }

    /**
     * Returns 0 when mesp0090 is not set, which leaves the fed_desc comparison off.
     */
    private int getMesp0090(String orgCode, String phaseCode) {
        String phasePrmCode = "mesp0090"; // 制程参数代码
        int mesp0090Val = bsPhasePrmService.getIntDef(orgCode, phaseCode, phasePrmCode, 0);
        return mesp0090Val;
    }

    private int getBsp061(String orgCode) {
        String bsPrmCode = "bsp061";
        return bsOrgPrmService.getInt(orgCode, bsPrmCode, true);
    }
    
    /**
     * Returns 1 when mesp0121 is not set, which leaves the SKU filter in validateLpn off.
     */
    private int getMesp0121 (String orgCode, String phaseCode) {
        String phasePrmCode = "mesp0121"; // [工单同步过SKU]
        int mesp0090Val = bsPhasePrmService.getIntDef(orgCode, phaseCode, phasePrmCode, 1);
        return mesp0090Val;
    }

    /**
     * Changes the rows it receives, setting a null sku_code where missing and flagging removals,
     * and sorts the given list in place. The tag is fetched once per work order and main code and
     * cached in the map. Only rows with tag 1 and a different trimmed SKU are removed: label SKU
     * "S1 " keeps rows with "S1" and drops "S2" or an empty SKU. Tags 0 and 2 keep every row.
     */
    private List<DataRow> filterDataWithMesGetCrtSkuTag(String orgCode,String lpnMtrlCode, String lpnMtrlSkuCode,  List<DataRow> tmpPositionCodeRowList) {
           
            
            tmpPositionCodeRowList.forEach(x  -> {
                if(x.notExists("sku_code")) {
                    x.setNull("sku_code");
                }
            });
            
            //按sku_code排序
            Comparator<DataRow> comp = Comparator.comparing((DataRow r) -> r.existsAndNotEmpty("sku_code") ? r.getString("sku_code") : "", Comparator.nullsFirst(Comparator.naturalOrder()));
            // Rows without a SKU sort first because their key is "".
            tmpPositionCodeRowList.sort(comp);
            
            //使用map避免重复调用
            Map<String, Integer> arrM = new HashMap<>();//同工单同主料标记用
             
            for(DataRow dsRow: tmpPositionCodeRowList)
            {
                int  atag = -1;
                String dsMoCode = dsRow.getString("mo_code");
                String dsMainCode = dsRow.getString("main_code");
                String dsSkuCode = dsRow.getString("sku_code");
                // The ":" separator keeps the work order and main code distinct inside the cache
                // key.
                String tmpKey = dsMoCode + ":"+  dsMainCode ;
                if(arrM.containsKey(tmpKey)) 
                {
                    atag = arrM.get(tmpKey);
                }else {
                    DataRow p = DataRowImpl.create();
                    p.setObject("org_code", orgCode);
                    p.setObject("mo_code", dsMoCode);
                    p.setObject("mtrl_code", lpnMtrlCode);
                    p.setObject("main_code", dsMainCode);
                    DataRow resultRow = mesUpperFeedCommonService.mesGetCrtSkuTag(p);
                    atag = resultRow.getInt("tag"); //料：0 / sku1 时：1  / sku1和sku2 时 ：2
                    arrM.put(tmpKey,atag );
                }
                
                // trimToEmpty makes a null SKU and a blank SKU compare as equal.
                boolean isNeedToDel = atag == 1 && !Objects.equals(StringUtils.trimToEmpty(lpnMtrlSkuCode), StringUtils.trimToEmpty(dsSkuCode));
                if(isNeedToDel){//只有SKU1的时候将SKU和条码SKU不一致的去掉
                    dsRow .setObject("is_need_to_del", "y");
                }
            }
            
            // Only unflagged rows are returned in a new list, while the flag stays on the original
            // row objects.
            return tmpPositionCodeRowList.stream().filter(x-> x.notExists("is_need_to_del")).collect(Collectors.toList());
    }
    
    /**
     * Returns null when the placement has no pole_value, otherwise the formatted pole-value tip.
     */
    private String createPoleValueTipMsg( DataRow bsMoMtrllocRow) {
        String tip =null;
        if(bsMoMtrllocRow.existsAndNotEmpty("pole_value")) {
            String poleValue = bsMoMtrllocRow.getString("pole_value");
            tip = messageHelper.getAsFormat("smt.msg.1391",poleValue);
        }
        return tip;
    }
    
    /**
     * Returns "" unless the material has is_esd "y", in which case the tip names the material
     * code.
     */
    private String createEsdTipMsg(DataRow lpnBsMtrlRow){
        String tip = "";
        if(lpnBsMtrlRow.existsAndNotEmpty("is_esd")) {
            String isEsd = lpnBsMtrlRow.getString("is_esd");
            if("y".equals(isEsd)) {
                tip = messageHelper.getAsFormat("smt.msg.1390",lpnBsMtrlRow.getString("mtrl_code"));
            }
        }
        
        return tip;
    }
    
}
