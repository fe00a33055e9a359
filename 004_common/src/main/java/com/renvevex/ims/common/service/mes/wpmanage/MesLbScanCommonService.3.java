package com.renvevex.ims.common.service.mes.wpmanage;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

public class MesLbScanCommonService extends BaseService {

    /**
     * 获取MES人力工站表
     */
    public DataTable getMesInOutMoLbwpData(final DataRow params) {
        this.checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "wp_code"}, 5L);
        //根据生产单号和生产工件查找本表生产单生产工件ID
        DataRow bsMoTpwpDataRow = this.checkHelper.checkData("bs_mo_tpwp_mes", params, 0L);
        // With no matching work piece the caller gets an empty table, never null.
        if (null == bsMoTpwpDataRow) {
            return new DataTable();
        }

        // Each row pairs a started, unfinished record of this work piece with the finished record
        // (wp_flow_stat 1) that has the same start time. mo_tpwp_id comes from the looked-up row.
        String sql = "select mml_start.global_id, mml_start.org_code, mml_start.mo_code, mml_start.lb_code, mml_start.lb_qty," +
                "\nmml_start.lb_grp, mml_start.lbwp_pbdate, mml_end.lbwp_pedate, mml_end.wp_rs, bs_wp.wp_code, bs_wp.wp_name," +
                "\nbs_dev.dev_code, bs_dev.dev_name, bs_wu.wu_code, bs_wu.wu_name, mml_end.updated_by," +
                "\nvi_updated_name.updated_name, mml_end.updated_date from mes_mo_lbwp mml_start" +
                "\n left join mes_mo_lbwp mml_end on mml_start.org_code = mml_end.org_code and mml_start.mo_code =" +
                "\n mml_end.mo_code and mml_start.lb_code = mml_end.lb_code and mml_start.mo_tpwp_id = mml_end.mo_tpwp_id" +
                "\n and mml_end.wp_flow_stat = 1 and mml_start.lbwp_pbdate=mml_end.lbwp_pbdate" +
                "\n  left join bs_mo_tpwp on bs_mo_tpwp.mo_tpwp_id = mml_end.mo_tpwp_id" +
                "\n left join bs_wp on bs_mo_tpwp.org_code = bs_wp.org_code and bs_mo_tpwp.wp_code = bs_wp.wp_code" +
                "\n left join bs_dev on mml_end.org_code = bs_dev.org_code and mml_end.dev_code = bs_dev.dev_code" +
                "\n left join bs_wu on mml_end.org_code = bs_wu.org_code and mml_end.wu_code = bs_wu.wu_code" +
                "\n left join vi_created_name on mml_start.created_by = vi_created_name.user_code" +
                "\n left join vi_updated_name on mml_end.updated_by = vi_updated_name.user_code" +
                "\n  where mml_start.org_code =:org_code and mml_start.mo_code =:mo_code and mml_start.mo_tpwp_id =:mo_tpwp_id " +
                "\n  and mml_start.lbwp_pbdate is not null \n" +
                "  and mml_start.lbwp_pedate is null\n" +
                "   and mml_end.lbwp_pbdate is not null \n" +
                "  and mml_end.lbwp_pedate is not null ";
        if (params.existsAndNotEmpty("wu_code")) {
            sql += " and mml_start.wu_code =:wu_code";
            // The query binds its parameters from the looked-up row, not from params, so the
            // optional wu_code filter has to be copied onto that row.
            bsMoTpwpDataRow.setObject("wu_code", params.getObject("wu_code"));
        }
        DataTable dts = this.masterDaoHelper.select(sql, bsMoTpwpDataRow);
        if (dts.isNotEmpty()) {
            dts.forEach(b -> {
                // elapsed time between start and end, in seconds
                if (!b.notExistsOrIsEmpty("lbwp_pbdate") && !b.notExistsOrIsEmpty("lbwp_pedate")) {
                    // lbwp_pbdate is the start record's and lbwp_pedate the end record's. Integer
                    // division drops milliseconds, so 3,725,400 ms gives 3725.
                    String s = BsUtils.convertToHourMinutesSecond((b.getDate("lbwp_pedate").getTime() - b.getDate("lbwp_pbdate").getTime()) / 1000);
                    b.setObject("use_date", s);
                }
            });
        }
        return dts;
    }

}
