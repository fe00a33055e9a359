/*
 * Unit test that calls InductShelfCallbackService.inductShelfCallback with every collaborator
 * mocked and injected by field name. It makes the link save throw, then captures the queue updates
 * the service writes.
 */
package com.renvevex.ims.bs.wcs.inductshelf.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.util.BsLinkCommonInterface;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocSingleShelfReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocTakeOutReqApiDto;
import com.renvevex.ims.bs.wcs.util.WcsInductShelfLogService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 诺官感应货架出库回调: 保存失败时, 匹配到的队列行都回写为失败
 */
class InductShelfCallbackServiceTest {

    @Test
    void failedSaveOfAShelfTakeOutMarksEveryMatchedQueueRowFailed() {
        // Both server-date overloads are stubbed, so any timestamp the service reads is non-null.
        MasterDaoHelper dao = mock(MasterDaoHelper.class);
        when(dao.getServerDateTime()).thenReturn(new Date());
        when(dao.getServerDateTime(anyBoolean())).thenReturn(new Date());
        DataTable queue = new DataTable();
        // Builds two queue rows with ids 1 and 2 on the same shelf SH1. The ims_* fields start
        // empty or null, so these keys exist when the service reads them.
        for (long inc = 1; inc <= 2; inc++) {
            DataRow row = DataRowImpl.create().setLong("swh_queue_inc", inc).setString("swh_dev_code", "SH1").setInt("exec_status", 1);
            row.setInt("ims_status", 0).setString("ims_re_msg", "").setNull("ims_time").setInt("queue_status", 2);
            queue.add((DataRowImpl) row);
        }
        // Any select returns both rows, so both count as matches for the shelf in the request.
        when(dao.select(anyString(), any(DataRow.class))).thenReturn(queue);
        BsLinkCommonInterface link = mock(BsLinkCommonInterface.class);
        when(link.saveForInductShelfCallback(any(), any(), any())).thenThrow(new BusinessException("save failed"));
        InductShelfCallbackService service = new InductShelfCallbackService();
        // The names passed here must match the service's private field names. ReflectionTestUtils
        // fails at run time, not at compile time, if a field is renamed.
        ReflectionTestUtils.setField(service, "masterDaoHelper", dao);
        ReflectionTestUtils.setField(service, "checkHelper", mock(CheckHelper.class));
        ReflectionTestUtils.setField(service, "messageHelper", mock(MessageHelper.class));
        ReflectionTestUtils.setField(service, "bsLinkCommonInterface", link);
        ReflectionTestUtils.setField(service, "wcsInductShelfLogService", mock(WcsInductShelfLogService.class));

        NocSingleShelfReqApiDto shelf = new NocSingleShelfReqApiDto();
        shelf.setShelfNo("SH1");
        shelf.setLedAddress(Arrays.asList(1, 2));
        NocTakeOutReqApiDto request = new NocTakeOutReqApiDto();
        request.setTransId("T1");
        request.setShelfs(Collections.singletonList(shelf));
        // The request DTO goes under request_data, next to swh_dmd_brand and api_url.
        DataRow params = DataRowImpl.create().setInt("swh_dmd_brand", 4).setString("api_url", "/down/update");
        params.setObject("request_data", request);
        service.inductShelfCallback(params);

        ArgumentCaptor<DataRow> updated = ArgumentCaptor.forClass(DataRow.class);
        // Exactly two updates of wms_swh_queue are expected, one per queue row and in id order.
        // The second update carries queue_status 6.
        verify(dao, times(2)).updateTable(eq("wms_swh_queue"), updated.capture());
        List<DataRow> rows = updated.getAllValues();
        assertEquals(1L, rows.get(0).getLong("old_swh_queue_inc"));
        assertEquals(2L, rows.get(1).getLong("old_swh_queue_inc"));
        assertEquals(6, rows.get(1).getInt("queue_status"));
    }
}
