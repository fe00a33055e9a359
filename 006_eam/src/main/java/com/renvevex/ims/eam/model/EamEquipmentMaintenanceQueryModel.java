/*
 * Serves the equipment maintenance query, listing maintenance records whose eam_model_src is 1 for
 * the caller's organisations, with their device, device model, production line, detail items,
 * responsible user and audit names. Each header has two sub-models: its detail items, which carry
 * their own attachments and project attachments, and its spare parts. beforeSelect supplies the
 * organisation list and a default sort. afterSelect then gives spare rows without a receive status
 * the value 0, and derives maintenance_time from the repair start and end stamps.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value = "eam/eamEquipmentMaintenanceQuery", supportAtt = true)
public class EamEquipmentMaintenanceQueryModel extends MasterDataModel {

    /**
     * Source of the server clock used while a repair is still open.
     */
    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Autowired
    protected BsService bsService;
    public EamEquipmentMaintenanceQueryModel() {
        setModelCode("equipment_maintenance_query");
        setTableName("eam_uk_hd");

        // Because eam_uk_dt is left-joined, a header with three detail items comes back as three
        // rows that repeat the header columns. A header with no items still appears once, with
        // null item columns.
        setBaseSelectSql(
                         "select eu.*,d.dev_code ,d.dev_name, u.user_name uk_name ,\n" +
                         "md.dmd_code ,md.dmd_name,\n" +
                         "bp.pl_code,bp.pl_name,eud.seq, eud.pj_code,eud.pj_name,eud.uk_dev_stat, eud.uk_mtd, eud.uk_std,eud.uk_dpart, eud.uk_ng_ctt, eud.uk_ng_mtd,r.org_name ,\n" +
                         "vcn.created_name,\n" +
                         "vun.updated_name\n from eam_uk_hd eu \n" +
                         "left join bs_dev d on d.org_code =eu.org_code and eu.ref_code =d.dev_code \n" +
                         "left join bs_dev_md md on md.org_code =d.org_code and md.dmd_code =d.dmd_code \n" +
                         "left join eam_uk_dt eud on eud.org_code =eu.org_code and eu.uk_code = eud.uk_code \n" +
                         "left join bs_pl bp on bp.org_code =eu.org_code and bp.pl_code = d.pl_code \n" +
                         "left join ims_user u on eu.uk_user = u.user_code\n" +
                         "left join ims_org r on r.org_code =eu.org_code \n" +
                         "left join vi_created_name vcn on vcn.user_code = eu.created_by \n" +
                         "left join vi_updated_name vun on vun.user_code = eu.updated_by \n" +
                         "where eu.eam_model_src = 1 and eu.org_code in(:org_power_list)");
        {
            // Detail items are loaded per header through :org_code and :uk_code. The select also
            // pulls eam_model_code from the header, which the nested dt_atts model matches on.
            SubDataModel dtModel = new SubDataModel("eam_uk_dt");
            dtModel.setBaseSelectSql(
                "select eam_uk_dt.*,eam_uk_hd.eam_model_code,\n" +
                    "ims_org.org_name,\n" +
                    "vi_created_name.created_name,\n" +
                    "vi_updated_name.updated_name\n" +
                    "from eam_uk_dt\n" +
                    "left join ims_org on eam_uk_dt.org_code = ims_org.org_code\n" +
                    "left join vi_created_name on eam_uk_dt.created_by=vi_created_name.user_code\n" +
                    "left join vi_updated_name on eam_uk_dt.updated_by=vi_updated_name.user_code\n" +
                    "left join eam_uk_hd on eam_uk_hd.org_code =eam_uk_dt.org_code and eam_uk_hd.uk_code = eam_uk_dt.uk_code where eam_uk_dt.org_code = :org_code and eam_uk_dt.uk_code = :uk_code");
            // Starting values for a newly added detail item.
            dtModel.setDefaultValueProvider(values -> {
                values.setInt("uk_cyc_type", 2);
                values.setInt("pj_type", 0);
                values.setInt("uk_dev_stat", 0);
            });
            ImsAttsDataModel imsAttsDataModel = new ImsAttsDataModel();

            dtModel.add(imsAttsDataModel);
            add(dtModel);

            // 备件
            SubDataModel eamUkSpModel = new SubDataModel("eam_uk_sp");
            // Spare parts used by the record. The receive status comes from the audit detail whose
            // audit header's ref_code equals uk_code and whose spare model and store match. When
            // no audit row matches, eam_rcv_stat is null, and afterSelect turns it into 0.
            eamUkSpModel.setBaseSelectSql("select a.*,c.eam_rcv_stat, \n" +
                "ims_org.org_name,\n" +
                "bs_spare_md.smd_name,bs_spare_md.smd_type,bs_store.store_name, vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name \n" +
                "from eam_uk_sp a \n" +
                "  left join eam_au_smd_hd b on b.org_code=a.org_code and b.ref_code=a.uk_code \n" +
                "  left join eam_au_smd_dt c on c.org_code=b.org_code and c.audit_code=b.audit_code and c.smd_code=a.smd_code and c.store_code=a.store_code \n" +
                " left join bs_spare_md on bs_spare_md.org_code=a.org_code and bs_spare_md.smd_code=a.smd_code " +
                " left join bs_store on bs_store.org_code=a.org_code and bs_store.store_code=a.store_code " +
                "left join ims_org on a.org_code = ims_org.org_code\n"+
                "left join vi_created_name on a.created_by=vi_created_name.user_code\n"+
                "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n"+
                "where a.org_code=:org_code and a.uk_code=:uk_code\n");
            add(eamUkSpModel);
            SubDataModel dtAttsModel = new SubDataModel("dt_atts");
            dtAttsModel.setTableName("ims_atts");
            // These are attachments of the maintenance project definition, not of the record. The
            // inner join keeps only ims_atts rows whose att_ref_id is the global_id of the
            // eam_dev_mt_pj row for the same org, device model, cycle type and project code.
            dtAttsModel.setBaseSelectSql("select ims_atts.*,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from ims_atts\n"+
                "left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n"+
                "left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n"+
                " join eam_dev_mt_pj on eam_dev_mt_pj.global_id=ims_atts.att_ref_id where eam_dev_mt_pj.org_code=:org_code and eam_dev_mt_pj.dmd_code=:eam_model_code  and eam_dev_mt_pj.uk_cyc_type=:uk_cyc_type and eam_dev_mt_pj.pj_code=:pj_code ");
            // Nested under the detail model, whose rows carry the pj_code, uk_cyc_type and
            // eam_model_code values these placeholders name.
            dtModel.add(dtAttsModel);
        }
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // Bound to :org_power_list, limiting headers to organisations the user may select.
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
        // Used only when the caller gives no sort: by organisation, then newest uk_pbdate first.
        if(StringUtils.isEmpty(selectParams.getOrderBy())){
            selectParams.setOrderBy("org_code,uk_pbdate desc");
        }
    }

    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        // Both post-processing passes run for every select model except metadata.
        if(!"metadata".equals(selectParams.getSelectModel())){
            dataTable.forEach(data->{
                if(data.existsAndNotEmpty("eam_uk_sp")){
                    DataTable eamUkSpDatatable = data.getObject("eam_uk_sp", DataTable.class);
                    eamUkSpDatatable.forEach(sp->{
                        // A spare with no matching audit detail gets receive status 0 instead of
                        // an empty value.
                        if(sp.existsAndIsEmpty("eam_rcv_stat")){
                            sp.setInt("eam_rcv_stat",0);
                        }
                    });
                }
            });
                for (DataRow row : dataTable.getRows()){
                    // With no repair start there is no duration, so the text "0" is stored.
                    if(row.isNull("rk_pbdate")){
                        row.setString("maintenance_time","0");
                    }else {
                        long time = masterDaoHelper.getServerDateTime().getTime();
                        // For an open repair, elapsed time runs up to now. Starting at 10:00 with
                        // server time 12:30 gives 9,000,000 ms, passed on as 9000 seconds.
                        if(row.isNull("rk_pedate")){
                            long rkPbdate = row.getDate("rk_pbdate").getTime();
                            long maintenanceTime = time - rkPbdate;
                            String s = bsService.convertToDayHourMinutesSecond(maintenanceTime / 1000);
                            row.setString("maintenance_time",s);
                        }else {
                            // For a closed repair, the span is fixed: a 90-minute repair gives
                            // 5,400,000 ms and 5400 seconds, with leftover milliseconds dropped by
                            // the division.
                            long rkPbdate = row.getDate("rk_pbdate").getTime();
                            long rkPedate = row.getDate("rk_pedate").getTime();
                            long maintenanceTime = rkPedate - rkPbdate  ;
                            String s = bsService.convertToDayHourMinutesSecond(maintenanceTime / 1000);
                            row.setString("maintenance_time",s);
                        }
                    }
                }

        }
    }
}
