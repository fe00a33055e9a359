/*
 * Checks that an unlock document code has open warehouse queue entries whose LPN stock carries a
 * lock, failing with wms.msg.0050 otherwise. getSql builds the row query and also writes the date
 * window and is_del flag into params. When bit 512 is set, check runs the same query again through
 * unLockDocCheck, which binds those values but never sets them itself. So getSql must have run on
 * the same params object before check.
 */
package com.renvevex.ims.common.intercept.wms;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 解锁单号拦截器
 */
public class WmsSwhQueueByUnlockCheckDataIntercept extends AbstractCheckDataIntercept {

    /**
     * Model code wms_swh_queue_unlock for this unlock-document check.
     */
    public String getModelCode() {
        return "wms_swh_queue_unlock";
    }

    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    /**
     * Key columns org_code and doc_code, the values that the queries bind as :org_code and
     * :doc_code.
     */
    public String[] getKeyColumns(DataRow params) {
        return new String[]{"org_code", "doc_code"};
    }

    public String getSql(final DataRow params) {
        // The window runs from 180 days before server time to one day after it, so only queue
        // entries created in about the last half year count; these params entries are what
        // unLockDocCheck later binds.
        params.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        params.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        params.setObject("is_del", "n");
        // The CTE keeps queue rows with status 0, 1 or 2 whose LPN lock type is 5 or 6, grouped to
        // one row per source type and document code. Production line code and name are then joined
        // through the document code as mo_code, and both are null when there is no match.
        return "  with tmp_swh as (\n" +
                "  select a.swhsrc_type,a.ref_code doc_code\n" +
                "  from wms_swh_queue a \n" +
                "    inner join bs_lpn_stock b on a.lpn_id=b.lpn_id\n" +
                "  where a.org_code=:org_code\n" +
                "    and a.ref_code=:doc_code\n" +
                "    and a.is_del=:is_del\n" +
                "    and a.queue_status in (0,1,2)\n" +
                "    and b.lpn_lock_type in (5,6)\n" +
                "    and a.created_date between :date1 and :date2 \n" +
                "  group by a.swhsrc_type,a.ref_code\n" +
                " )\n" +
                " select a.*,b.pl_code,c.pl_name\n" +
                " from tmp_swh a \n" +
                "  left join bs_mo_sched b on b.org_code=:org_code and a.doc_code=b.mo_code\n" +
                "  left join bs_pl c on c.org_code=:org_code and b.pl_code=c.pl_code \n";
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // Only bit 512 triggers the check, and a null row skips it.
        if (dataRow != null && CoreUtils.bitIsSet(checkType, 512L)) {
            //检查单据是否存在
            unLockDocCheck(params);
        }
    }

    /**
     * 工单校验
     *
     * @param params
     */
    private void unLockDocCheck(DataRow params) {
        // Same query text as getSql; it depends on date1, date2 and is_del already being in
        // params.
        String sql = "  with tmp_swh as (\n" +
                "  select a.swhsrc_type,a.ref_code doc_code\n" +
                "  from wms_swh_queue a \n" +
                "    inner join bs_lpn_stock b on a.lpn_id=b.lpn_id\n" +
                "  where a.org_code=:org_code\n" +
                "    and a.ref_code=:doc_code\n" +
                "    and a.is_del=:is_del\n" +
                "    and a.queue_status in (0,1,2)\n" +
                "    and b.lpn_lock_type in (5,6)\n" +
                "    and a.created_date between :date1 and :date2 \n" +
                "  group by a.swhsrc_type,a.ref_code\n" +
                " )\n" +
                " select a.*,b.pl_code,c.pl_name\n" +
                " from tmp_swh a \n" +
                "  left join bs_mo_sched b on b.org_code=:org_code and a.doc_code=b.mo_code\n" +
                "  left join bs_pl c on c.org_code=:org_code and b.pl_code=c.pl_code \n";

        DataTable dtTable = masterDaoHelper.select(sql, params);
        // No open locked queue entry for the document in the window means the unlock request is
        // rejected.
        if (dtTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0050"));
        }
    }

}
