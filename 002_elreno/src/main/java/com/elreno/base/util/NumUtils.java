/*
 * Derives a Long shard key from the first seven characters of a device number.
 */
package com.elreno.base.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumUtils {   
    
    private static final Logger LOG = LoggerFactory.getLogger(NumUtils.class);
    
    private NumUtils() {
        throw new UnsupportedOperationException("工具类不能实例化");
    }
    /**
     * 用前7位做号码分库规则
     * @param deviceNumber 手机号码
     * @return 号码前7位
     */
    public static Long getNumH3(String deviceNumber) {
        // "13812345678" gives 1381234; input shorter than seven characters or with non-digits in
        // those seven throws.
        Long numH3 = Long.valueOf(deviceNumber.substring(0, 7));
        if(LOG.isDebugEnabled()) {
            LOG.debug("获取号分段H3分库建结果，numH3 ={} ", numH3);
        }
        return numH3;
        
    }
}
