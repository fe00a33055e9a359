/*
 * Reads a classpath resource, found through the current thread's context class loader, into a byte
 * array each time getData is called, and reports through available whether the resource can be
 * opened. Nothing is cached: both methods reopen the resource on every call.
 */
package com.renvevex.ims.fa.core.dbinit.impl;

import com.renvevex.ims.fa.core.dbinit.util.DelayLoader;
import com.renvevex.ims.fa.core.util.ValueWrapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 二进制资源延迟加载
 *
 */
public class BinaryResourceDelayLoaderImpl implements DelayLoader {

    private final Logger logger = LoggerFactory.getLogger(BinaryResourceDelayLoaderImpl.class);

    private final String fileName;

    /**
     * 构造方法
     * @param fileName 文件名
     */
    public BinaryResourceDelayLoaderImpl(final String fileName) {
        this.fileName = fileName;
    }

    @Override
    public Object getData() {
        // Any failure leaves this empty array as the result, after logging. That includes a
        // missing resource, whose null stream makes read throw.
        byte[] result = new byte[0];
        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName)) {
            byte[] buffer = new byte[512 * 1024];
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                int readCount = 0;
                // read returns -1 at end of stream, so copying 512 KB chunks until then gathers
                // the whole resource.
                while ((readCount = inputStream.read(buffer)) >= 0) {
                    outputStream.write(buffer, 0, readCount);
                }
                result = outputStream.toByteArray();
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage() + " : " + fileName, ex);
        }
        return result;
    }

    @Override
    public boolean available() {
        // Starts as false, so an exception while opening or closing the stream still yields false.
        ValueWrapper<Boolean> result = new ValueWrapper<>(Boolean.FALSE);
        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName)) {
            result.set(inputStream != null);
        } catch (Exception ex) {
            logger.error(ex.getMessage() + " : " + fileName, ex);
        }
        return result.get();
    }
}
