/*
 * Verifies the callback URL check in BsWecomModel.list: a valid msg_signature yields the decrypted
 * echostr in the response body, and a wrong one yields an empty body. setUp stores one valid
 * config row holding the token, AES key and corp id below. It then injects the test database's
 * masterDaoHelper by reflection. The tests build the echostr with encrypt and its signature with
 * sign, mirroring what the model has to undo.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsWecomTable;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 企业微信回调地址校验：签名正确时返回解密出的 echostr，签名不对时什么也不返回。
 */
class BsWecomModelTest {

    private static final String TOKEN = "tokenA1";

    /**
     * These 43 Base64 characters decode to 32 bytes once one = is appended, which makes an AES-256
     * key.
     */
    private static final String AES_KEY = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG";

    private static final String CORP_ID = "wxcorp001";

    private BsWecomModel model;

    @BeforeEach
    void setUp() {
        TestDb db = new TestDb("t002_bs_wecom");
        db.create(new BsWecomTable());
        db.exec("insert into bs_wecom (global_id, app_key, wecom_name, app_secret, agent_id, app_token, aes_key, is_valid) "
                + "values ('g1', '" + CORP_ID + "', 'w', 's', '1', '" + TOKEN + "', '" + AES_KEY + "', 'y')");
        model = new BsWecomModel();
        ReflectionTestUtils.setField(model, "masterDaoHelper", db.masterDaoHelper());
    }

    private String verify(final String signature, final String echostr) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter("msg_signature", signature);
        // timestamp and nonce must match the values that sign hashes.
        request.setParameter("timestamp", "1700000000");
        request.setParameter("nonce", "n1");
        request.setParameter("echostr", echostr);
        MockHttpServletResponse response = new MockHttpServletResponse();
        model.list(request, response);
        return response.getContentAsString();
    }

    @Test
    void returnsDecryptedEchoForValidSignature() throws Exception {
        String echostr = encrypt("hello-wecom-8832");
        assertEquals("hello-wecom-8832", verify(sign(echostr), echostr));
    }

    @Test
    void returnsNothingForWrongSignature() throws Exception {
        String echostr = encrypt("hello-wecom-8832");
        // Swapping a for b and then appending 0 makes the signature differ even when the hex
        // contains no a.
        assertEquals("", verify(sign(echostr).replace('a', 'b') + "0", echostr));
    }

    private static String sign(final String echostr) throws Exception {
        String[] parts = {TOKEN, "1700000000", "n1", echostr};
        // The four values are sorted as strings and joined with no separator before hashing, so
        // the order in which they are passed does not matter.
        Arrays.sort(parts);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(StandardCharsets.UTF_8))) {
            // Each digest byte becomes two lowercase hex digits, 40 in all.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** 按回调协议加密：16 字节随机串 + 4 字节长度 + 明文 + corpId，PKCS#7 补位到 32 的倍数，AES-256-CBC。 */
    private static String encrypt(final String text) throws Exception {
        byte[] key = Base64.getDecoder().decode(AES_KEY + "=");
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        byte[] msg = text.getBytes(StandardCharsets.UTF_8);
        // The 16-byte prefix is fixed, so the ciphertext is the same on every run.
        plain.write("0123456789abcdef".getBytes(StandardCharsets.UTF_8));
        // ByteBuffer writes the length big-endian; here it is 16 for the test text.
        plain.write(ByteBuffer.allocate(4).putInt(msg.length).array());
        plain.write(msg);
        plain.write(CORP_ID.getBytes(StandardCharsets.UTF_8));
        // Here 16 + 4 + 16 + 9 = 45 bytes gives pad 32 − 13 = 19 and a 64-byte total; a size that
        // is already a multiple of 32 gets a full 32-byte block.
        int pad = 32 - plain.size() % 32;
        for (int i = 0; i < pad; i++) {
            plain.write(pad);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // NoPadding is used because the padding was added above; the IV is the first 16 bytes of
        // the key.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOfRange(key, 0, 16)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.toByteArray()));
    }
}
