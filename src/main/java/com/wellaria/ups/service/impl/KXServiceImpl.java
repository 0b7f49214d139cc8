/*
 * Records request history and maintains history tables through Spring transactions and JDBC,
 * looking up beans by name through UtilBean. saveKHRequestInfo reads two XML column mappings from
 * the classpath. It copies the matching values from the caller's document and task maps, tags both
 * with the KX request source, and inserts them in one transaction. regularlyDeleteData removes
 * rows older than a configured number of seconds from a given table. regularPartition calls stored
 * procedure BB once for each PARTITION_CONFIG entry in a properties file.
 */
package com.wellaria.ups.service.impl;

import com.wellaria.spyware.framework.util.UtilBean;
import com.wellaria.spyware.framework.util.UtilIO;
import com.wellaria.ups.dao.IKXRequestInfoDao;
import com.wellaria.ups.dao.impl.KXRequestInfoDaoImpl;
import com.wellaria.ups.enums.ReqResource;
import com.wellaria.ups.service.IKXService;
import com.wellaria.uqs.protol.util.PropertiesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.CallableStatementCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 文件请求业务处理类
 */
@Service
public class KXServiceImpl implements IKXService {
	
	private final Logger logger = Logger.getLogger(getClass());

	private IKXRequestInfoDao documentOperatorDao=new KXRequestInfoDaoImpl();
	
	/**
	 * Parses a classpath XML resource into a list of row maps. It returns null when the resource
	 * is absent, and also when reading fails, because the IOException is only printed.
	 */
	private static ArrayList<HashMap<String, Object>> readConfig(String configName) {
		URL url = KXServiceImpl.class.getResource("/"+configName);
		if (url == null) {
			return null;
		}
		// Opened through the URL, so the resource may be a plain file or an entry inside a jar.
		InputStream in;
		 ArrayList<HashMap<String, Object>> config = null;
		try {
			in = url.openStream();
			config = com.wellaria.uqs.protol.util.Tools.readConfigXml(UtilIO.in2Str(in));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return config;

	}

	/**
	 * 保存协查历史记录
	 * 
	 * @param docParams
	 *            协查文档对象
	 * @param taskParams
	 *            协查任务对象
	 */
	public static void saveKHRequestInfo(HashMap<String, Object> docParams, HashMap<String, Object> taskParams) {

		/* 保存文档表信息 */
		final HashMap<String, Object> paramsDOC = new HashMap<String, Object>();
		// Each config row maps a column name to a key in docParams, and a missing key stores null
		// for that column. If the config file is absent, config is null and this loop throws
		// NullPointerException.
		ArrayList<HashMap<String, Object>> config = KXServiceImpl.readConfig("kx_document_config.xml");
		for (HashMap<String, Object> hashMap : config) {
			paramsDOC.put(hashMap.get("column").toString(), docParams.get(hashMap.get("target")));
		}
		// This is set after the mapping loop, so it overrides any REQ_SOURCE value the
		// configuration maps.
		paramsDOC.put("REQ_SOURCE", ReqResource.KX);

		/* 保存任务表信息 */
		final HashMap<String, Object> paramsTASK =  new HashMap<String, Object>();
		ArrayList<HashMap<String, Object>> configTASKES = KXServiceImpl.readConfig("kx_taskes_config.xml");
		for (HashMap<String, Object> hashMap : configTASKES) {
			paramsTASK.put(hashMap.get("column").toString(), taskParams.get(hashMap.get("target")));
		}
		paramsTASK.put("REQ_SOURCE", ReqResource.KX);
		TransactionTemplate tt = new TransactionTemplate(
				(PlatformTransactionManager) UtilBean.getBean("TransactionManager"));
		// Both inserts share one transaction, so if either DAO call throws a runtime exception,
		// the template rolls back and neither row is kept.
		tt.execute(new TransactionCallback() {
			public Object doInTransaction(TransactionStatus status) {
				new KXRequestInfoDaoImpl().saveDocumentInfo(paramsDOC);
				new KXRequestInfoDaoImpl().saveTaskesInfo(paramsTASK);
				return null;
			}
		});

	}
	
	/**
	 * 各历史表信息，超过一定期限后，定时删除
	 * @param tableName 表名
	 */
	public void regularlyDeleteData(String tableName){
		
		logger.info("执行删除"+tableName+"表的历史记录");
		
		//配置文件读取
		HashMap<String,String> cof = null;
		try {
			cof = PropertiesUtils.readProperties("commons.properties");
		} catch (IOException e1) {
			logger.error(e1.getMessage());
		}
		// If commons.properties cannot be read, cof stays null and this line throws
		// NullPointerException, so deletion stops by exception rather than by return.
		String timeStr = cof.get("historytime");
		logger.info("获取到的historytime参数值为："+timeStr);
		// A missing or blank historytime disables the cleanup entirely.
		if(timeStr==null||"".equals(timeStr.trim())){
			return;
		}
		Integer time = null;
		try{
			time = Integer.parseInt(timeStr);
		}catch(Exception e){
			logger.error(e.getMessage());
			logger.info("historytime参数转换成Integer类型出错，不执行定时删除任务");
			return;
		}
		
		
		if(time==null){
			return;	
		}
		// Any negative value falls back to 2,592,000 seconds, which is thirty days. Zero puts the
		// cutoff at the current moment, so every row updated before now is deleted.
		if(time < 0){//默认为一个月，即：24*60*60*30s
			time = 24*60*60*30;
		}
		logger.info("time:"+time);
		// For example, with time 86400 the cutoff is exactly one day before now.
		Calendar calendar = Calendar.getInstance();

		//减去时间
		calendar.add(Calendar.SECOND, -time);

		//获取上面减去time时间后的时间
		final Date date = calendar.getTime();
		logger.info("删除表"+tableName+"中UPDATE_DATE字段在此日期之前的所有数据:"+date);
		// Only the cutoff date is bound as a parameter. tableName goes into the statement text as
		// given, so a table named X yields "delete from X WHERE UPDATE_DATE < ?".
		final StringBuffer sql = new StringBuffer("delete from ");
		sql.append(tableName).append(" WHERE UPDATE_DATE < ? ");
		
		TransactionTemplate tt = new TransactionTemplate(
				(PlatformTransactionManager) UtilBean.getBean("TransactionManager"));
		// The delete commits when the callback returns normally and rolls back if it throws a
		// runtime exception.
		tt.execute(new TransactionCallback() {

			public Object doInTransaction(TransactionStatus status) {
				logger.info("执行的sql语句为："+sql);
				new KXRequestInfoDaoImpl().regularlyDeleteData(sql.toString(),date);
				
				return null;
			}
		});		
		
		
	}

    
    /**
	 * 定时分区
	 */
	public void regularPartition(){
		logger.info("执行分区开始");
		
		
		//配置文件读取
		HashMap<String,String> cof = null;
		try {
			// If this file cannot be read, cof stays null and the entrySet call below throws
			// NullPointerException.
			cof = PropertiesUtils.readProperties("FileServiceConstant.properties");
		} catch (IOException e1) {
			logger.error(e1.getMessage());
		}
		//获取所有PARTITION_CONFIG开头的参数
		String startWith = "PARTITION_CONFIG";
		HashMap<String,String> parConfigs = new HashMap<String, String>();
		Iterator<Map.Entry<String, String>> iterator =  cof.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<String, String> item = iterator.next();
			// Only keys beginning with PARTITION_CONFIG are kept. Because HashMap iteration has no
			// fixed order, the entries are processed in no set sequence.
			if(item.getKey().startsWith(startWith)){
				parConfigs.put(item.getKey(), item.getValue());
				logger.info("获取到的"+item.getKey()+"参数值为："+item.getValue());
			}else{
				continue;
			}
		}
		// parConfigs is never null here, so the empty check decides: with no matching keys, BB is
		// never called.
		if(parConfigs==null||parConfigs.size()==0){
			return;
		}
		
		
		//遍历所有的分区配置参数，按照每个参数，执行一次分区操作
		for(Map.Entry<String, String> item:parConfigs.entrySet()){
			
			try{

                // A value such as "T,7,30" yields table T, beforeDay 7 and afterDay 30. Fewer than
                // three parts or a non-numeric day throws, which the catch below handles.
                String[] pars = item.getValue().split(",");
                final String tableName = pars[0];
                final BigDecimal beforeDay = new BigDecimal(pars[1]);
                final BigDecimal afterDay = new BigDecimal(pars[2]);
            
			String sql = "{call BB(?,?,?)}";
            
            		JdbcTemplate jdbcTemplate = (JdbcTemplate) UtilBean.getBean("jdbcTemplate");
            		logger.info("开始执行sql："+sql);
            		logger.info("执行sql的参数有："+tableName+"  "+beforeDay+"    "+afterDay);
            		jdbcTemplate.execute(sql, new CallableStatementCallback() {
    					public Object doInCallableStatement(CallableStatement cs)
    							throws SQLException, DataAccessException {
    						// Parameter order must match BB: table name, then beforeDay, then
    						// afterDay.
    						cs.setString(1,tableName);
    			            cs.setBigDecimal(2,beforeDay);
    			            cs.setBigDecimal(3, afterDay);
    			            cs.execute();
    						return null;
    					}
    				});
			logger.info(item.getKey()+"执行结束");
			}catch(Exception e){
				// Failures are logged per entry and the loop continues, so one bad entry does not
				// prevent the remaining partitions.
				logger.info("根据配置参数："+item.getKey()+"="+item.getValue()+"开始分区失败,失败原因："+e.getMessage());
				e.printStackTrace();
			}
			
		}
		
		
	}

}
