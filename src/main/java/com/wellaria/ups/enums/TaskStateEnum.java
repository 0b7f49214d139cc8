/*
 * Lists eleven task states, each with a display name and a numeric code. getEnumsMap turns them
 * into a code-to-name lookup.
 */
package com.wellaria.ups.enums;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public enum TaskStateEnum {
	NOTVERIFY("未审核","0"),//未审核;
	EXECUTEFINISH("执行完成","1"),//执行完成;
	EXECUTEING("执行中","2"),//执行中;
	CANQUERY("可查询","3"),//可查询;
	VERIFYING("审核中","4"),//审核中;
	COMPLETEPART("部分完成","5"),//部分完成;
	FAILPART("部分失败","6"),//部分失败;
	FAILALL("执行失败","7"),//执行失败;
	STOP("已终止","8"),//已终止;
	WAITRESPONSE("等待响应","9"),//等待响应
	REFUSE("协查拒绝","10"),//拒绝协查
	;

	private String name;
	private BigDecimal code;
	private TaskStateEnum(String name,String code){
		this.name = name;
		// The code is parsed once into a BigDecimal with scale 0, for example "10" becomes 10. Map
		// lookups use BigDecimal.equals, so a key of 10.0 would not find REFUSE.
		this.code  = new BigDecimal(code);
	}
	public String getName() {
		return name;
	}
	/**
	 * Setters mutate the shared constant, which changes what every later getEnumsMap call returns.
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
	public static Map<BigDecimal,String> getEnumsMap(){

		Map<BigDecimal,String> map = new HashMap<BigDecimal,String>();

		for(TaskStateEnum taskState:values()){
			map.put(taskState.code,taskState.name);
		}
		return map;
	}
}
