/*
 * Holds one ObjectMapper shared through a static field; changing its configuration affects every
 * user.
 */
package com.elreno.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 
 * @Title: 共享的ObjectMapper实例
 * @Description:
 */
public class JacksonHelper {

	public static final ObjectMapper mapper = new ObjectMapper();

}
