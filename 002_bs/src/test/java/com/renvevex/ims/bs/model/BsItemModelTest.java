/*
 * Loads the column-value mappings from BsItemTable's last DML into ims_column_map. It builds a
 * LocalColumnMapHelperImpl over them with a request helper fixed to zh_CN. It then checks that
 * item_type 9 is accepted while 10 is refused with SystemException.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsItemTable;
import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.cache.impl.LocalColumnMapHelperImpl;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.util.RequestHelper;
import com.renvevex.ims.system.dbinit.table.ImsColumnMapTable;
import com.renvevex.ims.system.dbinit.table.ImsLocaleTable;
import com.renvevex.ims.system.dbinit.table.ImsMessageTable;

import org.junit.jupiter.api.Test;

/**
 * 基础选项维护: 选项类别 9 (停线类型, 即 vi_bs_sl_type) 通过保存时的字段值映射检查, 映射以外的值仍被拒绝
 */
class BsItemModelTest {

    @Test
    void lineStopTypePassesTheItemTypeCheck() {
        TestDb db = new TestDb("t002_bs_item");
        db.create(new ImsColumnMapTable(), new ImsMessageTable(), new ImsLocaleTable());
        Dml[] dmls = new BsItemTable().getArrayDml();
        // Only the last DML of the table definition is used; each of its parameter rows becomes
        // one ims_column_map row.
        dmls[dmls.length - 1].getParams().forEach(row -> db.insert("ims_column_map", row.asMap()));
        RequestHelper requestHelper = mock(RequestHelper.class);
        // Stubs the locale to zh_CN; any other RequestHelper call returns Mockito defaults.
        when(requestHelper.getLocaleCode()).thenReturn("zh_CN");
        LocalColumnMapHelperImpl columnMapHelper = db.wire(new LocalColumnMapHelperImpl(), db.jdbc, requestHelper);

        assertDoesNotThrow(() -> columnMapHelper.checkColumnValue("item_type", "9"));
        // 10 has no mapping row for item_type and must be rejected.
        assertThrows(SystemException.class, () -> columnMapHelper.checkColumnValue("item_type", "10"));
    }
}
