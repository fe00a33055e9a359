package com.renvevex.ims.bs.wcs.lightshelf.hofon;

/**
 * 好昂电子灯相关常量类
 *
 */
public class HofonApiConstants {
    
    /**
     * 返回结果
     *
     */
    public static final class RespResult {
        
        /** 失败 */
        public static final int FAILED = 0;
        
        /** 成功 */
        public static final int SUCCESS = 1;
        
    }
    
}
