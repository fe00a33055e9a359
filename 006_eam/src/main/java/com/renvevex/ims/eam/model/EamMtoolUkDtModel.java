/*
 * Serves a query of upkeep headers from eam_uk_hd with source type 2. Each header is joined to its
 * bs_mtool tool and tool model, its device, line, user and org. It yields one row per eam_uk_dt
 * detail line. Before a query, beforeSelect binds the user's permitted org list and a default
 * order. After a "mainlist" query, afterSelect adds a maintenance_time text to each row. Two
 * nested sub models load a header's detail lines and, for each detail, its attachments keyed by
 * model code, cycle type and project code.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value = "eam/eamMtoolUkDtQuery", supportAtt = true)
public class EamMtoolUkDtModel extends QueryDataModel {

    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    @Autowired
    protected BsService bsService;

    public EamMtoolUkDtModel() {
        setModelCode("mtool_uk_dt_query");
        setTableName("eam_uk_hd");
        // Because eam_uk_dt is left joined, a header with several detail lines yields one row per
        // line, and one with none still yields a single row with null detail columns. The inner
        // joins drop headers whose tool or tool model is missing or not marked valid. The year and
        // ISO week of uk_pbdate are exposed as eam_uk_year and eam_uk_week.
        setBaseSelectSql("select eu.*, \n" +
                "to_char(eu.uk_pbdate,'yyyy') eam_uk_year,to_char(eu.uk_pbdate ,'iw') eam_uk_week,\n" +
                "mtool.mtool_code,mtool.mtool_name,md.mmd_code,md.mmd_name,md.mmd_type,bd.dev_code ,\n" +
                "bd.dev_name,mtool.mf_dev_sn,bp.pl_code,bp.pl_name,u.user_name eam_uk_user_name ,\n" +
                "eud.seq,eud.pj_code,eud.pj_name,eud.uk_dev_stat, eud.uk_mtd, eud.uk_std,eud.uk_dpart, \n" +
                "eud.uk_ng_ctt, eud.uk_ng_mtd,r.org_name ,\n" +
                "vcn.created_name,\n" +
                "vun.updated_name\n" +
                " from eam_uk_hd eu \n" +
                "inner join bs_mtool mtool on mtool.org_code =eu.org_code and eu.ref_code =mtool.mtool_code \n" +
                "inner join bs_mtool_md md on md.org_code =eu.org_code and mtool.mmd_code = md.mmd_code \n" +
                "left join eam_uk_dt eud on eud.org_code =eu.org_code and eu.uk_code = eud.uk_code \n" +
                "left join bs_dev bd on bd.org_code =eu.org_code and mtool.dev_code = bd.dev_code \n" +
                "left join bs_pl bp on bp.org_code =eu.org_code and bp.pl_code = mtool.pl_code \n" +
                "left join ims_user u on eu.uk_user = u.user_code\n" +
                "left join ims_org r on r.org_code =eu.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = eu.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = eu.updated_by \n" +
                "where eu.eam_model_src = 2 and mtool.is_valid =N'y' and md.is_valid =N'y'\n" +
                "and eu.org_code in(:org_power_list)\n");
        // Detail lines are fetched per header by org_code and uk_code. The join back to eam_uk_hd
        // adds eam_model_code, which is the parameter name the attachment query below uses.
        SubDataModel dtModel = new SubDataModel("eam_uk_dt");
        dtModel.setBaseSelectSql("select eam_uk_dt.*,eam_uk_hd.eam_model_code,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from eam_uk_dt\n" +
                "left join ims_org on eam_uk_dt.org_code = ims_org.org_code\n" +
                "left join vi_created_name on eam_uk_dt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on eam_uk_dt.updated_by=vi_updated_name.user_code\n" +
                " left join eam_uk_hd on eam_uk_hd.org_code =eam_uk_dt.org_code and eam_uk_hd.uk_code = eam_uk_dt.uk_code where eam_uk_dt.org_code = :org_code and eam_uk_dt.uk_code = :uk_code");
        dtModel.add(new ImsAttsDataModel());
        // Attachments are linked through eam_mtool_mt_pj, whose global_id must equal
        // ims_atts.att_ref_id. That row is picked by org, model code (compared with mmd_code),
        // upkeep cycle type and project code.
        SubDataModel dtAttsModel = new SubDataModel("dt_atts");
        dtAttsModel.setTableName("ims_atts");
        dtAttsModel.setBaseSelectSql("select ims_atts.*,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from ims_atts\n" +
                "left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n" +
                " join eam_mtool_mt_pj on eam_mtool_mt_pj.global_id=ims_atts.att_ref_id where eam_mtool_mt_pj.org_code=:org_code and eam_mtool_mt_pj.mmd_code=:eam_model_code  and eam_mtool_mt_pj.uk_cyc_type=:uk_cyc_type and eam_mtool_mt_pj.pj_code=:pj_code ");
        dtModel.add(dtAttsModel);

        add(dtModel);
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        super.beforeSelect(selectParams, fixedParams);
        // Only an empty order is replaced, so a caller's own sort always wins; the default groups
        // by org and lists the newest upkeep start first.
        if(StringUtils.isEmpty(selectParams.getOrderBy())){
            // 默认排序字段
            selectParams.setOrderBy("org_code asc,uk_pbdate desc");
        }
        // Fills the in (:org_power_list) clause of the base query with the orgs the current user
        // may select.
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
    }
    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        // Other select modes return rows untouched, so maintenance_time is only added in the main
        // list.
        if (!"mainlist".equals(selectParams.getSelectModel())) {
            return;
        }

        for (DataRow row : dataTable.getRows()) {
            // With no start time the duration is the text "0" and the converter is not called.
            if(row.isNull("rk_pbdate")){
                row.setString("maintenance_time","0");
            }else{
                // Server time is read once for each row that has a start time, so open upkeeps are
                // measured against the database server's clock.
                long time = masterDaoHelper.getServerDateTime().getTime(); // 当前服务器时间
                // Without an end time the upkeep counts as still running and is measured up to
                // now; otherwise it runs from start to end. For example, a start at 10:00 and an
                // end at 12:30 give 9,000,000 ms, which divided by 1000 is 9000 seconds passed to
                // the converter.
                if(row.isNull("rk_pedate")){
                    long rkPbdate = row.getDate("rk_pbdate").getTime();
                    long maintenanceTime = time-rkPbdate; // 计算保养时长
                    String s = bsService.convertToDayHourMinutesSecond(maintenanceTime / 1000);
                    row.setString("maintenance_time", s); // 设置保养时长的值
                }else{
                    long rkPbdate = row.getDate("rk_pbdate").getTime();
                    long rkPedate = row.getDate("rk_pedate").getTime();
                    long maintenanceTime = rkPedate-rkPbdate; // 计算保养时长
                    String s = bsService.convertToDayHourMinutesSecond(maintenanceTime / 1000);
                    row.setString("maintenance_time", s); // 设置保养时长的值
                }

            }
        }
    }
}
