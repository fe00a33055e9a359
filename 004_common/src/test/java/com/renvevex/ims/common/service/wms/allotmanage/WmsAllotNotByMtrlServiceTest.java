/*
 * Checks that the stock check of a non-allot move refuses an empty stock table with a
 * CheckException instead of failing on an index. A real CheckHelper with a local message helper is
 * injected into the service by reflection, and the assertion expects the thrown message to equal
 * the message key itself.
 */
package com.renvevex.ims.common.service.wms.allotmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.CheckException;
import com.renvevex.ims.fa.web.impl.LocalMessageHelperImpl;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 非调拨移库: 查不到可移动库存 (如 LPN 库存被用户锁定) 时库存表为空, 检查库存给出参数为空的提示, 而不是下标越界
 */
class WmsAllotNotByMtrlServiceTest {

    /** 库存表为空: checkStockMtrl 抛出 CheckException (SYS0024) */
    @Test
    void emptyStockTableIsRefusedWithAMessage() {
        CheckHelper checkHelper = new CheckHelper();
        // No Spring context builds these objects here, so the helper's messageHelper field and
        // then the service's checkHelper field are filled by reflection.
        ReflectionTestUtils.setField(checkHelper, "messageHelper", new LocalMessageHelperImpl());
        WmsAllotNotByMtrlService service = new WmsAllotNotByMtrlService();
        ReflectionTestUtils.setField(service, "checkHelper", checkHelper);
        DataRow params = DataRowImpl.create();
        params.setString("org_code", "O1");
        // An empty DataTable under wms_stock_mtrl_dt_table stands for the case where no movable
        // stock was found; org_code is set so that only the table is empty.
        params.setObject("wms_stock_mtrl_dt_table", new DataTable());

        CheckException e = assertThrows(CheckException.class, () -> service.checkStockMtrl(params));
        assertEquals("common.parameter.value.is.empty", e.getMessage());
    }
}
