/*
 * Builds parameterised insert and update statements from maps and runs them through a
 * JdbcTemplate. Every map value is bound as a ? argument.
 */
package com.wellaria.uqs.protol.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Inserts and updates built from maps: the keys name the columns, the values are bound.
 */
public class DBUtil {

    /**
     * One row, idColumn from sequence.nextval; returns the row count.
     */
    public static int insert(JdbcTemplate jdbcTemplate, String table, String idColumn, String sequence,
                             Map<String, Object> params) {
        StringBuilder columns = new StringBuilder(idColumn);
        StringBuilder values = new StringBuilder(sequence).append(".nextval");
        List<Object> args = new ArrayList<Object>();
        // Columns, placeholders and args are filled in the same entrySet pass, so each value stays
        // bound to its column. For example, {A=1,B=2} into table T with id ID and sequence S gives
        // "insert into T(ID,A,B) values(S.nextval,?,?)" with [1,2].
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            columns.append(",").append(entry.getKey());
            values.append(",?");
            args.add(entry.getValue());
        }
        return jdbcTemplate.update("insert into " + table + "(" + columns + ") values(" + values + ")", args.toArray());
    }

    /**
     * Sets setParams on the rows matching every pair of whereParams; returns the row count.
     */
    public static int update(JdbcTemplate jdbcTemplate, String table, Map<String, Object> setParams,
                             Map<String, Object> whereParams) {
        StringBuilder sql = new StringBuilder("update ").append(table).append(" set ");
        List<Object> args = new ArrayList<Object>();
        String separator = "";
        for (Map.Entry<String, Object> entry : setParams.entrySet()) {
            sql.append(separator).append(entry.getKey()).append("=?");
            args.add(entry.getValue());
            separator = ",";
        }
        // Set {S=1} and where {A=2,B=3} give "update T set S=? where A=? and B=?" with [1,2,3]. An
        // empty whereParams adds no where clause, so every row of the table is updated.
        separator = " where ";
        for (Map.Entry<String, Object> entry : whereParams.entrySet()) {
            sql.append(separator).append(entry.getKey()).append("=?");
            args.add(entry.getValue());
            separator = " and ";
        }
        return jdbcTemplate.update(sql.toString(), args.toArray());
    }
}
