/*
 * Tests attachment sync in EamExtCalibService.saveExtValibAtts. The database holds one attachment
 * whose att_ref_id matches the header's global id. Saving with an empty list must leave no
 * attachment for that header.
 */
package com.renvevex.ims.common.service.eam.billmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.util.AttHelper;
import com.renvevex.ims.system.dbinit.table.ImsAttsTable;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

/**
 * 外校完工附件: 客户端传回的附件清单与单据已存附件同步, 清单中没有的已存附件删除
 */
class EamExtCalibServiceTest {

    /**
     * Shared by all tests in the class; the table, seed row and mocks are created once in
     * createTables.
     */
    private static TestDb db;

    @BeforeAll
    static void createTables() {
        db = new TestDb("zt_common_eam_ext_calib");
        db.create(new ImsAttsTable());
        db.insert("ims_atts", Collections.singletonMap("att_ref_id", "HD-GID"));
        // Whatever DataTable the caller put under ims_atts in params is returned unchanged, so the
        // service works on exactly the list the test supplies.
        Mockito.when(db.checkHelper.checkParamsAndGetValue(any(DataRow.class), eq("ims_atts"), anyLong(), eq(DataTable.class)))
                .thenAnswer(inv -> ((DataRow) inv.getArgument(0)).getObject("ims_atts"));
        // The header lookup always yields global_id HD-GID, the same value as the stored
        // attachment's att_ref_id, which ties the two together.
        Mockito.when(db.checkHelper.checkData(eq("eam_mn_hd"), any(DataRow.class), anyLong()))
                .thenReturn(DataRowImpl.create().setString("global_id", "HD-GID"));
    }

    /** 用户删掉全部附件后保存 (空清单), 已存附件被删除 */
    @Test
    void emptyListRemovesStoredAttachments() {
        EamExtCalibService service = db.wire(new EamExtCalibService(), Mockito.mock(AttHelper.class));
        DataRow params = DataRowImpl.create();
        params.setString("org_code", "O1");
        params.setString("eam_mn_code", "MN1");
        params.setObject("ims_atts", new DataTable());

        service.saveExtValibAtts(params);

        assertEquals(0, db.masterDaoHelper().select("select att_code from ims_atts where att_ref_id = 'HD-GID'",
                DataRowImpl.create()).size());
    }
}
