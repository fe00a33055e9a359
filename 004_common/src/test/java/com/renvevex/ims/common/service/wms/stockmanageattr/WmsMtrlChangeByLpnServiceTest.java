/*
 * Checks that scanning an LPN whose material is not the current row moves that material's row to
 * the top of the change table. getPdaMtrlBeList is stubbed on a spy to return a table holding only
 * M3. The real getShowInfo then runs on a params table ordered M1, M2, M3 with M3 as the scanned
 * material.
 */
package com.renvevex.ims.common.service.wms.stockmanageattr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import org.junit.jupiter.api.Test;

/**
 * 外材转换按LPN: 扫描的LPN物料不是当前行时, 它的原物料行成为当前行 (第一行)
 */
class WmsMtrlChangeByLpnServiceTest {

    /**
     * Builds one row per given material code, all in group 1.
     */
    private static DataTable table(String... mtrlCodes) {
        DataTable table = new DataTable();
        for (String mtrlCode : mtrlCodes) {
            table.add(DataRowImpl.create().setString("mtrl_code", mtrlCode).setLong("group_no", 1L));
        }
        return table;
    }

    @Test
    void scannedMaterialRowBecomesTheCurrentRow() {
        WmsMtrlChangeByLpnService service = spy(new WmsMtrlChangeByLpnService());
        // doReturn with when on a spy sets the stub without calling the real getPdaMtrlBeList.
        doReturn(DataRowImpl.create().setObject(WmsMtrlChangeByLpnService.CHANGE_MTRL_BE_TABLE, table("M3")))
                .when(service).getPdaMtrlBeList(any());
        // M3 sits last in the input table and is the scanned material of group 1.
        DataRow params = DataRowImpl.create().setObject(WmsMtrlChangeByLpnService.CHANGE_MTRL_BE_TABLE, table("M1", "M2", "M3"))
                .setString("mtrl_code", "M3").setInt("group_no", 1);

        service.getShowInfo(params);

        // After getShowInfo, the table stored in params must have M3 as its first row.
        assertEquals("M3", params.getObject(WmsMtrlChangeByLpnService.CHANGE_MTRL_BE_TABLE, DataTable.class).get(0).getString("mtrl_code"));
    }
}
