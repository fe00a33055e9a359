/*
 * Round-trip test for ZkuMtCommonReqApiDto. The DTO is serialized with Jackson and read back as a
 * tree, so the assertions check the wire field names rather than Java getters.
 */
package com.renvevex.ims.bs.wcs.smarttower.zku.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

/**
 * 智能料塔请求：签名为 MD5(接口密钥 + 设备编号 + 随机串) 的大写十六进制，按料塔接口的字段名输出。
 */
class ZkuMtCommonReqApiDtoTest {

    @Test
    void signsWithKeyDeviceAndRandom() throws Exception {
        DataRow params = DataRowImpl.create();
        params.setString("swh_dev_code", "MT01");
        params.setString("swhapi_key", "KEY9");
        params.setString("swh_queue_inc", "15");
        params.setString("swh_devlayer_no", "2");
        params.setString("swh_loc_no", "7");
        JsonNode json = new ObjectMapper().readTree(new ObjectMapper().writeValueAsString(new ZkuMtCommonReqApiDto(params, "1", "0")));

        // The random string is read from the output because it changes on every run; only its
        // length of 30 is fixed.
        String makeRand = json.get("MakeRand").asText();
        assertEquals(30, makeRand.length());
        StringBuilder hex = new StringBuilder();
        // Each digest byte is formatted as two uppercase hex digits, which gives a 32-character
        // string to compare with Sign.
        for (byte b : MessageDigest.getInstance("MD5").digest(("KEY9" + "MT01" + makeRand).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        assertEquals(hex.toString(), json.get("Sign").asText());
        assertEquals("MT01", json.get("ID").asText());
        // ServerNo comes from swh_queue_inc and PositionNo from swh_loc_no. swh_devlayer_no is set
        // but not asserted.
        assertEquals("15", json.get("ServerNo").asText());
        assertEquals("7", json.get("PositionNo").asText());
        assertFalse(json.has("Materiel"));
    }
}
