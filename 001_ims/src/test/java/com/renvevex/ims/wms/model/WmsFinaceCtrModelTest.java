/*
 * Verifies that WmsFinaceCtrModel.update refuses to change a contract already in effect, even when
 * the same edit moves valid_date into the future. The stored contract runs from 10 days ago to 30
 * days ahead. The update row repeats every stored key and date as old_ values and sets a new
 * valid_date 5 days ahead.
 */
package com.renvevex.ims.wms.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.wms.dbinit.table.WmsFinaceCtrTable;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 寄售合约维护: 已生效的合约不能修改, 即使同一次修改把生效日期改到将来
 */
class WmsFinaceCtrModelTest {

    @Test
    void contractInEffectStaysLockedWhenValidDateIsMovedAhead() {
        TestDb db = new TestDb("t001_wms_finace_ctr");
        db.create(new WmsFinaceCtrTable());
        Date validDate = DateTimeUtils.addDays(new Date(), -10);
        Date invalidDate = DateTimeUtils.addDays(new Date(), 30);
        // collect_yy and collect_mm are derived from validDate. Calendar.MONTH is zero-based, so
        // +1 gives 1 to 12; for example, March gives 2 + 1 = 3.
        Calendar c = Calendar.getInstance();
        c.setTime(validDate);
        db.insert("wms_finace_ctr", Map.of("org_code", "O1", "finace_ctr_code", "F1", "valid_date", validDate, "invalid_date", invalidDate,
                "collect_yy", c.get(Calendar.YEAR), "collect_mm", c.get(Calendar.MONTH) + 1));
        WmsFinaceCtrModel model = db.wireModel(new WmsFinaceCtrModel());

        DataTable update = new DataTable();
        // The old_ values must mirror the inserted row exactly, because they identify the stored
        // record being updated.
        update.add(DataRowImpl.create().setString("_update_type_", "update").setString("old_org_code", "O1").setString("old_finace_ctr_code", "F1")
                .setObject("old_valid_date", validDate).setObject("old_invalid_date", invalidDate)
                .setObject("old_collect_yy", c.get(Calendar.YEAR)).setObject("old_collect_mm", c.get(Calendar.MONTH) + 1)
                .setObject("valid_date", DateTimeUtils.addDays(new Date(), 5)).setString("remark", "changed"));
        // The new valid_date alone (+5 days) would look not yet in effect. The expected
        // wms.msg.0102 shows the lock is judged from the stored or old valid_date.
        BusinessException e = assertThrows(BusinessException.class, () -> model.update(update));
        assertEquals("wms.msg.0102", e.getMessage());
    }
}
