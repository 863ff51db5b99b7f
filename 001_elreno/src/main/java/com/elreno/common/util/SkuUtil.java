/*
 * Encodes a numeric catalog ID string into a Long SKU and decodes it back: generateSku right-pads
 * the ID with zeros to 13 digits and appends a two-digit count of those zeros. resolveSku reads
 * that count from the end, strips the padding, and left-pads the result to nine digits.
 */
package com.elreno.common.util;

public class SkuUtil {
	/**
	 * 根据品录ID生成服务商SKU
	 * 
	 * @param catalogId
	 */
	public static Long generateSku(String catalogId) {
		StringBuffer inquirySkuIdSb = new StringBuffer(20);
		inquirySkuIdSb.append(catalogId);
		String supplyZero = "";
		// For "12345" this adds eight zeros, so the 15-digit SKU becomes 123450000000008.
		for (int i = 0; i < 13 - catalogId.length(); i++) {
			supplyZero = supplyZero + 0;
		}
		// 组合其后的2位数标识来自品录的第几位
		int zeroNum = 13 - catalogId.length();
		String zeroStr = "";
		if (zeroNum < 10) {
			zeroStr = "0" + String.valueOf(zeroNum);
		} else {
			zeroStr = String.valueOf(zeroNum);
		}
		inquirySkuIdSb.append(supplyZero).append(zeroStr);

		return Long.valueOf(inquirySkuIdSb.toString());
	}

	/**
	 * 解析服务商SKU到品录ID
	 * 
	 * @param skuId
	 */
	public static String resolveSku(Long skuId) {
		String inquirySkuIdStr = String.valueOf(skuId);
		StringBuffer inquirySkuIdSb = new StringBuffer(20);
		// Leading zeros in the ID are lost in the Long: "000123" encodes to 123000000007 (12
		// digits), which takes the else branch and decodes to "000000123".
		if (inquirySkuIdStr.length() == 15) {
			// 截取后两位，得到零的数量
			Integer zeroNum = Integer.parseInt(inquirySkuIdStr.substring(13, 15));
			// 品录ID的值
			String catalogIdStr = inquirySkuIdStr.substring(0, inquirySkuIdStr.length() - zeroNum - 2);
			// Restores leading zeros only up to nine digits in total.
			if (catalogIdStr.length() < 9) {
				for (int i = 0; i < 9 - catalogIdStr.length(); i++) {
					inquirySkuIdSb.append("0");
				}
			}
			inquirySkuIdSb.append(catalogIdStr);
		} else {
			// 截取后两位，得到零的数量
			Integer zeroNum = Integer.parseInt(inquirySkuIdStr.substring(inquirySkuIdStr.length() - 2));
			// 品录ID的值
			String catalogIdStr = inquirySkuIdStr.substring(0, inquirySkuIdStr.length() - zeroNum - 2);
			if (catalogIdStr.length() < 9) {
				for (int i = 0; i < 9 - catalogIdStr.length(); i++) {
					inquirySkuIdSb.append("0");
				}
			}
			inquirySkuIdSb.append(catalogIdStr);
		}

		return inquirySkuIdSb.toString();
	}

}
