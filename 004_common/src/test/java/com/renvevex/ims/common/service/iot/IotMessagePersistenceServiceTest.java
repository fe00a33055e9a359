/*
 * Checks that persistenceSmtData completes without throwing for a message whose payload map
 * carries only trackId and no feeder or nozzle lists. The mocked parameter helper answers n for
 * save_smt_board and y for save_smt_muinfo and save_smt_nozzle.
 */
package com.renvevex.ims.common.service.iot;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.iot.message.BaseMessage;
import com.renvevex.ims.fa.core.iot.util.IotParamHelper;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * SMT 消息持久化: 消息中没有料架或吸嘴列表时不中断保存
 */
class IotMessagePersistenceServiceTest {

    @Test
    void smtMessageWithoutFeedersOrNozzlesIsSaved() {
        TestDb db = new TestDb("zt_b1_iot_persist");
        IotParamHelper iotParamHelper = mock(IotParamHelper.class);
        when(iotParamHelper.getString("save_smt_board")).thenReturn("n");
        when(iotParamHelper.getString("save_smt_muinfo")).thenReturn("y");
        when(iotParamHelper.getString("save_smt_nozzle")).thenReturn("y");
        IotMessagePersistenceService service = db.wire(new IotMessagePersistenceService(), iotParamHelper);

        DataRow params = DataRowImpl.create();
        // The message is built for device DEV1 with a payload holding only trackId 1.
        params.setObject("message_object", new BaseMessage<>("DEV1", Map.of("trackId", 1), null));

        assertDoesNotThrow(() -> service.persistenceSmtData(params));
    }
}
