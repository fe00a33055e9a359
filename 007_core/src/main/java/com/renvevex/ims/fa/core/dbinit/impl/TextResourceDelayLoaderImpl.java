/*
 * Loads a classpath text resource through the thread context class loader on demand. getData reads
 * the whole resource into memory and decodes it with the configured charset, while available only
 * checks that the resource can be opened. Failures are logged with the file name and turned into
 * an empty string or false instead of being thrown.
 */
package com.renvevex.ims.fa.core.dbinit.impl;

import com.renvevex.ims.fa.core.dbinit.util.DelayLoader;
import com.renvevex.ims.fa.core.util.ValueWrapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文本文件延迟加载器
 */
public class TextResourceDelayLoaderImpl implements DelayLoader {
    private final Logger logger=LoggerFactory.getLogger(BinaryResourceDelayLoaderImpl.class);
    
    /**
     * UTF-8 unless the two-argument constructor supplies another charset.
     */
    private Charset charset=StandardCharsets.UTF_8;
    private String fileName="";
    
    public TextResourceDelayLoaderImpl(String fileName,Charset charset) {
        this.charset=charset;
        this.fileName=fileName;
    }
    
    /**
     * Assigns the field to itself, so the charset remains UTF-8.
     */
    public TextResourceDelayLoaderImpl(String fileName) {
        this.charset=charset;
        this.fileName=fileName;
    }
    
    @Override
    public Object getData() {
        String text="";
        // A missing resource gives a null stream, so read throws NullPointerException, which is
        // logged below, and the method returns "".
        try(InputStream inputStream=Thread.currentThread().getContextClassLoader().getResourceAsStream(this.fileName)){
            byte[] buffer=new byte[16*1024];
            
            try(ByteArrayOutputStream outputStream=new ByteArrayOutputStream()){
                int readCount=0;
                // Reads in 16 KB chunks until read returns -1 at end of stream.
                while((readCount=inputStream.read(buffer))>=0) {
                    outputStream.write(buffer, 0, readCount);
                }
                
                // Decoding happens only after all bytes are collected, so multi-byte characters
                // split across chunk borders decode correctly.
                text=new String(outputStream.toByteArray(),this.charset);
            }
            
        } catch (Exception ex) {
            this.logger.error(ex.getMessage() + " : " + this.fileName,ex);
        }
        
        return text;
    }

    @Override
    public boolean available() {
        ValueWrapper<Boolean> result=new ValueWrapper<>(false);
        
        try(InputStream inputStream=Thread.currentThread().getContextClassLoader().getResourceAsStream(this.fileName)){
            // try-with-resources skips close for a null stream, so a missing resource simply
            // yields false.
            result.set(inputStream!=null);
        }
        catch (Exception ex) {
            this.logger.error(ex.getMessage() + " : " + this.fileName,ex);
        }
        
        return result.get();
    }
}
