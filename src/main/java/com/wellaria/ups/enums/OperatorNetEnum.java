/*
 * Defines three constants, each pairing a short lowercase key with a display name and a numeric
 * string code. getEnumsMap turns them into a key-to-code lookup.
 */
package com.wellaria.ups.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 运营商的枚举
 *
 */
public enum OperatorNetEnum {
	YD("yd","移动","3"),LT("lt","联通","2"),DX("dx","电信","1");
	
	private String ename;
	private String name;
	private String code;
	
	private OperatorNetEnum(String ename,String name,String code){
		this.ename = ename;
		this.name = name;
		this.code = code;
	}
	public String getName() {
		return name;
	}
	/**
	 * Setters change the shared constant itself, so every later caller and later map sees the new
	 * value.
	 */
	public void setName(String name) {
		this.name = name;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getEname() {
		return ename;
	}
	public void setEname(String ename) {
		this.ename = ename;
	}
	
	/**
	 * Builds a new map on each call, so callers may alter it freely. The keys yd, lt and dx
	 * differ, so no entry overwrites another.
	 */
	public static Map<String,String> getEnumsMap(){
		
		Map<String,String> map = new HashMap<String,String>();
		
		for(OperatorNetEnum operatorNet:values()){
			map.put(operatorNet.ename,operatorNet.code);
		}
		return map;
		
	}
    

}
