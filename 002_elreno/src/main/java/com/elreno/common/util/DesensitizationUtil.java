/*
 * Masks names and addresses for display by keeping a few leading or trailing characters and
 * replacing the rest with asterisks. A null input throws a NullPointerException on the length
 * call.
 */
package com.elreno.common.util;

/**
 * 用于用户名称，地址的脱敏
 */
public class DesensitizationUtil {

    private DesensitizationUtil() {
        throw new UnsupportedOperationException("工具类不能实例化");
    }


    /**
     * 地址脱敏：长度不超过6时只保留首位，否则遮盖后6位
     *
     * @param str 目标脱敏参数
     * @return 脱敏后的字符串
     */

    public static String desensitization(String str) {
        int length = str.length();

        StringBuilder stringBuilder = new StringBuilder();
        // Strings of length 0 or 1 become a single "*".
        if (length > 1) {
          // For lengths 2 to 6, one star is added per character after the first, so "abcd" becomes
          // "a***".
          if(length <= 6){
               str = str.substring(0,1);
               while (length>1){
                    stringBuilder.append("*");
                    length--;
               }
               str +=stringBuilder;
          }else {
              // For longer strings, the first length minus 6 characters are kept, so "abcdefgh"
              // becomes "ab******".
              length =length - 6;
              str = str.substring(0, length);
              str += "******";
          }
        } else {
            str = "*";
        }
        return str;
    }

    /**
     * 只保留前3后3：用户名（法人姓名，归属地人姓名）；长度不超过6时同地址脱敏，只保留首位
     *
     * @param str 目标脱敏参数
     * @return 脱敏后的字符串
     */

    public static String desensitization2(String str) {

        int length = str.length();
        if(length <= 6){
            return desensitization(str);
        }
        // Every input longer than 6 gives a 10-character result, so "abcdefgh" becomes
        // "abc****fgh".
        String start = str.substring(0, 3);
        String end = str.substring(length - 3, length);
        StringBuilder stringBuffer = new StringBuilder();
        stringBuffer.append(start).append("****").append(end);
        return stringBuffer.toString();
    }

}
