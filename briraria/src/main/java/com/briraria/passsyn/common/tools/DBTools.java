/*
 * Wraps a Commons DbUtils QueryRunner built from an injected DataSource and offers update, batch
 * and select shortcuts on top of it. Each public method goes through getRunner, which creates the
 * runner lazily on first use, so setDataSource must be called before any query. Selects either
 * return raw rows as Object[] through the two shared handlers, or map rows to beans of a given
 * class through DbUtils bean processing.
 */
package com.briraria.passsyn.common.tools;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.ResultSetIterator;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 一些数据库操作的JDBC工具类，基于 org.apache.commons.dbutils.QueryRunner
 */
public class DBTools {
    
    private static final Log log = LogFactory.getLog(DBTools.class);
    
    /**
     * Created once by getRunner and then reused; replacing the data source afterwards does not
     * rebuild it.
     */
    private QueryRunner runner;
    private DataSource dataSource;
    
    /** 适用于：将结果集直接转化成object[]对象的处理 */
    private static ResultSetHandler objectHandler = new ResultSetHandler(){
        // Reads only the first row: with no rows it returns null, otherwise an array holding every
        // column of that row in column order, e.g. a row ("a", 25) gives ["a", 25].
        public Object handle(ResultSet rs) throws SQLException {
            if (!rs.next()) {
                return null;
            }
            ResultSetMetaData meta = rs.getMetaData();
            int cols = meta.getColumnCount();
            Object[] result = new Object[cols];
            for (int i = 0; i < cols; i++) {
                // JDBC columns are 1-based while the array is 0-based, hence i + 1.
                result[i] = rs.getObject(i + 1);
            }
            return result;
        }
    };
    /** 适用于：将结果集直接转化成List对象的处理，每行为一个object[] */
    private static ResultSetHandler listHandler = new ResultSetHandler() {
        @SuppressWarnings("unchecked")
        public Object handle(ResultSet rs) throws SQLException {
            List list = new ArrayList();
            // Each step yields the current row as an Object[]; an empty result set gives an empty
            // list, not null.
            for (ResultSetIterator rsi = new ResultSetIterator(rs); rsi.hasNext();) {
                list.add(rsi.next());
            }
            return list;
        }
    };
    
    //-----------------get/set-----------------
    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public QueryRunner getRunner(){
        // The runner is bound to the dataSource value seen on the first call.
        if (runner == null){
            runner = new QueryRunner(dataSource);
        }
        return runner;
    }
    //-----------------get/set-----------------
    
    //-----------------update操作-----------------
    /** update/delete/drop/create的操作处理 */
    public int update(String sql) throws SQLException {
        return getRunner().update(sql);
    }

    /** update/delete/drop/create的操作处理 */
    public int update(String sql, Object[] params) throws SQLException {
        System.out.println("DBUtils.update,sql="+sql);
        System.out.println("params:");
        if(params != null && params.length>0){
            // The Date conversion writes back into the caller's params array, so the caller sees
            // Timestamps afterwards; only exact java.util.Date instances are converted, not
            // subclasses.
            for (int i = 0; i < params.length; i++) {
                // HSQLDB 不认 java.util.Date，换成 java.sql.Timestamp
                if (params[i] != null && params[i].getClass() == java.util.Date.class) params[i] = new java.sql.Timestamp(((java.util.Date) params[i]).getTime());
                System.out.println("\tparam["+i+"]="+params[i]);
            }
        }
        return getRunner().update(sql, params);
    }
    //-----------------update操作-----------------

    //-----------------update操作，批量-----------------
    /** 批量更新 */
    public int[] updateBatch(String sql, Object[][] params) throws SQLException {
        // Runs sql once per inner array of params and returns one update count per inner array, in
        // the same order.
        return getRunner().batch(sql, params);
    }
    //-----------------update操作，批量-----------------
    
    //-----------------select操作-----------------
    /** 返回单独的一个数组queryForObject(" SELECT app_name,count(*) num FROM cube_user GROUP BY app_name "); =>["app_name_1",25] */
    public Object queryForObject(String sql) throws SQLException {
        // Returns null when the query yields no rows, because objectHandler does.
        return (Object[]) getRunner().query(sql, objectHandler);
    }

    /** 返回单独的对象queryForObject(" SELECT app_name FROM cube_user GROUP BY app_name ", CubeUser.class) */
    @SuppressWarnings("unchecked")
    public Object queryForObject(String sql, Class type) throws SQLException {
        // BeanHandler maps only the first row to a new instance of type by matching column names
        // to properties; no rows gives null.
        ResultSetHandler rsh = new BeanHandler(type);
        return getRunner().query(sql, rsh);
    }
    /** 返回单独的一个数组queryForObject(" SELECT app_name,count(*) num FROM cube_user WHERE cube_no=? GROUP BY app_name ",new Object[]{"abc"}) */
    public Object queryForObject(String sql, Object[] params) throws SQLException {
        return (Object[]) getRunner().query(sql, params, objectHandler);
    }
    
    /** 返回单独的对象queryForObject(" SELECT app_name FROM cube_user WHERE cube_no=?", "abc", CubeUser.class) */
    @SuppressWarnings("unchecked")
    public Object queryForObject(String sql, Object params, Class type) throws SQLException {
        ResultSetHandler rsh = new BeanHandler(type);
        // params is bound as the single value for the statement's placeholder.
        return getRunner().query(sql, params, rsh);
    }
    //---
    /** 多行数组的查询queryForList(" SELECT app_name,count(*) num FROM cube_user GROUP BY app_name "); */
    @SuppressWarnings("unchecked")
    public List queryForList(String sql) throws SQLException {
        return (List) getRunner().query(sql, listHandler);
    }
    
    /** 多行数组的查询queryForList(" SELECT app_name,count(*) num FROM cube_user WHERE cube_no=? GROUP BY app_name ",new Object[]{"abc"}); */
    @SuppressWarnings("unchecked")
    public List queryForList(String sql, Object[] params) throws SQLException {
        return (List) getRunner().query(sql, params, listHandler);
    }

    /** 多个对象的查询queryForList(" SELECT app_name FROM cube_user WHERE cube_no=? GROUP BY app_name ",new Object[]{"abc"}, CubeUser.class); */
    @SuppressWarnings("unchecked")
    public List queryForList(String sql, Object[] params, Class type) throws SQLException {
        // This local handler shadows the static listHandler and captures type, so a new one is
        // built per call; toBeanList maps every row to a new instance of type.
        ResultSetHandler listHandler = new ResultSetHandler() {
            public Object handle(ResultSet rs) throws SQLException {
                BasicRowProcessor brp = new BasicRowProcessor();
                return brp.toBeanList(rs, type);
            }
        };
        return (List) getRunner().query(sql, params, listHandler);
    }
    //-----------------select操作-----------------
}
