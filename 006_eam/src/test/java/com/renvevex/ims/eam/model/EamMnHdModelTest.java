/*
 * Deletes a transfer-order header and one of its detail rows, then checks that handling the detail
 * delete does not fail. The mocked CheckHelper throws for any lookup of eam_mn_hd, so the test
 * fails if beforeUpdateRow on eam_mn_md_dt lets that lookup's exception escape. The model is built
 * without a Spring context and gets its helper by reflection.
 */
package com.renvevex.ims.eam.model;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 调拨单: 删除制单中的单据时, 其明细随主档一起删除 (此时主档已删除)
 */
class EamMnHdModelTest {

    @Test
    void detailRowsDeletedWithTheirHeaderPass() {
        EamMnHdModel model = new EamMnHdModel();
        CheckHelper checkHelper = mock(CheckHelper.class);
        // 主档已删除, 再读主档即报不存在
        when(checkHelper.checkData(eq("eam_mn_hd"), any(DataRow.class), anyLong())).thenThrow(new BusinessException("eam_mn_hd undefined"));
        // The field name must match the model's own field; otherwise setField fails and the real
        // helper stays null.
        ReflectionTestUtils.setField(model, "checkHelper", checkHelper);
        // Both rows carry only old_ values and the delete marker, as a delete sees them.
        DataRow header = new DataRowImpl();
        header.setString("_update_type_", "delete");
        header.setString("old_org_code", "O1");
        header.setString("old_eam_mn_code", "MN1");
        header.setInt("old_eam_mn_stat", 0);
        DataRow detail = new DataRowImpl();
        detail.setString("_update_type_", "delete");
        detail.setString("old_org_code", "O1");
        detail.setString("old_eam_mn_code", "MN1");
        detail.setLong("old_seq", 1L);

        // The detail is the fourth argument, the position the other model tests use for the row
        // being written; the header sits before it.
        assertDoesNotThrow(() -> model.beforeUpdateRow(
                new UpdateRowEventObject(model.getModel("eam_mn_md_dt"), new DataTable(), header, detail, "delete")));
    }
}
