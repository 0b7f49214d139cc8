/*
 * Provides Oracle-backed data access over TASKES, DOCUMENT, ERRORTASKES, IMEILOST, QUERYLOG and
 * several name-lookup tables, and every public method fetches the shared JdbcTemplate bean from
 * UtilBean on each call. Each of the three map-based insert methods first validates the map's keys
 * as column names through checkColumns. It then draws an ID from a sequence and builds the column
 * list and placeholders in one pass so names and values stay aligned. Finally it returns the
 * caller's map with the new ID added. Update methods validate column names the same way and append
 * the request ID as the last bind value. The name lookups and getMsgByRequestID catch query
 * failures and return an empty, blank or null result.
 */
package com.wellaria.ups.dao.impl;

import com.wellaria.spyware.framework.util.UtilBean;
import com.wellaria.ups.dao.IKXRequestInfoDao;
import com.wellaria.ups.enums.TaskStateEnum;
import com.wellaria.uqs.protol.util.DBUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.jdbc.core.JdbcTemplate;

public class KXRequestInfoDaoImpl implements IKXRequestInfoDao {

    private final Logger logger = Logger.getLogger(getClass());


    @Override
    public Object saveDocumentInfo(HashMap<String, Object> params) {

        List<Object> objs = new ArrayList<Object>();
        JdbcTemplate jdbcTemplate = (JdbcTemplate) UtilBean.getBean("jdbcTemplate");
        // Map keys become column names spliced straight into the SQL, so each must exist in
        // DOCUMENT; an unknown key throws before the sequence value is drawn.
        checkColumns(jdbcTemplate, "DOCUMENT", params.keySet());
        // The cast assumes the driver maps the NUMBER from NEXTVAL to BigDecimal; this value fills
        // the CID column.
        BigDecimal cid = (BigDecimal) jdbcTemplate.queryForObject("SELECT DOCUMENT_SEQ.nextval AS CID FROM DUAL", Object.class);
        StringBuffer str = new StringBuffer();
        str.append("insert into DOCUMENT(CID ");
        StringBuffer str2 = new StringBuffer();
        str2.append(") values(? ");
        // One loop appends a column name, a placeholder and a value together, so all three follow
        // the map's iteration order and stay matched. For a map iterating A=1 then B=2 this builds
        // insert into DOCUMENT(CID ,A,B) values(? ,?,?).
        Iterator ite = params.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry entry = (Map.Entry) ite.next();
            str.append(",").append(entry.getKey());
            str2.append(",?");
            objs.add(entry.getValue());
        }
        str.append(str2).append(")");
        // CID is the first column, so its value goes to index 0 ahead of the map values, giving
        // [cid, 1, 2] for the example above.
        objs.add(0, cid);
        jdbcTemplate.update(str.toString(), objs.toArray());

        // The caller's own map is updated with the generated CID and returned, which is how the
        // caller reads the new key.
        params.put("CID", cid);
        return params;
    }

    @Override
    public Object saveTaskesInfo(HashMap<String, Object> params) {

        List<Object> objs = new ArrayList<Object>();
        JdbcTemplate jdbcTemplate = (JdbcTemplate) UtilBean.getBean("jdbcTemplate");
        checkColumns(jdbcTemplate, "TASKES", params.keySet());
        BigDecimal taskid = (BigDecimal) jdbcTemplate.queryForObject("SELECT TASKES_SEQ.nextval AS TASK_ID FROM DUAL", Object.class);
        StringBuffer str = new StringBuffer();
        // TASK_ID and TASK_STATE lead every insert, and TASK_STATE is always set to the EXECUTEING
        // code whatever the map holds.
        str.append("insert into TASKES(TASK_ID,TASK_STATE");
        StringBuffer str2 = new StringBuffer();
        str2.append(") values(?,? ");
        Iterator ite = params.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry entry = (Map.Entry) ite.next();
            str.append(",").append(entry.getKey());
            str2.append(",?");
            objs.add(entry.getValue());
        }
        str.append(str2).append(")");
        // Inserting at index 0 twice in this order leaves [taskid, state, map values...], matching
        // TASK_ID,TASK_STATE; swapping the two lines would bind the state into TASK_ID.
        objs.add(0, TaskStateEnum.EXECUTEING.getCode());
        objs.add(0, taskid);
        jdbcTemplate.update(str.toString(), objs.toArray());

        // Adds the generated TASK_ID to the caller's map.
        params.put("TASK_ID", taskid);
        return params;
    }

    @Override
    public Object saveErrorInfo(HashMap<String, Object> params) {

        List<Object> objs = new ArrayList<Object>();
        JdbcTemplate jdbcTemplate = (JdbcTemplate) UtilBean.getBean("jdbcTemplate");
        checkColumns(jdbcTemplate, "ERRORTASKES", params.keySet());
        BigDecimal id = (BigDecimal) jdbcTemplate.queryForObject("SELECT ERRORTASKES_SEQ.nextval AS ID FROM DUAL", Object.class);
        StringBuffer str = new StringBuffer();
        str.append("insert into ERRORTASKES(ID ");
        StringBuffer str2 = new StringBuffer();
        str2.append(") values(? ");
        Iterator ite = params.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry entry = (Map.Entry) ite.next();
            str.append(",").append(entry.getKey());
            str2.append(",?");
            // Every value is bound as its toString, and null becomes an empty string, so
            // ERRORTASKES only ever receives strings from the map.
            objs.add((entry.getValue() == null ? "" : entry.getValue().toString()));
        }
        str.append(str2).append(")");
        // The sequence ID goes first to match the leading ID column.
        objs.add(0, id);
        jdbcTemplate.update(str.toString(), objs.toArray());

        params.put("ID", id);
        return params;
    }

    @Override
    public void updateTaskByRequestID(String requestId, String[] columns, List<Object> params) {

        JdbcTemplate jdbcTemplate = (JdbcTemplate) UtilBean.getBean("jdbcTemplate");
        StringBuffer sql = new StringBuffer();
        // Column names are validated before being concatenated into SET; params must hold one
        // value per column, in the same order.
        checkColumns(jdbcTemplate, "TASKES", Arrays.asList(columns));
        sql.append("UPDATE TASKES SET ");
        // For columns {STATE, MSG} this builds UPDATE TASKES SET STATE=?,MSG=? WHERE REQUEST_ID=?,
        // with no comma after the last column.
        for (int i = 0; i < columns.length; i++) {
            sql.append(columns[i] + "=?");
            if (i != (columns.length - 1)) {
                sql.append(",");
            }
        }
        sql.append(" WHERE REQUEST_ID=?");
        // The request ID is appended to the caller's own list so it binds to the final WHERE
        // placeholder; that list grows by one on each call.
        params.add(requestId);
        jdbcTemplate.update(sql.toString(), params.toArray());
    }

    @Override
    public Object getCountByRequestID(String requestId) {

        JdbcTemplate jdbcTemplate = (JdbcTemplate) UtilBean.getBean("jdbcTemplate");
        // count(*) comes back as an Oracle NUMBER, hence the BigDecimal cast; an unknown ID gives
        // zero.
        BigDecimal count = (BigDecimal) jdbcTemplate.queryForObject("SELECT count(*) AS NUM FROM TASKES WHERE REQUEST_ID=?", new Object[]{requestId}, Object.class);
        return count;
    }

    @Override
    public Map<String, Object> getMsgByRequestID(String requestId) {
        JdbcTemplate jdbcTemplate = (JdbcTemplate) UtilBean.getBean("jdbcTemplate");
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            // queryForMap expects exactly one row. No row raises EmptyResultDataAccessException,
            // which is caught so the caller gets an empty map. More than one row raises a
            // different exception that is not caught.
            map = jdbcTemplate.queryForMap("SELECT * FROM TASKES WHERE REQUEST_ID=?", new Object[]{requestId});
        } catch (EmptyResultDataAccessException e) {
            logger.error(e.getMessage());
        }
        return map;
    }

    /**
     * Looks up CITY_NAME for a CITY_ZIP code. It returns an empty string when no row matches, the
     * name is null or the query fails, and any exception is only logged.
     */
    public String queryCityNameByCode(String areaCode) {
        JdbcTemplate jdbcTemplate = (JdbcTemplate) UtilBean.getBean("jdbcTemplate");
        String cityName = "";
        Map<String, Object> returnMap = new HashMap<String, Object>();
        try {
            returnMap = jdbcTemplate.queryForMap("SELECT CITY_NAME FROM CITY WHERE CITY_ZIP=?", new Object[]{areaCode});
            // The query selects one column, so the first entry's value is the city name.
            Iterator iterator = returnMap.entrySet().iterator();
            if (iterator.hasNext()) {
                Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iterator.next();
                cityName = entry.getValue().toString();

            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        return cityName;
    }

    @Override
    public int saveQueryLog(HashMap<String, Object> params) {
        JdbcTemplate jdbcTemplate = (JdbcTemplate) UtilBean.getBean("jdbcTemplate");
        // Delegates to DBUtil with QUERYLOG as table, ID as key column and querylog_seq as
        // sequence, and returns its int result.
        return DBUtil.insert(jdbcTemplate, "QUERYLOG", "ID", "querylog_seq", params);
    }

    @Override
    public int updateQueryLog(Map<String, Object> updateParams, Map<String, Object> conditionParams) {
        JdbcTemplate jdbcTemplate = (JdbcTemplate) UtilBean.getBean("jdbcTemplate");
        // Passes the new values and the row conditions for QUERYLOG to DBUtil and returns its int
        // result.
        return DBUtil.update(jdbcTemplate, "QUERYLOG", updateParams, conditionParams);
    }

    @Override
    public void regularlyDeleteData(String sql, Date date) {
        JdbcTemplate jdbcTemplate = (JdbcTemplate) UtilBean.getBean("jdbcTemplate");
        // The caller supplies the whole statement; it must contain exactly one placeholder, which
        // receives date.
        jdbcTemplate.update(sql, new Object[]{date});
    }

    @Override
    public String getMsgByDeptId(String deptId) {
        JdbcTemplate jdbcTemplate = (JdbcTemplate) UtilBean.getBean("jdbcTemplate");
        String deptName = null;
        Map<String, Object> returnMap = new HashMap<String, Object>();
        try {
            // Only dictionary rows of type JZ are matched. No row makes queryForMap throw, which
            // is caught below and leaves deptName null.
            returnMap = jdbcTemplate.queryForMap("Select NAME FROM dictionarys where code=? and TYPE='JZ'", new Object[]{deptId});
            if (returnMap == null) {
                return null;
            } else {
                Iterator iterator = returnMap.entrySet().iterator();
                if (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iterator.next();
                    // A null NAME makes toString throw; the catch logs it and null is returned.
                    deptName = entry.getValue().toString();

                }

                return deptName;
            }


        } catch (Exception e) {
            logger.error(e.getMessage());
        }

        return deptName;
    }

    /**
     * 查询是否存在指定的请求ID
     *
     * @param requestId 请求ID
     * @return 查询结果数量
     */
    public Object getIMEICountByRequestID(String requestId){

        JdbcTemplate jdbcTemplate = (JdbcTemplate) UtilBean.getBean("jdbcTemplate");
        // Same count as getCountByRequestID, but against IMEILOST.
        BigDecimal count = (BigDecimal) jdbcTemplate.queryForObject("SELECT count(*) AS NUM FROM IMEILOST WHERE REQUEST_ID=?", new Object[]{requestId}, Object.class);
        return count;
    }

    /**
     * 更新单个指定任务表字段
     *
     * @param requestId 请求ID
     * @param columns   更新表所包含字段
     * @param params    更新值
     */
    public void updateIMEIByRequestID(String requestId, String[] columns,
                                      List<Object> params) {
        JdbcTemplate jdbcTemplate = (JdbcTemplate) UtilBean.getBean("jdbcTemplate");
        StringBuffer sql = new StringBuffer();
        checkColumns(jdbcTemplate, "IMEILOST", Arrays.asList(columns));
        sql.append("UPDATE IMEILOST SET ");
        for (int i = 0; i < columns.length; i++) {
            sql.append(columns[i] + "=?");
            if (i != (columns.length - 1)) {
                sql.append(",");
            }
        }
        sql.append(" WHERE REQUEST_ID=?");
        // Same as updateTaskByRequestID but on IMEILOST. The caller's list also gets the request
        // ID appended here.
        params.add(requestId);
        jdbcTemplate.update(sql.toString(), params.toArray());
    }

    /**
     * @param operatorId
     * @return 通过operatorId查询人员姓名
     */
    public String getMsgByOperatorId(String operatorId){
        JdbcTemplate jdbcTemplate = (JdbcTemplate) UtilBean.getBean("jdbcTemplate");
        String operatorManName = null;
        Map<String, Object> returnMap = new HashMap<String, Object>();
        try {
            // Looks up NAME in manex by id; a missing row or a null name ends in the catch with a
            // null result.
            returnMap = jdbcTemplate.queryForMap("Select NAME FROM manex where id =?", new Object[]{operatorId});
            if (returnMap == null) {
                return null;
            }else{
                Iterator iterator = returnMap.entrySet().iterator();
                if (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iterator.next();
                    operatorManName = entry.getValue().toString();

                }

                return operatorManName;
            }
        }catch(Exception e){
            logger.error(e.getMessage());
        }
        return operatorManName;
    }

    /**
     * Guards every statement that splices in map keys or column arrays. It reads the table's
     * column names from Oracle's user_tab_columns for the current schema and rejects any name not
     * listed there.
     */
    private void checkColumns(JdbcTemplate jdbcTemplate, String tableName, Collection<?> columns) {
        List<String> existing = jdbcTemplate.queryForList(
                "SELECT column_name FROM user_tab_columns WHERE table_name = ?", String.class,
                String.valueOf(tableName).trim().toUpperCase(Locale.ROOT));
        // An empty column list means no such table is visible in this schema, so the call fails
        // before any SQL is built.
        if (existing.isEmpty()) {
            throw new InvalidDataAccessApiUsageException("Unknown table: " + tableName);
        }
        for (Object column : columns) {
            // Column names get the same trim and upper-casing, so request_id matches REQUEST_ID. A
            // null or unlisted name throws InvalidDataAccessApiUsageException at the first bad
            // entry.
            if (column == null || !existing.contains(column.toString().trim().toUpperCase(Locale.ROOT))) {
                throw new InvalidDataAccessApiUsageException("Unknown column " + column + " in table " + tableName);
            }
        }
    }
}
