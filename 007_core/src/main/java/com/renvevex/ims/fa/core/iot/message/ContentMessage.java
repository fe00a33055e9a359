package com.renvevex.ims.fa.core.iot.message;

/**
 *
 * IoT 上报消息报文数据体.
 *
 * @param <T> 数据内容实现的类型
 */
public class ContentMessage<T extends ContentBody> extends BaseMessage<T> {

    /**
     * 构造一个空的 IoT 上报消息报文
     */
    @SuppressWarnings("unchecked")
    public ContentMessage() {
        super(MessageType.CONTENT);
        // The body is always a plain ContentBody whatever T is; set a T instance before relying on
        // subclass members.
        T body = (T) new ContentBody();
        setBody(body);
    }
}
