package com.renvevex.ims.fa.core.iot.message;

import com.renvevex.ims.fa.core.util.ResultDto;

/**
 *
 * IoT 执行结果消息报文数据体.
 *
 */
public class ResultMessage extends BaseMessage<ResultDto> {

    /**
     * 引用的消息 ID
     */
    private String refMsgId = "";

    /**
     * 构造带默认数据的 IoT 通用结果报文实例
     */
    public ResultMessage() {
        // Sets the type to "result" and creates a default body, so getBody() is never null.
        super(MessageType.RESULT);
        setBody(new ResultDto());
    }

    /**
     * 构造带有指定结果码的 IoT 通用结果报文实例
     *
     * @param resultCode 执行结果码
     */
    public ResultMessage(final int resultCode) {
        super(MessageType.RESULT);
        setBody(new ResultDto(resultCode));
    }

    /**
     * 构造一个执行结果类型的消息
     *
     * @param resultCode 执行结果
     * @param exception  异常信息
     */
    public ResultMessage(final int resultCode, final String exception) {
        super(MessageType.RESULT);
        setBody(new ResultDto(resultCode, exception));
    }

    /**
     * 构造一个执行结果类型的消息
     *
     * @param resultCode 执行结果
     * @param exception  异常信息
     * @param data       返回数据
     */
    public ResultMessage(final int resultCode, final String exception, final String data) {
        super(MessageType.RESULT);
        setBody(new ResultDto(resultCode, exception));
        // The data is set after construction because this ResultDto constructor takes only the
        // code and exception text.
        getBody().setData(data);
    }

    /**
     * 取得此结果消息报文所引用的消息 ID
     *
     * @return 消息 ID
     */
    public String getRefMsgId() {
        return refMsgId;
    }

    /**
     * 设置此通用结果报文所引用的消息 ID
     *
     * @param refMsgId 引用的消息 ID
     */
    public void setRefMsgId(final String refMsgId) {
        // Links this result to the id of the message it answers; it stays empty until set.
        this.refMsgId = refMsgId;
    }

}
