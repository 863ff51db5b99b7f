/*
 * Deletes files in the process working directory whose whole name has a UUID-like shape. Only the
 * top level is scanned, and each failed delete is logged at debug level without stopping the loop.
 */
package com.elreno.base.util;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 删除当前工作目录下UUID格式的文件
 *
 */
public class DeleteHsfUUIDFileUtils {
    
    private DeleteHsfUUIDFileUtils() {
        throw new UnsupportedOperationException("DeleteHsfUUIDFileUtils不支持实例化");
    }
    private static final Logger LOGGER = LoggerFactory.getLogger(DeleteHsfUUIDFileUtils.class);
    
    public static void deleteHsfUUIDFile(){
        String dir = System.getProperty("user.dir").replace("\\", "/");
        File file = new File(dir);
        File[] tempList = file.listFiles();
        if(tempList !=null){
            for (File f : tempList) {
                String fileName = f.getName();
                // matches() must cover the whole name: 8 word characters, then three groups of a
                // dash and 4, then a dash and 12. A name such as
                // 1a2b3c4d-0000-1111-2222-333344445555 qualifies, and any extension stops a match.
                if(fileName.matches("(\\w{8}(-\\w{4}){3}-\\w{12}?)")){
                    boolean delFlag = f.delete();
                    if(!delFlag) {
                        LOGGER.debug("删除文件失败");
                    }
                }
            }
        }
    }
}
