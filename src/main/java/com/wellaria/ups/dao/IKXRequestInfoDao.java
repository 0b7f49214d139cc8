package com.wellaria.ups.dao;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The save methods return the map they were given, with the new generated ID added.
 */
public interface IKXRequestInfoDao {

    /**
     * 插入DOCUMENT表
     *
     * @param params 要插入的实体
     * @return 返回插入后实体类，携带ID信息
     */
    Object saveDocumentInfo(HashMap<String, Object> params);

    /**
     * 插入TASKES表
     *
     * @param params 要插入的实体
     * @return 返回插入后实体类，携带ID信息
     */
    Object saveTaskesInfo(HashMap<String, Object> params);

    /**
     * 插入错误任务表
     *
     * @param params 要插入的实体
     * @return 返回插入后实体类，携带ID信息
     */
    Object saveErrorInfo(HashMap<String, Object> params);

    /**
     * 更新单个指定任务表字段
     *
     * @param requestID 请求ID
     * @param columns   更新表所包含字段
     * @param params    更新值
     */
    void updateTaskByRequestID(String requestID, String[] columns, List<Object> params);

    /**
     * 查询是否存在指定的请求ID
     *
     * @param requestId 请求ID
     * @return 查询结果数量
     */
    Object getCountByRequestID(String requestId);

    /**
     * @param requestId
     * @return 通过requestId获得查出来的数据的列名和其值
     */
    Map<String, Object> getMsgByRequestID(String requestId);


    /**
     * @param queryLogParams
     * @return 保存查询参数信息
     */
    int saveQueryLog(HashMap<String, Object> queryLogParams);

    /**
     * @param queryLogParams
     * @param updateCndMap
     * @return 更新查询参数信息
     */
    int updateQueryLog(Map<String, Object> queryLogParams, Map<String, Object> updateCndMap);

    /**
     * 定时删除数据
     */
    void regularlyDeleteData(String sql, Date date);

    /**
     * @param deptId
     * @return 通过deptId获得查出来的数据的单位名称
     */
    String getMsgByDeptId(String deptId);

}
