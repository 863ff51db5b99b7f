package com.elreno.feature.orm.mybatis;

import org.apache.ibatis.session.RowBounds;

/**
 * 分页参数, 查询后带回总记录数
 */
public class Page<T> extends RowBounds {

	/**
	 * 总记录数
	 */
	private int totalCount;

	/**
	 * @param offset 从第offset条开始
	 * @param limit 每页条数
	 */
	public Page(int offset, int limit) {
		super(offset, limit);
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

}
