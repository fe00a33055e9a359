/*
 * Turns queued SMT machine messages into production records for four message layouts, each with
 * its own pair of public entry points. Each queue row carries org_code, mo_code and idata_id, and
 * the raw JSON is loaded from idata_id. The update entry points check the work order's mo_stat.
 * When it is 2 they may post unposted resuck rows into feeder loads and smt_mo_muinfo, then call a
 * private helper that computes board counts and hands them to produceDevCutTqtyOfAsm. The trace
 * entry points resolve related boards and write mes_mo_lb_track and mes_mo_trace_mtrl rows in two
 * batch inserts at the end. Every method shares the caller's moInfoCache row, keyed by prefix plus
 * org and work order codes, and each private helper reads the mo_db entry its public caller stored
 * first.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.asmmanage.service.SmtAsmCommonService;
import com.renvevex.ims.common.service.smt.cutqtymanage.service.SmtProduceCutQtyCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.europlacer.EuroplacerCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.FujiCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.PanaCimCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * SMT跟踪单处理
 */
public class SmtAsmDealTraceService extends BaseService{

    /**
     * Used only by dealTraceSmtqueueOfFuji, to log at debug level that the component list is empty
     * just before that method throws.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());


    /**
     * Supplies the mesp0010 phase parameter, looked up by org code and the work order's
     * phase_code. Each output-count helper passes it to produceDevCutTqtyOfAsm as mesp0010_value.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Shared helper service. It reads stored messages for the first layout and unposted resuck
     * rows, updates resuck and feeder-load rows, and resolves LPN stock, lines, devices, positions
     * and track numbers.
     */
    @Autowired
    private SmtAsmCommonService smtAsmCommonService;

    /**
     * Final step of every output-count helper: produceDevCutTqtyOfAsm receives one parameter row
     * holding the work order, SMT work order, device, line, mesp0010 value, computed counts and
     * track number.
     */
    @Autowired
    private SmtProduceCutQtyCommonService smtProduceCutQtyCommonService;

    /**
     * Reads stored messages for the three layouts other than the first, and resolves line,
     * machine, device-position and IoT-device rows for them.
     */
    @Autowired
    private SmtDevDepthDockCommonService smtDevDepthDockCommonService;
    
    /**
     * Computes board counts from the whole panacimRequest map, passed as req_data, in
     * dealCutQtyOfUpdateProdSmtqueueOfPanaCim.
     */
    @Autowired
    private PanaCimCommonService panaCimCommonService;
    
    /**
     * Computes board counts and the board side for messages whose body carries an extendData JSON
     * string.
     */
    @Autowired
    private FujiCommonService fujiCommonService;
    
    /**
     * Computes board counts, and the board side from the queue row, for messages whose body
     * carries barCode and mtrlPointList.
     */
    @Autowired
    private EuroplacerCommonService europlacerCommonService;
    
    /**
     * 处理更新smt队列
     * 
     * @param rsQu 队列行
     * @param moInfoCache 工单信息缓存
     */
    @MasterTransactional
    public void dealUpdateProdSmtqueue(DataRow rsQu, DataRow moInfoCache) {
        // The queue row must carry org_code, mo_code and idata_id. The first two build every cache
        // key below, so queue rows of the same work order share cached rows within one
        // moInfoCache.
        String orgCode = rsQu.getString("org_code");
        String moCode = rsQu.getString("mo_code");
        // 获取工单
        String moDbKey = "mo_db_" + orgCode + "_" + moCode;
        DataRow moDb = null;
        // Cache key example: org A01 and work order MO1 give mo_db_A01_MO1. A hit skips the bs_mo
        // lookup; a miss stores the row so later calls with the same cache reuse it, and
        // dealCutQtyOfUpdateProdSmtqueue depends on it.
        if (moInfoCache.existsAndNotEmpty(moDbKey)) {
            moDb = moInfoCache.getObject(moDbKey, DataRow.class);
        } else {
            DataRow moParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(moParam, rsQu, new String[] {"org_code",
                    "mo_code"});
            // checkData gets table bs_mo, the two key columns copied from the queue row and 1L.
            // The row it returns supplies is_tf_lock, mo_stat, lbstat_type, phase_code and pl_code
            // to the methods of this class.
            moDb = checkHelper.checkData("bs_mo", moParam, 1L);
            moInfoCache.setObject(moDbKey, moDb);
        }

        // 跟踪单锁定
        String isTfLock = moDb.getString("is_tf_lock");
        // Only the exact value "y" stops processing, with a BusinessException formatted with the
        // work order code. This happens before the message is read, so no resuck, usage or output
        // rows are written; null or any other value passes.
        if (StringUtils.equals(isTfLock, "y")) {
            String errMsg = messageHelper.getAsFormat("bs.msg.0689", new Object[] {moCode});
            throw new BusinessException(errMsg);
        }

        String idataId = rsQu.getString("idata_id");
        // 读取SMT原报文
        DataRow smtIdataRow = smtAsmCommonService.getSmtDataByIdataId(idataId);
        Map<String, Object> requestMap =
                CoreUtils.jsonToObject(smtIdataRow.getString("intf_data"), Map.class);
        if (requestMap != null) {
            // rsQu is the caller's own object, so the parsed map stays visible to the caller under
            // request_map after this method returns.
            rsQu.setObject("request_map", requestMap);
        }

        // Traceability
        List<Map<String, Object>> dsTrace =
                (List<Map<String, Object>>) requestMap.get("TraceabilityData_Request");
        // Only the first entry of TraceabilityData_Request supplies the completion time, lane and
        // line name used here.
        Map<String, Object> rsTrace = dsTrace.get(0);

        // 获取日期时间
        Date devTime = masterDaoHelper.getServerDateTime();
        // devTime starts as the database server time. A DateComplete in yyyy-MM-dd HH:mm:ss form
        // replaces it. Text the parser rejects leaves the server time, because the exception is
        // caught and ignored.
        if (rsTrace.get("DateComplete") != null) {
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                devTime = sd.parse(CurrencyMapUtils.getString(rsTrace, "DateComplete"));
            } catch (Exception e) {
            }
        }

        // 获取轨道
        String lane = CurrencyMapUtils.getString(rsTrace, "Lane");

        // 扩展参数
        DataRow extParam = DataRowImpl.create();
        extParam.setObject("dev_time", devTime);
        extParam.setObject("lane", lane);

        // 设备系统版本
        Integer devSysVer = 0;
        // LineName from the message is matched against smt_syspl.line_code to find the line's
        // dev_sys_ver.
        String pl = (String) rsTrace.get("LineName");
        String sql =
                "select a.org_code ,a.pl_code,a.dev_sys_ver from smt_syspl a  where a.line_code =:line_name ";
        DataRow sysPlParams = DataRowImpl.create();
        sysPlParams.setString("line_name", pl);
        DataRow sysPlRow = masterDaoHelper.selectOne(sql, sysPlParams);
        // dev_sys_ver stays 0 when no smt_syspl row matches the line or the column is empty; only
        // the value 2 changes the flow below.
        if ((sysPlRow != null) && sysPlRow.existsAndNotEmpty("dev_sys_ver")) {
            devSysVer = sysPlRow.getInt("dev_sys_ver");
        }
        extParam.setObject("dev_sys_ver", devSysVer);

        // mo_stat 2 takes the branch that posts resuck data into feeder loads and then counts
        // output. Every other status only updates the queue row and the resuck rows through the
        // NotPord service calls, and never counts output.
        if (moDb.getInt("mo_stat") == 2) {
            // 获取吸取数据集
            // 处理吸取数据
            String dsResuckKey = "ds_resuck_" + orgCode + "_" + moCode;
            // The resuck batch of a work order runs once per moInfoCache. After the first call
            // stores ds_resuck_<org>_<mo>, later queue rows of that work order skip the block. A
            // line with dev_sys_ver 2 skips it entirely and stores nothing under the key.
            if (moInfoCache.notExistsOrIsEmpty(dsResuckKey) && (devSysVer != 2)) {

                DataRow p = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(p, rsQu, new String[] {"org_code",
                        "mo_code"});
                // queryNotPostResuck receives only org_code and mo_code copied from the queue row.
                // The table it returns is also cached so the guard above can see it.
                DataTable dsResuck = smtAsmCommonService.queryNotPostResuck(p);
                moInfoCache.setObject(dsResuckKey, dsResuck);

                for (DataRow rsResuck : dsResuck.getRows()) {
                    // 根据吸取重同工单上料得到上料数据
                    DataRow moMtrlLdRow = smtAsmCommonService.getRackMoMtrlLdRow(rsResuck);
                    // A resuck row with no matching feeder-load row is left untouched: the load
                    // update, the smt_mo_muinfo insert and updateSmtResuckOfTraceJobInPord are all
                    // skipped for it.
                    if (moMtrlLdRow != null) {

                        // 更新工单上料
                        smtAsmCommonService.updateMesMoMtrlLdOfTraceJobInPord(rsResuck,
                                moMtrlLdRow);

                        // Each matched resuck row yields one new smt_mo_muinfo row with a fresh
                        // UUID. Its org, work order, process, line, device, sub and position codes
                        // are copied from the feeder-load row.
                        DataRow addSmtMoMuinfoRow = DataRowImpl.create();
                        addSmtMoMuinfoRow.setObject("muinfo_id", this.uuidHelper.next());
                        BsUtils.setColumnCodeAndValueFromRow(addSmtMoMuinfoRow, moMtrlLdRow,
                                new String[] {"org_code", "mo_code", "wp_code", "pl_code",
                                        "dev_code", "sub_code", "pos_code"});

                        addSmtMoMuinfoRow.setObject("dev_time", devTime);
                        // 根据lane获取track_num
                        int trackNum = smtAsmCommonService.getTrackNumByLane(lane);
                        // The track number is recomputed from the message's Lane for every matched
                        // resuck row; it is the same value on each pass.
                        addSmtMoMuinfoRow.setObject("track_num", trackNum);
                        addSmtMoMuinfoRow.setObject("suck_qty", rsResuck.getObject("suck_qty"));
                        addSmtMoMuinfoRow.setObject("loss_qty", rsResuck.getObject("loss_qty"));
                        // suck_qty and loss_qty come from the resuck row, while the plural
                        // suck_qtys and loss_qtys columns start at zero.
                        addSmtMoMuinfoRow.setObject("suck_qtys", BigDecimal.ZERO);
                        addSmtMoMuinfoRow.setObject("loss_qtys", BigDecimal.ZERO);
                        // The usage row is inserted before updateSmtResuckOfTraceJobInPord, so a
                        // resuck row is updated only after its usage row exists in the same flow.
                        this.masterDaoHelper.insertTable("smt_mo_muinfo",
                                addSmtMoMuinfoRow);
                        // 更新吸取数据
                        smtAsmCommonService.updateSmtResuckOfTraceJobInPord(rsResuck);
                    }
                }
            }
            // 处理MO跟踪单产量统计
            dealCutQtyOfUpdateProdSmtqueue(rsQu, moInfoCache);

        } else {
            // 工单未生产
            // 更新smt队列
            smtAsmCommonService.updateSmtQueueOfTraceJobNotPord(rsQu);
            // Marks the caller's row after updateSmtQueueOfTraceJobNotPord has run, recording that
            // this path already updated the queue row.
            rsQu.setString("is_update_smtqueue", "y");

            String dsResuckKey = "ds_resuck_" + orgCode + "_" + moCode;
            // This pass has no dev_sys_ver condition. It shares the cache key with the production
            // branch, so a work order whose resuck table is already cached is not processed again
            // by either branch.
            if (moInfoCache.notExistsOrIsEmpty(dsResuckKey)) {

                DataRow p = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(p, rsQu, new String[] {"org_code",
                        "mo_code"});
                DataTable dsResuck = smtAsmCommonService.queryNotPostResuck(p);
                moInfoCache.setObject(dsResuckKey, dsResuck);
                for (DataRow rsResuck : dsResuck.getRows()) {
                    // 更新吸取数据
                    smtAsmCommonService.updateSmtResuckOfTraceJobNotPord(rsResuck);
                }
            }
        }
    }

    /**
     * 处理产量统计
     * 
     * @param rsQu 队列行
     * @param moInfoCache 工单信息缓存
     */
    private void dealCutQtyOfUpdateProdSmtqueue(DataRow rsQu, DataRow moInfoCache) {
        // Parses the stored message again from idata_id; the request_map attached to rsQu by the
        // caller is not read here.
        String idataId = rsQu.getString("idata_id");

        // 读取SMT原报文
        DataRow smtIdataRow = smtAsmCommonService.getSmtDataByIdataId(idataId);
        Map<String, Object> requestMap =
                CoreUtils.jsonToObject(smtIdataRow.getString("intf_data"), Map.class);
        List<Map<String, Object>> dsTrace =
                (List<Map<String, Object>>) requestMap.get("TraceabilityData_Request");
        Map<String, Object> rsTrace = dsTrace.get(0);
        String pl = (String) rsTrace.get("LineName");
        String dev = (String) rsTrace.get("MachineName");
        // getBomSideAndTrackNum works on the first trace entry. Its track_num is the track passed
        // to produceDevCutTqtyOfAsm below.
        DataRow bomTrackRet = smtAsmCommonService.getBomSideAndTrackNum(rsTrace);
        int trackNum = bomTrackRet.getInt("track_num");
        int bomSide = bomTrackRet.getInt("bom_side");

        // asmGetPl and asmGetDev resolve the line, and the machine on that line, named in the
        // message. Their org_code, pl_code and dev_code then select the bs_pl and bs_dev rows.
        DataRow sysPlRow = smtAsmCommonService.asmGetPl(pl);
        DataRow sysPlDevRow = smtAsmCommonService.asmGetDev(pl, dev);

        String orgCode = rsQu.getString("org_code");
        String moCode = rsQu.getString("mo_code");

        // 获取工单
        String moDbKey = "mo_db_" + orgCode + "_" + moCode;
        // Reads mo_db_<org>_<mo> with no fallback query. This helper therefore depends on
        // dealUpdateProdSmtqueue having stored that key in the same cache before calling it.
        DataRow moDb = moInfoCache.getObject(moDbKey, DataRow.class);

        String moSmtDbKey = "mo_smt_db_" + orgCode + "_" + moCode;
        DataRow moSmtDb = null;
        // bs_mo_smt is cached under mo_smt_db_<org>_<mo> the same way as bs_mo, so repeated queue
        // rows of one work order query it once per cache.
        if (moInfoCache.existsAndNotEmpty(moSmtDbKey)) {
            moSmtDb = moInfoCache.getObject(moSmtDbKey, DataRow.class);
        } else {
            DataRow moParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(moParam, rsQu, new String[] {"org_code",
                    "mo_code"});
            moSmtDb = checkHelper.checkData("bs_mo_smt", moParam, 1L);
            moInfoCache.setObject(moSmtDbKey, moSmtDb);
        }

        // 设备
        DataRow devParam = DataRowImpl.create();
        devParam.setString("org_code", sysPlRow.getString("org_code"));
        devParam.setString("dev_code", sysPlDevRow.getString("dev_code"));
        // The device key takes org_code from the resolved line row rather than from the queue row.
        DataRow devDb =
                checkHelper.checkData("bs_dev", devParam, 9L);

        // 产线
        DataRow bsPlParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(bsPlParam, sysPlRow, new String[] {"org_code",
                "pl_code"});
        DataRow plDb =
                checkHelper.checkData("bs_pl", bsPlParam, 9L);

        // 计算报表产量
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("pl_code", sysPlRow.getString("pl_code"));
        p.setString("mo_code", moCode);
        p.setObject("ds_trace", dsTrace);
        // calcPcbCount receives the whole TraceabilityData_Request list, not only its first entry,
        // together with the org, line and work order codes.
        DataRow qtyRow = smtAsmCommonService.calcPcbCount(p);

        // 生成设备产量
        p.clear();
        // p was cleared just before, so mo_code and ds_trace from the count call do not reach
        // produceDevCutTqtyOfAsm; only the keys set from here on are passed.
        p.setString("org_code", orgCode);
        p.setString("pl_code", sysPlRow.getString("pl_code"));
        p.setObject("bs_mo", moDb);
        p.setObject("bs_mo_smt", moSmtDb);
        p.setObject("bs_dev", devDb);
        p.setObject("bs_pl", plDb);
        // mesp0010 is read for the work order's phase_code under the queue row's org_code.
        String mesp0010Val = bsPhasePrmService.getString(orgCode, moDb.getString("phase_code"),
                "mesp0010", true);
        p.setObject("mesp0010_value", mesp0010Val);
        p.setObject("qty_row", qtyRow);
        p.setObject("track_num", trackNum);

        // Everything gathered above reaches the shared output routine in this single parameter
        // row; the method itself writes nothing.
        smtProduceCutQtyCommonService.produceDevCutTqtyOfAsm(p);
    }

    /**
     * 处理跟踪数据
     * 
     * @param rsQu 队列行
     * @param moInfoCache 工单信息缓存
     */
    @MasterTransactional
    public void dealTraceSmtqueue(DataRow rsQu, DataRow moInfoCache) {

        // Collects two insert lists across all boards and placements: board track rows and
        // material trace rows. Both are written only after every board is processed.
        String orgCode = rsQu.getString("org_code");
        String moCode = rsQu.getString("mo_code");

        String idataId = rsQu.getString("idata_id");

        // 读取SMT原报文
        DataRow smtIdataRow = smtAsmCommonService.getSmtDataByIdataId(idataId);
        Map<String, Object> requestMap =
                CoreUtils.jsonToObject(smtIdataRow.getString("intf_data"), Map.class);
        List<Map<String, Object>> dsTrace =
                (List<Map<String, Object>>) requestMap.get("TraceabilityData_Request");

        // 获取产线、机器、板号及贴装物料
        Map<String, Object> rsTrace = dsTrace.get(0);
        String pl = (String) rsTrace.get("LineName");
        String dev = (String) rsTrace.get("MachineName");
        // BoardID is the message's board. It is the fallback board when no group is found, and the
        // fallback tracking board when a placement resolves no related board.
        String boardId = (String) rsTrace.get("BoardID");
        // PlacedMaterialList may be absent. In that case the method resolves boards but writes no
        // rows at all.
        List<Map<String, Object>> placedMtrlList =
                (List<Map<String, Object>>) rsTrace.get("PlacedMaterialList");

        DataRow sysPlRow = smtAsmCommonService.asmGetPl(pl);

        // 获取Bom面和轨道号
        DataRow bomTrackRet = smtAsmCommonService.getBomSideAndTrackNum(rsTrace);
        // bomSide is written as et_side on both kinds of rows and is part of the existing-track
        // lookup.
        int trackNum = bomTrackRet.getInt("track_num");
        int bomSide = bomTrackRet.getInt("bom_side");

        // 获取工单
        String moDbKey = "mo_db_" + orgCode + "_" + moCode;
        DataRow moDb = null;
        // Same mo_db cache key and fallback as in dealUpdateProdSmtqueue, so either entry point
        // can fill it for the other.
        if (moInfoCache.existsAndNotEmpty(moDbKey)) {
            moDb = moInfoCache.getObject(moDbKey, DataRow.class);
        } else {
            DataRow moParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(moParam, rsQu, new String[] {"org_code",
                    "mo_code"});
            moDb = checkHelper.checkData("bs_mo", moParam, 1L);
            moInfoCache.setObject(moDbKey, moDb);
        }

        // 获取关联板
        List<DataRowImpl> dsLbList = new ArrayList<>();
        // lbstat_type 2 enables group lookup. The message board's lb_grp is found, then every
        // mes_mo_lb row of that group inside the date window becomes a board to process.
        if (moDb.getInt("lbstat_type") == 2) {
            String sql =
                    "select lb_grp from mes_mo_lb where org_code=:org_code and lb_code=:lb_code and created_date>=:date1 ";
            DataRow p = DataRowImpl.create();
            p.setString("org_code", orgCode);
            p.setString("lb_code", boardId);
            // date1 is CoreUtils.beforeOfDay applied to server time and 180. Every mes_mo_lb and
            // mes_mo_lb_track query in this class filters created_date against such a cutoff,
            // except the existing-track checks.
            p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            DataRow rsLb = masterDaoHelper.selectOne(sql, p);
            if ((rsLb != null) && rsLb.existsAndNotEmpty("lb_grp")) {
                sql =
                        "select * from mes_mo_lb where org_code=:org_code and lb_grp=:lb_grp and created_date >=:date1 ";
                p.clear();
                p.setString("org_code", orgCode);
                p.setString("lb_grp", rsLb.getString("lb_grp"));
                p.setObject("date1",
                        CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
                DataTable dsLb = masterDaoHelper.select(sql, p);
                dsLbList = dsLb.getRows();
            }
        }
        // Without group lookup, or when the group step found nothing, the list gets one synthetic
        // row with the queue's org_code and the message's BoardID. The loop below therefore always
        // sees at least one board.
        if (moDb.getInt("lbstat_type") != 2 || dsLbList.size() == 0) {
            DataRowImpl lbRow = new DataRowImpl();
            lbRow.setString("org_code", orgCode);
            lbRow.setString("lb_code", boardId);
            dsLbList.add(lbRow);
        }

        // 处理点位
        if (placedMtrlList != null) {

            // Both insert lists span all boards of this message, while lbTrackMap below is rebuilt
            // for each board.
            List<DataRow> insertMesMoLbTrackList = new ArrayList<>(16);
            List<DataRow> insertMesMoTraceMtrlList = new ArrayList<>(16);

            for (DataRow rsLb : dsLbList) {
                // Merges the placements of one board that share related board, feeder PUID and
                // position code, so each distinct key yields a single trace row.
                Map<String, Object> lbTrackMap = new HashMap<>(16);
                // 读取板
                String sql =
                        "select org_code,lb_code,mo_code,lb_qty from mes_mo_lb where org_code=:org_code and lb_code=:lb_code and created_date>=:date1 ";
                DataRow p = DataRowImpl.create();
                p.setString("org_code", rsLb.getString("org_code"));
                p.setString("lb_code", rsLb.getString("lb_code"));
                p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));

                // rsLbDb is the board's own mes_mo_lb row inside the window. When it is missing,
                // each placement tries its Panel as a group instead.
                DataRow rsLbDb = masterDaoHelper.selectOne(sql, p);

                for (Map<String, Object> placeMtrl : placedMtrlList) {

                    String panel = (String) placeMtrl.get("Panel");
                    String albCode = null;
                    BigDecimal albQty = BigDecimal.ZERO;
                    // Related board per placement. With the board row, albCode is that row's
                    // lb_code and albQty its lb_qty. Without it, Panel becomes albCode only if
                    // some mes_mo_lb row has lb_grp equal to Panel. For example, board B1 missing
                    // and Panel P7 with group rows gives P7.
                    if (rsLbDb == null) {
                        // 通过板组获取关联板
                        sql =
                                "select org_code,lb_code,mo_code,lb_qty from mes_mo_lb where org_code=:org_code and lb_grp=:lb_grp and created_date >=:date1 ";
                        p.clear();
                        p.setString("org_code", orgCode);
                        p.setString("lb_grp", panel);
                        p.setObject("date1",
                                CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
                        DataTable dsLb = masterDaoHelper.select(sql, p);
                        if (dsLb.isNotEmpty()) {
                            // 以Panel作为关联板号
                            albCode = panel;
                            albQty = new BigDecimal((Long) placeMtrl.get("Qty"));
                        }
                    } else {
                        albCode = rsLbDb.getString("lb_code");
                        albQty = rsLbDb.getNumeric("lb_qty");
                    }

                    // 轨道跟踪备注
                    String trackRemark = null;

                    // No related board: the remark names the lb_code of this work order's unposted
                    // track row with the lowest lbtrack_inc, or uses smt.msg.1457 when none
                    // exists. BoardID then becomes the tracking board.
                    if (StringUtils.isBlank(albCode)) {
                        // 未找到关联板时，以待投产的最早轨道记录作为备注
                        sql =
                                "select lb_code from mes_mo_lb_track where created_date >=:date1 "
                                        + " and org_code=:org_code and mo_code=:mo_code and is_post ='n' order by lbtrack_inc asc ";
                        p.clear();
                        p.setString("org_code", orgCode);
                        p.setString("mo_code", moCode);
                        p.setObject("date1",
                                CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
                        DataTable moLbTrackTable = masterDaoHelper.select(sql, p);
                        if (moLbTrackTable.isNotEmpty()) {
                            DataRow moLbTrackRow = moLbTrackTable.get(0);
                            // 由于未查找到关联的入板
                            trackRemark = messageHelper.getAsFormat("smt.msg.1456", new Object[] {
                                    moLbTrackRow.getString("lb_code")});
                        } else {
                            trackRemark = messageHelper.get("smt.msg.1457");
                        }
                        // 没有关联板时以板号作为跟踪板
                        albCode = boardId;
                    }

                    // A track row is queued only when the database has none for this work order,
                    // board and side, and the list has none with that lb_code yet. The list check
                    // matters because queued rows are not inserted until the end.
                    if (StringUtils.isNotBlank(albCode)) {
                        // 接收到Traceability 入轨道
                        sql =
                                "select * from mes_mo_lb_track where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and et_side =:bom_side ";
                        p.clear();
                        p.setString("org_code", orgCode);
                        p.setString("mo_code", moCode);
                        p.setString("lb_code", albCode);
                        p.setInt("bom_side", bomSide);
                        DataTable moLbTrackTable = masterDaoHelper.select(sql, p);
                        if (moLbTrackTable.isEmpty()) {
                            // curAlbCode copies albCode because albCode is reassigned in this
                            // loop, and a reassigned local cannot be captured by the lambda.
                            String curAlbCode = albCode;
                            Optional<DataRow> existsLbCodeOpt =
                                    insertMesMoLbTrackList
                                            .stream()
                                            .filter(e -> curAlbCode
                                                    .equals(e.getString("lb_code"))).findAny();
                            if (!existsLbCodeOpt.isPresent()) {
                                // 本地id重复判断
                                DataRow insertLbTrackParams = DataRowImpl.create();
                                BsUtils.setColumnCodeAndValueFromRow(insertLbTrackParams, rsQu,
                                        new String[] {"org_code", "mo_code"});
                                insertLbTrackParams.setString("lb_code", albCode);
                                insertLbTrackParams.setInt("et_side", bomSide);
                                insertLbTrackParams.setInt("track_num", trackNum);
                                insertLbTrackParams.setString("pl_code", sysPlRow
                                        .getString("pl_code"));
                                // New track rows start with lb_qty zero, mo_tpwp_id "-", is_post n
                                // and lbsrc_type 1.
                                insertLbTrackParams.setObject("lb_qty", BigDecimal.ZERO);
                                // lbtrack_inc takes the next value of the lbtrack_inc sequence per
                                // queued row. The earliest-unposted remark query orders by this
                                // column, so lower values count as earlier.
                                insertLbTrackParams.setLong("lbtrack_inc",
                                        masterDaoHelper.getSequenceValue("lbtrack_inc"));
                                insertLbTrackParams.setString("mo_tpwp_id", "-");
                                insertLbTrackParams.setString("is_post", "n");
                                insertLbTrackParams.setInt("lbsrc_type", 1);
                                // trackRemark is non-blank only when this placement found no
                                // related board, so only such track rows carry a remark.
                                if (StringUtils.isNotBlank(trackRemark)) {
                                    insertLbTrackParams.setString("remark", trackRemark);
                                }
                                insertMesMoLbTrackList.add(insertLbTrackParams);
                            }
                        }
                    }

                    if (StringUtils.isNotBlank(albCode)) {
                        // 取关联板对应的点位
                        DataRow posParams = DataRowImpl.create();
                        // Location, Tower, Division and Level are converted with toString, so each
                        // must be present in the placement. The track field takes the computed
                        // track number, not a message value.
                        posParams.setString("location", placeMtrl.get("Location").toString());
                        posParams.setString("tower", placeMtrl.get("Tower").toString());
                        posParams.setString("track", String.valueOf(trackNum));
                        posParams.setString("division", placeMtrl.get("Division").toString());
                        posParams.setString("level", placeMtrl.get("Level").toString());
                        String posCode = smtAsmCommonService.asmGetPosCode(posParams);

                        // 位置key = 板 + Feeder号码+ 点位位置
                        String posKey = albCode + placeMtrl.get("PUID") + posCode;
                        Map<String, Object> existPlaced = (Map<String, Object>) lbTrackMap
                                .get(posKey);
                        if (existPlaced == null) {
                            // The first placement for a key is copied into a new HashMap, so
                            // writing Panel never touches the message's own placement, which is
                            // read again for the next board. A later placement with the same key
                            // appends its RefDes: C1 then C2 gives C1,C2.
                            existPlaced = new HashMap<>(placeMtrl);
                        } else {
                            // 合并位号
                            String newRefDes =
                                    existPlaced.get("RefDes") + "," + placeMtrl.get("RefDes");
                            existPlaced.put("RefDes", newRefDes);
                        }
                        // Panel in the merged entry is overwritten with albCode; the trace row's
                        // lb_code is later taken from it.
                        existPlaced.put("Panel", albCode);
                        lbTrackMap.put(posKey, existPlaced);
                    }
                }

                // One trace row per merged key. Entries whose PUID resolves to no LPN through
                // asmGetLpn are skipped and leave no trace row.
                for (String key : lbTrackMap.keySet()) {
                    Map<String, Object> placedMaterialCom =
                            (Map<String, Object>) lbTrackMap.get(key);
                    // 获取lpn
                    String lpn = smtAsmCommonService.asmGetLpn((String) placedMaterialCom.get("PUID"),
                            null);
                    if (StringUtils.isBlank(lpn)) {
                        // 如果不存在LPN就不写物料跟踪
                        // 这种情况下将不记录lpn表及物料追溯附表
                        continue;
                    }

                    // 获取lpn信息
                    DataRow lpnParams = DataRowImpl.create();
                    lpnParams.setString("org_code", orgCode);
                    lpnParams.setString("lpn", lpn);
                    DataRow lpnStockRow = smtAsmCommonService.getLpnStockByLpn(lpnParams);
                    // An LPN that is not in stock still produces a trace row, with lpn_id and
                    // mtrl_code set to "-".
                    if (lpnStockRow == null) {
                        lpnStockRow = DataRowImpl.create();
                        lpnStockRow.setString("lpn", lpn);
                        lpnStockRow.setString("lpn_id", "-");
                        lpnStockRow.setString("mtrl_code", "-");
                    }

                    DataRow mtrlLdParam = DataRowImpl.create();
                    mtrlLdParam.setString("org_code", orgCode);
                    mtrlLdParam.setString("mo_code", moCode);
                    mtrlLdParam.setString("lpn_id", lpnStockRow
                            .getString("lpn_id"));
                    // The feeder-load row is looked up by org, work order and lpn_id, so a
                    // placeholder lpn_id of "-" is looked up too. Its ld_inc links the trace row
                    // to that load; without a row or a value, 0 is used.
                    DataRow rackMoMtrlldRow = smtAsmCommonService.getRackMoMtrlLdRow(mtrlLdParam);

                    DataRow moTraceMtrlParams = DataRowImpl.create();
                    BsUtils.setColumnCodeAndValueFromRow(moTraceMtrlParams, rsQu, new String[] {
                            "org_code", "mo_code"});
                    BsUtils.setColumnCodeAndValueFromRow(moTraceMtrlParams, lpnStockRow,
                            new String[] {"mtrl_code", "lpn_id", "lpn"});

                    long traceLdInc = (rackMoMtrlldRow != null)
                            && rackMoMtrlldRow.existsAndNotEmpty("ld_inc") ? rackMoMtrlldRow
                            .getLong("ld_inc") : 0;
                    moTraceMtrlParams.setLong("ld_inc", traceLdInc);
                    moTraceMtrlParams.setObject("lb_code", placedMaterialCom.get("Panel"));
                    moTraceMtrlParams.setInt("et_side", bomSide);
                    moTraceMtrlParams.setObject("point_str", placedMaterialCom.get("RefDes"));
                    moTraceMtrlParams.setString("mtrl_trace_id", uuidHelper.next());
                    // molb_code is "-" on every trace row built in this method.
                    moTraceMtrlParams.setString("molb_code", "-");

                    insertMesMoTraceMtrlList.add(moTraceMtrlParams);
                }
            }

            // 保存轨道跟踪及物料追溯
            this.masterDaoHelper.insertTable("mes_mo_lb_track",
                    insertMesMoLbTrackList);
            // Track rows are inserted before trace rows. With no placement list neither insert
            // runs, and rows queued earlier are written together at this point.
            this.masterDaoHelper.insertTable("mes_mo_trace_mtrl",
                    insertMesMoTraceMtrlList);
        }
    }
    
    
    /**
     * 处理更新smt队列
     * 
     * @param rsQu 队列行
     * @param moInfoCache 工单信息缓存
     */
    @MasterTransactional
    public void dealUpdateProdSmtqueueOfPanaCim(DataRow rsQu, DataRow moInfoCache) {
        // Same flow as dealUpdateProdSmtqueue for messages whose stored JSON nests body,
        // panacimRequest, requestHead and requestBody. The resuck block here has no dev_sys_ver
        // condition.
        String orgCode = rsQu.getString("org_code");
        String moCode = rsQu.getString("mo_code");
        // 获取工单
        String moDbKey = "mo_db_" + orgCode + "_" + moCode;
        DataRow moDb = null;
        if (moInfoCache.existsAndNotEmpty(moDbKey)) {
            moDb = moInfoCache.getObject(moDbKey, DataRow.class);
        } else {
            DataRow moParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(moParam, rsQu, new String[] {"org_code",
                    "mo_code"});
            moDb = checkHelper.checkData("bs_mo", moParam, 1L);
            moInfoCache.setObject(moDbKey, moDb);
        }

        // 跟踪单锁定
        String isTfLock = moDb.getString("is_tf_lock");
        // A locked work order stops here with bs.msg.0689, before the message is read or any row
        // is changed.
        if (StringUtils.equals(isTfLock, "y")) {
            String errMsg = messageHelper.getAsFormat("bs.msg.0689", new Object[] {moCode});
            throw new BusinessException(errMsg);
        }

        String idataId = rsQu.getString("idata_id");
        // 读取SMT原报文
        DataRow smtIdataRow = smtDevDepthDockCommonService.getSmtIdataByIdataId(idataId);
        Map<String, Object> requestMap =
                CoreUtils.jsonToObject(smtIdataRow.getString("intf_data"), Map.class);
        // Each level is taken with CurrencyMapUtils.getObject: body from the root, panacimRequest
        // from body, then its requestHead and requestBody.
        Map<String, Object> body = CurrencyMapUtils.getObject(requestMap, "body", Map.class);
        Map<String, Object> requestData = CurrencyMapUtils.getObject(body, "panacimRequest", Map.class);
        Map<String, Object> requestHead = CurrencyMapUtils.getObject(requestData, "requestHead", Map.class);
        Map<String, Object> requestBody = CurrencyMapUtils.getObject(requestData, "requestBody", Map.class);

        // 获取日期时间
        Date devTime = masterDaoHelper.getServerDateTime();
        // timePeriodStart in yyyy-MM-dd HH:mm:ss replaces the server time. Text that fails to
        // parse keeps the server time, because the exception is ignored.
        if (requestBody.get("timePeriodStart") != null) {
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                devTime = sd.parse(CurrencyMapUtils.getString(requestBody, "timePeriodStart"));
            } catch (Exception e) {
            }
        }

        // 轨道号
        int trackNum = CurrencyMapUtils.getInt(requestHead, "laneNo");

        // mo_stat 2 posts resuck rows and counts output. Other statuses only update the queue and
        // resuck rows.
        if (moDb.getInt("mo_stat") == 2) {
            // 获取吸取数据集
            // 处理吸取数据
            String dsResuckKey = "ds_resuck_" + orgCode + "_" + moCode;
            // Runs once per work order per moInfoCache, like the first variant, keyed by
            // ds_resuck_<org>_<mo>.
            if (moInfoCache.notExistsOrIsEmpty(dsResuckKey)) {

                DataRow p = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(p, rsQu, new String[] {"org_code",
                        "mo_code"});
                DataTable dsResuck = smtAsmCommonService.queryNotPostResuck(p);
                moInfoCache.setObject(dsResuckKey, dsResuck);

                for (DataRow rsResuck : dsResuck.getRows()) {
                    // 根据吸取重同工单上料得到上料数据
                    DataRow moMtrlLdRow = smtAsmCommonService.getRackMoMtrlLdRow(rsResuck);
                    if (moMtrlLdRow != null) {

                        // 更新工单上料
                        smtAsmCommonService.updateMesMoMtrlLdOfTraceJobInPord(rsResuck,
                                moMtrlLdRow);

                        // Only quantities, time and track are set here. insertSmtMoMuinfo also
                        // receives the feeder-load row, whereas the first variant copies the
                        // location columns inline and inserts itself.
                        DataRow smtMoMuinfoParams = DataRowImpl.create();
                        smtMoMuinfoParams.setObject("suck_qty", rsResuck.getObject("suck_qty"));
                        smtMoMuinfoParams.setObject("loss_qty", rsResuck.getObject("loss_qty"));
                        smtMoMuinfoParams.setObject("dev_time", devTime);
                        // The track number is laneNo from requestHead rather than a lane-to-track
                        // lookup.
                        smtMoMuinfoParams.setObject("track_num", trackNum);
                        smtDevDepthDockCommonService.insertSmtMoMuinfo(smtMoMuinfoParams,
                                moMtrlLdRow);

                        // 更新吸取数据
                        smtAsmCommonService.updateSmtResuckOfTraceJobInPord(rsResuck);
                    }
                }
            }
            // 处理MO跟踪单产量统计
            dealCutQtyOfUpdateProdSmtqueueOfPanaCim(rsQu, moInfoCache);

        } else {
            // 工单未生产
            // 更新smt队列
            smtAsmCommonService.updateSmtQueueOfTraceJobNotPord(rsQu);
            // Flags the caller's row after the queue update, as in the first variant.
            rsQu.setString("is_update_smtqueue", "y");

            String dsResuckKey = "ds_resuck_" + orgCode + "_" + moCode;
            if (moInfoCache.notExistsOrIsEmpty(dsResuckKey)) {

                DataRow p = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(p, rsQu, new String[] {"org_code",
                        "mo_code"});
                DataTable dsResuck = smtAsmCommonService.queryNotPostResuck(p);
                moInfoCache.setObject(dsResuckKey, dsResuck);
                for (DataRow rsResuck : dsResuck.getRows()) {
                    // 更新吸取数据
                    smtAsmCommonService.updateSmtResuckOfTraceJobNotPord(rsResuck);
                }
            }
        }
    }

    /**
     * 处理产量统计
     * 
     * @param rsQu 队列行
     * @param moInfoCache 工单信息缓存
     */
    private void dealCutQtyOfUpdateProdSmtqueueOfPanaCim(DataRow rsQu, DataRow moInfoCache) {
        // Reparses the stored message. Unlike dealCutQtyOfUpdateProdSmtqueue, an unknown line or
        // machine throws a BusinessException before any cached work order data is read.
        String idataId = rsQu.getString("idata_id");

        // 读取SMT原报文
        DataRow smtIdataRow = smtDevDepthDockCommonService.getSmtIdataByIdataId(idataId);
        Map<String, Object> requestMap =
                CoreUtils.jsonToObject(smtIdataRow.getString("intf_data"), Map.class);
        Map<String, Object> body = CurrencyMapUtils.getObject(requestMap, "body", Map.class);
        Map<String, Object> requestData = CurrencyMapUtils.getObject(body, "panacimRequest", Map.class);
        Map<String, Object> requestHead = CurrencyMapUtils.getObject(requestData, "requestHead", Map.class);
        Map<String, Object> requestBody = CurrencyMapUtils.getObject(requestData, "requestBody", Map.class);

        // 线体机器编码
        String lineCode = CurrencyMapUtils.getString(requestHead, "lineCode");
        String machineCode = CurrencyMapUtils.getString(requestHead, "machineCode");

        // 轨道号
        int trackNum = CurrencyMapUtils.getInt(requestHead, "laneNo");

        // 获取线体
        DataRow sysPlRow = smtDevDepthDockCommonService.getPlByLineCode(lineCode);
        // No line for requestHead.lineCode aborts with smt.msg.1451 formatted with that code.
        if (sysPlRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1451",
                    new Object[] {CurrencyMapUtils.getString(requestHead, "lineCode")}));
        }

        // 获取机器编码
        DataRow sysplDevRow = smtDevDepthDockCommonService.getDevByLineAndMachine(lineCode, machineCode);
        // The machine is looked up within the line. A miss aborts with smt.msg.1452 naming both
        // codes.
        if (sysplDevRow == null) {
            String msg =
                    messageHelper
                            .getAsFormat("smt.msg.1452", new Object[] {lineCode,
                                    CurrencyMapUtils.getString(requestHead, "machineCode")});
            throw new BusinessException(msg);
        }

        String orgCode = rsQu.getString("org_code");
        String moCode = rsQu.getString("mo_code");

        // 获取工单
        String moDbKey = "mo_db_" + orgCode + "_" + moCode;
        // Depends on dealUpdateProdSmtqueueOfPanaCim having cached mo_db_<org>_<mo> before calling
        // this helper.
        DataRow moDb = moInfoCache.getObject(moDbKey, DataRow.class);

        String moSmtDbKey = "mo_smt_db_" + orgCode + "_" + moCode;
        DataRow moSmtDb = null;
        // bs_mo_smt uses the same mo_smt_db cache key as the other layouts, so a row cached by any
        // of them is reused.
        if (moInfoCache.existsAndNotEmpty(moSmtDbKey)) {
            moSmtDb = moInfoCache.getObject(moSmtDbKey, DataRow.class);
        } else {
            DataRow moParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(moParam, rsQu, new String[] {"org_code",
                    "mo_code"});
            moSmtDb = checkHelper.checkData("bs_mo_smt", moParam, 1L);
            moInfoCache.setObject(moSmtDbKey, moSmtDb);
        }

        // 设备
        DataRow devParam = DataRowImpl.create();
        devParam.setString("org_code", sysPlRow.getString("org_code"));
        devParam.setString("dev_code", sysplDevRow.getString("dev_code"));
        DataRow devDb =
                checkHelper.checkData("bs_dev", devParam, 9L);

        // 产线
        DataRow bsPlParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(bsPlParam, sysPlRow, new String[] {"org_code",
                "pl_code"});
        DataRow plDb =
                checkHelper.checkData("bs_pl", bsPlParam, 9L);

        // 计算报表产量
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("pl_code", sysPlRow.getString("pl_code"));
        p.setString("mo_code", moCode);
        p.setObject("req_data", requestData);
        // Counts are computed from the whole panacimRequest map, passed as req_data.
        DataRow qtyRow = panaCimCommonService.calcPcbCount(p);

        // 生成设备产量
        p.clear();
        // p was cleared, so req_data and mo_code do not reach the output routine.
        p.setString("org_code", orgCode);
        p.setString("pl_code", sysPlRow.getString("pl_code"));
        p.setObject("bs_mo", moDb);
        p.setObject("bs_mo_smt", moSmtDb);
        p.setObject("bs_dev", devDb);
        p.setObject("bs_pl", plDb);
        String mesp0010Val = bsPhasePrmService.getString(orgCode, moDb.getString("phase_code"),
                "mesp0010", true);
        p.setObject("mesp0010_value", mesp0010Val);
        p.setObject("qty_row", qtyRow);
        p.setObject("track_num", trackNum);

        // Hands the counts and laneNo track to the same shared output routine as the other
        // layouts.
        smtProduceCutQtyCommonService.produceDevCutTqtyOfAsm(p);
    }

    /**
     * 处理跟踪数据
     * 
     * @param rsQu 队列行
     * @param moInfoCache 工单信息缓存
     */
    @MasterTransactional
    public void dealTraceSmtqueueOfPanaCim(DataRow rsQu, DataRow moInfoCache) {

        // Boards come from requestBody.pcbCode. Each board gets at most one queued track row, and
        // each material gets one trace row per board, with a point string built from compList.
        String orgCode = rsQu.getString("org_code");
        String moCode = rsQu.getString("mo_code");

        String idataId = rsQu.getString("idata_id");

        // 读取SMT原报文
        DataRow smtIdataRow = smtDevDepthDockCommonService.getSmtIdataByIdataId(idataId);
        Map<String, Object> requestMap =
                CoreUtils.jsonToObject(smtIdataRow.getString("intf_data"), Map.class);
        Map<String, Object> body = CurrencyMapUtils.getObject(requestMap, "body", Map.class);
        Map<String, Object> requestData = CurrencyMapUtils.getObject(body, "panacimRequest", Map.class);
        Map<String, Object> requestHead = CurrencyMapUtils.getObject(requestData, "requestHead", Map.class);
        Map<String, Object> requestBody = CurrencyMapUtils.getObject(requestData, "requestBody", Map.class);

        // 获取PL
        String lineCode = CurrencyMapUtils.getString(requestHead, "lineCode");

        // 机器编码
        String machineCode = CurrencyMapUtils.getString(requestHead, "machineCode");

        // 轨道号
        int trackNum = CurrencyMapUtils.getInt(requestHead, "laneNo");

        // productSide from requestBody is used directly as the board side on track and trace rows.
        int bomSide = CurrencyMapUtils.getInt(requestBody, "productSide");

        // 获取板码
        String pcbCode = CurrencyMapUtils.getString(requestBody, "pcbCode");

        // 获取线体
        DataRow sysPlRow = smtDevDepthDockCommonService.getPlByLineCode(lineCode);
        // Only the line is validated in this method. An unknown lineCode aborts with smt.msg.1451
        // before the work order is loaded.
        if (sysPlRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1451",
                    new Object[] {CurrencyMapUtils.getString(requestHead, "lineCode")}));
        }

        // 获取工单
        String moDbKey = "mo_db_" + orgCode + "_" + moCode;
        DataRow moDb = null;
        if (moInfoCache.existsAndNotEmpty(moDbKey)) {
            moDb = moInfoCache.getObject(moDbKey, DataRow.class);
        } else {
            DataRow moParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(moParam, rsQu, new String[] {"org_code",
                    "mo_code"});
            moDb = checkHelper.checkData("bs_mo", moParam, 1L);
            moInfoCache.setObject(moDbKey, moDb);
        }

        // 获取关联板
        List<DataRowImpl> dsLbList = new ArrayList<>();
        // The list starts with the message board. It is replaced by the group's rows only when
        // lbstat_type is 2 and that board has a non-empty lb_grp inside the window.
        DataRowImpl lbRow = new DataRowImpl();
        lbRow.setString("org_code", orgCode);
        lbRow.setString("lb_code", pcbCode);
        dsLbList.add(lbRow);

        if (moDb.getInt("lbstat_type") == 2) {
            String sql =
                    "select lb_grp from mes_mo_lb where org_code=:org_code and lb_code=:lb_code and created_date>=:date1 ";
            DataRow p = DataRowImpl.create();
            p.setString("org_code", orgCode);
            p.setString("lb_code", pcbCode);
            p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            DataRow rsLb = masterDaoHelper.selectOne(sql, p);
            if ((rsLb != null) && rsLb.existsAndNotEmpty("lb_grp")) {
                sql =
                        "select * from mes_mo_lb where org_code=:org_code and lb_grp=:lb_grp and created_date >=:date1 ";
                p.clear();
                p.setString("org_code", orgCode);
                p.setString("lb_grp", rsLb.getString("lb_grp"));
                p.setObject("date1",
                        CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
                DataTable dsLb = masterDaoHelper.select(sql, p);
                dsLbList.clear();
                dsLbList.addAll(dsLb.getRows());
            }
        }

        // 处理点位
        if ((requestBody.get("materialList") != null)
                && (CurrencyMapUtils.getObject(requestBody, "materialList", List.class).size() > 0)) {
            List<Map<String, Object>> materialList =
                    CurrencyMapUtils.getObject(requestBody, "materialList", List.class);
            List<DataRow> insertMesMoLbTrackList = new ArrayList<>(16);
            List<DataRow> insertMesMoTraceMtrlList = new ArrayList<>(16);

            for (DataRow rsLb : dsLbList) {

                // Each board's own lb_code is the tracking board. Unlike the first variant there
                // is no per-material Panel lookup.
                String curLbCode = rsLb.getString("lb_code");
                BigDecimal curLbQty = BigDecimal.ZERO;
                // 读取板
                String sql =
                        "select org_code,lb_code,mo_code,lb_qty from mes_mo_lb where org_code=:org_code and lb_code=:lb_code and created_date>=:date1 ";
                DataRow p = DataRowImpl.create();
                p.setString("org_code", rsLb.getString("org_code"));
                p.setString("lb_code", curLbCode);
                p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));

                DataRow rsLbDb = masterDaoHelper.selectOne(sql, p);

                String trackRemark = null;

                // A board without its own mes_mo_lb row inside the window gets a remark: the
                // earliest unposted track board of the work order, or smt.msg.1457.
                if (rsLbDb != null) {
                    curLbQty = rsLbDb.getNumeric("lb_qty");
                } else {
                    // 未找到关联板时，以待投产的最早轨道记录作为备注
                    sql =
                            "select lb_code from mes_mo_lb_track where created_date >=:date1 "
                                    + " and org_code=:org_code and mo_code=:mo_code and is_post ='n' order by lbtrack_inc asc ";
                    p.clear();
                    p.setString("org_code", orgCode);
                    p.setString("mo_code", moCode);
                    p.setObject("date1",
                            CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
                    DataTable moLbTrackTable = masterDaoHelper.select(sql, p);
                    if (moLbTrackTable.isNotEmpty()) {
                        DataRow moLbTrackRow = moLbTrackTable.get(0);
                        // 由于未查找到关联的入板
                        trackRemark = messageHelper.getAsFormat("smt.msg.1456", new Object[] {
                                moLbTrackRow.getString("lb_code")});
                    } else {
                        trackRemark = messageHelper.get("smt.msg.1457");
                    }
                }

                // 接收到Traceability 入轨道
                sql =
                        "select * from mes_mo_lb_track where org_code =:org_code and mo_code =:mo_code"
                                + " and lb_code =:lb_code and et_side =:bom_side ";
                p.clear();
                p.setString("org_code", orgCode);
                p.setString("mo_code", moCode);
                p.setString("lb_code", curLbCode);
                p.setInt("bom_side", bomSide);
                DataTable moLbTrackTable = masterDaoHelper.select(sql, p);
                // A track row is queued only if neither the database nor the pending list has one
                // for this board, side and work order.
                if (moLbTrackTable.isEmpty()) {
                    String curAlbCode = curLbCode;
                    Optional<DataRow> existsLbCodeOpt =
                            insertMesMoLbTrackList.stream()
                                    .filter(e -> curAlbCode.equals(e.getString("lb_code")))
                                    .findAny();
                    if (!existsLbCodeOpt.isPresent()) {
                        // 本地id重复判断
                        DataRow insertLbTrackParams = DataRowImpl.create();
                        BsUtils.setColumnCodeAndValueFromRow(insertLbTrackParams, rsQu,
                                new String[] {"org_code", "mo_code"});
                        insertLbTrackParams.setString("lb_code", curLbCode);
                        insertLbTrackParams.setInt("et_side", bomSide);
                        insertLbTrackParams.setInt("track_num", trackNum);
                        insertLbTrackParams.setString("pl_code", sysPlRow.getString("pl_code"));
                        insertLbTrackParams.setObject("lb_qty", BigDecimal.ZERO);
                        insertLbTrackParams.setLong("lbtrack_inc",
                                masterDaoHelper.getSequenceValue("lbtrack_inc"));
                        insertLbTrackParams.setString("mo_tpwp_id", "-");
                        insertLbTrackParams.setString("is_post", "n");
                        insertLbTrackParams.setInt("lbsrc_type", 1);
                        if (StringUtils.isNotBlank(trackRemark)) {
                            insertLbTrackParams.setString("remark", trackRemark);
                        }
                        insertMesMoLbTrackList.add(insertLbTrackParams);
                    }
                }

                // Every material yields one trace row for every board, so two boards and three
                // materials give six trace rows.
                for (Map<String, Object> material : materialList) {

                    String lpn = CurrencyMapUtils.getString(material, "lpn");
                    String ref = CurrencyMapUtils.getString(material, "ref");

                    String poingStr = "";
                    List<Map<String, Object>> compList =
                            CurrencyMapUtils.getObject(requestBody, "compList", List.class);
                    // Keeps the compList entries whose ref equals the material's ref and joins
                    // their refDes values with commas.
                    compList =
                            compList.stream().filter(e -> ref.equals(CurrencyMapUtils.getString(e, "ref")))
                                    .collect(Collectors.toList());
                    for (Map<String, Object> comp : compList) {
                        poingStr =
                                poingStr + CurrencyMapUtils.getString(comp, "refDes") + ",";
                    }

                    // Cuts the trailing comma: R1 and R2 give R1,R2, then R1,R2. With no matching
                    // component the string stays empty and nothing is cut.
                    if (StringUtils.isNotEmpty(poingStr)) {
                        poingStr = poingStr.substring(0, poingStr.length() - 1);
                    }
                    // 获取lpn信息
                    DataRow lpnParams = DataRowImpl.create();
                    lpnParams.setString("org_code", orgCode);
                    lpnParams.setString("lpn", lpn);
                    DataRow lpnStockRow = smtAsmCommonService.getLpnStockByLpn(lpnParams);
                    // An LPN not in stock keeps the message LPN, with lpn_id and mtrl_code set to
                    // "-".
                    if (lpnStockRow == null) {
                        lpnStockRow = DataRowImpl.create();
                        lpnStockRow.setString("lpn", lpn);
                        lpnStockRow.setString("lpn_id", "-");
                        lpnStockRow.setString("mtrl_code", "-");
                    }

                    DataRow mtrlLdParam = DataRowImpl.create();
                    mtrlLdParam.setString("org_code", orgCode);
                    mtrlLdParam.setString("mo_code", moCode);
                    mtrlLdParam.setString("lpn_id", lpnStockRow
                            .getString("lpn_id"));
                    DataRow rackMoMtrlldRow = smtAsmCommonService.getRackMoMtrlLdRow(mtrlLdParam);

                    DataRow moTraceMtrlParams = DataRowImpl.create();
                    BsUtils.setColumnCodeAndValueFromRow(moTraceMtrlParams, rsQu, new String[] {
                            "org_code", "mo_code"});
                    BsUtils.setColumnCodeAndValueFromRow(moTraceMtrlParams, lpnStockRow,
                            new String[] {"mtrl_code", "lpn_id", "lpn"});

                    // ld_inc comes from the feeder-load row matched by org, work order and lpn_id,
                    // or is 0 when none has it.
                    long traceLdInc = (rackMoMtrlldRow != null)
                            && rackMoMtrlldRow.existsAndNotEmpty("ld_inc") ? rackMoMtrlldRow
                            .getLong("ld_inc") : 0;
                    moTraceMtrlParams.setLong("ld_inc", traceLdInc);
                    moTraceMtrlParams.setObject("lb_code", curLbCode);
                    moTraceMtrlParams.setInt("et_side", bomSide);
                    moTraceMtrlParams.setObject("point_str", poingStr);
                    moTraceMtrlParams.setString("mtrl_trace_id", uuidHelper.next());
                    moTraceMtrlParams.setString("molb_code", "-");

                    insertMesMoTraceMtrlList.add(moTraceMtrlParams);

                }
            }

            // 保存轨道跟踪及物料追溯
            this.masterDaoHelper.insertTable("mes_mo_lb_track",
                    insertMesMoLbTrackList);
            // Track rows are inserted before trace rows, each list in one call.
            this.masterDaoHelper.insertTable("mes_mo_trace_mtrl",
                    insertMesMoTraceMtrlList);
        }
    }
    
    /**
     * 处理更新smt队列
     * 
     * @param rsQu 队列行
     * @param moInfoCache 工单信息缓存
     */
    @MasterTransactional
    public void dealUpdateProdSmtqueueOfFuji(DataRow rsQu, DataRow moInfoCache) {
        // Lighter update path for messages whose body carries extendData. It reads neither
        // is_tf_lock nor resuck rows, and only branches on mo_stat.
        String orgCode = rsQu.getString("org_code");
        String moCode = rsQu.getString("mo_code");
        // 获取工单
        String moDbKey = "mo_db_" + orgCode + "_" + moCode;
        DataRow moDb = null;
        if (moInfoCache.existsAndNotEmpty(moDbKey)) {
            moDb = moInfoCache.getObject(moDbKey, DataRow.class);
        } else {
            DataRow moParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(moParam, rsQu, new String[] {"org_code",
                    "mo_code"});
            moDb = checkHelper.checkData("bs_mo", moParam, 1L);
            moInfoCache.setObject(moDbKey, moDb);
        }


        // mo_stat 2 goes straight to output counting. Any other status only updates the queue row
        // and sets the flag.
        if (moDb.getInt("mo_stat") == 2) {
            // 处理MO跟踪单产量统计
            dealCutQtyOfUpdateProdSmtqueueOfFuji(rsQu, moInfoCache);

        } else {
            // 工单未生产
            // 更新smt队列
            smtAsmCommonService.updateSmtQueueOfTraceJobNotPord(rsQu);
            rsQu.setString("is_update_smtqueue", "y");
        }
    }

    /**
     * 处理产量统计
     * 
     * @param rsQu 队列行
     * @param moInfoCache 工单信息缓存
     */
    private void dealCutQtyOfUpdateProdSmtqueueOfFuji(DataRow rsQu, DataRow moInfoCache) {
        // Reparses the stored message. Its body's extendData is itself a JSON string, so it is
        // parsed a second time into the map that supplies line, machine and lane.
        String idataId = rsQu.getString("idata_id");

        // 读取SMT原报文
        DataRow smtIdataRow = smtDevDepthDockCommonService.getSmtIdataByIdataId(idataId);
        Map<String, Object> requestData =
                CoreUtils.jsonToObject(smtIdataRow.getString("intf_data"), Map.class);
        Map<String, Object> reqBody = CurrencyMapUtils.getObject(requestData, "body", Map.class);
        String extendDataStr = CurrencyMapUtils.getString(reqBody, "extendData");
        Map<String, Object> extendData = CoreUtils.jsonToObject(extendDataStr, Map.class);

        // 线体机器编码
        String lineCode = CurrencyMapUtils.getString(extendData, "lineName");
        String machineCode = CurrencyMapUtils.getString(extendData, "machineName");

        // 轨道号
        int trackNum = CurrencyMapUtils.getInt(extendData, "laneNo");

        // 获取线体
        DataRow sysPlRow = smtDevDepthDockCommonService.getPlByLineCode(lineCode);
        // An unknown lineName aborts with smt.msg.1451. An unknown machine on that line aborts
        // with smt.msg.1452 below.
        if (sysPlRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1451",
                    new Object[] {CurrencyMapUtils.getString(extendData, "lineName")}));
        }

        // 获取机器编码
        DataRow sysplDevRow = smtDevDepthDockCommonService.getDevByLineAndMachine(lineCode, machineCode);
        if (sysplDevRow == null) {
            String msg = messageHelper.getAsFormat("smt.msg.1452", new Object[] {
                    lineCode, CurrencyMapUtils.getString(extendData, "machineName")});
            throw new BusinessException(msg);
        }

        String orgCode = rsQu.getString("org_code");
        String moCode = rsQu.getString("mo_code");

        // 获取工单
        String moDbKey = "mo_db_" + orgCode + "_" + moCode;
        // Relies on dealUpdateProdSmtqueueOfFuji having cached the work order under
        // mo_db_<org>_<mo>.
        DataRow moDb = moInfoCache.getObject(moDbKey, DataRow.class);

        String moSmtDbKey = "mo_smt_db_" + orgCode + "_" + moCode;
        DataRow moSmtDb = null;
        if (moInfoCache.existsAndNotEmpty(moSmtDbKey)) {
            moSmtDb = moInfoCache.getObject(moSmtDbKey, DataRow.class);
        } else {
            DataRow moParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(moParam, rsQu, new String[] {"org_code",
                    "mo_code"});
            moSmtDb = checkHelper.checkData("bs_mo_smt", moParam, 1L);
            moInfoCache.setObject(moSmtDbKey, moSmtDb);
        }

        // 设备
        DataRow devParam = DataRowImpl.create();
        devParam.setString("org_code", sysPlRow.getString("org_code"));
        devParam.setString("dev_code", sysplDevRow.getString("dev_code"));
        DataRow devDb =
                checkHelper.checkData("bs_dev", devParam, 9L);

        // 产线
        DataRow bsPlParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(bsPlParam, sysPlRow, new String[] {"org_code",
                "pl_code"});
        DataRow plDb =
                checkHelper.checkData("bs_pl", bsPlParam, 9L);

        // mesp0010 is fetched before the count call, because fujiCommonService.calcPcbCount
        // receives the same work order, device, line and mesp0010 values as the output routine,
        // plus the whole message as req_data.
        String mesp0010Val = bsPhasePrmService.getString(orgCode, moDb.getString("phase_code"),
                "mesp0010", true);
        
        // 计算报表产量
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("pl_code", sysPlRow.getString("pl_code"));
        p.setString("mo_code", moCode);
        p.setObject("req_data", requestData);
        p.setObject("bs_mo", moDb);
        p.setObject("bs_mo_smt", moSmtDb);
        p.setObject("bs_dev", devDb);
        p.setObject("bs_pl", plDb);
        p.setObject("mesp0010_value", mesp0010Val);
        DataRow qtyRow = fujiCommonService.calcPcbCount(p);

        // 生成设备产量
        p.clear();
        // After the clear only output-routine keys remain; req_data and mo_code are dropped.
        p.setString("org_code", orgCode);
        p.setString("pl_code", sysPlRow.getString("pl_code"));
        p.setObject("bs_mo", moDb);
        p.setObject("bs_mo_smt", moSmtDb);
        p.setObject("bs_dev", devDb);
        p.setObject("bs_pl", plDb);
        p.setObject("mesp0010_value", mesp0010Val);
        p.setObject("qty_row", qtyRow);
        p.setObject("track_num", trackNum);

        // laneNo from extendData is the track number passed on.
        smtProduceCutQtyCommonService.produceDevCutTqtyOfAsm(p);
    }

    /**
     * 处理跟踪数据
     * 
     * @param rsQu 队列行
     * @param moInfoCache 工单信息缓存
     */
    @MasterTransactional
    public void dealTraceSmtqueueOfFuji(DataRow rsQu, DataRow moInfoCache) {

        // Resolves components against the device's position table and merges them per board, reel
        // and position. It writes track and trace rows in two batch inserts, with no
        // placement-list guard around them.
        String orgCode = rsQu.getString("org_code");
        String moCode = rsQu.getString("mo_code");

        String idataId = rsQu.getString("idata_id");

        // 读取SMT原报文
        DataRow smtIdataRow = smtDevDepthDockCommonService.getSmtIdataByIdataId(idataId);
        Map<String, Object> requestData =
                CoreUtils.jsonToObject(smtIdataRow.getString("intf_data"), Map.class);
        Map<String, Object> reqBody = CurrencyMapUtils.getObject(requestData, "body", Map.class);
        String extendDataStr = CurrencyMapUtils.getString(reqBody, "extendData");
        // extendData arrives as a JSON string inside body and is parsed again before any field is
        // read.
        Map<String, Object> extendData = CoreUtils.jsonToObject(extendDataStr, Map.class);

        // 获取PL
        String lineCode = CurrencyMapUtils.getString(extendData, "lineName");

        // 机器编码
        String machineCode = CurrencyMapUtils.getString(extendData, "machineName");

        // 轨道号
        int trackNum = CurrencyMapUtils.getInt(extendData, "laneNo");

        // 获取元件列表
        List<Map<String, Object>> compList = CurrencyMapUtils.getObject(extendData, "usedComponentsVIIList", List.class);
        // A missing or empty usedComponentsVIIList aborts with bs.msg.2473 before the side, line
        // or machine are resolved.
        if (compList == null || compList.size() == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("usedComponentsVIIList is Empty, logic end!");
            }
            throw new BusinessException(messageHelper.get("bs.msg.2473"));
        }

        // 判断面
        DataRow bomSideParam = DataRowImpl.create();
        bomSideParam.setObject("req_data", requestData);
        bomSideParam.setObject("org_code", orgCode);
        bomSideParam.setObject("mo_code", moCode);
        // The side comes from fujiCommonService.getBomSide, given the whole message and the work
        // order key.
        int bomSide = fujiCommonService.getBomSide(bomSideParam);

        // 获取板码
        String pcbCode = CurrencyMapUtils.getString(extendData, "panelId");

        // 获取线体
        DataRow sysPlRow = smtDevDepthDockCommonService.getPlByLineCode(lineCode);
        // An unknown line aborts with smt.msg.1451, and an unknown machine on it with smt.msg.1452
        // below.
        if (sysPlRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1451",
                    new Object[] {lineCode}));
        }

        // 获取机器编码
        DataRow sysplDevRow = smtDevDepthDockCommonService.getDevByLineAndMachine(lineCode, machineCode);
        if (sysplDevRow == null) {
            String msg = messageHelper.getAsFormat("smt.msg.1452", new Object[] {
                    lineCode, machineCode});
            throw new BusinessException(msg);
        }

        // 根据设备信息查询dmd_pos
        DataRow posParam = DataRowImpl.create();
        posParam.setString("org_code", sysPlRow.getString("org_code"));
        posParam.setString("dev_code", sysplDevRow.getString("dev_code"));
        // Loads all position rows of this device once. Each component is later matched against
        // them in memory by module_no and slot_no.
        DataTable dmdPosDatatable = smtDevDepthDockCommonService.queryBsDevMdPosByDev(posParam);

        // 获取工单
        String moDbKey = "mo_db_" + orgCode + "_" + moCode;
        DataRow moDb = null;
        if (moInfoCache.existsAndNotEmpty(moDbKey)) {
            moDb = moInfoCache.getObject(moDbKey, DataRow.class);
        } else {
            DataRow moParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(moParam, rsQu, new String[] {"org_code",
                    "mo_code"});
            moDb = checkHelper.checkData("bs_mo", moParam, 1L);
            moInfoCache.setObject(moDbKey, moDb);
        }

        // 获取关联板
        List<DataRowImpl> dsLbList = new ArrayList<>();
        // Group lookup as in the other trace methods. The list holds group rows only when the
        // panelId board has a non-empty lb_grp inside the window.
        if (moDb.getInt("lbstat_type") == 2) {
            String sql =
                    "select lb_grp from mes_mo_lb where org_code=:org_code and lb_code=:lb_code and created_date>=:date1 ";
            DataRow p = DataRowImpl.create();
            p.setString("org_code", orgCode);
            p.setString("lb_code", pcbCode);
            p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            DataRow rsLb = masterDaoHelper.selectOne(sql, p);
            if ((rsLb != null) && rsLb.existsAndNotEmpty("lb_grp")) {
                sql =
                        "select * from mes_mo_lb where org_code=:org_code and lb_grp=:lb_grp and created_date >=:date1 ";
                p.clear();
                p.setString("org_code", orgCode);
                p.setString("lb_grp", rsLb.getString("lb_grp"));
                p.setObject("date1",
                        CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
                DataTable dsLb = masterDaoHelper.select(sql, p);
                dsLbList.clear();
                dsLbList.addAll(dsLb.getRows());
            }
        }
        // Only an empty list falls back to one synthetic row for panelId, whatever lbstat_type is.
        if (dsLbList.size() == 0) {
            DataRowImpl lbRow = new DataRowImpl();
            lbRow.setString("org_code", orgCode);
            lbRow.setString("lb_code", pcbCode);
            dsLbList.add(lbRow);
        }

        List<DataRow> insertMesMoLbTrackList = new ArrayList<>(16);
        List<DataRow> insertMesMoTraceMtrlList = new ArrayList<>(16);

        for (DataRow rsLb : dsLbList) {
            // Merge map per board: components sharing board, reel and position merge into one
            // trace row.
            Map<String, Object> lbTrackMap = new HashMap<>(16);

            String albCode = null;
            BigDecimal albQty = BigDecimal.ZERO;
            // 读取板
            String sql =
                    "select org_code,lb_code,mo_code,lb_qty from mes_mo_lb where org_code=:org_code and lb_code=:lb_code and created_date>=:date1 ";
            DataRow p = DataRowImpl.create();
            p.setString("org_code", rsLb.getString("org_code"));
            p.setString("lb_code", rsLb.getString("lb_code"));
            p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            DataRow rsLbDb = masterDaoHelper.selectOne(sql, p);

            // The related board is decided once per board, not per component: the board's own
            // lb_code when its mes_mo_lb row exists, otherwise panelId with a remark.
            if (rsLbDb != null) {
                albCode = rsLbDb.getString("lb_code");
                albQty = rsLbDb.getNumeric("lb_qty");
            }

            // 轨道跟踪备注
            String trackRemark = null;

            // Missing board row: the remark names the earliest unposted track board of the work
            // order, or smt.msg.1457, and panelId becomes the tracking board.
            if (StringUtils.isBlank(albCode)) {
                // 未找到关联板时，以待投产的最早轨道记录作为备注
                sql =
                        "select lb_code from mes_mo_lb_track where created_date >=:date1 "
                                + " and org_code=:org_code and mo_code=:mo_code and is_post ='n' order by lbtrack_inc asc ";
                p.clear();
                p.setString("org_code", orgCode);
                p.setString("mo_code", moCode);
                p.setObject("date1",
                        CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
                DataTable moLbTrackTable = masterDaoHelper.select(sql, p);
                if (moLbTrackTable.isNotEmpty()) {
                    DataRow moLbTrackRow = moLbTrackTable.get(0);
                    // 由于未查找到关联的入板
                    trackRemark = messageHelper.getAsFormat("smt.msg.1456", new Object[] {
                            moLbTrackRow.getString("lb_code")});
                } else {
                    trackRemark = messageHelper.get("smt.msg.1457");
                }
                // 没有关联板时以板码作为跟踪板
                albCode = pcbCode;
            }

            // Components are handled in list order. Track queuing and position matching both sit
            // inside the isNotBlank(albCode) guard.
            for (Map<String, Object> placeMtrl : compList) {

                String moduleNo = CurrencyMapUtils.getString(placeMtrl, "moduleNo");
                String slotNo = CurrencyMapUtils.getString(placeMtrl, "slotNo");

                if (StringUtils.isNotBlank(albCode)) {
                    // 接收到Traceability 入轨道
                    sql =
                            "select * from mes_mo_lb_track where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and et_side =:bom_side ";
                    p.clear();
                    p.setString("org_code", orgCode);
                    p.setString("mo_code", moCode);
                    p.setString("lb_code", albCode);
                    p.setInt("bom_side", bomSide);
                    DataTable moLbTrackTable = masterDaoHelper.select(sql, p);
                    if (moLbTrackTable.isEmpty()) {
                        // 尚无轨道记录
                        String curAlbCode = albCode;
                        // curAlbCode copies albCode because albCode is reassigned above, and only
                        // an effectively final local can be captured by the lambda.
                        Optional<DataRow> existsLbCodeOpt =
                                insertMesMoLbTrackList
                                        .stream()
                                        .filter(e -> curAlbCode.equals(e.getString("lb_code")))
                                        .findAny();
                        if (!existsLbCodeOpt.isPresent()) {
                            // 本地id重复判断
                            DataRow insertLbTrackParams = DataRowImpl.create();
                            BsUtils.setColumnCodeAndValueFromRow(insertLbTrackParams, rsQu,
                                    new String[] {"org_code", "mo_code"});
                            insertLbTrackParams.setString("lb_code", albCode);
                            insertLbTrackParams.setInt("et_side", bomSide);
                            insertLbTrackParams.setInt("track_num", trackNum);
                            insertLbTrackParams.setString("pl_code", sysPlRow.getString("pl_code"));
                            insertLbTrackParams.setObject("lb_qty", BigDecimal.ZERO);
                            insertLbTrackParams.setLong("lbtrack_inc",
                                    masterDaoHelper.getSequenceValue("lbtrack_inc"));
                            insertLbTrackParams.setString("mo_tpwp_id", "-");
                            insertLbTrackParams.setString("is_post", "n");
                            insertLbTrackParams.setInt("lbsrc_type", 1);
                            if (StringUtils.isNotBlank(trackRemark)) {
                                insertLbTrackParams.setString("remark", trackRemark);
                            }
                            insertMesMoLbTrackList.add(insertLbTrackParams);
                        }
                    }

                    // 判断位置
                    String tempModuleNo = moduleNo;
                    String tempSlotNo = slotNo;
                    // The first position row whose module_no and slot_no both equal the
                    // component's values supplies pos_code.
                    Optional<DataRowImpl> curPosRowOpt =
                            dmdPosDatatable.stream()
                                    .filter(e -> tempModuleNo.equals(e.getString("module_no"))
                                            && tempSlotNo.equals(e.getString("slot_no")))
                                    .findFirst();

                    // A component with no matching position stops the whole message with
                    // bs.msg.2474, listing line, machine, module and slot. Nothing from this
                    // message has been inserted yet, because inserts come after the loops.
                    if (!curPosRowOpt.isPresent()) {
                        DataRow tempRow = DataRowImpl.create();
                        tempRow.setString("line_code", lineCode);
                        tempRow.setString("machine_code", machineCode);
                        tempRow.setString("module_no", moduleNo);
                        tempRow.setString("slot_no", slotNo);
                        String colMsg = checkHelper.getColumnNameAndValue(tempRow, new String[] {
                                "line_code", "machine_code", "module_no", "slot_no"});
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2474", new Object[] {colMsg}));
                    }
                    DataRowImpl curPosRow = curPosRowOpt.get();
                    // 位置key = 板 + 料盘ID + 位置
                    String posCode = curPosRow.getString("pos_code");
                    // Key example: board B1, reelId R9 and pos_code 04 give B1R904. Components
                    // with the same key merge their reference values.
                    String posKey = albCode + placeMtrl.get("reelId") + posCode;
                    Map<String, Object> existPlaced = (Map<String, Object>) lbTrackMap.get(posKey);
                    if (existPlaced == null) {
                        // The copy leaves the component map unchanged. RefDes is seeded from
                        // reference so a later match can append: U1 then U2 gives U1,U2.
                        existPlaced = new HashMap<>(placeMtrl);
                        existPlaced.put("RefDes", placeMtrl.get("reference"));
                    } else {
                        // 合并位号
                        String newRefDes =
                                existPlaced.get("RefDes") + "," + placeMtrl.get("reference");
                        existPlaced.put("RefDes", newRefDes);
                    }
                    existPlaced.put("Panel", albCode);
                    lbTrackMap.put(posKey, existPlaced);
                }
            }

            // reelId is used directly as the LPN. Unlike the first variant there is no skip, so
            // every merged key yields a trace row.
            for (String key : lbTrackMap.keySet()) {
                Map<String, Object> placedMaterialCom = (Map<String, Object>) lbTrackMap.get(key);
                // 获取lpn
                String lpn = CurrencyMapUtils.getString(placedMaterialCom, "reelId");

                // 获取lpn信息
                DataRow lpnParams = DataRowImpl.create();
                lpnParams.setString("org_code", orgCode);
                lpnParams.setString("lpn", lpn);
                DataRow lpnStockRow = smtAsmCommonService.getLpnStockByLpn(lpnParams);
                // A reel not in stock still yields a trace row, with lpn_id and mtrl_code set to
                // "-".
                if (lpnStockRow == null) {
                    lpnStockRow = DataRowImpl.create();
                    lpnStockRow.setString("lpn", lpn);
                    lpnStockRow.setString("lpn_id", "-");
                    lpnStockRow.setString("mtrl_code", "-");
                }

                // 获取上料表相关信息
                DataRow mtrlLdParam = DataRowImpl.create();
                mtrlLdParam.setString("org_code", orgCode);
                mtrlLdParam.setString("mo_code", moCode);
                mtrlLdParam.setString("lpn_id", lpnStockRow
                        .getString("lpn_id"));
                DataRow rackMoMtrlldRow = smtAsmCommonService.getRackMoMtrlLdRow(mtrlLdParam);

                DataRow moTraceMtrlParams = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(moTraceMtrlParams, rsQu, new String[] {
                        "org_code", "mo_code"});
                BsUtils.setColumnCodeAndValueFromRow(moTraceMtrlParams, lpnStockRow, new String[] {
                        "mtrl_code", "lpn_id", "lpn"});

                // ld_inc links to the feeder-load row matched by org, work order and lpn_id, or is
                // 0L when none has it.
                long traceLdInc =
                        (rackMoMtrlldRow != null) && rackMoMtrlldRow.existsAndNotEmpty("ld_inc")
                                ? rackMoMtrlldRow.getLong("ld_inc") : 0L;
                moTraceMtrlParams.setLong("ld_inc", traceLdInc);
                moTraceMtrlParams.setObject("lb_code", placedMaterialCom.get("Panel"));
                moTraceMtrlParams.setInt("et_side", bomSide);
                moTraceMtrlParams.setObject("point_str", placedMaterialCom.get("RefDes"));
                moTraceMtrlParams.setString("mtrl_trace_id", uuidHelper.next());

                insertMesMoTraceMtrlList.add(moTraceMtrlParams);
            }
        }

        // 保存轨道跟踪及物料追溯
        this.masterDaoHelper.insertTable("mes_mo_lb_track", insertMesMoLbTrackList);
        // Track rows are inserted before trace rows, in one call per list.
        this.masterDaoHelper.insertTable("mes_mo_trace_mtrl",
                insertMesMoTraceMtrlList);
    }
    
    /**
     * 处理更新smt队列
     * 
     * @param rsQu 队列行
     * @param moInfoCache 工单信息缓存
     */
    @MasterTransactional
    public void dealUpdateProdSmtqueueOfEuroplacer(DataRow rsQu, DataRow moInfoCache) {
        // Same flow as dealUpdateProdSmtqueue, including the is_tf_lock check and the
        // once-per-cache resuck block. The time comes from body.dateTime, and the track number is
        // 0.
        String orgCode = rsQu.getString("org_code");
        String moCode = rsQu.getString("mo_code");
        
        // 获取工单
        String moDbKey = "mo_db_" + orgCode + "_" + moCode;
        DataRow moDb = null;
        if (moInfoCache.existsAndNotEmpty(moDbKey)) {
            moDb = moInfoCache.getObject(moDbKey, DataRow.class);
        } else {
            DataRow moParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(moParam, rsQu, new String[] {"org_code",
                    "mo_code"});
            moDb = checkHelper.checkData("bs_mo", moParam, 1L);
            moInfoCache.setObject(moDbKey, moDb);
        }
        
        // 跟踪单锁定
        String isTfLock = moDb.getString("is_tf_lock");
        // A locked work order stops here with bs.msg.0689, before the message is read.
        if (StringUtils.equals(isTfLock, "y")) {
            String errMsg = messageHelper.getAsFormat("bs.msg.0689", new Object[] {moCode});
            throw new BusinessException(errMsg);
        }
        
        String idataId = rsQu.getString("idata_id");
        // 读取SMT原报文
        DataRow smtIdataRow = smtDevDepthDockCommonService.getSmtIdataByIdataId(idataId);
        Map<String, Object> requestData =
                CoreUtils.jsonToObject(smtIdataRow.getString("intf_data"), Map.class);
        Map<String, Object> body = CurrencyMapUtils.getObject(requestData, "body", Map.class);

        // 获取日期时间
        Date devTime = CurrencyMapUtils.getDate(body, "dateTime");
        
        
        // devTime is whatever CurrencyMapUtils.getDate returns for body.dateTime; it has no
        // server-time default here.
        if (moDb.getInt("mo_stat") == 2) {
            // 获取吸取数据集
            // 处理吸取数据
            String dsResuckKey = "ds_resuck_" + orgCode + "_" + moCode;
            // The resuck batch runs once per work order per moInfoCache, keyed by
            // ds_resuck_<org>_<mo>.
            if (moInfoCache.notExistsOrIsEmpty(dsResuckKey)) {

                DataRow p = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(p, rsQu, new String[] {"org_code",
                        "mo_code"});
                DataTable dsResuck = smtAsmCommonService.queryNotPostResuck(p);
                moInfoCache.setObject(dsResuckKey, dsResuck);

                for (DataRow rsResuck : dsResuck.getRows()) {
                    // 根据吸取重同工单上料得到上料数据
                    DataRow moMtrlLdRow = smtAsmCommonService.getRackMoMtrlLdRow(rsResuck);
                    if (moMtrlLdRow != null) {

                        // 更新工单上料
                        smtAsmCommonService.updateMesMoMtrlLdOfTraceJobInPord(rsResuck,
                                moMtrlLdRow);

                        // Usage rows copy the same location columns from the feeder-load row as
                        // the first variant, but track_num is written as 0.
                        DataRow addSmtMoMuinfoRow = DataRowImpl.create();
                        addSmtMoMuinfoRow.setObject("muinfo_id", this.uuidHelper.next());
                        BsUtils.setColumnCodeAndValueFromRow(addSmtMoMuinfoRow, moMtrlLdRow,
                                new String[] {"org_code", "mo_code", "wp_code", "pl_code",
                                        "dev_code", "sub_code", "pos_code"});

                        addSmtMoMuinfoRow.setObject("dev_time", devTime);

                        // 轨道号固定为0
                        addSmtMoMuinfoRow.setObject("track_num", 0);
                        addSmtMoMuinfoRow.setObject("suck_qty", rsResuck.getObject("suck_qty"));
                        addSmtMoMuinfoRow.setObject("loss_qty", rsResuck.getObject("loss_qty"));
                        addSmtMoMuinfoRow.setObject("suck_qtys", BigDecimal.ZERO);
                        addSmtMoMuinfoRow.setObject("loss_qtys", BigDecimal.ZERO);
                        this.masterDaoHelper.insertTable("smt_mo_muinfo",
                                addSmtMoMuinfoRow);
                        // 更新吸取数据
                        smtAsmCommonService.updateSmtResuckOfTraceJobInPord(rsResuck);
                    }
                }
            }
            // 处理MO跟踪单产量统计
            dealCutQtyOfUpdateProdSmtqueueOfEuroplacer(rsQu, moInfoCache);

        } else {
            // 工单未生产
            // 更新smt队列
            smtAsmCommonService.updateSmtQueueOfTraceJobNotPord(rsQu);
            // Flags the caller's row after the queue update, as in the other update methods.
            rsQu.setString("is_update_smtqueue", "y");

            String dsResuckKey = "ds_resuck_" + orgCode + "_" + moCode;
            if (moInfoCache.notExistsOrIsEmpty(dsResuckKey)) {

                DataRow p = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(p, rsQu, new String[] {"org_code",
                        "mo_code"});
                DataTable dsResuck = smtAsmCommonService.queryNotPostResuck(p);
                moInfoCache.setObject(dsResuckKey, dsResuck);
                for (DataRow rsResuck : dsResuck.getRows()) {
                    // 更新吸取数据
                    smtAsmCommonService.updateSmtResuckOfTraceJobNotPord(rsResuck);
                }
            }
        }
    }

    /**
     * 处理产量统计
     * 
     * @param rsQu 队列行
     * @param moInfoCache 工单信息缓存
     */
    @SuppressWarnings("unchecked")
    private void dealCutQtyOfUpdateProdSmtqueueOfEuroplacer(DataRow rsQu, DataRow moInfoCache) {
        // Output counting for messages keyed by an IoT device code. The work order supplies the
        // line, and the track number stays 0.
        String idataId = rsQu.getString("idata_id");

        // 读取SMT原报文
        DataRow smtIdataRow = smtDevDepthDockCommonService.getSmtIdataByIdataId(idataId);
        Map<String, Object> requestData =
                CoreUtils.jsonToObject(smtIdataRow.getString("intf_data"), Map.class);
        Map<String, Object> body = CurrencyMapUtils.getObject(requestData, "body", Map.class);

        // 设备编码
        String iotDevCode = CurrencyMapUtils.getString(requestData, "iotDevCode");

        // trackNum is fixed at 0. The device comes from iotDevCode at the message root, not inside
        // body.
        int trackNum = 0;
        String orgCode = rsQu.getString("org_code");
        String moCode = rsQu.getString("mo_code");
        // 获取工单
        String moDbKey = "mo_db_" + orgCode + "_" + moCode;
        DataRow moDb = moInfoCache.getObject(moDbKey, DataRow.class);
        
        // 获取组织及设备编码
        DataRow devParams = DataRowImpl.create();
        devParams.setObject("org_code", orgCode);
        devParams.setObject("iot_dev_code", iotDevCode);
        // getBsDevByOrgIotDev maps org_code and iot_dev_code to a device row.
        DataRow bsDevDataRow = smtDevDepthDockCommonService.getBsDevByOrgIotDev(devParams);
        
        // 设备不存在
        if (bsDevDataRow == null) {
        	// No device found: the exception text is built from the org_code and iot_dev_code
        	// values in devParams.
        	String msg = checkHelper.getColumnUndefinedMsg(devParams, new String[] {"org_code", "iot_dev_code"});
        	throw new BusinessException(msg);
        }
        
        String moSmtDbKey = "mo_smt_db_" + orgCode + "_" + moCode;
        DataRow moSmtDb = null;
        if (moInfoCache.existsAndNotEmpty(moSmtDbKey)) {
            moSmtDb = moInfoCache.getObject(moSmtDbKey, DataRow.class);
        } else {
            DataRow moParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(moParam, rsQu, new String[] {"org_code",
                    "mo_code"});
            moSmtDb = checkHelper.checkData("bs_mo_smt", moParam, 1L);
            moInfoCache.setObject(moSmtDbKey, moSmtDb);
        }

        // 设备
        DataRow devParam = DataRowImpl.create();
        devParam.setString("org_code", bsDevDataRow.getString("org_code"));
        devParam.setString("dev_code", bsDevDataRow.getString("dev_code"));
        DataRow devDb =
            checkHelper.checkData("bs_dev", devParam, 9L);

        // 产线
        DataRow bsPlParam = DataRowImpl.create();
        // The line comes from the work order's own org_code and pl_code rather than from the
        // message.
        BsUtils.setColumnCodeAndValueFromRow(bsPlParam, moDb, new String[] {"org_code",
                "pl_code"});
        DataRow plDb =
                checkHelper.checkData("bs_pl", bsPlParam, 9L);

        // 计算报表产量
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("pl_code", moDb.getString("pl_code"));
        p.setString("mo_code", moCode);
        p.setObject("req_data", requestData);
        // Counts are computed from the whole message passed as req_data, with the work order's
        // pl_code.
        DataRow qtyRow = europlacerCommonService.calcPcbCount(p);

        // 生成设备产量
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("pl_code", moDb.getString("pl_code"));
        p.setObject("bs_mo", moDb);
        p.setObject("bs_mo_smt", moSmtDb);
        p.setObject("bs_dev", devDb);
        p.setObject("bs_pl", plDb);
        String mesp0010Val = bsPhasePrmService.getString(orgCode, moDb.getString("phase_code"),
                "mesp0010", true);
        p.setObject("mesp0010_value", mesp0010Val);
        p.setObject("qty_row", qtyRow);
        p.setObject("track_num", trackNum);

        // The output routine receives track 0 and the line taken from the work order.
        smtProduceCutQtyCommonService.produceDevCutTqtyOfAsm(p);
    }

    /**
     * 处理跟踪数据
     * 
     * @param rsQu 队列行
     * @param moInfoCache 工单信息缓存
     */
    @SuppressWarnings("unchecked")
	@MasterTransactional
    public void dealTraceSmtqueueOfEuroplacer(DataRow rsQu, DataRow moInfoCache) {
        // Resolves boards for body.barCode through a chain of fallbacks, enriches each point-list
        // entry once, then writes one trace row per entry for every board.
        String orgCode = rsQu.getString("org_code");
        String moCode = rsQu.getString("mo_code");
        String idataId = rsQu.getString("idata_id");

        // 读取SMT原报文
        DataRow smtIdataRow = smtDevDepthDockCommonService.getSmtIdataByIdataId(idataId);
        Map<String, Object> requestData =
                CoreUtils.jsonToObject(smtIdataRow.getString("intf_data"), Map.class);
        Map<String, Object> body = CurrencyMapUtils.getObject(requestData, "body", Map.class);

        // 获取板码及物料点位
        String albCode = CurrencyMapUtils.getString(body, "barCode");
        // mtrlPointList entries are read for lpn, mtrlCode and pointStr. They are updated in place
        // below with lpn_id, mtrl_code and ld_inc.
        List<Map<String, Object>> dsLpn = CurrencyMapUtils.getObject(body, "mtrlPointList", List.class);

        int trackNum = 0;

        // The side is computed by europlacerCommonService.getBomSide from the queue row alone.
        int bomSide = europlacerCommonService.getBomSide(rsQu);

        // 获取工单
        String moDbKey = "mo_db_" + orgCode + "_" + moCode;
        DataRow moDb = null;
        if (moInfoCache.existsAndNotEmpty(moDbKey)) {
            moDb = moInfoCache.getObject(moDbKey, DataRow.class);
        } else {
            DataRow moParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(moParam, rsQu, new String[] {"org_code",
                    "mo_code"});
            moDb = checkHelper.checkData("bs_mo", moParam, 1L);
            moInfoCache.setObject(moDbKey, moDb);
        }

        // 获取关联板
        List<DataRowImpl> dsLbList = new ArrayList<>();
        // First step: with lbstat_type 2, all boards sharing barCode's lb_grp inside the window.
        if (moDb.getInt("lbstat_type") == 2) {
            String sql =
                    "select lb_grp from mes_mo_lb where org_code=:org_code and lb_code=:lb_code and created_date>=:date1 ";
            DataRow p = DataRowImpl.create();
            p.setString("org_code", orgCode);
            p.setString("lb_code", albCode);
            p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            DataRow rsLb = masterDaoHelper.selectOne(sql, p);
            if ((rsLb != null) && rsLb.existsAndNotEmpty("lb_grp")) {
                sql =
                        "select * from mes_mo_lb where org_code=:org_code and lb_grp=:lb_grp and created_date >=:date1 ";
                p.clear();
                p.setString("org_code", orgCode);
                p.setString("lb_grp", rsLb.getString("lb_grp"));
                p.setObject("date1",
                        CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
                DataTable dsLb = masterDaoHelper.select(sql, p);
                dsLbList = dsLb.getRows();
            }
        }
        // Second step: barCode is accepted as a board only when its own mes_mo_lb row exists
        // inside the window.
        if ((moDb.getInt("lbstat_type") != 2) || (dsLbList.size() == 0)) {
            String sql =
                    "select org_code,lb_code,mo_code,lb_qty from mes_mo_lb where org_code=:org_code and lb_code=:lb_code and created_date >=:date1 ";
            DataRow p = DataRowImpl.create();
            p.setString("org_code", orgCode);
            p.setString("lb_code", albCode);
            p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            DataRow rsLbDb = masterDaoHelper.selectOne(sql, p);
            if (rsLbDb != null) {
                DataRowImpl lbRow = new DataRowImpl();
                lbRow.setString("org_code", orgCode);
                lbRow.setString("lb_code", albCode);
                dsLbList.add(lbRow);
            }
        }
        // Third step: barCode is tried as an lb_grp, and every board of that group inside the
        // window is used.
        if (dsLbList.size() == 0) {
            String sql =
                    "select org_code,lb_code,mo_code,lb_qty from mes_mo_lb where org_code=:org_code and lb_grp=:lb_grp and created_date >=:date1 ";
            DataRow p = DataRowImpl.create();
            p.setString("org_code", orgCode);
            p.setString("lb_grp", albCode);
            p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            DataTable dsLbTable = masterDaoHelper.select(sql, p);
            if (dsLbTable.isNotEmpty()) {
                dsLbList = dsLbTable.getRows();
            }
        }

        // No board from any step aborts with the undefined-column message for lb_code and
        // org_code, before any LPN lookup.
        if (dsLbList.size() == 0) {
        	DataRow p = DataRowImpl.create();
        	p.setString("org_code", orgCode);
        	p.setString("lb_code", albCode);
        	String msg = checkHelper.getColumnUndefinedMsg(p, new String[] {"lb_code", "org_code"});
        	throw new BusinessException(msg);
        }
        
        // 处理lpn
        for (Map<String, Object> rsLpn : dsLpn) {
            // First pass resolves each LPN once and stores lpn_id, mtrl_code and ld_inc in the
            // entry, so the board loop reuses them without further queries. Entries with a blank
            // lpn are left as they are.
            String lpn = CurrencyMapUtils.getString(rsLpn, "lpn");
            if (StringUtils.isBlank(lpn)) {
                // 不存在LPN时跳过
                continue;
            }
            
            DataRow lpnParams = DataRowImpl.create();
            lpnParams.setString("org_code", orgCode);
            lpnParams.setString("lpn", CurrencyMapUtils.getString(rsLpn, "lpn"));
            DataRow lpnStockRow = smtDevDepthDockCommonService.getLpnStockByOrgLpn(lpnParams);
            // An LPN not in stock keeps the message's mtrlCode as mtrl_code, with lpn_id "-" and
            // ld_inc 0, and skips the feeder-load lookup.
            if (lpnStockRow == null) {
            	// 库存中无此lpn
            	rsLpn.put("lpn_id", "-");
            	rsLpn.put("mtrl_code", CurrencyMapUtils.getString(rsLpn, "mtrlCode"));
            	rsLpn.put("ld_inc", 0);
            	
            	continue;
            }
            
            DataRow mtrlLdParam = DataRowImpl.create();
            mtrlLdParam.setString("org_code", orgCode);
            mtrlLdParam.setString("mo_code", moCode);
            mtrlLdParam.setString("lpn_id", lpnStockRow.getString("lpn_id"));
            // The feeder-load row is matched by org, work order and the stock row's lpn_id.
            DataRow rackMoMtrlldRow = smtDevDepthDockCommonService.getRackMoMtrlLdRow(mtrlLdParam);
            
            long traceLdInc =
                    (rackMoMtrlldRow != null) && rackMoMtrlldRow.existsAndNotEmpty("ld_inc") ? rackMoMtrlldRow
                            .getLong("ld_inc") : 0;
            // These keys overwrite the entry in the message map itself, which is what the board
            // loop reads.
            rsLpn.put("lpn_id", lpnStockRow.getString("lpn_id"));
            rsLpn.put("mtrl_code", lpnStockRow.getString("mtrl_code"));
            rsLpn.put("ld_inc", traceLdInc);
        }
        
        List<DataRow> insertMesMoLbTrackList = new ArrayList<>(16);
        List<DataRow> insertMesMoTraceMtrlList = new ArrayList<>(16);
        
        // Each board gets at most one queued track row, with no remark, and one trace row for
        // every point-list entry: two boards and four entries give eight rows.
        for (DataRow rsLb : dsLbList) {
            String curLbCode = rsLb.getString("lb_code");
            
            // 接收到Traceability 入轨道
            String sql =
                    "select * from mes_mo_lb_track where org_code =:org_code and mo_code =:mo_code"
                            + " and lb_code =:lb_code and et_side =:bom_side ";
            DataRow p = DataRowImpl.create();
            p.setString("org_code", orgCode);
            p.setString("mo_code", moCode);
            p.setString("lb_code", curLbCode);
            p.setInt("bom_side", bomSide);
            DataTable moLbTrackTable = masterDaoHelper.select(sql, p);
            if (moLbTrackTable.isEmpty()) {
                // 尚无轨道记录
                Optional<DataRow> existsLbCodeOpt =
                        insertMesMoLbTrackList.stream()
                                .filter(e -> curLbCode.equals(e.getString("lb_code"))).findAny();
                // Skips a board whose lb_code is already queued, since queued rows reach the
                // database only after the loop.
                if (!existsLbCodeOpt.isPresent()) {
                    // 本地id重复判断
                    DataRow insertLbTrackParams = DataRowImpl.create();
                    BsUtils.setColumnCodeAndValueFromRow(insertLbTrackParams, rsQu, new String[] {
                            "org_code", "mo_code"});
                    insertLbTrackParams.setString("lb_code", curLbCode);
                    insertLbTrackParams.setInt("et_side", bomSide);
                    insertLbTrackParams.setInt("track_num", trackNum);
                    // Track rows take pl_code from the work order and track_num 0.
                    insertLbTrackParams.setString("pl_code", moDb.getString("pl_code"));
                    insertLbTrackParams.setObject("lb_qty", BigDecimal.ZERO);
                    insertLbTrackParams.setLong("lbtrack_inc",
                            masterDaoHelper.getSequenceValue("lbtrack_inc"));
                    insertLbTrackParams.setString("mo_tpwp_id", "-");
                    insertLbTrackParams.setString("is_post", "n");
                    insertLbTrackParams.setInt("lbsrc_type", 1);
                    insertMesMoLbTrackList.add(insertLbTrackParams);
                }
            }
            
            for (Map<String, Object> rsLpn : dsLpn) {
                DataRow moTraceMtrlParams = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(moTraceMtrlParams, rsQu, new String[] {
                        "org_code", "mo_code"});
                moTraceMtrlParams.setObject("lpn_id", CurrencyMapUtils.getString(rsLpn, "lpn_id"));
                moTraceMtrlParams.setObject("lpn", CurrencyMapUtils.getString(rsLpn, "lpn"));
                moTraceMtrlParams.setObject("mtrl_code", CurrencyMapUtils.getString(rsLpn, "mtrl_code"));
                moTraceMtrlParams.setObject("lb_code", curLbCode);
                
                // ld_inc was stored by the first pass as 0 or the feeder-load value.
                long traceLdInc = CurrencyMapUtils.getLong(rsLpn, "ld_inc");
                moTraceMtrlParams.setLong("ld_inc", traceLdInc);
                moTraceMtrlParams.setInt("et_side", bomSide);
                moTraceMtrlParams.setObject("point_str", CurrencyMapUtils.getString(rsLpn, "pointStr"));
                moTraceMtrlParams.setString("mtrl_trace_id", uuidHelper.next());
                
                insertMesMoTraceMtrlList.add(moTraceMtrlParams);
            }
        }
    
        // 保存轨道跟踪及物料追溯
        checkHelper.doMasterTransactionWrapper(()->{
	    	// The two batch inserts run inside the callback given to
	    	// checkHelper.doMasterTransactionWrapper, track rows before trace rows.
	    	this.masterDaoHelper.insertTable("mes_mo_lb_track",
	    			insertMesMoLbTrackList);
	    	this.masterDaoHelper.insertTable("mes_mo_trace_mtrl",
	    			insertMesMoTraceMtrlList);
    	});
    }
    
}
