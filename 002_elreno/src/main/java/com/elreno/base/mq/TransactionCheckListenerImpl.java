/*
 * Answers the broker's transaction checks from the send status that MqTransactionProducer caches
 * under the message id. A cached success commits and a cached failure rolls back, and both delete
 * the status and the C_ marker; any other value rolls back. With no status, the first check plants
 * a C_ marker that lives 7200 seconds and reports unknown. Later checks keep reporting unknown
 * while the marker is readable.
 */
package com.elreno.base.mq;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionChecker;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;
import com.elreno.common.cache.service.CacheService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 事务消息回查：根据缓存中以messageId为key保存的发送状态返回事务状态
 * </p>
 */
public class TransactionCheckListenerImpl implements LocalTransactionChecker {
	private static final Logger log = LoggerFactory.getLogger(TransactionCheckListenerImpl.class);
	/**
	 * Read once at class load, so a later change of log level does not affect these debug
	 * messages.
	 */
	private static final boolean IS_DEBUG_ENABLE = log.isDebugEnabled();
	
	private CacheService cacheService; 
	
    @Override
    public TransactionStatus check(final Message msg) {
    	String msgId = msg.getMsgID();
    	String key = msg.getKey();
    	String topic = msg.getTopic();
    	String tag = msg.getTag();
    	// Stays null, so the debug lines always log a null body.
    	Object body = null;//消息内容暂不读取
		Integer status = (Integer)cacheService.get(msgId);
		if(null != status){//本地事务操作完成，根据状态返回相应内容
			if(MqConstants.PRODUCT_SEND_STATUS_SUCCESS.equals(status)){//成功
				if(IS_DEBUG_ENABLE){
					log.debug("check msgId={}, topic={} ,tag={} ,key={}消息发送成功! body={}", 
							new Object[]{msgId, topic, tag, key, body});
				}
				// A failed delete is only logged and does not change the returned status.
				try {
					cacheService.delete(msgId);
					cacheService.delete("C_"+msgId);
				} catch (Exception e) {
					log.error("删除redis中key{" + msgId + "} 和 key {C_" + msgId + "}时异常", e);
				}
				return TransactionStatus.CommitTransaction;
			}else if(MqConstants.PRODUCT_SEND_STATUS_FAILURE.equals(status)){//失败
				if(IS_DEBUG_ENABLE){
					log.debug("check  msgId={} topic={} tag={} key={}消息发送失败！ body={}",new Object[]{msgId, topic,tag,key, body});
				}
				try {
					cacheService.delete(msgId);
					cacheService.delete("C_"+msgId);
				} catch (Exception e) {
					log.error("删除redis中key{" + msgId + "} 和 key {C_" + msgId + "}时异常", e);
				}
				return TransactionStatus.RollbackTransaction;
			}else{
				log.warn("未知的半事务消息状态{}msg{}", status, msg);
				return TransactionStatus.RollbackTransaction;
			}
		}else{//缓存中获取不到：第一次check 或者 key已过期
			Integer cstatus = (Integer)cacheService.get("C_"+msgId);
			if(cstatus != null){
				Long dateTime = cacheService.getExpireTimeByKey("C_"+msgId);
				// A remaining lifetime of -1 or -2 on the marker is treated as timed out: the
				// status key is removed and the message is rolled back.
				if(dateTime!= null &&(dateTime==-1 || dateTime==-2)){
					cacheService.delete(msgId);
					if(IS_DEBUG_ENABLE){
						log.debug("check msgId={} topic={} tag={}  key={}----时间过长，删除消息!", new Object[]{msgId, topic, tag, key});
					}
					return TransactionStatus.RollbackTransaction;
				}
				if(IS_DEBUG_ENABLE){
					log.debug("check msgId={} topic={} tag={}  key={}状态未知!", new Object[]{msgId, topic, tag, key});
				}
				return TransactionStatus.Unknow;
			}
			if(IS_DEBUG_ENABLE){
				log.debug("check msgId={} topic={} tag={}  key={}第一次check不到，添加一条消息", new Object[]{msgId, topic, tag, key});
			}
			// 设置标记 进行第一次反查
			cacheService.put("C_"+msgId, MqConstants.PRODUCT_SEND_STATUS_TIMETOOLONG, 2 * 60 * 60);
			return TransactionStatus.Unknow;
		}
    }

	public void setCacheService(CacheService cacheService) {
		this.cacheService = cacheService;
	}
    
}
