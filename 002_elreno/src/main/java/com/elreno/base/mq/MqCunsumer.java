package com.elreno.base.mq;

import com.elreno.common.bo.MqSubScribeSingleBO;

/**
 * MQ消费者：由应用实现，声明订阅并处理消息
 */
public interface MqCunsumer {

	/** 订阅信息（consumerId、topic、tag为配置文件中的键） */
	MqSubScribeSingleBO subscribe();

	/** 处理消息 */
	void execute(String tag, Object body);
}
