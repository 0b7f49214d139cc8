package com.wellaria.ups.dao;

import java.util.List;

/**
 * Table and column names are put into SQL text directly, not bound as parameters.
 */
public interface IResponseInfoDao {

    /**
     * 判断表是否存在
     *
     * @param tableName
     * @return true/false
     */
    boolean tableExists(String tableName);

    /**
     * 动态创建表
     *
     * @param createTableSQL
     */
    void dynamicCreateTable(String createTableSQL);

    /**
     * @param columns
     * @param params
     * @param tableName
     * @return
     */
    Object saveInfo(List<String> columns, List<Object[]> params, String tableName);

    /**
     * @param tableName
     * @return void
     */
    void dropTable(String tableName);

    /**
     * @param tableName 表名
     * @param columns   字段名称列表
     * @param results   数据集合
     * @return void
     */
    void batchInsert(String tableName, List<String> columns, List<Object[]> results);
}
