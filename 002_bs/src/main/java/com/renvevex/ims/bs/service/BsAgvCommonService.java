/*
 * Validates the inputs of AGV transport work, raising a BusinessException with a coded message
 * when a rule fails. The inputs checked are containers, AGV points, lifts, area and model
 * pairings, scene configurations and pickdesks. The service also writes RCS task headers and
 * detail rows, task-queue changes, API logs and audit log entries. Most checks read
 * named-parameter SQL through masterDaoHelper and return the row they loaded, so higher checks can
 * chain on lower ones: checkAgvTransportLpn calls checkAgvPackLpn and checkLpnOccupyByRcsTask, and
 * checkSitePointCode calls checkBofPointCode, checkAgvPointCode, checkAgvPointCodeOccupyByRcsTask,
 * checkAgvAreaLpnMd and checkAgvPointCodeBindByLpn. Each update method passes the current values
 * under old_-prefixed keys next to the new values to updateTable, then writes an insertImsLog
 * entry.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;

/**
 * AGV公共类
 */
@SuppressWarnings("unchecked")
public class BsAgvCommonService extends BaseService {
    /**
     * Maps coded column values such as rcs_type, agv_type and dmd_type to display names, and
     * checks that a given code is a defined value.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Used to bind site containers under the main container when a task is saved, and to clear a
     * packing container in clearMainLpn.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * 是否绑定点位
     */
    public static final String IS_BIND_POINT = "is_bind_point";
    /**
     * 出库容器是否站点容器
     */
    public static final String IS_SITE_LPN = "is_site_lpn";
    /**
     * 容器点位绑定数据源：ds_lpn_point_bind
     */
    public static final String DS_LPN_POINT_BIND = "ds_lpn_point_bind";
    /**
     * 装车点数据：ds_bof_point
     */
    public static final String DS_BOF_POINT = "ds_bof_point";
    /**
     * 完成点位数据：eof_point_data_row
     */
    public static final String EOF_POINT_DATA_ROW = "eof_point_data_row";
    /**
     * 站点数据：site_point_data_table
     */
    public static final String SITE_POINT_DATA_TABLE = "site_point_data_table";

    /**
     * 检查包装容器
     */
    public DataRow checkAgvPackLpn(DataRow params) {
        // Both org_code and pack_lpn must be present before the register query runs, since the
        // query and the organisation comparison read them.
        checkHelper.checkParams(params, new String[]{"org_code", "pack_lpn"}, 9L);
        String orgCode = params.getString("org_code");
        String packLpn = params.getString("pack_lpn");
        // The container code is copied under the key lpn so the undefined-column message can label
        // it. It is removed again before a normal return, but it stays in params if an exception
        // is thrown first.
        params.setString("lpn", packLpn);
        String message = "";

        //1. 检查容器    关联表 bs_agv_lpn_md
        String queryLpnReg = """
                select a.org_code, a.lpn, a.lpn_type, a.lpn_crs_type, 
                a.lpn_use_type, a.lpn_nest_type, b.lpn_md_code, b.is_valid 
                from bs_lpn_reg a 
                left join bs_agv_lpn_md b on b.lpn_md_code = a.lpn_md_code and b.org_code = a.org_code 
                where a.lpn = :pack_lpn""";
        // The left join keeps a register row even when it has no AGV container model row. In that
        // case lpn_md_code and is_valid come back empty, and the checks below handle this.
        DataRow dsLpnReg = this.masterDaoHelper.selectOne(queryLpnReg, params);
        if (dsLpnReg == null) {
            String[] keyColumnCodes = {"lpn"};
            message = this.checkHelper.getColumnUndefinedMsg(params, keyColumnCodes);
            throw new BusinessException(message);
        }
        //2.1 容器类型
        if (dsLpnReg.getInt("lpn_type") != 2) {
            message = this.checkHelper.getColumnStatNotOptMsg(dsLpnReg, "lpn", "lpn_type");
            throw new BusinessException(message);
        }
        //2.2 机构相同
        if (!orgCode.equals(dsLpnReg.getString("org_code"))) {
            message = this.checkHelper.getColumnStatNotOptMsg(dsLpnReg, "lpn", "org_code");
            throw new BusinessException(message);
        }

        // The use-type and model checks run when is_site_lpn is absent, empty or "n". Any other
        // value, for example "y", skips both steps 2.3 and 2.4.
        boolean isSiteLpn = params.notExistsOrIsEmpty("is_site_lpn") || "n".equals(params.getString("is_site_lpn"));
        if (isSiteLpn) {
            //2.3 容器使用类型
            if (dsLpnReg.getInt("lpn_use_type") != 2) {
                message = this.checkHelper.getColumnStatNotOptMsg(dsLpnReg, "lpn", "lpn_use_type");
                throw new BusinessException(message);
            }
            //2.4 检查容器关联的AGV容器有效性
            if (dsLpnReg.existsAndIsEmpty("lpn_md_code")) {
                message = this.messageHelper.getAsFormat("wms.msg.1036", this.messageHelper.getColumn("lpn"), packLpn, this.messageHelper.getColumn("lpn_md_code"));
                throw new BusinessException(message);
            }
            // Only an explicit "n" fails here. A null is_valid from a missing model row passes
            // this test.
            if ("n".equals(dsLpnReg.getString("is_valid"))) {
                message = this.checkHelper.getColumnNotEnableMsg(dsLpnReg, new String[]{"org_code", "lpn_md_code"});
                throw new BusinessException(message);
            }
        }
        // The temporary lpn key is dropped so callers that reuse params get back the keys they
        // passed in.
        params.remove("lpn");
        return dsLpnReg;
    }

    /**
     * 检查容器是否被任务占用
     */
    public void checkLpnOccupyByRcsTask(DataRow params) {
        // org_code and pack_lpn are required. The query only binds pack_lpn, so org_code is
        // checked but does not narrow the search.
        checkHelper.checkParams(params, new String[]{"org_code", "pack_lpn"}, 9L);
        String packLpn = params.getString("pack_lpn");
        String message = "";
        //条件
        DataRow queryParams = new DataRowImpl();
        // A separate parameter row is used so that before_date is never written into the caller's
        // params.
        queryParams.addAll(params, "org_code", "pack_lpn");
        // The cutoff comes from the database server time moved back one day with
        // CoreUtils.beforeOfDay. Older tasks are ignored even if they still have an open status.
        queryParams.setDate("before_date", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 1));
        //1. 是否存在任务
        String queryRcsTask = """
                select a.rcs_task_code 
                from bs_agv_rcs_task a 
                where a.main_lpn = :pack_lpn and a.rcs_task_status = 1 
                and a.created_date >=:before_date 
                 union all 
                select dt.rcs_task_code 
                from bs_agv_rcs_task_dt dt 
                left join bs_agv_rcs_task b on b.rcs_task_code = dt.rcs_task_code 
                where dt.site_lpn = :pack_lpn and dt.sub_task_status in (1,2) 
                and b.created_date >=:before_date  """;
        // The union combines two sets. The first is headers that carry the container as main_lpn
        // with status 1; the second is detail rows that carry it as site_lpn with status 1 or 2.
        // selectOne returns one row, so the message names a single task even when several match.
        DataRow dsRcsTask = this.masterDaoHelper.selectOne(queryRcsTask, queryParams);
        if (dsRcsTask != null) {
            message = this.messageHelper.getAsFormat("bs.msg.0637", packLpn, dsRcsTask.getString("rcs_task_code"));
            throw new BusinessException(message);
        }
    }

    /**
     * 检查AGV搬运容器
     */
    public DataRow checkAgvTransportLpn(DataRow params) {
        // Checks that the container can be used and is not busy, then reports whether it is
        // already bound to an AGV point.
        this.checkHelper.checkParams(params, new String[]{"org_code", "pack_lpn"}, 9L);
        DataRow result = new DataRowImpl();
        //条件
        DataRow queryParams = new DataRowImpl();
        // Only the two key fields are copied. is_site_lpn is copied only when it is not blank, so
        // the default branch in checkAgvPackLpn applies when the caller leaves the flag out.
        queryParams.addAll(params, "org_code", "pack_lpn");
        BsUtils.copyNotBlankValue(params, queryParams, "is_site_lpn");
        //1. 检查容器
        DataRow dsLpnReg = checkAgvPackLpn(queryParams);
        //2. 检查容器是否被任务占用
        checkLpnOccupyByRcsTask(queryParams);
        //3. 容器是否存在点位
        String queryLpnPointBind = """
                 select a.org_code, a.lpn, a.agv_point_code, b.agv_type, b.is_assign_agv_type, b.is_valid agv_point_valid, 
                 c.agv_map_code, c.building, c.floor, c.is_valid agv_map_valid, d.agv_rcs_code, d.rcs_type, d.is_valid agv_rcs_valid  
                 from bs_agv_lpn_point a 
                 left join bs_agv_point b on b.agv_point_code = a.agv_point_code and b.org_code = a.org_code 
                 left join bs_agv_map c on c.agv_map_code = b.agv_map_code and c.org_code = b.org_code and c.agv_rcs_code = b.agv_rcs_code 
                 left join bs_agv_rcs d on d.agv_rcs_code = b.agv_rcs_code and d.org_code = b.org_code and d.agv_rcs_code = b.agv_rcs_code 
                 where a.lpn = :pack_lpn""";
        // Registration is checked before occupancy, so an unknown container reports as undefined
        // rather than busy. The bind query left-joins point, map and RCS, so missing master rows
        // produce null columns, and their validity flags are returned to the caller unchecked.
        DataRow dsLpnPointBind = this.masterDaoHelper.selectOne(queryLpnPointBind, queryParams);
        // A missing binding is not an error. The caller receives is_bind_point = "n" and can ask
        // the user to bind a point.
        if (dsLpnPointBind == null) {
            //提示用户绑定点位
            result.setString(IS_BIND_POINT, "n");
        } else {
            // With a binding, the whole joined row is attached under ds_lpn_point_bind so the
            // caller can read the point, map and RCS columns without another query.
            result.setString(IS_BIND_POINT, "y");
            result.setObject(DS_LPN_POINT_BIND, dsLpnPointBind);
        }

        // The container model code is taken from the register check, so it is always present in
        // the result, bound or not.
        result.setString("lpn_md_code", dsLpnReg.getString("lpn_md_code"));

        return result;
    }

    /**
     * 检查点位
     */
    public DataRow checkAgvPointCode(DataRow params) {
        // Loads one AGV point with its map, RCS and optional area, and rejects it if any of these
        // is disabled or belongs elsewhere.
        this.checkHelper.checkParams(params, new String[]{"org_code", "agv_point_code"}, 9L);
        String orgCode = params.getString("org_code");
        String message = "";
        //条件
        DataRow queryParams = new DataRowImpl();
        queryParams.addAll(params, "org_code", "agv_point_code");

        //1 判断点位是否存在
        String queryAgvPoint = """
                select b.org_code, b.agv_point_code, b.agv_type, b.is_assign_agv_type, b.is_valid agv_point_valid,c.agv_map_code, c.building, c.floor, 
                  c.is_valid agv_map_valid, d.agv_rcs_code,d.is_valid agv_rcs_valid, d.is_synch_bind, d.rcs_type, e.agv_area_code, e.is_valid agv_area_valid  
                from bs_agv_point b 
                inner join bs_agv_map c on c.agv_map_code = b.agv_map_code and c.org_code = b.org_code and c.agv_rcs_code = b.agv_rcs_code 
                inner join bs_agv_rcs d on d.agv_rcs_code = b.agv_rcs_code and d.org_code = b.org_code and d.agv_rcs_code = b.agv_rcs_code 
                left join bs_agv_area e on e.agv_area_code = b.agv_area_code and e.org_code = b.org_code and e.agv_rcs_code = b.agv_rcs_code 
                where b.agv_point_code = :agv_point_code""";
        // Map and RCS are inner-joined, so a point whose map or RCS row is missing under the same
        // org and RCS is reported as undefined. The area is left-joined, so a point without an
        // area still loads.
        DataRow dsAgvPoint = this.masterDaoHelper.selectOne(queryAgvPoint, queryParams);
        if (dsAgvPoint == null) {
            message = this.checkHelper.getColumnUndefinedMsg(queryParams, new String[]{"agv_point_code"});
            throw new BusinessException(message);
        }
        //2.1 检查点位有效性
        if ("n".equals(dsAgvPoint.getString("agv_point_valid"))) {
            message = this.checkHelper.getColumnNotEnableMsg(queryParams, new String[]{"agv_point_code"});
            throw new BusinessException(message);
        }
        //2.2 机构
        if (!orgCode.equals(dsAgvPoint.getString("org_code"))) {
            message = this.checkHelper.getColumnStatNotOptMsg(dsAgvPoint, "agv_point_code", "org_code");
            throw new BusinessException(message);
        }
        //2.3 指定AGV类型
        String agvPointMsg = this.checkHelper.getColumnNameAndValue(dsAgvPoint, "agv_point_code");
        // A point with is_assign_agv_type "n" cannot be used. agvPointMsg is built once and reused
        // by the later messages.
        if ("n".equals(dsAgvPoint.getString("is_assign_agv_type"))) {
            message = this.messageHelper.getAsFormat("bs.msg.0639", agvPointMsg);
            throw new BusinessException(message);
        }
        //3 检查任务区域、地图、RCS有效性
        //3.1 RCS
        if ("n".equals(dsAgvPoint.getString("agv_rcs_valid"))) {
            message = this.messageHelper.getAsFormat("bs.msg.0640", agvPointMsg, this.checkHelper.getColumnNameAndValue(dsAgvPoint, "agv_rcs_code"));
            throw new BusinessException(message);
        }
        //3.2 map
        if ("n".equals(dsAgvPoint.getString("agv_map_valid"))) {
            message = this.messageHelper.getAsFormat("bs.msg.0640", agvPointMsg, this.checkHelper.getColumnNameAndValue(dsAgvPoint, "agv_map_code"));
            throw new BusinessException(message);
        }
        //3.3 area
        if (dsAgvPoint.existsAndNotEmpty("agv_area_code") && "n".equals(dsAgvPoint.getString("agv_area_valid"))) {
            message = this.messageHelper.getAsFormat("bs.msg.0640", agvPointMsg, this.checkHelper.getColumnNameAndValue(dsAgvPoint, "agv_area_code"));
            throw new BusinessException(message);
        }
        // The returned row carries org_code, agv_rcs_code, building, agv_type and agv_area_code.
        // checkSitePointCode compares these between the loading and the site point.
        return dsAgvPoint;
    }

    /**
     * 检查点位是否被任务占用
     */
    public void checkAgvPointCodeOccupyByRcsTask(DataRow params) {
        // Rejects a point that an open task uses, either as its loading point or as a site point
        // of a live detail row.
        checkHelper.checkParams(params, new String[]{"org_code", "agv_point_code"}, 9L);
        String agvPointCode = params.getString("agv_point_code");
        String message = "";
        //条件
        DataRow queryParams = new DataRowImpl();
        queryParams.addAll(params, "org_code", "agv_point_code");
        // The one-day cutoff from server time matches checkLpnOccupyByRcsTask, so only recent
        // tasks can block a point.
        queryParams.setDate("before_date", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 1));

        //1. 是否存在任务
        String queryRcsTask = """
                select a.rcs_task_code 
                from bs_agv_rcs_task a 
                where a.bof_point_code = :agv_point_code and a.rcs_task_status = 1 
                and a.created_date >=:before_date 
                """;
        // The SQL is built in pieces so that each scene exclusion attaches to the correct half of
        // the union. The first text block ends in a newline, so an appended "and" clause joins the
        // header branch.
        StringBuilder query = new StringBuilder(queryRcsTask);
        boolean isExistScene = params.existsAndNotEmpty("scene_code");
        // For scene CTU_IN, open header tasks that are themselves CTU_IN no longer block the
        // loading-point branch. Other scenes still block.
        if (isExistScene && "CTU_IN".equals(params.getString("scene_code"))) {
            queryParams.setString("ctu_in", "CTU_IN");
            query.append("and a.scene_code <> :ctu_in \n");
        }
        // This second branch looks for detail rows that target the point as a site with status 1
        // or 2 and whose header is recent enough.
        query.append(" union all \n" +
                "select dt.rcs_task_code \n" +
                "from bs_agv_rcs_task_dt dt \n" +
                "left join bs_agv_rcs_task b on b.rcs_task_code = dt.rcs_task_code \n" +
                "where dt.site_point_code = :agv_point_code and dt.sub_task_status in (1,2) \n" +
                "and b.created_date >=:before_date  ");
        // For scene CTU_OUT, detail rows whose header is a CTU_OUT task are excluded. With
        // scene_code CTU_OUT, only this branch gains a clause; with CTU_IN, only the first branch
        // does.
        if (isExistScene && "CTU_OUT".equals(params.getString("scene_code"))) {
            queryParams.setString("ctu_out", "CTU_OUT");
            query.append("and b.scene_code <> :ctu_out \n");
        }

        // Any row returned means the point is busy, and bs.msg.1110 reports the first task code
        // found.
        DataRow dsRcsTask = this.masterDaoHelper.selectOne(query.toString(), queryParams);
        if (dsRcsTask != null) {
            message = this.messageHelper.getAsFormat("bs.msg.1110", agvPointCode, dsRcsTask.getString("rcs_task_code"));
            throw new BusinessException(message);
        }
    }

    /**
     * 检查点位是否绑定容器
     */
    public void checkAgvPointCodeBindByLpn(DataRow params) {
        // Only agv_point_code is required. The query binds params directly, so the binding is
        // searched across all organisations.
        checkHelper.checkParams(params, new String[]{"agv_point_code"}, 9L);
        String agvPointCode = params.getString("agv_point_code");
        String message = "";
        //条件
        boolean isCtuOut = params.existsAndNotEmpty("scene_code") && "CTU_OUT".equals(params.getString("scene_code"));
        if (isCtuOut) {
            return;
        }
        //1. 是否存在容器绑定
        String queryLpnPointBind = """
                select a.org_code, a.lpn, a.agv_point_code 
                 from bs_agv_lpn_point a 
                 where a.agv_point_code = :agv_point_code""";
        // Any binding row rejects the point, and bs.msg.0487 names the bound container.
        DataRow dsLpnPointBind = this.masterDaoHelper.selectOne(queryLpnPointBind, params);
        if (dsLpnPointBind != null) {
            message = this.messageHelper.getAsFormat("bs.msg.0487", agvPointCode, dsLpnPointBind.getString("lpn"));
            throw new BusinessException(message);
        }
    }

    /**
     * 检查提升机编号
     */
    public void checkLiftCode(DataRow params) {
        // Accepts a lift only when the device exists, is a non-virtual lift model, is valid, is
        // not locked, and is below its task limit.
        checkHelper.checkParams(params, new String[]{"org_code", "lift_code"}, 3L);
        String message = "";
        String liftCode = params.getString("lift_code");
        String orgCode = params.getString("org_code");
        //1 判断提升机是否存在
        String queryDsLift = """
                select a.dev_code, a.dev_stat, a.is_valid, a.dmd_code, md.dmd_type, md.is_vm_dev, b.dev_code lift_code, b.max_task 
                from bs_dev a 
                left join bs_dev_md md on md.dmd_code = a.dmd_code and md.org_code = a.org_code 
                left join bs_dev_lift b on b.dev_code = a.dev_code and b.org_code = a.org_code 
                where a.org_code = :org_code and a.dev_code = :lift_code""";
        // The model and lift detail rows are left-joined. A device without them still loads and
        // then fails the type test below, because dmd_type is not 9.
        DataRow dsLift = this.masterDaoHelper.selectOne(queryDsLift, params);
        if (dsLift == null) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0975", liftCode, orgCode));
        }
        String dmdCode = dsLift.getString("dmd_code");
        //2.1 检查提升机类型
        if (9 != dsLift.getInt("dmd_type")) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.1204", liftCode, dmdCode, this.columnMapHelper.getColumnValueName("dmd_type", dsLift.getInt("dmd_type"))));
        }
        //2.2 虚拟提升机
        if ("y".equals(dsLift.getString("is_vm_dev"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.1205", liftCode, dmdCode));
        }
        //2.3 有效性
        if (!"y".equals(dsLift.getString("is_valid"))) {
            message = this.messageHelper.getAsFormat("bs.msg.1222", liftCode, orgCode);
            throw new BusinessException(message);
        }

        //2.4 锁定
        DataRow dsLiftLock = this.checkHelper.checkData("bs_agv_lift_lock", params, 0L);
        if (dsLiftLock != null) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0976", liftCode));
        }

        //2.5 检查提升机任务数
        if (dsLift.exists("max_task")) {
            BigDecimal maxTask = dsLift.getNumeric("max_task");
            //最大任务数为0，则不作限制
            if (NumberUtils.equal(maxTask, BigDecimal.ZERO)) {
                return;
            }
            StringBuilder queryTaskSql = new StringBuilder();
            queryTaskSql.append("""
                    select count(*) task_count from bs_agv_lift_task a
                    inner join bs_agv_rcs_task_dt b on b.lift_task_code = a.lift_task_code 
                    where b.sub_task_status in (1,2) and b.lift_code = :lift_code and a.lift_code = :lift_code and a.org_code = :org_code""");
            // Counts the status-1 and status-2 detail rows on this lift whose lift task is for the
            // same lift in the same org.
            DataRow drTask = this.masterDaoHelper.selectOne(queryTaskSql.toString(), params);
            // The check rejects when the active count reaches the limit. With max_task 3, three
            // active rows fail and two pass.
            if (NumberUtils.greaterEqual(drTask.getNumeric("task_count"), maxTask)) {
                // The limit is shown as an integer, so a stored 3.00 becomes 3 in the message.
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.1207", liftCode, maxTask.stripTrailingZeros().intValue()));
            }
        }
    }

    /**
     * 检查区域与容器类型关联
     */
    public void checkAgvAreaLpnMd(DataRow params) {
        // Applies the area-to-container-model mapping in both directions. A side with no mapping
        // rows does not restrict the other side.
        checkHelper.checkParams(params, new String[]{"org_code", "agv_area_code", "lpn_md_code"}, 3L);
        String agvAreaCode = params.getString("agv_area_code");
        String lpnMdCode = params.getString("lpn_md_code");
        String message = "";
        String agvAreaMsg = checkHelper.getColumnNameAndValue(params, "agv_area_code");
        String lpnMdMsg = checkHelper.getColumnNameAndValue(params, "lpn_md_code");

        //1 根据区域查询容器类型
        String queryAgvAreaLpnMd = "select a.lpn_md_code from bs_agv_area_lpn_md a where a.org_code = :org_code and a.agv_area_code = :agv_area_code";
        // Step 1 applies when the area has a model list: the given model must be in it. For
        // example, if area A1 maps to M1 and M2, model M3 fails.
        DataTable dsAgvAreaLpnMd = this.masterDaoHelper.select(queryAgvAreaLpnMd, params);
        if (dsAgvAreaLpnMd.isNotEmpty()) {
            boolean isMatch = dsAgvAreaLpnMd.stream().anyMatch(dataRow -> lpnMdCode.equals(dataRow.getString("lpn_md_code")));
            //如果没有容器类型，不予匹配
            if (!isMatch) {
                message = this.messageHelper.getAsFormat("bs.msg.0641", agvAreaMsg, lpnMdMsg);
                throw new BusinessException(message);
            }
        }

        //2 根据容器类型查询区域
        String queryLpnMdAgvArea = "select a.agv_area_code from bs_agv_area_lpn_md a where a.org_code = :org_code and a.lpn_md_code = :lpn_md_code";
        DataTable dsLpnMdAgvArea = this.masterDaoHelper.select(queryLpnMdAgvArea, params);
        if (dsLpnMdAgvArea.isNotEmpty()) {
            boolean isMatch = dsLpnMdAgvArea.stream().anyMatch(dataRow -> agvAreaCode.equals(dataRow.getString("agv_area_code")));
            //如果没有容器类型，不予匹配
            if (!isMatch) {
                // The same message code is used with the arguments swapped, so the text names
                // which side's list was missing the other.
                message = this.messageHelper.getAsFormat("bs.msg.0641", lpnMdMsg, agvAreaMsg);
                throw new BusinessException(message);
            }
        }
    }

    /**
     * 检查AGV型号与容器类型关联
     */
    public void checkAgvMdLpnMd(DataRow params) {
        // Applies the same two-way matching as checkAgvAreaLpnMd, but between AGV model and
        // container model in bs_agv_md_lpn_md. When neither side has rows, the pair passes.
        checkHelper.checkParams(params, new String[]{"org_code", "agv_md_code", "lpn_md_code"}, 3L);
        String agvMdCode = params.getString("agv_md_code");
        String lpnMdCode = params.getString("lpn_md_code");
        String message = "";
        String agvMdMsg = checkHelper.getColumnNameAndValue(params, "agv_md_code");
        String lpnMdMsg = checkHelper.getColumnNameAndValue(params, "lpn_md_code");

        //1 根据AGV型号查询容器类型
        String queryAgvMdLpnMd = "select a.lpn_md_code from bs_agv_md_lpn_md a where a.org_code = :org_code and a.agv_md_code = :agv_md_code";
        // Step 1: when the AGV model lists container models, the given container model must be in
        // that list.
        DataTable dsAgvMdLpnMd = this.masterDaoHelper.select(queryAgvMdLpnMd, params);
        if (dsAgvMdLpnMd.isNotEmpty()) {
            boolean isMatch = dsAgvMdLpnMd.stream().anyMatch(dataRow -> lpnMdCode.equals(dataRow.getString("lpn_md_code")));
            //如果没有容器类型，不予匹配
            if (!isMatch) {
                message = this.messageHelper.getAsFormat("bs.msg.0641", agvMdMsg, lpnMdMsg);
                throw new BusinessException(message);
            }
        }

        //2 根据容器类型查询AGV型号
        String queryLpnMdAgvArea = "select a.agv_md_code from bs_agv_md_lpn_md a where a.org_code = :org_code and a.lpn_md_code = :lpn_md_code";
        // Step 2: when the container model lists AGV models, the given AGV model must be in that
        // list.
        DataTable dsLpnMdAgvArea = this.masterDaoHelper.select(queryLpnMdAgvArea, params);
        if (dsLpnMdAgvArea.isNotEmpty()) {
            boolean isMatch = dsLpnMdAgvArea.stream().anyMatch(dataRow -> agvMdCode.equals(dataRow.getString("agv_md_code")));
            //如果没有AGV型号，不予匹配
            if (!isMatch) {
                message = this.messageHelper.getAsFormat("bs.msg.0641", lpnMdMsg, agvMdMsg);
                throw new BusinessException(message);
            }
        }
    }

    /**
     * 检查装车点编号
     */
    public DataRow checkBofPointCode(DataRow params) {
        // A loading point must pass the point checks, be free of open tasks and hold a bound
        // container. Its row is returned with pack_lpn and lpn_md_code added.
        checkHelper.checkParams(params, new String[]{"org_code", "agv_point_code"}, 9L);
        String agvPointCode = params.getString("agv_point_code");

        //1 检查点位
        DataRow dsBofPoint = checkAgvPointCode(params);

        //2 点位是否被任务占用
        checkAgvPointCodeOccupyByRcsTask(params);

        //3 检查点位是否绑定容器,最先绑定的容器为装车容器
        String queryLpnPointBind = """
                select a.org_code, a.lpn, a.agv_point_code 
                 from bs_agv_lpn_point a 
                 where a.agv_point_code = :agv_point_code order by a.updated_date """;
        // The rows are ordered by updated_date ascending, and selectOne takes the first. When
        // several containers share the point, the earliest updated one is the loading container.
        DataRow dsLpnPointBind = this.masterDaoHelper.selectOne(queryLpnPointBind, params);
        if (dsLpnPointBind == null) {
            // A loading point with no bound container is rejected, because the task needs a
            // container to move.
            String message = this.messageHelper.getAsFormat("bs.msg.0648", agvPointCode);
            throw new BusinessException(message);
        }
        //查询容器类型
        DataRow dsLpn = this.checkHelper.checkData("bs_lpn_reg", dsLpnPointBind, 1L);

        // These two keys are what checkSitePointCode requires when a caller passes a prepared
        // loading-point row.
        dsBofPoint.setString("pack_lpn", dsLpnPointBind.getString("lpn"));
        dsBofPoint.setString("lpn_md_code", dsLpn.getString("lpn_md_code"));

        return dsBofPoint;
    }

    /**
     * 检查站点编号
     */
    public DataRow checkSitePointCode(DataRow params) {
        // Checks a site point against its loading point. The two must share organisation, RCS,
        // building and AGV type, and the site must be free, accept the container model and be
        // unbound.
        this.checkHelper.checkParams(params, new String[]{"org_code", "bof_point_code", "site_point_code"}, 3L);
        String orgCode = params.getString("org_code");
        String bofPointCode = params.getString("bof_point_code");
        String sitePointCode = params.getString("site_point_code");
        String message = "";
        DataRow dsBofPoint = new DataRowImpl();
        //校验参数
        DataRow checkParams = new DataRowImpl();
        checkParams.setString("org_code", orgCode);
        //1.1 检查装车点
        if (params.existsAndNotEmpty(DS_BOF_POINT)) {
            dsBofPoint = params.getObject(DS_BOF_POINT,DataRow.class);
            this.checkHelper.checkParams(dsBofPoint, new String[]{"pack_lpn", "lpn_md_code"}, 3L);
        } else {
            // Without a prepared row, the loading point is checked here. scene_code has not been
            // set yet, so that occupancy check runs without scene exclusions.
            checkParams.setString("agv_point_code", bofPointCode);
            dsBofPoint = this.checkBofPointCode(checkParams);
        }

        //1.2 检查站点
        checkParams.setString("agv_point_code", sitePointCode);
        // The site point's own row comes from checkAgvPointCode, which rejects unknown, disabled,
        // foreign-org or unassigned points.
        DataRow dsSitePoint = this.checkAgvPointCode(checkParams);
        //1.3 检查站点是否被占用
        if (params.existsAndNotEmpty("scene_code")) {
            checkParams.setString("scene_code", params.getString("scene_code"));
        }
        this.checkAgvPointCodeOccupyByRcsTask(checkParams);

        String bofPointMsg = this.checkHelper.getColumnNameAndValue(params, "bof_point_code");
        String sitePointMsg = this.checkHelper.getColumnNameAndValue(params, "site_point_code");
        String orgCodeMsg = this.messageHelper.getColumn("org_code");
        String agvRcsCodeMsg = this.messageHelper.getColumn("agv_rcs_code");
        String buildMsg = this.messageHelper.getColumn("building");
        String agvTypeMsg = this.messageHelper.getColumn("agv_type");

        //1.4 机构
        if (!dsBofPoint.getString("org_code").equals(dsSitePoint.getString("org_code"))) {
            message = this.messageHelper.getAsFormat("bs.msg.0642", bofPointMsg, orgCodeMsg, sitePointMsg, orgCodeMsg);
            throw new BusinessException(message);
        }

        //1.5 RCS
        if (!dsBofPoint.getString("agv_rcs_code").equals(dsSitePoint.getString("agv_rcs_code"))) {
            message = this.messageHelper.getAsFormat("bs.msg.0642", bofPointMsg, agvRcsCodeMsg, sitePointMsg, agvRcsCodeMsg);
            throw new BusinessException(message);
        }
        //1.6 building
        if (!dsBofPoint.getString("building").equals(dsSitePoint.getString("building"))) {
            message = this.messageHelper.getAsFormat("bs.msg.0642", bofPointMsg, buildMsg, sitePointMsg, buildMsg);
            throw new BusinessException(message);
        }
        //1.7 agv_type
        if (!(dsBofPoint.getInt("agv_type") == dsSitePoint.getInt("agv_type"))) {
            message = this.messageHelper.getAsFormat("bs.msg.0642", bofPointMsg, agvTypeMsg, sitePointMsg, agvTypeMsg);
            throw new BusinessException(message);
        }

        //2 对区域和容器类型的关联验证
        if (dsSitePoint.existsAndNotEmpty("agv_area_code")) {
            checkParams.setString("agv_area_code", dsSitePoint.getString("agv_area_code"));
            checkParams.setString("lpn_md_code", dsBofPoint.getString("lpn_md_code"));
            //检查区域与容器类型是否有维护
            this.checkAgvAreaLpnMd(checkParams);
        }

        //3 点位绑定容器校验
        this.checkAgvPointCodeBindByLpn(checkParams);

        // Only the site row is returned. The loading-point row is used for the checks and then
        // dropped.
        return dsSitePoint;
    }

    /**
     * 检查场景、通讯方式、类型是否匹配，并返回AGV型号
     */
    @SuppressWarnings("ConstantConditions")
    public DataRow checkSceneAndGetAgvMd(DataRow params) {
        // Resolves the AGV model configured for an org, scene, RCS type and AGV type, and confirms
        // that the model's own RCS type and AGV type agree with the request.
        checkHelper.checkParams(params, new String[]{"org_code", "scene_code", "rcs_type", "agv_type"}, 3L);
        String message = "";
        String orgCode = params.getString("org_code");
        int rcsType = params.getInt("rcs_type");
        int agvType = params.getInt("agv_type");
        // The org, scene and the two coded values are checked first, so a bad input fails before
        // the configuration lookup.
        this.checkHelper.checkData("ims_org", params, 9L);
        this.checkHelper.checkData("bs_agv_scene", params, 1L);
        this.columnMapHelper.checkColumnValue("rcs_type", rcsType);
        this.columnMapHelper.checkColumnValue("agv_type", agvType);

        // 1 判断是否有维护场景配置
        DataRow drAgvSceneConfig = this.checkHelper.checkData("bs_agv_scene_config", params, 9L);
        DataRow drAgvMd = new DataRowImpl();
        drAgvMd.setString("org_code", orgCode);
        drAgvMd.setString("agv_md_code", drAgvSceneConfig.getString("agv_md_code"));
        // drAgvMd is replaced by the loaded model row, which also carries the model's RCS code for
        // the next existence check.
        drAgvMd = this.checkHelper.checkData("bs_agv_md", drAgvMd, 9L);
        this.checkHelper.checkData("bs_agv_rcs", drAgvMd, 9L);
        String agvMdCode = drAgvMd.getString("agv_md_code");

        String agvSceneMsg = this.checkHelper.getColumnNameAndValue(drAgvSceneConfig, new String[]{"org_code", "scene_code", "rcs_type", "agv_type"});
        //2 rcs
        if (rcsType != drAgvMd.getInt("rcs_type")) {
            message = this.messageHelper.getAsFormat("bs.msg.0642", agvSceneMsg, this.messageHelper.getColumn("rcs_type"), this.checkHelper.getColumnNameAndValue(drAgvMd, "agv_md_code"), this.messageHelper.getColumn("rcs_type"));
            throw new BusinessException(message);
        }

        //3 agv_type
        if (agvType != drAgvMd.getInt("agv_type")) {
            message = this.messageHelper.getAsFormat("bs.msg.0642", agvSceneMsg, this.messageHelper.getColumn("agv_type"), this.checkHelper.getColumnNameAndValue(drAgvMd, "agv_md_code"), this.messageHelper.getColumn("agv_type"));
            throw new BusinessException(message);
        }

        //4 任务模板
        if (rcsType == 1) {
            if (drAgvMd.notExistsOrIsEmpty("task_template")) {
                message = this.messageHelper.getAsFormat("bs.msg.1100", agvMdCode, this.columnMapHelper.getColumnValueName("rcs_type", rcsType));
                throw new BusinessException(message);
            }
        }

        //5 指定RCS编码
        if (params.existsAndNotEmpty("agv_rcs_code")) {
            String agvRcsCode = params.getString("agv_rcs_code");
            if (!agvRcsCode.equals(drAgvMd.getString("agv_rcs_code"))) {
                message = this.messageHelper.getAsFormat("bs.msg.1107", agvRcsCode, drAgvMd.getString("agv_rcs_code"));
                throw new BusinessException(message);
            }
        }

        // The scene configuration columns are merged into the model row. Callers read flags such
        // as is_cross_build and is_cross_floor from this combined row.
        drAgvMd.addAll(drAgvSceneConfig);
        return drAgvMd;
    }

    /**
     * 检查站台在CTU送出场景的AGV型号和出库点位信息
     */
    public DataRow checkPickdeskAndAgvMdByCtuOut(DataRow params) {
        // Validates a pickdesk's work-out point for the CTU_OUT scene and returns the scene's
        // model row, with that point and its building and floor attached.
        checkHelper.checkParams(params, new String[]{"org_code", "pickdesk_code"}, 3L);
        String orgCode = params.getString("org_code");
        String pickdeskCode = params.getString("pickdesk_code");
        String message = "";

        // A fresh parameter row is used because scene, RCS type and AGV type are added to it later
        // for checkSceneAndGetAgvMd.
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        queryParams.setString("pickdesk_code", pickdeskCode);

        //1. 验证站台信息
        String queryPickdesk = """
                select a.pickdesk_code, a.pickdesk_type, a.wait_in_point_code, a.work_in_point_code, a.work_out_point_code, 
                 a.is_valid, b3.agv_type work_out_agv_type, b3.is_valid work_out_point_valid, 
                 c3.agv_rcs_code work_out_rcs_code, c3.rcs_type work_out_rcs_type, d3.is_valid work_out_map_valid, 
                 d3.agv_map_code work_out_map_code, d3.building work_out_map_build, d3.floor work_out_map_floor  
                 from bs_agv_pickdesk a 
                 left join bs_agv_point b3 on b3.agv_point_code = a.work_out_point_code 
                 left join bs_agv_rcs c3 on c3.agv_rcs_code = b3.agv_rcs_code and c3.org_code = b3.org_code 
                 left join bs_agv_map d3 on d3.agv_map_code = b3.agv_map_code and d3.agv_rcs_code = b3.agv_rcs_code and d3.org_code = b3.org_code 
                 where a.org_code = :org_code and a.pickdesk_code = :pickdesk_code""";
        // Only the work-out point is joined, together with its RCS and map. The waiting and
        // work-in points are selected but not checked here.
        DataRow dsPickdesk = this.masterDaoHelper.selectOne(queryPickdesk, queryParams);
        if (dsPickdesk == null) {
            String[] keyColumnCodes = {"org_code", "pickdesk_code"};
            message = this.checkHelper.getColumnUndefinedMsg(queryParams, keyColumnCodes);
            throw new BusinessException(message);
        }
        // 有效性
        if (!"y".equals(dsPickdesk.getString("is_valid"))) {
            message = this.checkHelper.getColumnNotEnableMsg(params, new String[]{"org_code", "pickdesk_code"});
            throw new BusinessException(message);
        }

        // 出库点位
        if (dsPickdesk.existsAndIsEmpty("work_out_point_code")) {
            message = this.messageHelper.getAsFormat("wms.msg.1036",
                    this.messageHelper.getColumn("pickdesk_code"),
                    pickdeskCode,
                    this.messageHelper.getColumn("work_out_point_code")
            );
            throw new BusinessException(message);
        }

        // 出库点位有效性
        if (!"y".equals(dsPickdesk.getString("work_out_point_valid"))) {
            message = this.messageHelper.getAsFormat("wms.msg.1037", this.messageHelper.getColumn("pickdesk_code"),
                    pickdeskCode,
                    this.messageHelper.getColumn("work_out_point_code"),
                    dsPickdesk.getString("work_out_point_code")
            );
            throw new BusinessException(message);
        }

        // 出库点位所在地图有效性
        if (!"y".equals(dsPickdesk.getString("work_out_map_valid"))) {
            message = this.messageHelper.getAsFormat("wms.msg.1040",
                    this.messageHelper.getColumn("pickdesk_code"),
                    pickdeskCode,
                    this.messageHelper.getColumn("work_out_point_code"),
                    dsPickdesk.getString("work_out_point_code"),
                    this.messageHelper.getColumn("agv_map_code"),
                    dsPickdesk.getString("work_out_map_code")
            );
            throw new BusinessException(message);
        }

        // 出库点位AGV类型校验
        if (dsPickdesk.getInt("work_out_agv_type") != 2) {
            message = this.messageHelper.getAsFormat("wms.msg.1038", this.messageHelper.getColumn("pickdesk_code"),
                    pickdeskCode,
                    this.messageHelper.getColumn("work_out_point_code"),
                    dsPickdesk.getString("work_out_point_code"),
                    this.messageHelper.getColumn("agv_type"),
                    this.columnMapHelper.getColumnValueName("agv_type", dsPickdesk.getInt("work_out_agv_type"))
            );
            throw new BusinessException(message);
        }

        // 2. 验证CTU送出场景配置
        String sceneCode = "CTU_OUT";
        int agvType = 2;
        int rcsType = dsPickdesk.getInt("work_out_rcs_type");

        queryParams.setInt("rcs_type", rcsType);
        queryParams.setInt("agv_type", agvType);
        queryParams.setString("scene_code", sceneCode);
        // This throws unless a scene configuration and a matching model exist. The returned row is
        // the merged model and configuration.
        DataRow dsAgvSceneConfig = checkSceneAndGetAgvMd(queryParams);

        // 是否允许跨楼栋
        if ("y".equals(dsAgvSceneConfig.getString("is_cross_build"))) {
            message = this.messageHelper.getAsFormat("wms.msg.1033",
                    orgCode,
                    this.columnMapHelper.getColumnValueName("rcs_type", rcsType),
                    this.columnMapHelper.getColumnValueName("agv_type", agvType),
                    sceneCode,
                    this.messageHelper.getColumn("agv_md_code"),
                    dsAgvSceneConfig.getString("agv_md_code"),
                    this.messageHelper.get("wms.msg.1034")
            );
            throw new BusinessException(message);
        }

        // 是否允许跨楼层
        if ("y".equals(dsAgvSceneConfig.getString("is_cross_floor"))) {
            message = this.messageHelper.getAsFormat("wms.msg.1033",
                    orgCode,
                    this.columnMapHelper.getColumnValueName("rcs_type", rcsType),
                    this.columnMapHelper.getColumnValueName("agv_type", agvType),
                    sceneCode,
                    this.messageHelper.getColumn("agv_md_code"),
                    dsAgvSceneConfig.getString("agv_md_code"),
                    this.messageHelper.get("wms.msg.1035")
            );
            throw new BusinessException(message);
        }

        // 验证场景配置AGV型号的RCS是否和出库点位的RCS匹配
        String agvRcsCode = dsAgvSceneConfig.getString("agv_rcs_code");
        if (!agvRcsCode.equals(dsPickdesk.getString("work_out_rcs_code"))) {
            message = this.messageHelper.getAsFormat("wms.msg.1039",
                    pickdeskCode,
                    this.messageHelper.getColumn("work_out_point_code"),
                    dsPickdesk.getString("work_out_point_code")
            );
            throw new BusinessException(message);
        }

        // 附加出库点位及其楼栋/楼层
        dsAgvSceneConfig.setString("work_out_point_code", dsPickdesk.getString("work_out_point_code"));
        dsAgvSceneConfig.setObject("building", dsPickdesk.getObject("work_out_map_build"));
        dsAgvSceneConfig.setObject("floor", dsPickdesk.getObject("work_out_map_floor"));

        return dsAgvSceneConfig;
    }

    /**
     * 根据任务号获取任务流水信息
     */
    public DataTable getTaskDtByRcsTaskCode(DataRow params) {
        // Returns every detail row of a task. Each row also carries all header columns and the
        // model's RCS code.
        checkHelper.checkParams(params, new String[]{"rcs_task_code"}, 3L);
        String message = "";
        //条件
        DataRow queryParams = new DataRowImpl();
        queryParams.addAll(params, "rcs_task_code");
        // Only tasks created in the last six months by server time are found. An older task code
        // is reported as undefined.
        Date beforeDate = CoreUtils.beforeOfMonth(masterDaoHelper.getServerDateTime(), 6);
        queryParams.setDate("before_date", beforeDate);

        //1. 查询任务流水信息
        String queryTaskDt = """
                select dt.seq, dt.site_point_code, dt.site_lpn, dt.sub_task_status, dt.site_arrive_time, dt.receive_by, 
                 dt.receive_time, dt.ref_code, dt.swhsrc_type, dt.lift_task_code, dt.lift_code, hd.*, m.agv_rcs_code 
                from bs_agv_rcs_task_dt dt 
                inner join bs_agv_rcs_task hd on hd.rcs_task_code = dt.rcs_task_code 
                left join bs_agv_md m on m.agv_md_code = hd.agv_md_code and m.org_code = hd.org_code 
                where dt.rcs_task_code = :rcs_task_code 
                and hd.created_date >= :before_date """;
        // Because of hd.*, every row repeats the header. The cancel and abort methods take row 0
        // as the header.
        DataTable dsRcsTaskDt = this.masterDaoHelper.select(queryTaskDt, queryParams);
        if (dsRcsTaskDt.isEmpty()) {
            message = this.checkHelper.getColumnUndefinedMsg(queryParams, new String[]{"rcs_task_code"});
            throw new BusinessException(message);
        }
        return dsRcsTaskDt;
    }

    /**
     * 获取AGV任务队列
     */
    public DataRow getAgvTaskQueue(DataRow params) {
        // When agv_queue_inc is given, the queue row is found by it and rcs_task_code becomes
        // optional.
        if (params.notExistsOrIsEmpty("agv_queue_inc")) { // 入参有任务队列号不验证任务号
            checkHelper.checkParams(params, "rcs_task_code", 3L);
        }
        //条件
        Date beforeDate = CoreUtils.beforeOfMonth(masterDaoHelper.getServerDateTime(), 6);
        // before_date is written into the caller's params, so it stays there after the call.
        params.setDate("before_date", beforeDate);

        //1. 查询任务队列信息
        String queryAgvTaskQueue = """
                select a.*, b.agv_rcs_code 
                from bs_agv_task_queue a 
                left join bs_agv_md b on b.org_code = a.org_code and b.agv_md_code = a.agv_md_code 
                where a.created_date >= :before_date 
                """;
        StringBuilder query = new StringBuilder(queryAgvTaskQueue);
        // agv_queue_inc takes precedence. rcs_task_code is used only when no queue number was
        // passed.
        if (params.existsAndNotEmpty("agv_queue_inc")) {
            query.append("and a.agv_queue_inc = :agv_queue_inc \n");
        } else {
            query.append("and a.rcs_task_code = :rcs_task_code \n");
        }
        DataRow drAgvTaskQueue = this.masterDaoHelper.selectOne(query.toString(), params);
        // The not-found message matches the key that was searched, either the queue number or the
        // task code.
        if (drAgvTaskQueue == null) {
            if (params.existsAndNotEmpty("agv_queue_inc")) {
                throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(params, new String[]{"agv_queue_inc"}));
            } else {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.1103", params.getString("rcs_task_code")));
            }
        }
        return drAgvTaskQueue;
    }

    /**
     * 取消RCS任务
     */
    @MasterTransactional
    public void updateRcsTaskCancel(DataRow params) {
        // Cancels a task: the header goes to status 4, its open detail rows follow, a log entry is
        // written and the linked queue row is retired.
        checkHelper.checkParams(params, new String[]{"rcs_task_code"}, 3L);

        // This also rejects an unknown or older-than-six-months task before any status check.
        DataTable dsRcsTaskDt = this.getTaskDtByRcsTaskCode(params);
        DataRow drRcsTaskHd = dsRcsTaskDt.get(0);
        // Tasks already in status 4, 6, 3 or 7 cannot be cancelled. Status 4 is the one set here
        // and 6 is the one the abort path sets.
        int[] statNotValues = {4, 6, 3, 7};
        this.checkHelper.checkStatNot(drRcsTaskHd, "rcs_task_code", "rcs_task_status", statNotValues);

        // 任务主表
        DataRow updateRcsTask = new DataRowImpl();
        // The old_ values pair the current row with its new status, cancel time and canceller for
        // updateTable and the audit log.
        updateRcsTask.setObject("old_rcs_task_code", params.getObject("rcs_task_code"));
        updateRcsTask.setObject("old_rcs_task_status", drRcsTaskHd.getObject("rcs_task_status"));
        updateRcsTask.setObject("old_task_cancel_time", drRcsTaskHd.getObject("task_cancel_time"));
        updateRcsTask.setObject("old_cancel_by", drRcsTaskHd.getObject("cancel_by"));

        updateRcsTask.setObject("rcs_task_status", 4);
        updateRcsTask.setObject("task_cancel_time", this.masterDaoHelper.getServerDateTime());
        // Objects.requireNonNull throws NullPointerException when the request has no current user,
        // which rolls back the transaction.
        updateRcsTask.setObject("cancel_by", Objects.requireNonNull(requestHelper.getUser()).getUserCode());

        // The cancel reason changes only when one is supplied, so the stored reason is otherwise
        // kept.
        if (params.existsAndNotEmpty("cancel_reason")) {
            updateRcsTask.setObject("old_cancel_reason", drRcsTaskHd.getObject("cancel_reason"));
            updateRcsTask.setObject("cancel_reason", params.getObject("cancel_reason"));
        }
        this.masterDaoHelper.updateTable("bs_agv_rcs_task", updateRcsTask);

        // 流水表明细
        List<DataRowImpl> updateRcsTaskDtList = dsRcsTaskDt.stream().filter(dataRow -> {
            int subTaskStatus = dataRow.getInt("sub_task_status");
            int[] needUpdateStatus = {1, 2, 5};
            return Arrays.stream(needUpdateStatus).anyMatch(value -> value == subTaskStatus);
        }).collect(Collectors.toList());
        updateRcsTaskDtList.forEach(rcsTaskDt -> {
            DataRow updateRcsTaskDt = new DataRowImpl();
            updateRcsTaskDt.setObject("old_rcs_task_code", rcsTaskDt.getObject("rcs_task_code"));
            updateRcsTaskDt.setObject("old_seq", rcsTaskDt.getObject("seq"));
            updateRcsTaskDt.setObject("old_sub_task_status", rcsTaskDt.getObject("sub_task_status"));
            updateRcsTaskDt.setObject("sub_task_status", 4);
            this.masterDaoHelper.updateTable("bs_agv_rcs_task_dt", updateRcsTaskDt);
        });

        // The log data holds the header change only. The detail row updates are not logged
        // individually.
        DataRow imsLogData = new DataRowImpl();
        imsLogData.setString("log_type", "m");
        imsLogData.setObject("log_data", updateRcsTask);
        imsLogData.setString("doc_code", params.getString("rcs_task_code"));
        this.masterDaoHelper.insertImsLog(imsLogData);

        //更新队列信息
        updateAgvTaskQueueCancel(params);
    }

    /**
     * 任务异常中断
     */
    @MasterTransactional
    public void updateRcsTaskAborted(DataRow params) {
        // Marks a task aborted with status 6. Unlike updateRcsTaskCancel, it performs no status
        // check before updating.
        checkHelper.checkParams(params, new String[]{"rcs_task_code"}, 3L);

        DataTable dsRcsTaskDt = this.getTaskDtByRcsTaskCode(params);
        DataRow drRcsTaskHd = dsRcsTaskDt.get(0);

        // 一、变更任务主表状态：状态变为aborted
        DataRow updateRcsTask = new DataRowImpl();
        updateRcsTask.setObject("old_rcs_task_code", params.getObject("rcs_task_code"));
        updateRcsTask.setObject("old_rcs_task_status", drRcsTaskHd.getObject("rcs_task_status"));
        // 任务状态变更为中断状态
        updateRcsTask.setObject("rcs_task_status", 6);

        // 中断原因
        if (params.existsAndNotEmpty("aborted_reason")) {
            updateRcsTask.setObject("old_aborted_reason", drRcsTaskHd.getObject("aborted_reason"));
            updateRcsTask.setObject("aborted_reason", params.getObject("aborted_reason"));
        }
        if (params.existsAndNotEmpty("remark")) {
            updateRcsTask.setObject("old_remark", drRcsTaskHd.getObject("remark"));
            updateRcsTask.setObject("remark", params.getObject("remark"));
        }
        this.masterDaoHelper.updateTable("bs_agv_rcs_task", updateRcsTask);

        // 二、变更流水表明细状态
        List<DataRowImpl> updateRcsTaskDtList = dsRcsTaskDt.stream().filter(dataRow -> {
            // 筛选出需变更状态的任务明细
            int subTaskStatus = dataRow.getInt("sub_task_status");
            // The same open statuses 1, 2 and 5 are selected as in cancel, but here they move to
            // 6.
            int[] needUpdateStatus = {1, 2, 5};
            return Arrays.stream(needUpdateStatus).anyMatch(value -> value == subTaskStatus);
        }).collect(Collectors.toList());
        updateRcsTaskDtList.forEach(rcsTaskDt -> {
            // 更改明细状态为aborted
            DataRow updateRcsTaskDt = new DataRowImpl();
            updateRcsTaskDt.setObject("old_rcs_task_code", rcsTaskDt.getObject("rcs_task_code"));
            updateRcsTaskDt.setObject("old_seq", rcsTaskDt.getObject("seq"));
            updateRcsTaskDt.setObject("old_sub_task_status", rcsTaskDt.getObject("sub_task_status"));
            updateRcsTaskDt.setObject("sub_task_status", 6);
            this.masterDaoHelper.updateTable("bs_agv_rcs_task_dt", updateRcsTaskDt);
        });

        // As in cancel, only the header change goes to the audit log, under the task code.
        DataRow imsLogData = new DataRowImpl();
        imsLogData.setString("log_type", "m");
        imsLogData.setObject("log_data", updateRcsTask);
        imsLogData.setString("doc_code", params.getString("rcs_task_code"));
        this.masterDaoHelper.insertImsLog(imsLogData);

        // 更新队列信息
        updateAgvTaskQueueCancel(params);
    }

    /**
     * 取消队列任务
     */
    private void updateAgvTaskQueueCancel(DataRow drRcsTaskHd) {
        // Nothing happens unless agv_queue_inc is present and greater than zero. saveRcsTask
        // stores 0, which always skips this path.
        if (drRcsTaskHd.existsAndNotEmpty("agv_queue_inc") && (drRcsTaskHd.getLong("agv_queue_inc") > 0)) {
            String rcsTaskCode = drRcsTaskHd.getString("rcs_task_code");
            // The queue row must match both the queue number and the task code.
            String qryAgvTaskQueue = """
                    select agv_queue_inc,is_del,del_reason,queue_status 
                    from bs_agv_task_queue 
                    where agv_queue_inc = :agv_queue_inc and rcs_task_code = :rcs_task_code 
                    and created_date between :before_date and :after_date""";
            DataRow qryParams = new DataRowImpl();
            qryParams.addAll(drRcsTaskHd, "agv_queue_inc", "rcs_task_code");
            // The created_date window runs from seven days before to one day after the server
            // time, so queue rows outside it are left alone.
            qryParams.setObject("before_date", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 7));
            qryParams.setObject("after_date", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));
            DataRow drTaskQueue = this.masterDaoHelper.selectOne(qryAgvTaskQueue, qryParams);
            if (drTaskQueue != null) {
                DataRow updateTaskQueue = new DataRowImpl();
                updateTaskQueue.setObject("old_agv_queue_inc", drTaskQueue.getObject("agv_queue_inc"));
                updateTaskQueue.setObject("old_is_del", drTaskQueue.getObject("is_del"));
                updateTaskQueue.setObject("old_del_reason", drTaskQueue.getObject("del_reason"));
                updateTaskQueue.setObject("old_queue_status", drTaskQueue.getObject("queue_status"));
                // The queue row is soft-deleted with is_del "y" and queue_status 8, and
                // bs.msg.1099 records the task code as the reason.
                updateTaskQueue.setObject("is_del", "y");
                updateTaskQueue.setObject("del_reason", this.messageHelper.getAsFormat("bs.msg.1099", rcsTaskCode));
                updateTaskQueue.setObject("queue_status", 8);
                this.masterDaoHelper.updateTable("bs_agv_task_queue", updateTaskQueue);
            }
        }
    }

    /**
     * 保存RCS任务
     */
    @SuppressWarnings("DuplicatedCode")
    @MasterTransactional
    public void saveRcsTask(DataRow params) {
        // Creates a task header in status 1 and one detail row per site container, binds site
        // containers under the main container, and logs the header with all details.
        checkHelper.checkParams(params, new String[]{"org_code", "scene_code", "rcs_task_code", "main_lpn", "bof_point_code", SITE_POINT_DATA_TABLE}, 3L);
        String orgCode = params.getString("org_code");
        String sceneCode = params.getString("scene_code");
        String rcsTaskCode = params.getString("rcs_task_code");
        String mainLpn = params.getString("main_lpn");
        String bofPointCode = params.getString("bof_point_code");

        // Every site row must have site_point_code. The list keeps the table order and any
        // duplicates, and it sets the detail sequence order.
        DataTable sitePointDataTable = params.getObject(SITE_POINT_DATA_TABLE,DataTable.class);
        List<String> sitePointList = new ArrayList<>();
        sitePointDataTable.forEach(sitePointData -> {
            checkHelper.checkParams(sitePointData, new String[]{"site_point_code"}, 3L);
            sitePointList.add(sitePointData.getString("site_point_code"));
        });

        //0. 一些判断
        DataRow checkParams = new DataRowImpl();
        // 0.1 判断主容器参数是否存在
        checkParams.setString("lpn", mainLpn);
        // The main container must be registered, and its model is stored on the header.
        DataRow drMainLpn = this.checkHelper.checkData("bs_lpn_reg", checkParams, 1L);
        String lpnMdCode = drMainLpn.getString("lpn_md_code");

        // 0.2 查询装车点
        checkParams.clear();
        checkParams.setString("agv_point_code", bofPointCode);
        // RCS type and AGV type come from the loading point, and they select the scene
        // configuration and so the AGV model.
        DataRow drBofPoint = this.checkHelper.checkData("bs_agv_point", checkParams, 9L);

        int rcsType = drBofPoint.getInt("rcs_type");
        int agvType = drBofPoint.getInt("agv_type");
        checkParams.clear();
        checkParams.setString("org_code", orgCode);
        checkParams.setString("scene_code", sceneCode);
        checkParams.setInt("rcs_type", rcsType);
        checkParams.setInt("agv_type", agvType);

        // 0.3 判断是否有维护指定场景下的AGV型号
        DataRow drAgvSceneConfig = this.checkHelper.checkData("bs_agv_scene_config", checkParams, 9L);
        String agvMdCode = drAgvSceneConfig.getString("agv_md_code");

        //1. 插入任务主表
        int transportMode = 1;
        DataRow rcsTaskHd = new DataRowImpl();
        rcsTaskHd.setString("rcs_task_code", rcsTaskCode);
        rcsTaskHd.setString("org_code", orgCode);
        rcsTaskHd.setInt("rcs_type", rcsType);
        rcsTaskHd.setInt("agv_type", agvType);
        rcsTaskHd.setString("agv_md_code", agvMdCode);
        rcsTaskHd.setString("scene_code", sceneCode);

        // 运输模式
        if (params.existsAndNotEmpty("transport_mode")) {
            rcsTaskHd.setInt("transport_mode", params.getInt("transport_mode"));
            transportMode = params.getInt("transport_mode");
        }
        // 业务来源，未传时使用默认值
        if (params.existsAndNotEmpty("opt_src_type")) {
            rcsTaskHd.setInt("opt_src_type", params.getInt("opt_src_type"));
        } else {
            // When opt_src_type is absent, the header records source type 106.
            rcsTaskHd.setInt("opt_src_type", 106);
        }

        // Status 1 is the open status that the occupancy checks search, so the new task blocks its
        // points and main container from now on.
        rcsTaskHd.setInt("rcs_task_status", 1);

        rcsTaskHd.setString("bof_point_code", bofPointCode);
        rcsTaskHd.setString("main_lpn", mainLpn);
        rcsTaskHd.setString("lpn_md_code", lpnMdCode);

        rcsTaskHd.setDate("task_bof_time", this.masterDaoHelper.getServerDateTime());
        rcsTaskHd.setNumeric("task_time_cost", BigDecimal.ZERO);
        // A queue number of 0 marks the task as not queued, and updateAgvTaskQueueCancel skips
        // such values.
        rcsTaskHd.setLong("agv_queue_inc", 0L);

        // 装车溯源字段
        BsUtils.copyNotBlankValue(params, rcsTaskHd,
                "bof_pl_code",
                "bof_wp_code",
                "bof_dev_code",
                "bof_store_code",
                "bof_storeloc_code",
                "bof_swh_dev_code",
                "bof_swh_roadway_code",
                "bof_pickdesk_code",
                "remark");
        // The header is inserted before any detail row, and the whole method runs in one
        // transaction.
        this.masterDaoHelper.insertTable("bs_agv_rcs_task", rcsTaskHd);

        //2. 插入任务流水表
        DataTable dsAgvRcsTaskDtLog = new DataTable();
        DataRow dtParams = new DataRowImpl();
        dtParams.setString("rcs_task_code", rcsTaskCode);
        dtParams.setInt("transport_mode", transportMode);

        DataRow packParams = new DataRowImpl();
        packParams.setString("org_code", orgCode);
        packParams.setString("ext_lpn", mainLpn);

        // 行号按配置顺序自增
        AtomicLong seq = new AtomicLong(1);

        // site_lpn_map 站点-站点容器集合 map
        if (params.existsAndNotEmpty("site_lpn_map")) {
            Map<String, List<String>> siteLpnMap = (Map<String, List<String>>) params.getObject("site_lpn_map",Map.class);

            siteLpnMap.forEach((sitePointCode, siteLpnList) -> {
                // Map entries for sites not in the site table are ignored. The order of the map's
                // iteration sets the sequence for the mapped sites.
                if (sitePointList.contains(sitePointCode)) {
                    // 站点参数
                    DataRow sitePointData = sitePointDataTable.stream().filter(dataRow -> sitePointCode.equals(dataRow.getString("site_point_code"))).findFirst().orElse(new DataRowImpl());

                    // site_lpn_map未配置站点容器，将主容器设置为站点容器
                    if (CollectionUtils.isEmpty(siteLpnList)) {
                        sitePointData.setString("site_lpn", mainLpn);
                        dtParams.setLong("seq", seq.getAndIncrement());
                        DataRow bsAgvRcsTasDt = saveRcsTaskDt(dtParams, sitePointData);
                        dsAgvRcsTaskDtLog.add((DataRowImpl) bsAgvRcsTasDt);
                    } else {
                        siteLpnList.forEach(siteLpn -> {
                            dtParams.setLong("seq", seq.getAndIncrement());
                            sitePointData.setString("site_lpn", siteLpn);
                            DataRow bsAgvRcsTasDt1 = saveRcsTaskDt(dtParams, sitePointData);
                            dsAgvRcsTaskDtLog.add((DataRowImpl) bsAgvRcsTasDt1);
                            // 站点容器绑定到主容器
                            packParams.setString("lpn", siteLpn);
                            this.bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(packParams);
                        });
                    }
                    // remove(Object) drops only the first occurrence, so a duplicated site code
                    // stays in the list and also gets a main-container row later.
                    sitePointList.remove(sitePointCode);
                }
            });

            if (CollectionUtils.isNotEmpty(sitePointList)) {
                sitePointList.forEach(sitePointCode -> {
                    DataRow sitePointData = sitePointDataTable.stream().filter(dataRow -> sitePointCode.equals(dataRow.getString("site_point_code"))).findFirst().orElse(new DataRowImpl());
                    sitePointData.setString("site_lpn", mainLpn);
                    dtParams.setLong("seq", seq.getAndIncrement());
                    DataRow bsAgvRcsTasDt = saveRcsTaskDt(dtParams, sitePointData);
                    dsAgvRcsTaskDtLog.add((DataRowImpl) bsAgvRcsTasDt);
                });
            }
        } else {
            // Without a map, each listed site gets one row with the main container, in table
            // order.
            sitePointList.forEach(sitePointCode -> {
                DataRow sitePointData = sitePointDataTable.stream().filter(dataRow -> sitePointCode.equals(dataRow.getString("site_point_code"))).findFirst().orElse(new DataRowImpl());
                sitePointData.setString("site_lpn", mainLpn);
                dtParams.setLong("seq", seq.getAndIncrement());
                DataRow bsAgvRcsTasDt = saveRcsTaskDt(dtParams, sitePointData);
                dsAgvRcsTaskDtLog.add((DataRowImpl) bsAgvRcsTasDt);
            });
        }

        // 插入IMS_LOG
        DataRow imsLog = new DataRowImpl();
        imsLog.setString("log_type", "a");
        imsLog.setString("doc_code", rcsTaskCode);
        // The audit entry holds the header columns together with the inserted detail rows under
        // bs_agv_rcs_task_dt.
        DataRow imsLogData = DataRowImpl.create().addAll(rcsTaskHd).setObject("bs_agv_rcs_task_dt", dsAgvRcsTaskDtLog);
        imsLog.setObject("log_data", imsLogData);
        this.masterDaoHelper.insertImsLog(imsLog);
    }

    /**
     * 保存RCS任务行
     */
    private DataRow saveRcsTaskDt(DataRow params, DataRow sitePointData) {
        // Builds and inserts one detail row in status 1. The row is returned so the caller can add
        // it to the log.
        checkHelper.checkParams(params, new String[]{"rcs_task_code", "seq", "transport_mode"}, 3L);
        checkHelper.checkParams(sitePointData, new String[]{"site_point_code"}, 3L);
        String sitePointCode = sitePointData.getString("site_point_code");

        DataRow rcsTaskDt = new DataRowImpl();
        rcsTaskDt.setString("rcs_task_code", params.getString("rcs_task_code"));
        rcsTaskDt.setLong("seq", params.getLong("seq"));
        rcsTaskDt.setString("site_point_code", sitePointCode);

        // 运输模式为2时：设置站点区域
        if (2 == params.getInt("transport_mode")) {
            String queryArea = "select agv_area_code from bs_agv_point where agv_point_code = :site_point_code";
            DataRow drSitePoint = this.masterDaoHelper.selectOne(queryArea, sitePointData);
            if (drSitePoint.existsAndNotEmpty("agv_area_code")) {
                rcsTaskDt.setString("site_area_code", drSitePoint.getString("agv_area_code"));
            }
        }

        rcsTaskDt.setInt("sub_task_status", 1);
        // Optional trace fields are copied only when not blank, so absent values are left out of
        // the insert.
        BsUtils.copyNotBlankValue(sitePointData, rcsTaskDt,
                "site_lpn",
                "ref_code",
                "swhsrc_type",
                "lift_task_code",
                "lift_code",
                "site_pl_code",
                "site_wp_code",
                "site_dev_code",
                "site_store_code",
                "site_storeloc_code",
                "site_swh_dev_code",
                "site_swh_roadway_code",
                "site_pickdesk_code",
                "remark"
        );
        this.masterDaoHelper.insertTable("bs_agv_rcs_task_dt", rcsTaskDt);
        return rcsTaskDt;
    }

    /**
     * 记录AGV接口交互日志
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @MasterTransactional(propagation = Propagation.REQUIRES_NEW)
    public void insertAgvApiLog(DataRow params) {
        // The call requests a new transaction, so the log insert commits separately from the
        // caller's work and is not undone when that work rolls back.
        this.checkHelper.checkParams(params, new String[]{"org_code", "rcs_type", "agv_type", "agv_api_type", "initiator_type", "request_url", "request_data", "resp_status", "result_status"}, 3L);
        DataRow bsAgvApiLog = new DataRowImpl();

        // A caller-supplied log code is kept. Otherwise uuidHelper generates one.
        if (params.existsAndNotEmpty("agv_log_code")) {
            bsAgvApiLog.setObject("agv_log_code", params.getObject("agv_log_code"));
        } else {
            bsAgvApiLog.setObject("agv_log_code", this.uuidHelper.next());
        }

        // local_date uses the JVM clock, whereas the task methods use the database server time.
        bsAgvApiLog.setObject("local_date", new Date());
        // Request and response payloads are stored as JSON text. request_data is therefore not in
        // the copy list below.
        bsAgvApiLog.setObject("request_data", CoreUtils.objectToJson(params.getObject("request_data")));
        if (params.existsAndNotEmpty("response_data")) {
            bsAgvApiLog.setObject("response_data", CoreUtils.objectToJson(params.getObject("response_data")));
        }
        BsUtils.copyNotBlankValue(params, bsAgvApiLog,
                "org_code",
                "rcs_type",
                "agv_type",
                "agv_api_type",
                "initiator_type",
                "callback_method",
                "client_ip",
                "request_id",
                "request_url",
                "resp_time_cost",
                "resp_status",
                "result_status",
                "result_msg",
                "rcs_task_code",
                "main_lpn",
                "rt_robot_code",
                "remark"
        );

        this.masterDaoHelper.insertTable("bs_agv_api_log", bsAgvApiLog);
    }

    /**
     * 获取库位默认点位信息
     */
    public DataRow getAgvPointByStoreloc(DataRow params) {
        // Finds the default AGV point of a storage location, along with its RCS, AGV type and the
        // storage device and roadway.
        checkHelper.checkParams(params, new String[]{"org_code", "store_code", "storeloc_code"}, 3L);
        // 校验库位是否存在
        this.checkHelper.checkData("bs_storeloc", params, 9L);

        // Only points with agv_point_range 1 are considered. selectOne returns one row if several
        // points list the same location.
        String queryPointDt = """
                select dt.agv_point_code, hd.org_code, hd.agv_rcs_code, hd.agv_type, rcs.rcs_type, 
                 dt.store_code, dt.storeloc_code, bsd.swh_dev_code, bsr.swh_roadway_code 
                from bs_agv_point_dt dt 
                inner join bs_agv_point hd on hd.agv_point_code = dt.agv_point_code  
                left join bs_agv_rcs rcs on rcs.org_code = hd.org_code and rcs.agv_rcs_code = hd.agv_rcs_code 
                left join bs_storeloc bs on bs.org_code = hd.org_code and bs.store_code = dt.store_code and bs.storeloc_code = dt.storeloc_code 
                left join bs_swh_dev bsd on bsd.org_code = hd.org_code and bsd.swh_dev_code = bs.swh_dev_code 
                left join bs_swh_roadway bsr on bsr.org_code = hd.org_code and bsr.swh_roadway_code = bsd.swh_roadway_code 
                where hd.agv_point_range = 1 and hd.org_code = :org_code 
                and dt.store_code = :store_code and dt.storeloc_code = :storeloc_code""";
        DataRow storelocPointData = this.masterDaoHelper.selectOne(queryPointDt, params);
        // A location without such a point fails with bs.msg.1112, which names its store and
        // location codes.
        if (storelocPointData == null) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.1112", this.checkHelper.getColumnNameAndValue(params, new String[]{"store_code", "storeloc_code"})));
        }

        return storelocPointData;
    }

    /**
     * AGV系统解绑主容器
     */
    @MasterTransactional
    public void clearMainLpn(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "main_lpn"}, 3L);
        // main_lpn is copied to pack_lpn in the caller's params before the clear is delegated to
        // bsLpnCommonService.
        params.setString("pack_lpn", params.getString("main_lpn"));
        this.bsLpnCommonService.clearPackLpn(params);
    }

    /**
     * Agv审核同意申请
     */
    @MasterTransactional
    public void agvCtuApplyAgree(DataRow params) {
        checkHelper.checkParams(params, new String[]{"rcs_task_code", "sub_task_code"}, 3L);
        // The apply row must exist for the task and subtask. Its is_allow is then set to "y" and
        // the change is logged under the task code.
        DataRow dataRow = this.checkHelper.checkData("bs_agv_ctu_apply", params, 9L);
        DataRow updateParams = DataRowImpl.create();
        updateParams.setObject("old_rcs_task_code", dataRow.getObject("rcs_task_code"));
        updateParams.setObject("old_sub_task_code", dataRow.getObject("sub_task_code"));
        updateParams.setObject("old_is_allow", dataRow.getObject("is_allow"));
        updateParams.setString("is_allow", "y");
        this.masterDaoHelper.updateTable("bs_agv_ctu_apply", updateParams);

        DataRow imsLogData = new DataRowImpl();
        imsLogData.setString("log_type", "m");
        imsLogData.setObject("log_data", updateParams);
        imsLogData.setString("doc_code", params.getString("rcs_task_code"));
        this.masterDaoHelper.insertImsLog(imsLogData);
    }

    /**
     * Agv清除预锁定
     */
    @MasterTransactional
    public void agvRemovePreLock(DataRow params) {
        checkHelper.checkParams(params, new String[]{"lpn"}, 3L);
        // The prelock row is loaded first so its columns can be logged as old values after the
        // delete.
        DataRow drStorelocPrelock = this.checkHelper.checkData("bs_agv_storeloc_prelock", params, 1L);
        DataRow deleteParams = DataRowImpl.create();
        // The delete targets the row by its lpn.
        deleteParams.setObject("old_lpn", drStorelocPrelock.getObject("lpn"));
        masterDaoHelper.deleteTable("bs_agv_storeloc_prelock", deleteParams);

        DataRow imsLogData = new DataRowImpl();
        imsLogData.setString("log_type", "d");
        DataRow logData = DataRowImpl.create();
        // The log data holds every column of the deleted row as old values, with log type "d".
        BsUtils.setOldColumnCodeAndValueFromRow(drStorelocPrelock, logData);
        imsLogData.setObject("log_data", logData);
        imsLogData.setString("doc_code", drStorelocPrelock.getString("lpn"));
        this.masterDaoHelper.insertImsLog(imsLogData);
    }

    /**
     * 删除容器库位绑定关系
     */
    @MasterTransactional
    public void deleteLpnStorelocBind(DataRow params) {
        checkHelper.checkParams(params, new String[]{"lpn"}, 3L);
        // The lookup returns null when no binding exists, and the method then throws bs.msg.0473
        // naming the container.
        DataRow drLpnStoreloc = this.checkHelper.checkData("bs_agv_lpn_storeloc", params, 0L);
        if (drLpnStoreloc == null) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0473", this.messageHelper.getColumn("pack_lpn"), params.getString("lpn")));
        }
        DataRow deleteParams = DataRowImpl.create();
        deleteParams.setObject("old_lpn", drLpnStoreloc.getObject("lpn"));
        masterDaoHelper.deleteTable("bs_agv_lpn_storeloc", deleteParams);

        DataRow imsLogData = new DataRowImpl();
        imsLogData.setString("log_type", "d");
        DataRow logData = DataRowImpl.create();
        // As with the prelock removal, the deleted binding's columns are logged as old values
        // under the container code.
        BsUtils.setOldColumnCodeAndValueFromRow(drLpnStoreloc, logData);
        imsLogData.setObject("log_data", logData);
        imsLogData.setString("doc_code", drLpnStoreloc.getString("lpn"));
        this.masterDaoHelper.insertImsLog(imsLogData);
    }
}
