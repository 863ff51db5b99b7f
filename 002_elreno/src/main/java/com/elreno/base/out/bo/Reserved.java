/*
 * Serializable header entry holding one string value; unknown JSON properties are skipped when it
 * is read.
 */
package com.elreno.base.out.bo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * uniBss报文头的保留字段
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Reserved implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Prints only the value.
        return "Reserved [value=" + value + "]";
    }
}
