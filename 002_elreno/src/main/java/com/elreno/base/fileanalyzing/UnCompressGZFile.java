/*
 * Static helpers for GZIP files. unCompressGZFile inflates a .gz file beside itself under its name
 * without the last extension. compressFile writes a .gz copy under a name whose first character is
 * swapped for a prefix, and reNameFile renames a file the same way without compressing it. All
 * three report failure by returning null instead of throwing.
 */
package com.elreno.base.fileanalyzing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *    <b>功能描述：</b>
 *    压缩GZIP文件辅助类
 * </p>
 */
public class UnCompressGZFile {
    /**
     * Buffer size in bytes for the read and write loops of both stream methods.
     */
    public static final int BYTE_LENGTH = 1024;
    
    /** 设置日志输出类 */
    private static Logger log = LoggerFactory.getLogger(UnCompressGZFile.class);
    
    public static String getFileName(String fileName) {
        String fname = "";
        // A dot at position 0 or as the last character counts as no extension, and the result is
        // then empty: "x.txt.gz" gives "x.txt", while ".gz" and "x." give "".
        int i = fileName.lastIndexOf('.');
            if (i > 0 &&  i < fileName.length() - 1) {
            fname = fileName.substring(0, i);
        }
            return fname;
    }
    
    public static String getExtension(String fileName) {
        String ext = "";
        // Uses the same dot rules as getFileName: "x.txt.gz" gives "gz", and names without a
        // usable dot give "".
        int i = fileName.lastIndexOf('.');

        if (i > 0 &&  i < fileName.length() - 1) {
            ext = fileName.substring(i+1);
        }
        return ext;
    }
    
    /**
     * 方法名：unCompressGZFile
     * 功能描述：解压GZIP文件
     * 参数定义：inFile 为GZIP文件名
     * 返回值：解压后的文件全名（去掉最后一个后缀），可以凭此返回值作进一步的操作；解压失败时为null
     */
    public static String unCompressGZFile(String inFile){
      String outFileName=null;
      try(GZIPInputStream in = new GZIPInputStream(new FileInputStream(inFile))) {
          
          
          // For "/tmp/a.txt.gz" the output is "/tmp/a.txt"; a name with no usable dot yields "",
          // opening the output stream then fails, and the method returns null.
          outFileName=getFileName(inFile);

          try(FileOutputStream fo = new FileOutputStream(outFileName)){
              int len = 0;
              byte[] buf = new byte[BYTE_LENGTH];
              // GZIPInputStream.read hands back decompressed bytes, so the output keeps growing
              // until the gzip stream reports its end.
              while ((len = in.read(buf)) > 0) {
                  fo.write(buf, 0, len);
              }
              if(log.isDebugEnabled()) {
                  log.debug("下载到本地路径：{}", outFileName);
              }
              fo.flush();
          }
      }catch (FileNotFoundException e) {
          log.error("解压GZ文件异常，GZIPInputStream-FileNotFoundException", e);
          outFileName = null;
      }catch (IOException e) {
          log.error("解压GZ文件异常，GZIPInputStream-IOException", e);
          outFileName = null;
      }
      return outFileName;
    }

    /*
     * 功能描述：将文件名首字符替换为前缀后，压缩为GZIP文件；压缩失败时返回null
     */
    public static String compressFile(String inFileName, String prefix) {
        //通过inFileName截取得到输出文件的路径：
        File file = new File(inFileName);
        // The first character of the file name is replaced by prefix within the same directory:
        // "/data/Aabc.txt" with prefix "B" gives "/data/Babc.txt", and the output file is
        // "/data/Babc.txt.gz".
        String inFilePath = file.getPath().substring(0, file.getPath().lastIndexOf(file.getName())) + prefix +file.getName().substring(1);
        String outFileName = inFilePath + ".gz";
        try(FileInputStream in = new FileInputStream(new File(inFileName))) {
            // 创建对象
            try(GZIPOutputStream out =new GZIPOutputStream(new FileOutputStream(outFileName))) {
                int len = 0;
                //创建一个数组进行循环的读
                byte [] buf = new byte[BYTE_LENGTH];
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                if(log.isDebugEnabled()) {
                    log.debug("Completing the GZIP file...{}",outFileName);
                }
                // After this flush, closing the GZIPOutputStream finishes the stream and writes
                // the gzip trailer.
                out.flush();
            }
        } catch (FileNotFoundException e) {
            log.error("Could not find the inFile not found error.."+inFileName, e);
            outFileName = null;
        } catch (IOException e) {
            log.error("Could not find the outFile IO error.."+outFileName, e);
            outFileName = null;
        }
        return outFileName;
    }
    
    /*
     * 功能描述：将文件名首字符替换为前缀后重命名文件，
     *         目标文件已存在时先删除；重命名失败时返回null
     */
    public static String reNameFile(String inFileName, String prefix) {
        //通过inFileName截取得到输出文件的路径：
        File file = new File(inFileName);
        String inFilePath = file.getPath().substring(0, file.getPath().lastIndexOf(file.getName())) + prefix + file.getName().substring(1);
        // When the new name equals the old one, the file is left untouched and its path is still
        // returned.
        if (!inFileName.equals(inFilePath)) {
            File compressFile = new File(inFilePath);
            if (compressFile.exists()) {
                // A failed delete is only logged at debug level; the rename below then decides the
                // outcome, and a false from renameTo makes the method return null.
                boolean delFlag = compressFile.delete();
                if (!delFlag) {
                    log.debug("文件删除失败");
                }
            }
            boolean renameFlag = file.renameTo(compressFile);
            if (!renameFlag) {
                log.error("文件重命名失败：" + inFileName);
                return null;
            }
        }
        return inFilePath;
    }
}
