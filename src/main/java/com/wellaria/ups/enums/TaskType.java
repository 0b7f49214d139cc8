/*
 * Lists three task types, each with a short key, a display name and an integer code held as a
 * BigDecimal. getEnumsMap returns a new code-to-name map built from them.
 */
package com.wellaria.ups.enums;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 *	任务类型枚举
 */
public enum TaskType {
	DCCX("DCCX","电查查询",1001),
	KHCX("KHCX","机主查询",1003),
	JDCX("JDCX","寄递查询",4001);
	
	private String ename;
    private String name;
    private BigDecimal code;
	private TaskType(String ename, String name, int code) {
		this.ename = ename;
		this.name = name;
		// new BigDecimal(int) gives scale 0, so 1001 matches only a scale-0 key under
		// BigDecimal.equals, not 1001.00.
		this.code = new BigDecimal(code);
	}
	public String getName() {
		return name;
	}
	/**
	 * Setters change the shared constant for every caller.
	 */
	public void setName(String name) {
		this.name = name;
	}
	public BigDecimal getCode() {
		return code;
	}
	public void setCode(BigDecimal code) {
		this.code = code;
	}
	public String getEname() {
		return ename;
	}
	public void setEname(String ename) {
		this.ename = ename;
	}
	
	public static Map<BigDecimal, String> getEnumsMap() {
		Map<BigDecimal, String> map = new HashMap<BigDecimal, String>();

		for (TaskType taskType : values()) {
			map.put(taskType.code, taskType.name);
		}
		return map;
	}
	
	
}
