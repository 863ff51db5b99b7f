/*
 * Converts staff ids between the province-code-prefixed form and the short form.
 */
package com.elreno.base.util;

import org.apache.commons.lang3.StringUtils;

/**
 * 处理工号工具类
 */
public class StaffUtils {

    public static final String CONNECTION_SYMBO = "_";

    private StaffUtils(){
        throw new IllegalAccessError("工具类不能实例化");
    }

    /**
     * 生成 省份编码_短工号 格式的工号
     * @param provinceCode 归属省公司
     * @param staffId 短工号
     * @return oldStaffId
     */
    public static String getOldStaffId(String provinceCode,String staffId){
        // "11" and "1234" give "11_1234"; a blank part yields null.
        if(StringUtils.isBlank(provinceCode)||StringUtils.isBlank(staffId))
            return null;
        return provinceCode+CONNECTION_SYMBO+staffId;
    }

    /**
     * 处理短工号，返回短工号
     * @param staffId 两位省份编码_短工号
     * @return 短工号，格式不符时原样返回
     */
    public static String splitStaffId(String staffId){
        if(StringUtils.isBlank(staffId))
            return null;

        // "11_1234" gives "1234"; "110_1234" and "11_12_34" fail the check and are returned
        // unchanged.
        String[] strs=staffId.split(CONNECTION_SYMBO);
        if(strs.length==2&&strs[0].length()==2){
            return strs[1];
        }else{
            return staffId;
        }
    }
}
