/*
 * Checks string masking and SKU number round trips by example.
 */
package com.elreno.common.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MaskAndSkuTest {

    @Test
    void desensitizationMasksByLength() {
        assertEquals("*", DesensitizationUtil.desensitization("a"));
        assertEquals("北****", DesensitizationUtil.desensitization("北京市朝阳"));
        // By length: 1 gives one star, 5 keeps 1 character and masks 4, 10 keeps 4 and masks 6.
        assertEquals("北京市朝******", DesensitizationUtil.desensitization("北京市朝阳区建国路1"));
        // a short name is masked, not shown whole
        assertEquals("张*", DesensitizationUtil.desensitization2("张三"));
        assertEquals("张**", DesensitizationUtil.desensitization2("张三丰"));
        assertEquals("abc****hij", DesensitizationUtil.desensitization2("abcdefghij"));
    }

    @Test
    void skuRoundTrip() {
        // generateSku gives the id times 1,000,000 plus 4, and resolveSku returns nine digits with
        // leading zeros restored.
        assertEquals(Long.valueOf(123456789000004L), SkuUtil.generateSku("123456789"));
        assertEquals("123456789", SkuUtil.resolveSku(SkuUtil.generateSku("123456789")));
        assertEquals("000000123", SkuUtil.resolveSku(SkuUtil.generateSku("123")));
        // leading zeros of the catalog id are lost in the number
        assertEquals("001234567", SkuUtil.resolveSku(SkuUtil.generateSku("001234567")));
    }
}
