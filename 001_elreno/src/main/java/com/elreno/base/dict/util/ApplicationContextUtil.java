/*
 * Keeps the Spring ApplicationContext in a static field when Spring hands it over, so static
 * getBean can look beans up by name from outside the container.
 */
package com.elreno.base.dict.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@Lazy(value = false)
public class ApplicationContextUtil implements ApplicationContextAware
{
	private static ApplicationContext applicationContext = null;

	@Override
	public void setApplicationContext(ApplicationContext apc) throws BeansException
	{
		applicationContext = apc;
	}

	public static Object getBean(String name) throws BeansException
	{
		// Before Spring calls setApplicationContext the field is still null.
		return applicationContext.getBean(name);
	}
}
