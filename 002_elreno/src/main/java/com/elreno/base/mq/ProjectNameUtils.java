/*
 * Bean holding one flag, false by default, that marks whether configured MQ consumers are to be
 * excluded.
 */
package com.elreno.base.mq;

/**
 * 项目标识（bean isIntfaceProject）：是否排除配置的MQ消费者
 */
public class ProjectNameUtils {

	private boolean needExcludeMqConsumer = false;

	public boolean isNeedExcludeMqConsumer() {
		return needExcludeMqConsumer;
	}

	public void setNeedExcludeMqConsumer(boolean needExcludeMqConsumer) {
		this.needExcludeMqConsumer = needExcludeMqConsumer;
	}
}
