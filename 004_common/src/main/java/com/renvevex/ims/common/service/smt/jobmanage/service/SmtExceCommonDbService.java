/*
 * Holds the database writes used by the exception jobs on the bs_exce_handle and bs_exce_tmp
 * tables. One method closes an open exception, another inserts a prepared exception row, and the
 * rest build bs_exce_tmp detail rows that carry quantities or a time window for a given exception
 * code. Each detail row takes a new excetmp_inc from the sequence and sets exce_src to 0.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmtExceCommonDbService extends BaseService {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 取消例外
     *
     * @param dataRow dataRow
     */
    @MasterTransactional
    public void removeExcUpdate(final DataRow dataRow) {
        DataRow updateParams = DataRowImpl.create();
        updateParams.setInt("exce_hand_stat", 1);
        updateParams.setObject("exce_hand_cmp_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("exce_hand_user", requestHelper.getUser().getUserCode());
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, dataRow, new String[]{
                "exce_hand_stat", "exce_hand_user", "exce_hand_inc"
        });
        masterDaoHelper.updateTable("bs_exce_handle", updateParams);
    }

    /**
     * 增加例外
     *
     * @param excRow excRow
     */
    public void addExceHandle(final DataRow excRow) {
        masterDaoHelper.insertTable("bs_exce_handle", excRow);
    }


    @MasterTransactional
    public void addBsExcTmpBy0013(DataRow adsLoss, String exceCode) {
        DataRow insExcTmp = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(insExcTmp, adsLoss, new String[]{
                "org_code", "pl_code", "dev_code", "sub_code", "pos_code", "mtrl_code", "wp_code"
        });
        insExcTmp.setObject("excetmp_inc", masterDaoHelper.getSequenceValue("excetmp_inc"));
        insExcTmp.setObject("exce_code", exceCode);
        insExcTmp.setObject("doc_code", adsLoss.getObject("mo_code"));
        insExcTmp.setObject("tmp_qty1", adsLoss.getObject("suck_qty"));
        insExcTmp.setObject("tmp_qty2", adsLoss.getObject("loss_qty"));
        insExcTmp.setObject("exce_src", 0);
        masterDaoHelper.insertTable("bs_exce_tmp",insExcTmp);
    }

    /**
     * 推送例外扩展（数量信息）
     *
     *
     * @param adsT             例外扩展行数据
     * @param exceCode
     */
    public void addBsExcTmpBy0014(DataRow adsT, String exceCode) {
        DataRow insExcTmp = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(insExcTmp, adsT, new String[]{
                "org_code"
        });
        insExcTmp.setObject("excetmp_inc", masterDaoHelper.getSequenceValue("excetmp_inc"));
        insExcTmp.setObject("exce_code", exceCode);
        insExcTmp.setObject("doc_code", adsT.getString("mo_code"));
        insExcTmp.setObject("tmp_qty1", adsT.getObject("wp_tqty"));
        // tmp_qty2 is total minus defective; for example, wp_tqty 100 and wp_ngqty 4 store 96.
        insExcTmp.setObject("tmp_qty2", NumberUtils.subtract(adsT.getNumeric("wp_tqty"), adsT.getNumeric("wp_ngqty")));
        insExcTmp.setObject("exce_src", 0);
        masterDaoHelper.insertTable("bs_exce_tmp",insExcTmp);
    }


    /**
     * 推送例外扩展（数量信息）
     *
     *
     * @param adsT             例外扩展行数据
     * @param exceCode
     */
    @MasterTransactional
    public void addBsExcTmpBy0015(DataRow adsT, String exceCode) {
        DataRow insExcTmp = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(insExcTmp, adsT, new String[]{
                "org_code"
        });
        insExcTmp.setObject("excetmp_inc", masterDaoHelper.getSequenceValue("excetmp_inc"));
        insExcTmp.setObject("exce_code", exceCode);
        insExcTmp.setObject("doc_code", adsT.getString("mo_code"));
        insExcTmp.setObject("tmp_qty1", adsT.getObject("wp_tqty"));
        // Unlike addBsExcTmpBy0014, the defective count itself is stored here rather than the good
        // count.
        insExcTmp.setObject("tmp_qty2", adsT.getNumeric("wp_ngqty"));
        insExcTmp.setObject("exce_src", 0);
        masterDaoHelper.insertTable("bs_exce_tmp",insExcTmp);
    }

    /**
     * 推送例外扩展（时间信息）
     *
     *
     * @param adsTmpRow             例外扩展行数据
     * @param exceCode
     */
    @MasterTransactional
    public void addBsExcTmpBy0032(final DataRow adsTmpRow, String exceCode) {
        DataRow adsMoData = adsTmpRow.getObject("adsMo", DataRow.class);
        Date aDate = null;
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            aDate = sdf1.parse(adsTmpRow.getString("aDate"));
        } catch (ParseException e) {
            logger.error(e.getMessage(), e);
        }

        DataRow insExcTmp = DataRowImpl.create();
        insExcTmp.setObject("excetmp_inc", masterDaoHelper.getSequenceValue("excetmp_inc"));
        insExcTmp.setObject("org_code", adsMoData.getString("org_code"));
        insExcTmp.setObject("exce_code", exceCode);
        insExcTmp.setObject("doc_code", adsMoData.getString("mo_code"));
        insExcTmp.setObject("tmp_date1", aDate);

        Calendar instance = Calendar.getInstance();
        instance.setTime(aDate);
        // The window end is the start plus one hour; Calendar rolls the date forward when this
        // crosses midnight, so 23:30:00 becomes 00:30:00 of the next day.
        instance.add(Calendar.HOUR_OF_DAY, 1);
        insExcTmp.setObject("tmp_date2",instance.getTime());
        insExcTmp.setObject("exce_src", 0);
        masterDaoHelper.insertTable("bs_exce_tmp",insExcTmp);
    }
}
