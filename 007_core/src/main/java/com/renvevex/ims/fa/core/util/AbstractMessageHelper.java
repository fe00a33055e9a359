/*
 * Stores messages per locale code in a concurrent map of LocaleMessageObject and formats them with
 * String.format. Subclasses fill it through add and read it through getLocaleMaps; reset drops one
 * locale or all of them.
 */
package com.renvevex.ims.fa.core.util;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MessageHelper抽象类，用于管理应用程序使用的Locale的消息Key和Value。
 *
 */
public abstract class AbstractMessageHelper implements MessageHelper {

    private final Map<String, LocaleMessageObject> localeMaps = new ConcurrentHashMap<>(16);

    /**
     * A lookup result equal to the key means no message was found, so the key is returned as is
     * and args are ignored; otherwise "Total %d" with 5 gives "Total 5".
     */
    @Override
    public String getAsFormat(String msgKey, Object... args) {
        String msgValue = get(msgKey);
        return !Objects.equals(msgValue, msgKey) ? String.format(msgValue, args) : msgKey;
    }

    @Override
    public String getAsFormatSpec(String msgKey, String localeCode, Object... args) {
        String msgValue = getSpec(msgKey, localeCode);
        return !Objects.equals(msgValue, msgKey) ? String.format(msgValue, args) : msgKey;
    }

    @Override
    public void reset(String localeCode) {
        localeMaps.remove(localeCode);
    }

    @Override
    public void reset() {
        localeMaps.clear();
    }

    protected Map<String, LocaleMessageObject> getLocaleMaps() {
        return this.localeMaps;
    }

    /**
     * Creates the locale's holder on first use, then adds the key to it.
     */
    protected void add(String localeCode, String msgKey, String msgValue) {
        LocaleMessageObject localeMessageObject = localeMaps.get(localeCode);
        if (localeMessageObject == null) {
            localeMessageObject = new LocaleMessageObject();
            localeMaps.put(localeCode, localeMessageObject);
        }
        localeMessageObject.add(msgKey, msgValue);
    }

}
