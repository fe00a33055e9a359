/*
 * Holds one pending device command: its id, a single-use latch that postDeviceCommand awaits, and
 * the reply text. The latch starts at 1, so one countDown releases the waiter, and the volatile
 * text lets the waiting thread see a value set by another thread.
 */
package com.renvevex.ims.fa.web.util;

import java.util.concurrent.CountDownLatch;

/**
设备命令等待描述
 */
public class CommandWaitDesc {
    private final String commandId;

    private final CountDownLatch countDownLatch=new CountDownLatch(1);

    private volatile String resultText="{}";

    public CommandWaitDesc(final String commandId) {
        this.commandId = commandId;
    }

    public String getCommandId() {
        return commandId;
    }

    public CountDownLatch getCountDownLatch() {
        return countDownLatch;
    }

    public String getResultText() {
        return resultText;
    }

    public void setResultText(final String resultText) {
        this.resultText = resultText;
    }
}
