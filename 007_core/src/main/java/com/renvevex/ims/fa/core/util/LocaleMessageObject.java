/*
 * Keeps the message texts of one locale in a thread-safe map from message key to text. add stores
 * or replaces a text, and get returns it or null when the key is absent.
 */
package com.renvevex.ims.fa.core.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*****************************************************
 * 本地消息对象。
*****************************************************/
public class LocaleMessageObject {

    /**
     * ConcurrentHashMap allows concurrent reads and adds, but it rejects null keys and values, so
     * add or get with null throws NullPointerException.
     */
    private final Map<String, String> messageMaps = new ConcurrentHashMap<>();

    public LocaleMessageObject() {
        super();
    }

    /**
     * 返回消息码对应的消息文本。
     * @param msgKey 消息码
     * @return 消息文本
     */
    public String get(final String msgKey) {
        return messageMaps.get(msgKey);
    }

    /**
     * 增加消息码及其对应的消息文本。
     * @param msgKey 消息码
     * @param msgValue 消息文本
     */
    public void add(final String msgKey, final String msgValue) {
        messageMaps.put(msgKey, msgValue);
    }
}
