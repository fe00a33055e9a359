/*
 * Validates a pallet-transport request step by step, collects its staging pallets and target
 * points or areas, then assembles and saves an RCS task. All state between calls travels in the
 * caller's params DataRow, which the methods both read and extend. checkMainLpn and
 * checkBofPointCode write agv_type, agv_rcs_code, building and rcs_type. checkSiteLpn appends to
 * site_lpn_list and site_lpn_all_list and stores a recommended point under site_lpn_<lpn>, and
 * checkSelectSitePointOrAreaCode folds the current list into site_list. saveRcsTask turns those
 * keys into site_point_data_table and site_lpn_map before handing params to
 * BsAgvService.createRcsTaskAndSave.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Holds only injected services; every per-request value lives in the params row passed to each
 * method, so the same params object must be reused across calls for the collected lists to
 * accumulate.
 */
public class BsAgvTransportService extends BaseService{
    @Autowired
    private BsAgvCommonService bsAgvCommonService;
    @Autowired
    private BsAgvLpnPointBindService bsAgvLpnPointBindService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsAgvService bsAgvService;
    /**
     * Keys for transport state kept in params: the two IS_* flags are compared with "y", and the
     * list keys are filled by checkSiteLpn and checkSelectSitePointOrAreaCode and read by
     * saveRcsTask.
     */
    public static final String IS_COLLECT_SITE_LPN = "is_collect_site_lpn";
    public static final String IS_MANY_SITE_LPN = "is_many_site_lpn";
    public static final String SITE_LPN_LIST = "site_lpn_list";
    /**
     * Unlike SITE_LPN_LIST, this class never removes this list, so it spans every site of the
     * request and lets checkSiteLpn reject a staging pallet scanned a second time for another
     * site.
     */
    public static final String SITE_LPN_ALL_LIST = "site_lpn_all_list";
    public static final String SITE_LIST = "site_list";
    /**
     * Collects every site code passed to checkSelectSitePointOrAreaCode, in the order they were
     * added.
     */
    public static final String SITE_POINT_DATA = "site_point_data";
    // 校验载具托盘
    public DataRow checkMainLpn(DataRow params){
        //校验参数
        checkHelper.checkParams(params, new String[]{"org_code","main_lpn"},3L);
        // Runs before the optional empty check, so a pallet unknown to checkAgvTransportLpn fails
        // before any confirmation dialog is raised.
        String orgCode = params.getString("org_code");
        String mainLpn = params.getString("main_lpn");
        String message = "";
        DataRow checkParams = new DataRowImpl();
        checkParams.setString("org_code",orgCode);
        checkParams.setString("pack_lpn",mainLpn);
        //托盘编码校验
        DataRow checkResult = bsAgvCommonService.checkAgvTransportLpn(checkParams);
        // Kept in params because saveBind later reads lpn_md_code from there when binding the
        // pallet to the start point.
        params.setString("lpn_md_code",checkResult.getString("lpn_md_code"));
        //agv_point_type == 1 需要校验载具是否为空托盘
        if(1 == params.getInt("agv_point_type")){
            DataRow checkEmptyResult = bsLpnCommonService.checkPackLpnIsEmpty(checkParams);
            if(!"y".equals(checkEmptyResult.getString("is_empty"))){
                //不是空托盘需给出提示，未确认时抛出客户端弹框，确认后清除托盘关联货位
                message = messageHelper.getAsFormat("bs.msg.1200",new Object[]{mainLpn});
                // Missing confirm or "n" throws ClientConfirmException under key "confirm"; any
                // value other than "n" or "y" neither throws nor clears, and validation simply
                // continues.
                if(params.notExists("confirm") || "n".equals(params.getString("confirm"))){
                    throw new ClientConfirmException("confirm",message);
                }else if("y".equals(params.getString("confirm"))){
                    //清除托盘关联货位
                    bsAgvCommonService.clearMainLpn(params);
                }
            }
        }

        //托盘未绑定货位
        if("n".equals(checkResult.getString("is_bind_point"))){
            // Returning here skips the writes below, so for an unbound pallet params keeps
            // whatever agv_type, building, agv_rcs_code and rcs_type it already held.
            return checkResult;
        }
        DataRow dsLpnPointBind = checkResult.getObject("ds_lpn_point_bind",DataRow.class);
        String agvPointCode = dsLpnPointBind.getString("agv_point_code");
        String lpnPointMsg = messageHelper.getAsFormat("bs.msg.0638",new Object[]{mainLpn,agvPointCode});
        // The bound point is checked in a fixed order and the first failed condition throws.
        // existsAndIsEmpty fires only when agv_map_code is present but blank, and each message
        // embeds the pallet and point codes.
        if(dsLpnPointBind.existsAndIsEmpty("agv_map_code")){
            message = messageHelper.getAsFormat("common.multi.column.undefined",new Object[]{lpnPointMsg});
            throw new BusinessException(message);
        }
        if("n".equals(dsLpnPointBind.getString("agv_point_valid"))){
            message = messageHelper.getAsFormat("common.multi.column.not.enabled",new Object[]{lpnPointMsg});
            throw new BusinessException(message);
        }
        if("n".equals(dsLpnPointBind.getString("is_assign_agv_type"))){
            message = messageHelper.getAsFormat("bs.msg.0639",new Object[]{lpnPointMsg});
            throw new BusinessException(message);
        }
        if("n".equals(dsLpnPointBind.getString("agv_map_valid"))){
            message = messageHelper.getAsFormat("bs.msg.0640",new Object[]{lpnPointMsg,checkHelper.getColumnNameAndValue(dsLpnPointBind,"agv_map_code")});
            throw new BusinessException(message);
        }
        if("n".equals(dsLpnPointBind.getString("agv_rcs_valid"))){
            message = messageHelper.getAsFormat("bs.msg.0640",new Object[]{lpnPointMsg,checkHelper.getColumnNameAndValue(dsLpnPointBind,"agv_rcs_code")});
            throw new BusinessException(message);
        }
        // The routing values copied into params are the ones checkSiteLpn and saveRcsTask later
        // require as mandatory keys.
        checkResult.setString("agv_point_code",agvPointCode);
        //返回参数
        params.setInt("agv_type",dsLpnPointBind.getInt("agv_type"));
        params.setString("building",dsLpnPointBind.getString("building"));
        params.setString("agv_rcs_code",dsLpnPointBind.getString("agv_rcs_code"));
        params.setInt("rcs_type",dsLpnPointBind.getInt("rcs_type"));
        return checkResult;
    }

    public void checkBofPointCode(DataRow params){
        //校验参数
        checkHelper.checkParams(params,new String[]{"org_code","bof_point_code","main_lpn"},3L);
        //托盘-货位校验
        DataRow checkParams = new DataRowImpl();
        checkParams.setString("org_code",params.getString("org_code"));
        checkParams.setString("agv_point_code",params.getString("bof_point_code"));
        checkParams.setString("pack_lpn", params.getString("main_lpn"));
        if(params.existsAndNotEmpty("is_pack_lpn_bind")){
            checkParams.setString("is_pack_lpn_bind", params.getString("is_pack_lpn_bind"));
        }
        BsUtils.copyNotBlankValue(params,checkParams,new String[]{"is_pack_lpn_bind","is_rcs_task_used"});
        // The pallet check runs before the point check, and both receive the same checkParams row;
        // the values read back below are taken from that row after both calls return.
        bsAgvLpnPointBindService.checkPackLpnForBind(checkParams);
        bsAgvLpnPointBindService.checkAgvPointCodeForBind(checkParams);
        //托盘-货位校验中得到的结果，返回给前端
        params.setInt("agv_type",checkParams.getInt("agv_type"));
        params.setString("agv_rcs_code",checkParams.getString("agv_rcs_code"));
        params.setString("building",checkParams.getString("building"));
        params.setInt("rcs_type",checkParams.getInt("rcs_type"));
    }

    public DataRow checkSiteAreaCode(DataRow params){
        checkHelper.checkParams(params,new String[]{"org_code","main_lpn","bof_point_code","site_area_code"},3L);
        String orgCode = params.getString("org_code");
        String bofPointCode = params.getString("bof_point_code");
        String siteAreaCode = params.getString("site_area_code");
        String message = "";
        DataRow checkParams = new DataRowImpl();
        checkParams.setString("org_code",orgCode);
        checkParams.setString("agv_area_code",siteAreaCode);
        // The area must exist for the org before the start point is checked; both results feed the
        // RCS comparison below.
        DataRow dsAgvArea = checkHelper.checkData("bs_agv_area", checkParams, 9L);
        checkParams.setString("agv_point_code",bofPointCode);
        DataRow dsBofPoint = bsAgvCommonService.checkBofPointCode(checkParams);
        // Removed so the shared checkParams carries only org, area and later RCS keys into the
        // area-point query and the pallet checks that reuse it.
        checkParams.remove("agv_point_code");
        String agvAreaMsg = checkHelper.getColumnNameAndValue(checkParams,"agv_area_code");
        String bofPointMsg = checkHelper.getColumnNameAndValue(params,"bof_point_code");
        String agvPointCodeMsg = messageHelper.getColumn("agv_point_code");
        String rcsCodeMsg = messageHelper.getColumn("agv_rcs_code");
        String agvAreaPointMsg = messageHelper.getAsFormat("bs.msg.0645", new Object[]{agvAreaMsg,agvPointCodeMsg});

        // Area and start point must belong to the same RCS; the message names the area and the
        // start point with their RCS columns.
        if(!dsAgvArea.getString("agv_rcs_code").equals(dsBofPoint.getString("agv_rcs_code"))){
            message = messageHelper.getAsFormat("bs.msg.0642",new Object[]{agvAreaMsg,rcsCodeMsg,bofPointMsg,rcsCodeMsg});
            throw new BusinessException(message);
        }
        //查询区域下的所有点位
        String queryAgvAreaPoint = "select a.agv_point_code, a.is_assign_agv_type, a.agv_type, a.is_valid  \n"
                + "from bs_agv_point a where a.org_code = :org_code \n"
                + "and a.agv_rcs_code = :agv_rcs_code and a.agv_area_code = :agv_area_code ";
        checkParams.setString("agv_rcs_code",dsAgvArea.getString("agv_rcs_code"));
        // Returns every point of the area, valid or not, so the checks below each need at least
        // one qualifying row rather than all rows.
        DataTable dsAgvAreaPoint = masterDaoHelper.select(queryAgvAreaPoint,checkParams);
        if(dsAgvAreaPoint.isEmpty()){
            message = messageHelper.getAsFormat("bs.msg.0643",new Object[]{agvAreaMsg,messageHelper.get("bs.msg.0644")});
            throw new BusinessException(message);
        }
        //所有点都要失效才抛出失效异常
        boolean isMatch = dsAgvAreaPoint.stream().anyMatch(dataRow -> "y".equals(dataRow.getString("is_valid")));
        if(!isMatch){
            message = messageHelper.getAsFormat("bs.msg.0640",new Object[]{agvAreaMsg,agvPointCodeMsg});
            throw new BusinessException(message);
        }
        //所有点都要非分配agv类型才抛出未分配异常
        isMatch = dsAgvAreaPoint.stream().anyMatch(dataRow -> "y".equals(dataRow.getString("is_assign_agv_type")));
        if(!isMatch){
            message = messageHelper.getAsFormat("bs.msg.0639",new Object[]{agvAreaPointMsg});
            throw new BusinessException(message);
        }
        //检查暂存区域是否包含起始点指定的agv类型，不包含抛错
        isMatch = dsAgvAreaPoint.stream().anyMatch(dataRow -> dsBofPoint.getInt("agv_type") == dataRow.getInt("agv_type"));
        if(!isMatch){
            // When no area point has the start point's type, the message lists the area's types
            // without repeats. Example: point types 1, 3, 1 give [1, 3], shown as the two type
            // names joined by the common.stopsign text.
            List<Integer> agvTypes = dsAgvAreaPoint.stream().map(dataRow -> dataRow.getInt("agv_type")).distinct().collect(Collectors.toList());
            StringBuilder sBuilder = new StringBuilder();
            for(Integer agvType:agvTypes){
                if(sBuilder.length()>0){
                    sBuilder.append(messageHelper.get("common.stopsign"));
                }
                sBuilder.append(columnMapHelper.getColumnValueName("agv_type",agvType.intValue()));
            }
            message = messageHelper.getAsFormat("bs.msg.0646",new Object[]{agvAreaPointMsg,messageHelper.getColumn("agv_type"),sBuilder.toString()});
            throw new BusinessException(message);
        }

        //校验区域与托盘型号
        checkParams.setString("pack_lpn",params.getString("main_lpn"));
        //托盘校验
        DataRow dsLpnReg = bsAgvCommonService.checkAgvPackLpn(checkParams);
        checkParams.setString("lpn_md_code",dsLpnReg.getString("lpn_md_code"));
        // lpn_md_code from the main pallet check lets checkAgvAreaLpnMd test that this pallet
        // model may be stored in the area.
        bsAgvCommonService.checkAgvAreaLpnMd(checkParams);
        //查询区域最优的存储点
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        queryParams.setString("agv_rcs_code",dsBofPoint.getString("agv_rcs_code"));
        queryParams.setInt("agv_type", dsBofPoint.getInt("agv_type"));
        queryParams.setString("building", dsBofPoint.getString("building"));
        queryParams.setString("agv_area_code", siteAreaCode);
        // getAgvAreaPoint throws when the area has no free point, so a successful call returns its
        // first row. The query has no ORDER BY, so "first" follows the database's row order.
        DataTable dataTableArea = getAgvAreaPoint(queryParams);
        if(dataTableArea.isNotEmpty()){
            return dataTableArea.get(0);
        }
        return new DataRowImpl();
    }
    //校验暂存托盘，并按托盘物料关联的线别/工序/设备返回推荐的暂存点
    public DataRow checkSiteLpn(DataRow params){
        checkHelper.checkParams(params,new String[]{"org_code","site_lpn","main_lpn","agv_rcs_code","agv_type","building"},3L);
        String siteLpn = params.getString("site_lpn");
        String mainLpn = params.getString("main_lpn");
        String orgCode = params.getString("org_code");
        String message = "";
        // The staging pallet may not be the main pallet itself.
        if(mainLpn.equals(siteLpn)){
            message = messageHelper.getAsFormat("bs.msg.0972",new Object[]{siteLpn,mainLpn});
            throw new BusinessException(message);
        }
        // Rejects a pallet already collected in this request, for this or any earlier site.
        if(params.existsAndNotEmpty(SITE_LPN_ALL_LIST)){
            List<String> list = params.getObject(SITE_LPN_ALL_LIST,List.class);
            boolean isScan=false;
                isScan = list.stream()
                        .anyMatch( res-> res.equals(siteLpn));
            if(isScan){
                message = messageHelper.getAsFormat("bs.msg.0973",new Object[]{ siteLpn});
                throw new BusinessException(message);
            }
        }
        DataRow checkParams = new DataRowImpl();
        checkParams.setString("org_code",orgCode);
        checkParams.setString("pack_lpn",siteLpn);
        checkParams.setString("is_site_lpn","y");
        // The flag is_site_lpn marks this as a staging-pallet check rather than a main-pallet
        // check.
        bsAgvCommonService.checkAgvTransportLpn(checkParams);
        String agvRcsCode = params.getString("agv_rcs_code");
        int agvType = params.getInt("agv_type");
        String building = params.getString("building");
         // 7天内的任务
        Date beforeDate = CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 7);
        // Candidates are restricted to the RCS, AGV type and building that an earlier checkMainLpn
        // or checkBofPointCode wrote into params.
        checkParams.setString("agv_rcs_code",agvRcsCode);
        checkParams.setInt("agv_type",agvType);
        checkParams.setString("building",building);
        checkParams.setDate("before_date",beforeDate);
        // Candidate staging points lie on a valid map and RCS. A point is dropped if it starts a
        // status-1 task or is the site of a status 1 or 2 subtask created in the last 7 days, or
        // if any pallet is bound to it.
        String queryAgvPointDt = "select b.org_code, b.agv_point_code, b.agv_type, b.is_assign_agv_type, b.is_valid,c.agv_map_code, c.building, \n" +
                "c.floor, d.agv_rcs_code, e.agv_area_code, a.seq,a.pl_code,a.wp_code,a.dev_code,a.store_code,a.storeloc_code,\n" +
                "a.await_point_code,a.inout_type,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date \n" +
                "from bs_agv_point b \n" +
                "left join bs_agv_point_dt a on a.agv_point_code = b.agv_point_code  \n" +
                "inner join bs_agv_map c on c.agv_map_code = b.agv_map_code and c.org_code = b.org_code and c.agv_rcs_code = b.agv_rcs_code and c.is_valid = 'y'\n" +
                "inner join bs_agv_rcs d on d.agv_rcs_code = b.agv_rcs_code and d.org_code = b.org_code and d.agv_rcs_code = b.agv_rcs_code and d.is_valid = 'y'\n" +
                "left join bs_agv_area e on e.agv_area_code = b.agv_area_code and e.org_code = b.org_code and e.agv_rcs_code = b.agv_rcs_code and e.is_valid = 'y'\n" +
                "where b.is_valid = 'y'   \n" +
                "and b.org_code = :org_code and b.agv_rcs_code = :agv_rcs_code and b.agv_type = :agv_type and c.building = :building \n" +
                // 排除 在暂存和前往暂存的货位
                "and not exists (select 1 from bs_agv_rcs_task b1 \n" +
                "where b1.bof_point_code = b.agv_point_code and b1.rcs_task_status = 1  and b1.created_date >=:before_date)\n" +
                "and not exists (select 1 from bs_agv_rcs_task_dt dt left join bs_agv_rcs_task hd on hd.rcs_task_code = dt.rcs_task_code \n" +
                "where dt.site_point_code = b.agv_point_code and dt.sub_task_status in (1,2) and hd.created_date >=:before_date)\n" +
                "and not exists (select 1 from bs_agv_lpn_point a1 where a1.agv_point_code = b.agv_point_code)";
        // The left join to bs_agv_point_dt yields one row per detail record. A point without
        // details gives one row with null line, process and device codes, which isSameCode never
        // matches.
        DataTable dsAgvPointDt = masterDaoHelper.select(queryAgvPointDt,checkParams);
        if(dsAgvPointDt.isEmpty()){
            throw new BusinessException(messageHelper.get("bs.msg.0974"));
        }
        // The pallet is appended to both lists before the empty and material checks, so it is
        // recorded even when the method later returns null. An existing but empty list counts as
        // absent and is replaced by a new one.
        if(params.existsAndNotEmpty(SITE_LPN_LIST)){
            List<String> siteLpnList = params.getObject(SITE_LPN_LIST,List.class);
            siteLpnList.add(siteLpn);
        }else{
            List<String> siteLpnList = new ArrayList<>(16);
            siteLpnList.add(siteLpn);
            params.setObject(SITE_LPN_LIST,siteLpnList);
        }
        if(params.existsAndNotEmpty(SITE_LPN_ALL_LIST)){
            List<String> siteLpnAllList = params.getObject(SITE_LPN_ALL_LIST,List.class);
            siteLpnAllList.add(siteLpn);
        }else{
            List<String> siteLpnList = new ArrayList<>(16);
            siteLpnList.add(siteLpn);
            params.setObject(SITE_LPN_ALL_LIST,siteLpnList);
        }
        //是否空托盘
        DataRow checkEmptyResult = bsLpnCommonService.checkPackLpnIsEmpty(checkParams);
        // Only a tag of 2 from checkPackLpnIsEmpty goes on to a recommendation; any other tag
        // returns null with the pallet already recorded.
        if(2 != checkEmptyResult.getInt("tag")){
            return null;
        }
        String queryLpnTree = "select a.lpn, a.node_path from bs_lpn_tree a where a.org_code = :org_code and lpn = :pack_lpn";
        DataRow dsLpnTree = masterDaoHelper.selectOne(queryLpnTree,checkParams);
        if(null == dsLpnTree){
            return null;
        }
        // The trailing % makes a prefix LIKE. Example: node_path "/A/B" becomes "/A/B%", matching
        // this pallet's tree entry and any entry whose path starts with it.
        String nodePath = null==dsLpnTree?"":dsLpnTree.getString("node_path")+"%";
        //180天内物料数据
        Date beforeDateB = CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180);
        checkParams.setString("node_path",nodePath);
        checkParams.setDate("before_date",beforeDateB);
        String queryPackLpnMn = "select b.mn_code,b.mtrl_code,b.mn_src_type,b.wp_code,b.pl_code,b.dev_code\n" +
                "from bs_lpn_stock a    \n" +
                "inner join bs_mn_lpn b on a.org_code =b.org_code and a.lpn_id =b.lpn_id   \n" +
                "where exists (select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:org_code and x.node_path like :node_path ) \n" +
                "and a.loc_stat =2 and b.mn_out_date >= :before_date \n" +
                "and b.lpn_mp_stat in(1,2,4,6)";
        DataTable dsPackLpnMn = masterDaoHelper.select(queryPackLpnMn,checkParams);
        if(dsPackLpnMn.isEmpty()){
            return null;
        }
        // The filtered list only decides whether any material row carries a process, line or
        // device code; the unfiltered dsPackLpnMn is what getRefAgvPointDt matches against.
        List<DataRow> dsPackLpnMnList = dsPackLpnMn.stream().filter(rs ->rs.existsAndNotEmpty("wp_code") || rs.existsAndNotEmpty("pl_code") || rs.existsAndNotEmpty("dev_code")).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(dsPackLpnMnList)){
            return null;
        }
        // getRefAgvPointDt returns an empty row rather than null when nothing matches, so the
        // entry below is stored even then and getSiteRelationPointDtRow skips it.
        DataRow agvPointRow = getRefAgvPointDt(dsAgvPointDt,dsPackLpnMn);
        if(null != agvPointRow){
            DataTable dataTable = new DataTable();
            // Stored as a one-row table under site_lpn_<pallet>, the key getSiteRelationPointDtRow
            // looks up for each pallet in a site's list.
            dataTable.add((DataRowImpl)agvPointRow);
            params.setObject("site_lpn_"+siteLpn,dataTable);
        }
        return agvPointRow;
    }
    // 校验提升机
    public void checkLiftCode(DataRow params){
       bsAgvCommonService.checkLiftCode(params);
    }

    // 1.校验点位
    // 2.点位关联托盘 , 是否绑定
    // 3.校验传入的提升机
    public void checkConfirmTransport(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code","main_lpn","bof_point_code","agv_rcs_code","agv_type","building"},
                3L);
        // Folding the current staging list into site_list happens before checkSelectSceneCode, so
        // the later reset of is_collect_site_lpn for agv_point_type 1 does not undo a fold already
        // done.
        if(params.existsAndNotEmpty(BsAgvTransportService.IS_MANY_SITE_LPN) &&
                params.existsAndNotEmpty(BsAgvTransportService.IS_COLLECT_SITE_LPN) &&
                "y".equals(params.getString(BsAgvTransportService.IS_MANY_SITE_LPN)) &&
                "y".equals(params.getString(BsAgvTransportService.IS_COLLECT_SITE_LPN))
        ){
            //校验站点是否全是站点/区域
            if( params.existsAndNotEmpty( BsAgvTransportService.SITE_LPN_LIST)){
                checkSelectSitePointOrAreaCode(params);
            }
        }
        checkSelectSceneCode(params);
        // (扫描托盘的)主托盘码校验

        checkMainLpn(params);
        DataRow drBofParams = DataRowImpl.create();
        drBofParams.setString("org_code",params.getString("org_code"));
        drBofParams.setString("agv_point_code",params.getString("bof_point_code"));
        // The start point is checked again on its own row, apart from the pallet-bound point that
        // checkMainLpn examined.
        bsAgvCommonService.checkAgvPointCode(drBofParams);

        if (params.existsAndNotEmpty("lift_code")) {
            checkLiftCode(params);
        }
    }
    //保存agv任务
    @MasterTransactional
    public void saveRcsTask(DataRow params){
        //校验参数
        checkHelper.checkParams(params, new String[]{"org_code","main_lpn","bof_point_code","agv_rcs_code","agv_type","building","scene_code","transport_mode"},
                3L);
        // One row per target site is built in each branch; siteLpnMap maps each site point code to
        // the staging pallets sent there.
        DataTable sitePointDataTable = new DataTable();
        Map<String,List<String>> siteLpnMap= new HashMap<>(16);
        // This branch needs is_many_site_lpn to be 'y', and is_collect_site_lpn
        // to be 'y'.
        if(params.existsAndNotEmpty(BsAgvTransportService.IS_MANY_SITE_LPN) && "y".equals(params.getString(BsAgvTransportService.IS_MANY_SITE_LPN)) && params.existsAndNotEmpty(BsAgvTransportService.IS_COLLECT_SITE_LPN) && "y".equals(params.getString(BsAgvTransportService.IS_COLLECT_SITE_LPN))){
            // Entries come from checkSelectSitePointOrAreaCode, each a map from a site code to its
            // pallet list; with transport_mode 2 those codes are area codes.
            List<Map<String,Object>> siteList = (List)params.getObject("site_list");
            int transportModeArea = 2;
            String siteCode = "";
            DataRow checkParams = new DataRowImpl();
            BsUtils.copyNotBlankValue(params, checkParams, new String[]{"org_code","agv_rcs_code","agv_type","building"});
            for(Map<String,Object> mapSite:siteList){
                Iterator<Map.Entry<String,Object>> iterator = mapSite.entrySet().iterator();
                while(iterator.hasNext()){
                    Map.Entry<String,Object> entry  = iterator.next();
                    siteCode = entry.getKey();
                    //区域校验
                    if(transportModeArea == params.getInt("transport_mode")){
                        checkParams.setString("agv_area_code",siteCode);
                        siteCode = getRecommendAgvPointCode(checkParams) ;
                        params.setString(checkParams.getString("agv_area_code"),siteCode);
                    }
                    List<String> lpnList = (List)entry.getValue();
                    siteLpnMap.put(siteCode,lpnList);
                    // The site row's site_* codes come from the first pallet in the list that has
                    // a stored non-empty recommendation.
                    DataRow dataRow = getSiteRelationPointDtRow(lpnList,params);
                    dataRow.setString("site_point_code",siteCode);
                    sitePointDataTable.add((DataRowImpl) dataRow);
                }
            }
        }else if(params.existsAndNotEmpty(BsAgvTransportService.IS_COLLECT_SITE_LPN) && "y".equals(params.getString(BsAgvTransportService.IS_COLLECT_SITE_LPN))){
            // A single site whose pallets are still in SITE_LPN_LIST, not yet folded into
            // site_list.
            List<String> lpnList = (List)params.getObject(BsAgvTransportService.SITE_LPN_LIST);
            //校验点位
            String sitePointCode = "";
            // Mode 2 resolves the area to a recommended point; any other mode takes
            // site_point_code as given.
            if(2 == params.getInt("transport_mode")){
                //校验区域
                DataRow checkParams = new DataRowImpl();
                BsUtils.copyNotBlankValue(params, checkParams, new String[]{"org_code","agv_rcs_code","agv_type","building"});
                checkParams.setString("agv_area_code",params.getString("site_area_code"));
                sitePointCode = getRecommendAgvPointCode(checkParams);
                String siteAreaCode = params.getString("site_area_code");
                params.setString(siteAreaCode,sitePointCode);
            }else{
                sitePointCode = params.getString("site_point_code");
            }
            DataRow dataRow = getSiteRelationPointDtRow(lpnList,params);
            dataRow.setString("site_point_code", sitePointCode);
            sitePointDataTable.add((DataRowImpl) dataRow);
            siteLpnMap.put(sitePointCode,lpnList);
        }else{
            // Without collected staging pallets the codes are comma separated, rows hold only
            // site_point_code, and siteLpnMap stays empty. Example: "S01,S02" yields two rows.
            String sitePointCode = "";
            String siteAreaCode = "";
            if(2 == params.getInt("transport_mode")){
                   siteAreaCode = params.getString("site_area_code");
                   DataRowImpl dataRow = new DataRowImpl();
                   String[] siteAreaCodes = siteAreaCode.split(",");

                   DataRow checkParams = new DataRowImpl();
                   BsUtils.copyNotBlankValue(params, checkParams, new String[]{"org_code","agv_rcs_code","agv_type","building"});
                   for(String areaCode:siteAreaCodes){
                       dataRow = new DataRowImpl();
                       checkParams.setString("agv_area_code",areaCode);
                       sitePointCode  = getRecommendAgvPointCode(checkParams);
                       params.setString(areaCode,sitePointCode);
                       dataRow.setString("site_point_code",sitePointCode);
                       sitePointDataTable.add(dataRow);
                   }
                } else {
                   sitePointCode = params.getString("site_point_code");
                   DataRowImpl dataRow = new DataRowImpl();
                   String[] sitePointCodes = sitePointCode.split(",");
                    for(String siteCode:sitePointCodes){
                        dataRow = new DataRowImpl();
                        dataRow.setString("site_point_code",siteCode);
                        sitePointDataTable.add(dataRow);
                    }
            }
        }
        // 不在同一楼栋+楼层
        // 参数'lift_code'指定提升机
        if (params.existsAndNotEmpty("lift_code")) {
            DataRow drBof = DataRowImpl.create();
            drBof.setString("org_code",params.getString("org_code"));
            drBof.setString("agv_point_code",params.getString("bof_point_code"));
            drBof = bsAgvCommonService.checkAgvPointCode(drBof);

            final DataRow finalDrBof = drBof;
            // Each site point is looked up again, and lift_code is set only on rows whose building
            // or floor differs from the start point. Example: start B1 floor 2, site B1 floor 3
            // gets lift_code; site B1 floor 2 gets none.
            sitePointDataTable.forEach(drSitePoint-> {
                //检查点位信息
                DataRow drSite = DataRowImpl.create();
                drSite.setString("org_code",params.getString("org_code"));
                drSite.setString("agv_point_code", drSitePoint.getString("site_point_code"));
                drSite = bsAgvCommonService.checkAgvPointCode(drSite);
                // 不在同一楼栋+楼层, 设置提升机参数
                if (!finalDrBof.getString("building").equals(drSite.getString("building"))
                        || finalDrBof.getInt("floor") != drSite.getInt("floor")) {
                    drSitePoint.setString("lift_code",params.getString("lift_code"));
                }
            });
        }

        // Both structures are handed to createRcsTaskAndSave through params, inside the same
        // @MasterTransactional call as the area recommendations above.
        params.setObject("site_point_data_table",sitePointDataTable);
        params.setObject("site_lpn_map",siteLpnMap);
        // 创建agv任务
        bsAgvService.createRcsTaskAndSave(params);
    }
    //查询存储区域可用的存储点
    private DataTable getAgvAreaPoint(DataRow queryParams){
        checkHelper.checkParams(queryParams,new String[]{"org_code","agv_rcs_code","agv_type","building","agv_area_code"},3L);
        // Writes before_date into the caller's row, overwriting any earlier value.
        queryParams.setDate("before_date",CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 7));
        // Stricter than the staging query in checkSiteLpn: it also requires is_assign_agv_type
        // 'y', and the WHERE filter on e.is_valid drops points with no valid area row despite the
        // left join.
        String queryAgvAreaPoint  = "select b.org_code, b.agv_point_code, b.agv_type, b.is_valid, c.agv_map_code, c.floor, d.agv_rcs_code, e.agv_area_code\n" +
                "from bs_agv_point b \n" +
                "inner join bs_agv_map c on c.agv_map_code = b.agv_map_code and c.org_code = b.org_code and c.agv_rcs_code = b.agv_rcs_code \n" +
                "inner join bs_agv_rcs d on d.agv_rcs_code = b.agv_rcs_code and d.org_code = b.org_code and d.agv_rcs_code = b.agv_rcs_code \n" +
                "left join bs_agv_area e on e.agv_area_code = b.agv_area_code and e.org_code = b.org_code and e.agv_rcs_code = b.agv_rcs_code \n" +
                "where b.is_valid = 'y' and c.is_valid = 'y' and d.is_valid = 'y' and e.is_valid = 'y' and b.is_assign_agv_type = 'y' \n" +
                "and b.org_code = :org_code and b.agv_rcs_code = :agv_rcs_code and b.agv_type = :agv_type and c.building = :building \n" +
                "and b.agv_area_code = :agv_area_code\n" +
                // 排除 在暂存和前往暂存的货位
                "and not exists (select 1 from bs_agv_rcs_task b1 \n" +
                "   where b1.bof_point_code = b.agv_point_code and b1.rcs_task_status = 1 and b1.created_date >=:before_date) \n" +
                "and not exists (select 1 from bs_agv_rcs_task_dt dt left join bs_agv_rcs_task hd on hd.rcs_task_code = dt.rcs_task_code \n" +
                "   where dt.site_point_code = b.agv_point_code and dt.sub_task_status in (1,2) and hd.created_date >=:before_date) \n" +
                "and not exists (select 1 from bs_agv_lpn_point a1 where a1.agv_point_code = b.agv_point_code) ";
        DataTable dsAreaPoint = masterDaoHelper.select(queryAgvAreaPoint,queryParams);
        // No free point is an error naming the area, so callers never see an empty table from
        // here.
        if(dsAreaPoint.isEmpty()){
            String message = messageHelper.getAsFormat("bs.msg.0647",new Object[]{queryParams.getString("agv_area_code")});
            throw new BusinessException(message);
        }
        return dsAreaPoint;
    }

    public boolean checkPointIsSameFloor(DataRow params){
        checkHelper.checkParams(params,new String[]{"org_code","bof_point_code"},3L);
        if(params.notExistsOrIsEmpty("site_point_code")){
            throw new BusinessException(messageHelper.getAsFormat("common.parameter.value.is.null",new Object[]{messageHelper.getColumn("site_point_code")}));
        }
        String orgCode = params.getString("org_code");
        String bofPointCode = params.getString("bof_point_code");
        String sitePointCodes = params.getString("site_point_code");
        boolean result = true;
        //起始点
        DataRow bofParams = DataRowImpl.create();
        bofParams.setString("org_code",orgCode);
        bofParams.setString("agv_point_code",bofPointCode);
        DataRow bofRow = bsAgvCommonService.checkAgvPointCode(bofParams);
        DataRow siteParams = DataRowImpl.create();
        siteParams.setString("org_code",orgCode);

        // Comma-separated targets are checked one by one, and the first point in another building
        // or on another floor returns false. Example: start B1 floor 2 with "P1,P2", where P2 is
        // on floor 3, gives false.
        String[] sitePoints = sitePointCodes.split(",");
        for(String sitePoint:sitePoints){
            siteParams.setString("agv_point_code",sitePoint);
            DataRow siteRow = bsAgvCommonService.checkAgvPointCode(siteParams);
            if(!bofRow.getString("building").equals(siteRow.getString("building")) || bofRow.getInt("floor")!=siteRow.getInt("floor")){
                return false;
            }
        }
        return result;
    }
    public boolean checkAreaPointIsSameFloor(DataRow params){
        checkHelper.checkParams(params,new String[]{"org_code","bof_point_code","site_area_code"},3L);
        boolean result = true;
        //起始点
        DataRow bofParams = DataRowImpl.create();
        bofParams.setString("org_code",params.getString("org_code"));
        bofParams.setString("agv_point_code",params.getString("bof_point_code"));
        DataRow bofRow = bsAgvCommonService.checkAgvPointCode(bofParams);
        DataRow siteParams = DataRowImpl.create();
        siteParams.setString("org_code",params.getString("org_code"));
        String siteAreaCode = params.getString("site_area_code");
        String[] siteCodes = siteAreaCode.split(",");
        for(String siteCode:siteCodes){
            DataRow areaParams = DataRowImpl.create();
            BsUtils.copyNotBlankValue(params,areaParams,new String[]{"org_code","main_lpn","bof_point_code"});
            areaParams.setString("site_area_code", siteCode);
            // Each area gets the full checkSiteAreaCode validation, which throws on any failure,
            // and its recommended point is what gets compared with the start point.
            DataRow drArea = checkSiteAreaCode(areaParams);
            String agvPointCode = drArea.getString("agv_point_code");
            siteParams.setString("agv_point_code",agvPointCode);
            DataRow siteRow = bsAgvCommonService.checkAgvPointCode(siteParams);
            if(!bofRow.getString("building").equals(siteRow.getString("building")) || bofRow.getInt("floor")!=siteRow.getInt("floor")){
                return false;
            }
        }
        return result;
    }
    public void checkSelectSitePointOrAreaCode(DataRow params) {
        // The current staging pallets become the value of a single-entry map keyed by the selected
        // point or area code.
        Object siteLpnList = params.getObject(BsAgvTransportService.SITE_LPN_LIST);
        String siteCode = "";
        if(2 == params.getInt("transport_mode")){
            checkHelper.checkParams(params,new String[]{"site_area_code"},3L);
            siteCode = params.getString("site_area_code");
        }else{
            checkHelper.checkParams(params,new String[]{"site_point_code"},3L);
            siteCode = params.getString("site_point_code");
        }
        List<Map<String,Object>> siteList = new ArrayList<>(16);
        Map mapSite = new HashMap<String,Object>(16);
        mapSite.put(siteCode,siteLpnList);
        siteList.add(mapSite);
        if(params.existsAndNotEmpty(BsAgvTransportService.SITE_LIST)){
            List<Map<String,Object>> existSiteList = (List)params.getObject(BsAgvTransportService.SITE_LIST);
            String finalSiteCode = siteCode;
            // A site code already present in site_list is rejected, so no point or area is chosen
            // twice in one request.
            boolean repeatCode =  existSiteList.stream().anyMatch(row->row.containsKey(finalSiteCode));
            if(repeatCode){
                String message = messageHelper.getColumn("site_point_code");
                if(2 == params.getInt("transport_mode")){
                    message = messageHelper.getColumn("site_area_code");
                }
                throw new BusinessException(messageHelper.getAsFormat("common.record.multi.column.exists",new Object[]{message}));
            }
            // Appended to the caller's existing list in place.
            existSiteList.addAll(siteList);
        }else{
            params.setObject(BsAgvTransportService.SITE_LIST,siteList);
        }
        if(params.existsAndNotEmpty(BsAgvTransportService.SITE_POINT_DATA)){
            List<String> sitePointData = params.getObject(BsAgvTransportService.SITE_POINT_DATA,List.class);
            sitePointData.add(siteCode);
        }else{
            List<String> sitePointData = new ArrayList<>(1);
            sitePointData.add(siteCode);
            params.setObject(BsAgvTransportService.SITE_POINT_DATA,sitePointData);
        }
        // Removing the current list lets the next site start an empty collection in checkSiteLpn,
        // while site_lpn_all_list keeps every pallet.
        params.remove(BsAgvTransportService.SITE_LPN_LIST);
    }

    /**
     * Tries progressively looser match rules over all candidate points and returns the first
     * point, in query order, that some material row satisfies. Each rule is tried only if all
     * earlier rules found nothing, and the result is an empty row, never null, when no rule
     * matches.
     */
    public DataRow getRefAgvPointDt(DataTable dsAgvPointDt,DataTable dsPackLpnMn){
        DataRow agvPointRow = new DataRowImpl();
        if(dsAgvPointDt.isEmpty() || dsPackLpnMn.isEmpty()){
            return agvPointRow;
        }
        for(DataRow row:dsAgvPointDt.getRows()) {
            // First rule: process, line and device codes all match the same material row.
            boolean matchInfo = dsPackLpnMn.stream().anyMatch(rs-> isSameCode(rs.getString("wp_code"),row.getString("wp_code")) && isSameCode(rs.getString("pl_code"),row.getString("pl_code")) && isSameCode(rs.getString("dev_code"),row.getString("dev_code")));
            if(matchInfo){
                agvPointRow=row;
                break;
            }
         }
        if(agvPointRow.isEmpty()){
         for(DataRow row:dsAgvPointDt.getRows()) {
                // Second rule, as the operators group: process and line both match, or the device
                // alone matches. Example: material W1/P1/none against point W1/P1/D1 fails the
                // first rule and matches here.
                boolean matchInfoTwo = dsPackLpnMn.stream().anyMatch(rs-> isSameCode(rs.getString("wp_code"),row.getString("wp_code")) && isSameCode(rs.getString("pl_code"),row.getString("pl_code"))|| isSameCode(rs.getString("dev_code"),row.getString("dev_code")));
                if(matchInfoTwo){
                    agvPointRow = row;
                    break;
                }
            }
        }
        if(agvPointRow.isEmpty()){
            for(DataRow row:dsAgvPointDt.getRows()) {
                    // Third rule, as written: process and device both match, or the line alone
                    // matches.
                    boolean matchInfoTwoB = dsPackLpnMn.stream().anyMatch(rs-> isSameCode(rs.getString("wp_code"),row.getString("wp_code"))  && isSameCode(rs.getString("dev_code"),row.getString("dev_code")) || isSameCode(rs.getString("pl_code"),row.getString("pl_code")));
                    if(matchInfoTwoB){
                        agvPointRow = row;
                        break;
                    }
                }
            }
        if(agvPointRow.isEmpty()){
            for(DataRow row:dsAgvPointDt.getRows()) {
                    // Fourth rule, as written: the process alone matches, or line and device both
                    // match.
                    boolean matchInfoTwoC = dsPackLpnMn.stream().anyMatch(rs-> isSameCode(rs.getString("wp_code"),row.getString("wp_code")) || isSameCode(rs.getString("pl_code"),row.getString("pl_code")) && isSameCode(rs.getString("dev_code"),row.getString("dev_code")));
                    if(matchInfoTwoC){
                        agvPointRow = row;
                        break;
                    }
                }
          }
        if(agvPointRow.isEmpty()){
            for(DataRow row:dsAgvPointDt.getRows()) {
                    // Last rule: any single one of the three codes matches.
                    boolean matchInfoOne = dsPackLpnMn.stream().anyMatch(rs-> isSameCode(rs.getString("wp_code"),row.getString("wp_code")) || isSameCode(rs.getString("pl_code"),row.getString("pl_code")) || isSameCode(rs.getString("dev_code"),row.getString("dev_code")));
                    if(matchInfoOne){
                        agvPointRow = row;
                        return agvPointRow;
                    }
            }
        }
            return agvPointRow;
    }
    // A blank or missing material code never matches a point code.
    private boolean isSameCode(String mnCode, String pointCode){
        return mnCode != null && !mnCode.isEmpty() && mnCode.equals(pointCode);
    }
    //查询存储区域最优的存储点
    public String getRecommendAgvPointCode(DataRow params){
        checkHelper.checkParams(params,new String[]{"org_code","agv_rcs_code","agv_type","building","agv_area_code"},3L);
        String recommendAgvPointCode = "";
        String orgCode = params.getString("org_code");
        String agvRcsCode = params.getString("agv_rcs_code");
        int agvType = params.getInt("agv_type");
        String building = params.getString("building");
        String siteAreaCode = params.getString("agv_area_code");
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        queryParams.setString("agv_rcs_code",agvRcsCode);
        queryParams.setInt("agv_type", agvType);
        queryParams.setString("building", building);
        queryParams.setString("agv_area_code", siteAreaCode);
        // The getAgvAreaPoint query is run only to take the first free point's code, using the
        // query's row order.
        DataTable dataTableArea = getAgvAreaPoint(queryParams);
        if(dataTableArea.isNotEmpty()){
            recommendAgvPointCode = dataTableArea.get(0).getString("agv_point_code");
        }
        return recommendAgvPointCode;
    }

    public DataRow getSiteRelationPointDtRow(List<String> lpnList,DataRow params){
        DataTable dataTable = new DataTable();
        lpnList.forEach(lpn->{
            if(params.notExistsOrIsEmpty("site_lpn_"+lpn)){
                return;
            }
            DataTable dtRecom = params.getObject("site_lpn_"+lpn,DataTable.class);
            // Only the first row of each stored table is used; empty rows from a failed match are
            // skipped.
            DataRow agvPointRow = dtRecom.get(0);
            if(agvPointRow.isEmpty()){
               return;
            }
            dataTable.add((DataRowImpl)agvPointRow);
        });
        DataRowImpl dataRow = new DataRowImpl();
        // The site codes come from the first pallet, in list order, that has a usable
        // recommendation; with none the returned row is empty.
        if (!dataTable.isEmpty()){
            DataRowImpl dtRow = (DataRowImpl)dataTable.get(0);
            dataRow.setString("site_pl_code",dtRow.getString("pl_code"));
            dataRow.setString("site_wp_code",dtRow.getString("wp_code"));
            dataRow.setString("site_dev_code",dtRow.getString("dev_code"));
            dataRow.setString("site_store_code",dtRow.getString("store_code"));
            dataRow.setString("site_storeloc_code",dtRow.getString("storeloc_code"));
        }
        return dataRow;
    }

    public void saveBind(DataRow params){
        DataRow bindParams = DataRowImpl.create();
        bindParams.setString("org_code",params.getString("org_code"));
        bindParams.setString("pack_lpn",params.getString("main_lpn"));
        bindParams.setString("agv_point_code",params.getString("bof_point_code"));
        // lpn_md_code is the value checkMainLpn copied into params, so saveBind relies on that
        // check having run on the same params.
        bindParams.setString("lpn_md_code",params.getString("lpn_md_code"));
        //保存点位托盘绑定关系
        bsAgvLpnPointBindService.saveBind(bindParams);
    }
    //校验选择的存储点是否满足条件
    public void checkSelectSitePointCode(DataRow params){
        //校验点位
        String sitePointCode = params.getString("site_point_code");
        // Each comma-separated point is checked separately against the start point; the first
        // failing point throws.
        String[] sitePointCodes = sitePointCode.split(",");
        DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, checkParams,new String[]{"org_code","bof_point_code"});
        for(String pointCode:sitePointCodes){
            checkParams.setString("site_point_code",pointCode);
            bsAgvCommonService.checkSitePointCode(checkParams);
        }
    }
    //校验选择的存储区域是否满足条件
    public void checkSelectSiteAreaCode(DataRow params){
        //校验区域
        String siteAreaCode = params.getString("site_area_code");
        String[] siteAreaCodes = siteAreaCode.split(",");
        DataRow checkParams = DataRowImpl.create();
        // main_lpn is copied because checkSiteAreaCode requires it to check the pallet model
        // against each area.
        BsUtils.copyNotBlankValue(params, checkParams,new String[]{"org_code","bof_point_code","main_lpn"});
        for(String areaCode:siteAreaCodes){
            checkParams.setString("site_area_code",areaCode);
            checkSiteAreaCode(checkParams);
        }
    }

    //校验选择的场景及搬运方式、点位类型
    public void checkSelectSceneCode(DataRow params){
        checkHelper.checkParams(params,new String[]{"org_code","scene_code","transport_mode","agv_point_type"},3L);
        checkHelper.checkData("ims_org",params,9L);
        checkHelper.checkData("bs_agv_scene",params,1L);
        // Only modes 1 and 2 exist; elsewhere in this class 2 means the target is an area and any
        // other value a point.
        if(1 != params.getInt("transport_mode") && 2 != params.getInt("transport_mode")){
            throw new BusinessException(messageHelper.getAsFormat("common.parameter.undefined",new Object[]{"transport_mode"}));
        }
        if(0 != params.getInt("agv_point_type") && 1 !=params.getInt("agv_point_type")){
            throw new BusinessException(messageHelper.getAsFormat("common.parameter.undefined",new Object[]{"agv_point_type"}));
        }
        // With agv_point_type 1, staging-pallet collection is switched off, so later collection
        // checks in saveRcsTask fall to the plain comma-separated branch.
        if( 1 == params.getInt("agv_point_type") && "y".equals(params.getString(BsAgvTransportService.IS_COLLECT_SITE_LPN))){
            params.setString(BsAgvTransportService.IS_COLLECT_SITE_LPN,"n");
        }
    }
}
