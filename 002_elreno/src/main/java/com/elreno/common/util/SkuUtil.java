/*
 * Converts a catalogId to a numeric SKU and back. The catalogId is padded with zeros to 13
 * characters, and two digits recording the padding count are appended. Decoding strips that
 * padding and left-pads the result to 9 digits.
 */
package com.elreno.common.util;

/**
 * @Description：电子超市SKU准备工具
 */
public class SkuUtil {

    private SkuUtil() {
        throw new UnsupportedOperationException("不支持实例化");
    }

    /**
     * 由catalogId生成SKU：补零至13位，末尾两位记录补零个数
     * @param catalogId 商品ID
     * @return SKU
     */
    public static Long generateSku(String catalogId){
        StringBuilder inquirySkuIdSb = new StringBuilder(20);
        inquirySkuIdSb.append(catalogId);
        String supplyZero = "";
        // For "12345", the 8 zeros and the suffix "08" give the SKU 123450000000008.
        for(int i = 0;i< 13 - catalogId.length();i++){
            supplyZero += 0;
        }
        int zeroNum = 13 - catalogId.length();
        String zeroStr = "";
        // A catalogId longer than 13 characters makes zeroNum negative, producing text such as
        // "0-1" that Long.valueOf rejects with a NumberFormatException. Non-digit ids fail there
        // too.
        if(zeroNum < 10){
            zeroStr = "0" + zeroNum;
        }else{
            zeroStr = String.valueOf(zeroNum);
        }
        inquirySkuIdSb.append(supplyZero).append(zeroStr);
        // Leading zeros are lost in the Long, so "000123" becomes 123000000007.
        return Long.valueOf(inquirySkuIdSb.toString());
    }

    /**
     * 由SKU解析出catalogId，不足9位时左补零
     * @param skuId SKU
     * @return catalogId
     */
    public static String resolveSku(Long skuId){
        String inquirySkuIdStr = String.valueOf(skuId);
        StringBuilder inquirySkuIdSb = new StringBuilder(20);
        // Both branches read the last two digits as the padding count and drop that many zeros
        // plus the two count digits. For 123450000000008, 8 is read and "12345" is kept.
        if((inquirySkuIdStr.length()) == 15){
            Integer zeroNum = Integer.parseInt(inquirySkuIdStr.substring(13,15));
            String catalogIdStr = inquirySkuIdStr.substring(0,inquirySkuIdStr.length()-zeroNum-2);
            // Ids shorter than 9 digits come back zero-padded. "12345" returns "000012345", and
            // 123000000007 returns "000000123".
            if(catalogIdStr.length() <9){
                for(int i = 0;i<(9-catalogIdStr.length());i++){
                    inquirySkuIdSb.append("0");
                }
            }
            inquirySkuIdSb.append(catalogIdStr);
        }else{
            Integer zeroNum = Integer.parseInt(inquirySkuIdStr.substring(inquirySkuIdStr.length()-2));
            String catalogIdStr = inquirySkuIdStr.substring(0,inquirySkuIdStr.length()-zeroNum-2);
            if(catalogIdStr.length() <9){
                for(int i = 0;i<(9-catalogIdStr.length());i++){
                    inquirySkuIdSb.append("0");
                }
            }
            inquirySkuIdSb.append(catalogIdStr);
        }
        return inquirySkuIdSb.toString();
    }

}
