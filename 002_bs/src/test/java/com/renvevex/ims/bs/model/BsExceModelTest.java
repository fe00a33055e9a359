/*
 * Seeds exception E1, whose name key K1 has one zh_CN message, and stubs the ims_message check to
 * read the real table. It then updates E1's remark with a nested message update that changes only
 * the text. The result must be a single K1 row holding the new text, so the message keeps its
 * existing key and is not duplicated.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsExceTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.system.dbinit.table.ImsMessageTable;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 异常代码维护: 异常名称的多语言消息随异常一起修改
 */
class BsExceModelTest {

    @Test
    void editedMessageKeepsItsKey() {
        TestDb db = new TestDb("t002_bs_exce");
        db.create(new BsExceTable(), new ImsMessageTable());
        db.insert("bs_exce", Map.of("org_code", "O1", "exce_code", "E1", "exce_name", "E1", "exce_name_key", "K1"));
        db.insert("ims_message", Map.of("msg_key", "K1", "locale_code", "zh_CN", "msg_value", "old"));
        MasterDaoHelper masterDaoHelper = db.masterDaoHelper();
        // The lookup matches on msg_key and locale_code from the passed row, so the model finds
        // the stored K1/zh_CN message.
        when(db.checkHelper.checkData(eq("ims_message"), any(DataRow.class), anyLong())).thenAnswer(inv -> masterDaoHelper.selectOne(
                "select * from ims_message where msg_key = :msg_key and locale_code = :locale_code", (DataRow) inv.getArgument(1)));
        BsExceModel model = db.wireModel(new BsExceModel());

        DataRow message = DataRowImpl.create();
        message.setString("_update_type_", "update");
        message.setString("old_msg_key", "K1");
        message.setString("old_locale_code", "zh_CN");
        // msg_key is sent with the same value K1; only msg_value differs from its old_
        // counterpart.
        message.setString("msg_key", "K1");
        message.setString("old_msg_value", "old");
        message.setString("msg_value", "new");
        DataTable messages = new DataTable();
        messages.add(message);
        DataRow exce = DataRowImpl.create();
        exce.setString("_update_type_", "update");
        exce.setString("old_org_code", "O1");
        exce.setString("old_exce_code", "E1");
        exce.setNull("old_remark");
        exce.setString("remark", "x");
        // The message rows are nested on the exception row under the table name ims_message.
        exce.setObject("ims_message", messages);
        DataTable table = new DataTable();
        table.add(exce);
        model.update(table);

        // A single row proves no second message was inserted alongside the old one.
        assertEquals(List.of("K1/new"), db.jdbc.queryForList("select msg_key||'/'||msg_value from ims_message", Map.of(), String.class));
    }
}
