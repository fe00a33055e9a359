/*
 * Holds shared equipment checks and refresh steps. Each is a standalone service method that takes
 * a DataRow of named parameters. eamReceviceQcData passes one input row to every
 * AbstractReceviceQcDataHandler bean. eamCheckUkTime compares the time since a requisition started
 * against a summed standard time and throws when too little has passed. Three near-identical
 * methods recompute the header smqc_stat of dmd, mmd and smd audit documents from their detail
 * rows and log the change, and eamGetRefTypeByCode works out which master table an equipment code
 * belongs to. SQL runs through masterDaoHelper with org_code plus a document code as keys, and
 * user-facing messages come from messageHelper.
 */
package com.renvevex.ims.common.service.eam;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.util.erqd.AbstractReceviceQcDataHandler;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Title : EamCommonCheckService<br>
 * Description : 设备相关通用检查逻辑，如检查领用时间是否小于标准工时，<br>
 *               分发质检数据的接收处理
 */
public class EamCommonCheckService extends BaseService {


    /**
     * Supplies the handler beans that eamReceviceQcData dispatches to.
     */
    @Autowired
    private AppBeanContext appBeanContext;


    /**
     * Reads the org parameter bsp175, which switches eamCheckUkTime on or off.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;


    /**
     * Writes the document log after an smqc_stat change, and loads spare data in
     * eamGetRefTypeByCode.
     */
    @Autowired
    private BsService bsService;


    /**
     * eamReceviceQcData:(交给所有质检数据接收处理器执行).
     *
     * @param   inParam
     */
    @MasterTransactional
    public void eamReceviceQcData(DataRow inParam) {

        // Every bean of this handler type gets the same inParam row, in the order the collection
        // returns them. An exception from any handler stops the remaining ones and propagates to
        // the caller.
        Collection<AbstractReceviceQcDataHandler> beans
                = this.appBeanContext.getBeanListOfType(AbstractReceviceQcDataHandler.class);

        beans.forEach(
                item -> item.execute(inParam)
        );
    }


    /**
     * eamCheckUkTime: 组织参数bsp175为2时，检查领用单从开始使用到现在的时间是否小于标准工时，<br>
     *                 小于则抛出异常
     * @param params
     *         aorg_code:组织
     *         auk_code:单据编号
     */
    public void eamCheckUkTime(DataRow params) {

        // Both keys are validated before any query runs, because the SQL below binds them by name.
        this.checkHelper.checkParams(params,
                new String[] {"aorg_code", "auk_code"}, 3L);

        // Only bsp175 == 2 enables the check; any other value returns before any SQL runs.
        int bsp175 = this.bsOrgPrmService.getInt(params.getString("aorg_code"), "bsp175", false);
        if (bsp175 != 2) {
            return;
        }

        //设备领用单表头
        StringBuilder sql = new StringBuilder();
        sql.append("select ref_code,eam_model_code,eam_model_src,rk_pbdate,created_date \n");
        sql.append("from eam_uk_hd \n");
        sql.append("where org_code=:aorg_code\n");
        sql.append("  and uk_code=:auk_code\n");

        // If there is no header for this org and code, there is nothing to check, so the method
        // returns quietly.
        DataRow ukHdRow = this.masterDaoHelper.selectOne(sql.toString(), params);
        if (ukHdRow == null) {
            return;
        }

        //设备领料的STS
        sql.delete(0, sql.length());
        // The SQL multiplies the summed sts by 60, and the result is compared below with elapsed
        // minutes, so each sts unit counts as 60 minutes.
        sql.append("select sum(b.sts)*60 sts\n");
        sql.append("from eam_uk_dt a\n");

        // strBuil copies the select/from prefix. The join added next depends on eam_model_src: it
        // picks the dev, mtool or spare part table, keyed by the header's model code. eamRefName
        // follows the same choice so the error message names the matching code column.
        StringBuilder strBuil = new StringBuilder(sql);
        String eamRefName = this.messageHelper.get("column.dev_code");

        if (ukHdRow.getInt("eam_model_src") == 1) {//根据参照型号来源
            strBuil.append("inner join eam_dev_mt_pj b on a.org_code=b.org_code and b.dmd_code=:eam_model_code and a.uk_cyc_type=b.uk_cyc_type and a.pj_code=b.pj_code\n");
            eamRefName = this.messageHelper.get("column.dev_code");
        } else if (ukHdRow.getInt("eam_model_src") == 2) {
            strBuil.append("inner join eam_mtool_mt_pj b on a.org_code=b.org_code and b.mmd_code=:eam_model_code and a.uk_cyc_type=b.uk_cyc_type and a.pj_code=b.pj_code\n");
            eamRefName = this.messageHelper.get("column.mtool_code");
        } else if (ukHdRow.getInt("eam_model_src") == 3) {
            strBuil.append("inner join eam_spare_mt_pj b on a.org_code=b.org_code and b.smd_code=:eam_model_code and a.uk_cyc_type=b.uk_cyc_type and a.pj_code=b.pj_code\n");
            eamRefName = this.messageHelper.get("column.spare_code");
        }

        // Only part rows with a positive sts add to the sum.
        strBuil.append("where a.org_code=:aorg_code and a.uk_code=:auk_code and b.sts>0\n");
        // Binds :eam_model_code by writing it into the caller's params row, which keeps that key
        // after the method returns.
        params.setString("eam_model_code", ukHdRow.getString("eam_model_code"));

        // A SUM query returns one row even when nothing matches, with a null sts in that case.
        DataRow stsSumRow = this.masterDaoHelper.selectOne(strBuil.toString(), params);

        // An empty or non-positive total means no standard time applies, so the check passes.
        boolean flag = stsSumRow.notExistsOrIsEmpty("sts")
                || NumberUtils.lessEqual(stsSumRow.getNumeric("sts"), BigDecimal.ZERO);
        if (flag) {
            return;
        }

        //开始使用时间
        Date ukStartTime = ukHdRow.getDate("rk_pbdate");
        // Falls back to the creation date when rk_pbdate is blank.
        if (ukHdRow.notExistsOrIsEmpty("rk_pbdate")) {
            ukStartTime = ukHdRow.getDate("created_date");
        }
        //单据时间到现在
        long diffSecond = DateTimeUtils.betweenSecond(ukStartTime, this.masterDaoHelper.getServerDateTime());
        // Converts elapsed seconds to minutes so they share a unit with stsMin.
        BigDecimal diffMin = NumberUtils.divide(BigDecimal.valueOf(diffSecond), 60);

        BigDecimal stsMin = stsSumRow.getNumeric("sts");
        // Example: sum(sts)=2 gives stsMin 120. A start 5400 s ago gives diffMin 90. Since 90 <
        // 120, this throws and shows 5400 s and 120*60 = 7200 s in hour-minute-second form.
        if (NumberUtils.less(diffMin, stsMin)) {
            String curCostTime = BsUtils.convertToHourMinutesSecond(diffSecond);//已使用时间
            String stsTime = BsUtils.convertToHourMinutesSecond(NumberUtils.multiply(stsMin, 60).longValue());
            throw new BusinessException(
                    this.messageHelper.getAsFormat(
                            "eam.msg.0423",
                            new Object[]{eamRefName, ukHdRow.getString("ref_code"), curCostTime, stsTime}
                    )
            );
        }

    }


    /**
     * eamRefreshSmqcForDev:(重新计算设备审核单的smqc状态).
     *
     * @param params
     */
    @MasterTransactional
    public void eamRefreshSmqcForDev(DataRow params) {

        this.checkHelper.checkParams(params,
                new String[]{"aorg_code", "aaudit_code"}, 3L);


        // Starts at 3 and drops to 2 only when no QC-enabled detail line still has smqc_stat 1 or
        // 3.
        int asmqcStat = 3;//存在smqc_stat为1或3且启用质检的明细
        String sql = "select 1 from eam_au_dmd_dt where org_code=:aorg_code and audit_code=:aaudit_code and smqc_stat in (1,3) and enable_eam_qc='y' ";
        boolean hasData = this.masterDaoHelper.hasData(sql, params);
        if (!hasData) {
            asmqcStat = 2;
        }

        sql = "select smqc_stat from eam_au_dmd_hd where org_code=:aorg_code and audit_code=:aaudit_code ";
        DataRow hdRow = this.masterDaoHelper.selectOne(sql, params);

        // A blank header smqc_stat is treated as 1, so the first refresh always differs from a
        // computed 2 or 3.
        int oldSmqcStat = hdRow.existsAndNotEmpty("smqc_stat") ? hdRow.getInt("smqc_stat") : 1;

        // Once a header holds 2 it is never changed here, even if detail lines later return to 1
        // or 3. Example: header 3 with no open details becomes 2; header 2 with open details stays
        // 2.
        if (asmqcStat == oldSmqcStat || oldSmqcStat == 2) {
            return;//状态未变或原状态为2时不更新
        }

        DataRow updataRow = DataRowImpl.create();
        updataRow.setObject("smqc_stat", asmqcStat);
        // Next to the new smqc_stat, the row passes the org and audit codes and the smqc_stat read
        // above under old_ names as updateTable input.
        updataRow.setObject("old_smqc_stat", hdRow.getObject("smqc_stat"));
        updataRow.setObject("old_org_code", params.getObject("aorg_code"));
        updataRow.setObject("old_audit_code", params.getObject("aaudit_code"));
        this.masterDaoHelper.updateTable("eam_au_dmd_hd", updataRow);

        //日志
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", params.getString("aorg_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_EAM000035");
        bsLogDto.getBody().setString("doc_code", params.getString("aaudit_code"));
        bsLogDto.getBody().setInt("doc_src_type", 2);
        // The log records the defaulted old value (1 for a blank header) rather than the raw
        // column, together with the new value.
        DataRow otherRow = bsLogDto.add("eam_au_dmd_hd");
        otherRow.setObject("old_smqc_stat", oldSmqcStat);
        otherRow.setObject("smqc_stat", asmqcStat);

        // Logging runs only when the header was actually updated, because unchanged states return
        // earlier.
        this.bsService.insertBsDocLog(bsLogDto);

    }


    /**
     * eamRefreshSmqcForMtool:(重新计算量具审核单的smqc状态).
     *
     * @param params
     */
    @MasterTransactional
    public void eamRefreshSmqcForMtool(DataRow params) {

        this.checkHelper.checkParams(params,
                new String[]{"aorg_code", "aaudit_code"}, 3L);


        // Same computation and rules as eamRefreshSmqcForDev, run against eam_au_mmd_dt and
        // eam_au_mmd_hd.
        int asmqcStat = 3;//存在smqc_stat为1或3且启用质检的明细
        String sql = "select 1 from eam_au_mmd_dt where org_code=:aorg_code and audit_code=:aaudit_code and smqc_stat in (1,3) and enable_eam_qc='y' ";
        boolean hasData = this.masterDaoHelper.hasData(sql, params);
        if (!hasData) {
            asmqcStat = 2;
        }

        sql = "select smqc_stat from eam_au_mmd_hd where org_code=:aorg_code and audit_code=:aaudit_code ";
        DataRow hdRow = this.masterDaoHelper.selectOne(sql, params);

        int oldSmqcStat = hdRow.existsAndNotEmpty("smqc_stat") ? hdRow.getInt("smqc_stat") : 1;

        if (asmqcStat == oldSmqcStat || oldSmqcStat == 2) {
            return;//状态未变或原状态为2时不更新
        }

        DataRow updataRow = DataRowImpl.create();
        updataRow.setObject("smqc_stat", asmqcStat);
        updataRow.setObject("old_smqc_stat", hdRow.getObject("smqc_stat"));
        updataRow.setObject("old_org_code", params.getObject("aorg_code"));
        updataRow.setObject("old_audit_code", params.getObject("aaudit_code"));
        // Only the table name differs from the device variant; the update and log fields match.
        this.masterDaoHelper.updateTable("eam_au_mmd_hd", updataRow);

        //日志
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", params.getString("aorg_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_EAM000035");
        bsLogDto.getBody().setString("doc_code", params.getString("aaudit_code"));
        bsLogDto.getBody().setInt("doc_src_type", 2);
        DataRow otherRow = bsLogDto.add("eam_au_mmd_hd");
        otherRow.setObject("old_smqc_stat", oldSmqcStat);
        otherRow.setObject("smqc_stat", asmqcStat);

        this.bsService.insertBsDocLog(bsLogDto);

    }


    /**
     * eamRefreshSmqcForSpare:(重新计算备件审核单的smqc状态).
     *
     * @param params
     */
    @MasterTransactional
    public void eamRefreshSmqcForSpare(DataRow params) {

        this.checkHelper.checkParams(params,
                new String[]{"aorg_code", "aaudit_code"}, 3L);


        // Same computation and rules as eamRefreshSmqcForDev, run against eam_au_smd_dt and
        // eam_au_smd_hd.
        int asmqcStat = 3;//存在smqc_stat为1或3且启用质检的明细
        String sql = "select 1 from eam_au_smd_dt where org_code=:aorg_code and audit_code=:aaudit_code and smqc_stat in (1,3) and enable_eam_qc='y' ";
        boolean hasData = this.masterDaoHelper.hasData(sql, params);
        if (!hasData) {
            asmqcStat = 2;
        }

        sql = "select smqc_stat from eam_au_smd_hd where org_code=:aorg_code and audit_code=:aaudit_code ";
        DataRow hdRow = this.masterDaoHelper.selectOne(sql, params);

        int oldSmqcStat = hdRow.existsAndNotEmpty("smqc_stat") ? hdRow.getInt("smqc_stat") : 1;

        if (asmqcStat == oldSmqcStat || oldSmqcStat == 2) {
            return;//状态未变或原状态为2时不更新
        }

        DataRow updataRow = DataRowImpl.create();
        updataRow.setObject("smqc_stat", asmqcStat);
        updataRow.setObject("old_smqc_stat", hdRow.getObject("smqc_stat"));
        updataRow.setObject("old_org_code", params.getObject("aorg_code"));
        updataRow.setObject("old_audit_code", params.getObject("aaudit_code"));
        // Only the table name differs from the device variant; the update and log fields match.
        this.masterDaoHelper.updateTable("eam_au_smd_hd", updataRow);

        //日志
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", params.getString("aorg_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_EAM000035");
        bsLogDto.getBody().setString("doc_code", params.getString("aaudit_code"));
        bsLogDto.getBody().setInt("doc_src_type", 2);
        DataRow otherRow = bsLogDto.add("eam_au_smd_hd");
        otherRow.setObject("old_smqc_stat", oldSmqcStat);
        otherRow.setObject("smqc_stat", asmqcStat);

        this.bsService.insertBsDocLog(bsLogDto);

    }


    /**
     * eamGetRefTypeByCode: 根据设备条码，查询该编码的实际来源。<br>
     *
     * @param params
     *         aorg_code:
     *         aeam_code:
     *
     * @return 成功
     *      atag: 1=设备, 2=量具, 3=备件
     *      ref_data_row: 对应的主数据
     */
    public DataRow eamGetRefTypeByCode(DataRow params) {

        this.checkHelper.checkParams(params,
                new String[]{"aorg_code", "aeam_code"}, 3L);

        DataRow result = DataRowImpl.create();
        // atag stays 0 unless a lookup below finds the code.
        int atag = 0;
        String orgCode = params.getString("aorg_code");
        String eamCode = params.getString("aeam_code");

        // One parameter row serves all three lookups: the code is set under dev_code, mtool_code
        // and spare_code, together with org_code.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("dev_code", eamCode);
        p.setObject("mtool_code", eamCode);
        p.setObject("spare_code", eamCode);

        //设备
        DataRow bsDev = this.checkHelper.checkData("bs_dev", p, 0L);
        if (bsDev != null) {
            atag = 1;
            result.setObject("ref_data_row", bsDev);
        }

        //mtool
        DataRow bsMtool = this.checkHelper.checkData("bs_mtool", p, 0L);
        if (bsMtool != null) {
            // A code may belong to only one master table, and a second hit fails with a message
            // for that pair. Example: a code found in both bs_dev and the spare data passes here,
            // then fails the first assertion in the spare block.
            BusinessAssertion.isFalse(atag == 1, this.messageHelper.getAsFormat("eam.msg.0271", new Object[]{eamCode}));
            atag = 2;
            result.setObject("ref_data_row", bsMtool);
        }

        //备件
        DataRow drSpare = this.bsService.bsGetSpareDataRow(p);
        // The spare master row is nested in the returned row under dsspare.
        DataRow bsSpare = drSpare.getObject("dsspare", DataRow.class);
        if (bsSpare != null) {
            // The two assertions tell a device clash apart from an mtool clash through different
            // message keys.
            BusinessAssertion.isFalse(atag == 1, this.messageHelper.getAsFormat("eam.msg.0272", new Object[]{eamCode}));
            BusinessAssertion.isFalse(atag == 2, this.messageHelper.getAsFormat("eam.msg.0273", new Object[]{eamCode}));
            atag = 3;
            result.setObject("ref_data_row", bsSpare);
        }

        // If no table matched, the caller gets an error naming the code and org instead of an
        // empty result.
        if (atag == 0) {
            throw new BusinessException(
                    this.messageHelper.getAsFormat(
                            "eam.msg.0228",
                            new Object[]{eamCode, orgCode}
                    )
            );
        }

        // On success, result holds atag and the single matching master row in ref_data_row.
        result.setObject("atag", atag);

        return result;
    }

}
