package com.renvevex.ims.common.service.mas.wpmanage;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.stereotype.Service;

/**
 * Service for LB scan submission. It writes LB track rows for spare and new track processes and
 * checks LB revokes.
 */
@Service
public class MasLbScanSubmitService extends BaseService {

    /**
     * 新增LB轨道记录。
     * <p>
     * 检查对象：工令lb、新轨道制程lb、下一轨道制程lb、上一轨道制程lb。
     */
    private void addLbTrack(DataRow mesWpContext) {
        // Retest processes never add track rows.
        String isReTestWp = mesWpContext.getString("is_retest_wp");
        if ("y".equals(isReTestWp)) {
            return;
        }
        DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
        DataRow wpInfo = (DataRow) mesWpContext.getObject("wp_info", DataRow.class);
        // Only MOs of phase type 2 are tracked. This makes the phase check below always true.
        if (moInfo.getInt("phase_type") != 2) {
            return;
        }
        /*获取排除未知RS及拆盘板件后的lb*/
        List<DataRow> lbList = getFinalLbList(mesWpContext, true, true);
        // An empty LB list writes nothing.
        if (lbList.size() < 1) {
            return;
        }
        /*bsmosmt*/
        DataRow bsMoSmtDto = null;
        if (moInfo.getInt("phase_type") == 2) {
            DataRow in = DataRowImpl.create();
            in.setString("org_code", moInfo.getString("org_code"));
            in.setString("mo_code", moInfo.getString("mo_code"));
            bsMoSmtDto = checkHelper.checkData("bs_mo_smt", in, 1L);
        }
        // 新轨道制程信息
        DataRow lbTrackWpInfo = null;
        if (mesWpContext.existsAndNotEmpty("lb_track_wp_info")) {
            lbTrackWpInfo = (DataRow) mesWpContext.getObject("lb_track_wp_info", DataRow.class);
        }
        // 备用轨道制程信息
        DataRow spareLbTrackWpInfo = null;
        if (mesWpContext.existsAndNotEmpty("spare_lbtrack_lb_info")) {
            spareLbTrackWpInfo = (DataRow) mesWpContext.getObject("spare_lbtrack_lb_info", DataRow.class);
        }
        // 新增轨道记录
        if (null != spareLbTrackWpInfo) {
            List<DataRow> mesMoLbTrackDtos = new ArrayList<>();
            String sql = "select lb_code from mes_mo_lb_track\n" +
                    " where org_code =:org_code" +
                    " and mo_code =:mo_code" +
                    " and lb_code in (:lb_code)" +
                    " and created_date between :before_date and :after_date";

            //任务正反面数量类型  双面
            if (0 == (bsMoSmtDto.getInt("twoway_whole_type"))) {
                sql += " and et_side =:et_side";
            } else if (1 == (bsMoSmtDto.getInt("twoway_whole_type"))) {
                //任务正反面数量类型  单面
                sql += " and track_num =:track_num";
            }

            DataRow param = DataRowImpl.create();
            param.setString("org_code", moInfo.getString("org_code"));
            param.setString("mo_code", moInfo.getString("mo_code"));
            param.setDate("before_date", moInfo.getDate("created_date"));
            // The window runs from the MO's creation up to one day past server time, so any track
            // row already written for the MO counts as existing.
            param.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            //任务正反面数量类型  双面
            if (0 == (bsMoSmtDto.getInt("twoway_whole_type"))) {
                param.setInt("et_side", mesWpContext.getInt("et_side"));
            } else if (1 == (bsMoSmtDto.getInt("twoway_whole_type"))) {
                //任务正反面数量类型  单面
                param.setInt("track_num", mesWpContext.getInt("track_num"));
            }

            List<String> lbCodeList = lbList.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
            // The LB codes go into IN lists in chunks of 200, one query per chunk. For example,
            // 450 codes give chunks of 200, 200 and 50, so three queries. The chunks are reused
            // below for the process-group query.
            List<List<String>> grpList = BsUtils.splitList(lbCodeList, 200);
            List<DataRow> mesMoLbTrackList = new ArrayList<>();
            for (List<String> grp : grpList) {
                param.setObject("lb_code", grp);
                DataTable dataTable = masterDaoHelper.select(sql, param);
                mesMoLbTrackList.addAll(dataTable.getRows());
            }
            List<String> existsLbCodeList = mesMoLbTrackList.stream().map(mesMoLbTrack -> mesMoLbTrack.getString("lb_code")).collect(Collectors.toList());
            // 下一轨道制程信息
            DataRow nextSpareLbTrackWpInfo = null;
            if (mesWpContext.existsAndNotEmpty("next_spare_lbtrack_lb_info")) {
                nextSpareLbTrackWpInfo = (DataRow) mesWpContext.getObject("next_spare_lbtrack_lb_info", DataRow.class);
            }
            List<DataRow> addLbTrackList = new ArrayList<>(lbList.size());
            if (null != nextSpareLbTrackWpInfo) {
                for (DataRow lbInfo : lbList) {
                    // Only LBs whose final result is 1 get track rows.
                    if (!(lbInfo.getInt("final_rs") == 1)) {
                        continue;
                    }
                    // An LB that already has a track row in the window is never tracked again.
                    if (existsLbCodeList.contains(lbInfo.getString("lb_code"))) {
                        continue;
                    }
                    // When the next track process belongs to a process group, the current process
                    // must be in that same group; otherwise the current process must be that exact
                    // process. For example, with groups G1 and G1 the LB passes, and with G1
                    // against no group it is skipped.
                    if (nextSpareLbTrackWpInfo.existsAndNotEmpty("par_wp_grp") ?
                            (wpInfo.existsAndIsEmpty("par_wp_grp") ||
                                    !nextSpareLbTrackWpInfo.getString("par_wp_grp").equals(wpInfo.getString("par_wp_grp"))) :
                            !nextSpareLbTrackWpInfo.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) {
                        continue;
                    }
                    addLbTrackList.add(lbInfo);
                }
            }
            // 上一轨道制程信息
            DataRow prevSpareLbTrackWpInfo = null;
            if (mesWpContext.existsAndNotEmpty("prev_spare_lbtrack_lb_info")) {
                prevSpareLbTrackWpInfo = (DataRow) mesWpContext.getObject("prev_spare_lbtrack_lb_info", DataRow.class);
            }
            // Matches are appended to the same list as the next-process check, so an LB that
            // passes both checks appears twice.
            if (null != prevSpareLbTrackWpInfo) {
                List<DataRowImpl> mesMoLbwpUnoDtoList = new ArrayList<>();
                // 判断组执行类型并且是否满足轨道条件
                List<String> parWpGrpList = new ArrayList<>();
                // 获取lb实际前置工令
                Map<String, List<DataRowImpl>> mesMoLbWpUnoByLbCodeMap = new HashMap<>();
                // Without a group on the previous process, or without mo_tpwps in the context, the
                // list and the map stay empty.
                if (prevSpareLbTrackWpInfo.existsAndNotEmpty("par_wp_grp")) {
                    String parWpGrp = prevSpareLbTrackWpInfo.getString("par_wp_grp");
                    List<DataRow> bsMoTpwpForms = (List<DataRow>) mesWpContext.getObject("mo_tpwps", List.class);
                    if (null != bsMoTpwpForms) {
                        // These are the process ids in the previous track process's group. Their
                        // count is the number of passed rows that a full-group check expects per
                        // LB.
                        parWpGrpList = bsMoTpwpForms.stream().filter(m -> (m.existsAndNotEmpty("par_wp_grp") && m.getString("par_wp_grp").equals(parWpGrp)))
                                .map(m -> m.getString("mo_tpwp_id")).collect(Collectors.toList());
                        DataRow dataRow = DataRowImpl.create();
                        dataRow.setString("org_code", mesWpContext.getString("org_code"));
                        dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                        dataRow.setString("par_wp_grp", prevSpareLbTrackWpInfo.getString("par_wp_grp"));
                        dataRow.setInt("wp_rs", 1);
                        sql = "select lb_code from mes_mo_lbwp_uno\n" +
                                " where org_code =:org_code" +
                                " and mo_code =:mo_code" +
                                " and par_wp_grp =:par_wp_grp" +
                                " and lb_code in (:lb_code)" +
                                " and wp_rs =:wp_rs" +
                                " and mo_tpwp_id in (:mo_tpwp_id) ";
                        for (List<String> grp : grpList) {
                            dataRow.setObject("lb_code", grp);
                            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                            mesMoLbwpUnoDtoList.addAll(dataTable.getRows());
                        }
                        // An LB with no passed rows in the group gets no map entry.
                        mesMoLbWpUnoByLbCodeMap = mesMoLbwpUnoDtoList.stream().collect(Collectors.groupingBy(mesMoLbwpUno -> mesMoLbwpUno.getString("lb_code")));
                    }
                }
                for (DataRow lbInfo : lbList) {
                    if (!(lbInfo.getInt("final_rs") == 1)) {
                        continue;
                    }
                    if (existsLbCodeList.contains(lbInfo.getString("lb_code"))) {
                        continue;
                    }
                    // 执行类型
                    if (prevSpareLbTrackWpInfo.existsAndNotEmpty("par_wp_grp")) {
                        // 满组
                        List<DataRowImpl> temp = mesMoLbWpUnoByLbCodeMap.get(lbInfo.getString("lb_code"));
                        // Full-group type 1 requires the LB to have passed (wp_rs 1) every process
                        // of the group. For example, with three processes in the group and two
                        // passed rows, the LB is skipped. Other group types accept the LB without
                        // this count check.
                        if (prevSpareLbTrackWpInfo.getInt("par_wp_grp_type") == 1) {
                            if (temp.size() != parWpGrpList.size()) {
                                //该LB不符合轨道条件
                                continue;
                            }
                        }
                    } else {
                        if (!prevSpareLbTrackWpInfo.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) {
                            continue;
                        }
                    }
                    addLbTrackList.add(lbInfo);
                }
            }
            // 新增轨道记录
            if (addLbTrackList.size() > 0) {
                for (DataRow lbInfo : addLbTrackList) {
                    DataRow mesMoLbTrackDto = DataRowImpl.create();
                    // One sequence value is drawn per inserted row.
                    mesMoLbTrackDto.setLong("lbtrack_inc", masterDaoHelper.getSequenceValue("lbtrack_inc"));
                    mesMoLbTrackDto.setString("org_code", moInfo.getString("org_code"));
                    mesMoLbTrackDto.setString("mo_code", moInfo.getString("mo_code"));
                    mesMoLbTrackDto.setString("lb_code", lbInfo.getString("lb_code"));
                    // The quantity stays zero unless the MO counts by LB quantity (lbstat_type 2).
                    mesMoLbTrackDto.setNumeric("lb_qty", BigDecimal.ZERO);
                    if (moInfo.getInt("lbstat_type") == 2) {
                        mesMoLbTrackDto.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
                    }
                    mesMoLbTrackDto.setString("pl_code", moInfo.getString("pl_code"));
                    // The new row is tied to the spare track process, not to the process being
                    // submitted.
                    mesMoLbTrackDto.setString("mo_tpwp_id", spareLbTrackWpInfo.getString("mo_tpwp_id"));
                    //正反面
                    int etSide = 0;
                    if (mesWpContext.existsAndNotEmpty("et_side")) {
                        etSide = mesWpContext.getInt("et_side");
                    }
                    //路数
                    int trackNum = 0;
                    if (mesWpContext.existsAndNotEmpty("track_num")) {
                        trackNum = mesWpContext.getInt("track_num");
                    }

                    // A missing or zero side from the context falls back to the MO's BOM side.
                    if (etSide == 0) {
                        etSide = moInfo.getInt("bom_side");
                    }
                    // For a two-way MO with t_qty_type 4, the BOM side always overrides the
                    // scanned side.
                    if ("y".equals(moInfo.getString("is_twoway")) && bsMoSmtDto.getInt("t_qty_type") == 4) {
                        etSide = moInfo.getInt("bom_side");
                    }
                    mesMoLbTrackDto.setInt("lbsrc_type", 0);
                    mesMoLbTrackDto.setInt("et_side", etSide);
                    // The track number stays 0 when the context has none.
                    mesMoLbTrackDto.setInt("track_num", trackNum);
                    mesMoLbTrackDto.setString("is_post", "n");
                    mesMoLbTrackDtos.add(mesMoLbTrackDto);
                }
                //插入轨道LB
                masterDaoHelper.insertTable("mes_mo_lb_track", mesMoLbTrackDtos);
            }
        }
        // 新增LB轨道记录（新轨道制程）
        DataRow prevLbTrackWpInfo = null;
        // This repeats the spare-track logic for the new track process. It reads the
        // next_lb_track_wp_info and prev_lb_track_wp_info keys, and the rows it inserts carry
        // lbTrackWpInfo's process id.
        if (null != lbTrackWpInfo) {
            List<DataRow> mesMoLbTrackDtos = new ArrayList<>();
            String sql = "select lb_code from mes_mo_lb_track\n" +
                    " where org_code =:org_code" +
                    " and mo_code =:mo_code" +
                    " and lb_code in (:lb_code)" +
                    " and created_date between :before_date and :after_date";

            //任务正反面数量类型  双面
            if (0 == (bsMoSmtDto.getInt("twoway_whole_type"))) {
                sql += " and et_side =:et_side";
            } else if (1 == (bsMoSmtDto.getInt("twoway_whole_type"))) {
                //任务正反面数量类型  单面
                sql += " and track_num =:track_num";
            }

            DataRow param = DataRowImpl.create();
            param.setString("org_code", moInfo.getString("org_code"));
            param.setString("mo_code", moInfo.getString("mo_code"));
            param.setDate("before_date", moInfo.getDate("created_date"));
            param.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            //任务正反面数量类型  双面
            if (0 == (bsMoSmtDto.getInt("twoway_whole_type"))) {
                param.setInt("et_side", mesWpContext.getInt("et_side"));
            } else if (1 == (bsMoSmtDto.getInt("twoway_whole_type"))) {
                //任务正反面数量类型  单面
                param.setInt("track_num", mesWpContext.getInt("track_num"));
            }
            List<String> lbCodeList = lbList.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
            List<List<String>> grpList = BsUtils.splitList(lbCodeList, 200);
            List<DataRow> mesMoLbTrackList = new ArrayList<>();
            for (List<String> grp : grpList) {
                param.setObject("lb_code", grp);
                DataTable dataTable = masterDaoHelper.select(sql, param);
                mesMoLbTrackList.addAll(dataTable.getRows());
            }
            List<String> existsLbCodeList = mesMoLbTrackList.stream().map(mesMoLbTrack -> mesMoLbTrack.getString("lb_code")).collect(Collectors.toList());
            // 下一轨道制程信息
            DataRow nextLbTrackWpInfo = null;
            if (mesWpContext.existsAndNotEmpty("next_lb_track_wp_info")) {
                nextLbTrackWpInfo = (DataRow) mesWpContext.getObject("next_lb_track_wp_info", DataRow.class);
            }
            List<DataRow> addLbTrackList = new ArrayList<>(lbList.size());
            if (null != nextLbTrackWpInfo) {
                for (DataRow lbInfo : lbList) {
                    if (!(lbInfo.getInt("final_rs") == 1)) {
                        continue;
                    }
                    if (existsLbCodeList.contains(lbInfo.getString("lb_code"))) {
                        continue;
                    }

                    if (nextLbTrackWpInfo.existsAndNotEmpty("par_wp_grp") ? (wpInfo.existsAndIsEmpty("par_wp_grp") ||
                            !nextLbTrackWpInfo.getString("par_wp_grp").equals(wpInfo.getString("par_wp_grp"))) :
                            !nextLbTrackWpInfo.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) {
                        continue;
                    }
                    addLbTrackList.add(lbInfo);
                }
            }
            // 上一轨道制程信息
            if (mesWpContext.existsAndNotEmpty("prev_lb_track_wp_info")) {
                prevLbTrackWpInfo = (DataRow) mesWpContext.getObject("prev_lb_track_wp_info", DataRow.class);
            }
            if (null != prevLbTrackWpInfo) {
                List<DataRowImpl> mesMoLbwpUnoDtoList = new ArrayList<>();
                // 判断组执行类型并且是否满足轨道条件
                List<String> parWpGrpList = new ArrayList<>();
                // 获取lb实际前置工令
                Map<String, List<DataRowImpl>> mesMoLbWpUnoByLbCodeMap = new HashMap<>();
                if (prevLbTrackWpInfo.existsAndNotEmpty("par_wp_grp")) {
                    String parWpGrp = prevLbTrackWpInfo.getString("par_wp_grp");
                    List<DataRow> bsMoTpwpForms = (List<DataRow>) mesWpContext.getObject("mo_tpwps", List.class);
                    if (null != bsMoTpwpForms) {
                        parWpGrpList = bsMoTpwpForms.stream().filter(m -> (m.existsAndNotEmpty("par_wp_grp") && m.getString("par_wp_grp").equals(parWpGrp)))
                                .map(m -> m.getString("mo_tpwp_id")).collect(Collectors.toList());
                        sql = "select lb_code from mes_mo_lbwp_uno\n" +
                                " where org_code =:org_code" +
                                " and mo_code =:mo_code" +
                                " and par_wp_grp =:par_wp_grp" +
                                " and lb_code in (:lb_code)" +
                                " and wp_rs =:wp_rs" +
                                " and mo_tpwp_id in (:mo_tpwp_id) ";
                        DataRow dataRow = DataRowImpl.create();
                        dataRow.setString("org_code", mesWpContext.getString("org_code"));
                        dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                        dataRow.setString("par_wp_grp", prevLbTrackWpInfo.getString("par_wp_grp"));
                        dataRow.setInt("wp_rs", 1);
                        for (List<String> grp : grpList) {
                            dataRow.setObject("lb_code", grp);
                            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                            mesMoLbwpUnoDtoList.addAll(dataTable.getRows());
                        }
                        mesMoLbWpUnoByLbCodeMap = mesMoLbwpUnoDtoList.stream().collect(Collectors.groupingBy(mesMoLbwpUno -> mesMoLbwpUno.getString("lb_code")));
                    }
                }
                for (DataRow lbInfo : lbList) {
                    if (!(lbInfo.getInt("final_rs") == 1)) {
                        continue;
                    }
                    if (existsLbCodeList.contains(lbInfo.getString("lb_code"))) {
                        continue;
                    }
                    // 执行类型
                    if (prevLbTrackWpInfo.existsAndNotEmpty("par_wp_grp")) {
                        // 满组
                        List<DataRowImpl> temp = mesMoLbWpUnoByLbCodeMap.get(lbInfo.getString("lb_code"));
                        if (prevLbTrackWpInfo.getInt("par_wp_grp_type") == 1) {
                            if (temp.size() != parWpGrpList.size()) {
                                //该LB不符合轨道条件
                                continue;
                            }
                        }
                    } else {
                        if (!prevLbTrackWpInfo.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) {
                            continue;
                        }
                    }

                    addLbTrackList.add(lbInfo);
                }
            }
            // 新增轨道记录
            if (addLbTrackList.size() > 0) {
                for (DataRow lbInfo : addLbTrackList) {
                    DataRow mesMoLbTrackDto = DataRowImpl.create();
                    mesMoLbTrackDto.setLong("lbtrack_inc", masterDaoHelper.getSequenceValue("lbtrack_inc"));
                    mesMoLbTrackDto.setString("org_code", moInfo.getString("org_code"));
                    mesMoLbTrackDto.setString("mo_code", moInfo.getString("mo_code"));
                    mesMoLbTrackDto.setString("lb_code", lbInfo.getString("lb_code"));
                    mesMoLbTrackDto.setNumeric("lb_qty", BigDecimal.ZERO);
                    if (moInfo.getInt("lbstat_type") == 2) {
                        mesMoLbTrackDto.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
                    }
                    mesMoLbTrackDto.setString("pl_code", moInfo.getString("pl_code"));
                    // The new row is tied to the new track process, not to the process being
                    // submitted.
                    mesMoLbTrackDto.setString("mo_tpwp_id", lbTrackWpInfo.getString("mo_tpwp_id"));
                    //正反面
                    int etSide = 0;
                    if (mesWpContext.existsAndNotEmpty("et_side")) {
                        etSide = mesWpContext.getInt("et_side");
                    }
                    //路数
                    int trackNum = 0;
                    if (mesWpContext.existsAndNotEmpty("track_num")) {
                        trackNum = mesWpContext.getInt("track_num");
                    }

                    if (etSide == 0) {
                        etSide = moInfo.getInt("bom_side");
                    }
                    if ("y".equals(moInfo.getString("is_twoway")) && bsMoSmtDto.getInt("t_qty_type") == 4) {
                        etSide = moInfo.getInt("bom_side");
                    }
                    mesMoLbTrackDto.setInt("lbsrc_type", 0);
                    mesMoLbTrackDto.setInt("et_side", etSide);
                    mesMoLbTrackDto.setInt("track_num", trackNum);
                    mesMoLbTrackDto.setString("is_post", "n");
                    mesMoLbTrackDtos.add(mesMoLbTrackDto);
                }
                //插入轨道LB
                masterDaoHelper.insertTable("mes_mo_lb_track", mesMoLbTrackDtos);
            }
        }
    }

    /**
     * 检查Lb撤销。
     * <p>
     * 对象：只需要考虑cur_lbs，不用考虑grp_lbs。
     */
    private void checkLbRevoke(DataRow mesWpContext, DataRow revokeWp) {
        DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
        DataRow mesMoLbclDataRow = DataRowImpl.create();
        mesMoLbclDataRow.setInt("cl_lau_type", 1);
        DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
        for (DataRow lbDataRow : curLbDataTable.getRows()) {
            lbRevokeByGrps(mesMoLbclDataRow, moInfo, lbDataRow, revokeWp);
        }
    }

    /**
     * This collects cur_lbs rows and their group members, optionally dropping rows whose final
     * result is 99. The rp_code filter always applies to cur_lbs rows but never to group members.
     */
    private List<DataRow> getFinalLbListMas(DataRow mesWpContext, boolean excludeLbUnknown) {
        List<DataRow> finalLbList = new ArrayList<>();
        DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
        for (DataRow curLb : curLbDataTable.getRows()) {
            // new_lb的RS：1或99
            if (!(curLb.getInt("final_rs") == 99 && excludeLbUnknown)) {
                if (curLb.notExistsOrIsEmpty("rp_code")) {
                    finalLbList.add(curLb);
                }
            }
            // Group members are added even when their owning cur_lbs row was dropped.
            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
                for (DataRow curLbGrp : lbsGrpList) {
                    // new_lb_grp的RS：1或99
                    if (curLbGrp.getInt("final_rs") == 99 && excludeLbUnknown) {
                        continue;
                    }
                    finalLbList.add(curLbGrp);
                }
            }
        }
        return finalLbList;
    }

    /**
     * 获取Lb列表。有new_lbs时取new_lbs全部条目，否则取cur_lbs。
     *
     * @param excludeLbUnknown 排除不良RS未知的Lb。
     * @param notRp 排除拆盘板件（仅对cur_lbs条目）。
     * @return new_lbs的全部条目，或cur_lbs中符合条件的条目及其组内其他lb。
     */
    private List<DataRow> getFinalLbList(DataRow mesWpContext, boolean excludeLbUnknown, boolean notRp) {
        List<DataRow> finalLbList = new ArrayList<>();
        // When new_lbs is present, every row is taken and neither flag is applied.
        if (mesWpContext.existsAndNotEmpty("new_lbs")) {
            DataTable newLbDataTable = (DataTable) mesWpContext.getObject("new_lbs", DataTable.class);
            for (DataRow newLb : newLbDataTable.getRows()) {
                finalLbList.add(newLb);
            }
        } else {
            DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
            for (DataRow curLb : curLbDataTable.getRows()) {
                // new_lb的RS：1或99
                if (!(curLb.getInt("final_rs") == 99 && excludeLbUnknown)) {
                    if (notRp) {//排除拆盘板件
                        if (curLb.notExistsOrIsEmpty("rp_code")) {
                            finalLbList.add(curLb);
                        }
                    } else {
                        finalLbList.add(curLb);
                    }
                }
                // Group members skip the rp_code check, and they are collected even when their
                // owning row was excluded.
                if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                    List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
                    for (DataRow curLbGrp : lbsGrpList) {
                        // new_lb_grp的RS：1或99
                        if (curLbGrp.getInt("final_rs") == 99 && excludeLbUnknown) {
                            continue;
                        }
                        finalLbList.add(curLbGrp);
                    }
                }
            }
        }
        return finalLbList;
    }

}
