/*
 * Seeds one exception document D1 in org O1, plus two queue rows for user U1 under the same
 * document code, one in O1 and one in O2. The check helper is stubbed: document lookups read the
 * real table, parameter checks return the raw row value, and user lookups return U2. changeSave
 * then swaps U1 for U2, and only the O1 queue row may change.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsExceDocTable;
import com.renvevex.ims.bs.dbinit.table.BsExceQueueTable;
import com.renvevex.ims.bs.dbinit.table.BsExceTable;
import com.renvevex.ims.bs.dbinit.table.BsExceTypeTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 异常单转派: 被替换人员在本单的通知队列换成新人员, 其他组织同编号单据的队列不变
 */
class BsExceDocModelTest {

    @Test
    void changeKeepsQueueOfOtherOrganisation() {
        TestDb db = new TestDb("t002_bs_exce_doc");
        db.create(new BsExceDocTable(), new BsExceTable(), new BsExceTypeTable(), new BsExceQueueTable());
        // Starting the sequence at 100 keeps any id drawn from it clear of the seeded queue ids 1
        // and 2.
        db.exec("create sequence exce_queue_inc start 100");
        db.insert("bs_exce_type", Map.of("org_code", "O1", "exce_type_code", "T1", "exce_stats", "8"));
        db.insert("bs_exce", Map.of("org_code", "O1", "exce_code", "E1", "exce_type_code", "T1"));
        db.insert("bs_exce_doc", Map.of("org_code", "O1", "exce_doc_code", "D1", "exce_code", "E1", "exce_doc_stat", 1, "exce_doc_user", "test"));
        for (String org : List.of("O1", "O2")) {
            db.insert("bs_exce_queue", Map.of("exce_queue_inc", org.equals("O1") ? 1 : 2, "org_code", org, "exce_doc_code", "D1", "user_code", "U1",
                    "exce_dist_type", 1, "exce_dist_stat", 1));
        }
        MasterDaoHelper masterDaoHelper = db.masterDaoHelper();
        // Returns the stored document row matched on org_code and exce_doc_code from the passed
        // row, so the model sees the real state 1 and user test.
        when(db.checkHelper.checkData(eq("bs_exce_doc"), any(DataRow.class), anyLong())).thenAnswer(inv -> masterDaoHelper.selectOne(
                "select * from bs_exce_doc where org_code = :org_code and exce_doc_code = :exce_doc_code", (DataRow) inv.getArgument(1)));
        // Returns whatever the row holds under the requested name, so every parameter check passes
        // with the submitted value.
        when(db.checkHelper.checkParamsAndGetValue(any(DataRow.class), anyString(), anyLong(), any())).thenAnswer(
                inv -> ((DataRow) inv.getArgument(0)).getString(inv.getArgument(1)));
        // Any ims_user lookup returns a row with user_code U2; no ims_user table is created in
        // this test.
        when(db.checkHelper.checkData(eq("ims_user"), any(DataRow.class), anyLong())).thenReturn(DataRowImpl.create().setString("user_code", "U2"));
        BsExceDocModel model = db.wireModel(new BsExceDocModel());

        Params params = new Params();
        params.setString("org_code", "O1");
        params.setString("exce_doc_code", "D1");
        params.setString("user_code", "U2");
        params.setString("sel_user_code", "U1");
        model.changeSave(params);

        // Ordering by org_code puts O1 first: O1 now names U2, while O2 still names U1.
        assertEquals(List.of("O1/U2", "O2/U1"), db.jdbc.queryForList("select org_code||'/'||user_code from bs_exce_queue order by org_code",
                Map.of(), String.class));
    }
}
