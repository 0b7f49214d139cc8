/*
 * Processes result zip files for query tasks, either from a directory scan or from a single
 * manually supplied zip. The scan lists the response directory over FTP or on the local disk. It
 * takes a requestID from each file name and counts the matching task rows. Each zip is then moved
 * into a dated backup or error folder. Both entry points pass the unzipped map of XML name to
 * parsed XML into handleResponseFile, which validates the XMLs, builds rows from a column config,
 * and saves the rows and the task update in one transaction. Settings and CITY_NAME are read once
 * per instance and shared by all methods.
 */
package com.wellaria.service.result.impl;

import com.alibaba.fastjson.JSON;
import com.wellaria.service.query.impl.RequestHandle;
import com.wellaria.service.result.ResponseHandleInterface;
import com.wellaria.spyware.framework.util.UtilBean;
import com.wellaria.ups.dao.impl.KXRequestInfoDaoImpl;
import com.wellaria.ups.dao.impl.ResponseInfoDaoImpl;
import com.wellaria.ups.enums.OperatorNetEnum;
import com.wellaria.ups.enums.TaskStateEnum;
import com.wellaria.uqs.protol.util.FileUtils;
import com.wellaria.uqs.protol.util.FtpUtilNew;
import com.wellaria.uqs.protol.util.PropertiesUtils;
import com.wellaria.uqs.protol.util.ServiceUtil;
import com.wellaria.uqs.protol.util.Tools;
import com.wellaria.uqs.protol.util.XmlUtil;
import com.wellaria.uqs.protol.util.ZIPTools;
import com.wellaria.util.DateUtil;
import com.wellaria.util.LoggerUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

import sun.net.ftp.FtpProtocolException;

/**
 * 530返回结果处理方法的实现
 * 
 */
public class ResponseHandle implements ResponseHandleInterface {
	/**
	 * log takes technical errors; businessLogger ("mylogger") takes one pipe-separated scan record
	 * per file, such as "结果文件扫描失败|time|requestID".
	 */
	private final Logger log = Logger.getLogger(ResponseHandle.class);
	private final Logger businessLogger = Logger.getLogger("mylogger");
	
	private String ip = PropertiesUtils.getProperty("ip");
	/**
	 * Parsed when the instance is created, so a non-numeric port value makes construction fail
	 * with NumberFormatException.
	 */
	private int port = Integer.parseInt(PropertiesUtils.getProperty("port"));
	private String user = PropertiesUtils.getProperty("user");
	private String password = PropertiesUtils.getProperty("password");
	private String REMOTEFILEPATH = PropertiesUtils.getProperty("REMOTEFILEPATH");
	/**
	 * One DAO instance serves the count lookups, task updates and query-log updates in every
	 * method.
	 */
	private KXRequestInfoDaoImpl requestInfoDao = new KXRequestInfoDaoImpl();
	/**
	 * Resolved once through the DAO at construction; the value "天津" turns on query-log updates,
	 * the TJ result config and the result push to the web service.
	 */
	private String CITY_NAME = requestInfoDao.queryCityNameByCode(PropertiesUtils.getProperty("UQSAreaCode"));
	/**
	 * Only a case-insensitive "true" selects FTP; any other value, or an absent one, reads and
	 * moves files in the local directory through fileUtils.
	 */
	private String needFTP = PropertiesUtils.getProperty("needFTP");
	private FileUtils fileUtils = new FileUtils();

	/*
	 * 处理530返回结果的流程，使用FTP或本地目录获取返回结果的zip
	 * 
	 * @see com.wellaria.service.result.ResponseHandleInterface#
	 * handleResponseProcess()
	 */
	public String handleResponseProcess() {
		// ftp stays null in local mode, so every later use of it, including the close in finally,
		// repeats the same needFTP check.
		FtpUtilNew ftp = null;
		if ("true".equalsIgnoreCase(needFTP)) {
			ftp = new FtpUtilNew(ip, port, user, password, REMOTEFILEPATH);
			// 登录ftp
			if ("ERROR".equals(ftp.connectFTP())) {
				log.error("FTP连接失败！");
				// A failed login returns before anything is listed, so no files are touched.
				return "FTP连接失败！";
			}
		}
		// 需要扫描的530的返回结果路径
		String response = PropertiesUtils.getProperty("reponseFTPPath");
		// 530结果备份路径
		String back = PropertiesUtils.getProperty("reponseBackFTPPath");
		// 530结果出错路径
		String error = PropertiesUtils.getProperty("reponseErrorFTPPath");
		
		// 530返回结果zip包包名规则正则表达式
		String requestIDRegex = PropertiesUtils.getProperty("reponseResultZipFileNameRegex");
		
		// 530返回结果requestID正则表达式
		String reponseResultRequestIDRegex = PropertiesUtils.getProperty("reponseResultRequestIDRegex");

		// An IOException or FtpProtocolException ends the whole scan with a message; files not yet
		// reached stay in the response directory for the next run.
		try {
			ArrayList<String> list = null;
			if ("true".equalsIgnoreCase(needFTP)) {
				// ftp获取530的返回结果zip文件列表文件夹
				list = ftp.getFileList(response);
			} else {
				// 本地获取530的返回结果zip文件列表文件夹
				list = fileUtils.getFileList(response);
			}
			
			File sourceFile = null ;
			File errorTargetFile = null ;
			File backTargetFile = null;
			String fileName = null;
			// Files are handled one at a time; a database error while counting returns at once and
			// leaves the remaining files unprocessed.
			for (int i = 0; i < list.size(); i++) {
				// && binds tighter than ||, so an entry is handled when FTP mode is on and it is a
				// file, or when needFTP is anything but "true" and the local list was read.
				if ("true".equalsIgnoreCase(needFTP) && ftp.isFile(list.get(i))
						|| !"true".equalsIgnoreCase(needFTP)) {
					fileName = list.get(i).trim();
					String scanTimeStr=DateUtil.formatTime(Calendar.getInstance().getTime());
					String loggerMessage="";
					// The "/yyyy/MM/dd" suffix gives each day its own subfolder under the backup
					// and error paths, for example back + "/yyyy/MM/dd/" + fileName.
					SimpleDateFormat df = new SimpleDateFormat("/yyyy/MM/dd");
					String filePathSuffix = df.format(new Date());
					// These File objects are only used in local mode; FTP mode passes directory
					// strings and the bare file name to ftp.moveFile instead.
					sourceFile = new File(response + File.separator + fileName);
					errorTargetFile = new File(error + filePathSuffix + File.separator + fileName);
					backTargetFile = new File(back + filePathSuffix + File.separator + fileName);
					// 解析zip文件名，得到requestID和zip包名规则符合扫描条件标识
					Pattern pattern = Pattern.compile(reponseResultRequestIDRegex); 
					// find() takes the first substring that matches anywhere in the name rather
					// than requiring a full match; with no match requestID stays "" and count
					// stays -1, which sends the file to the error folder.
					Matcher matcher = pattern.matcher(fileName);
					String requestID = "";
					if (matcher.find()) {
						requestID = matcher.group();
					}
					
					//requestID区分IMEI和手机号
					String type = requestID.split("_")[0];
					
					// -1 means no lookup was made; below 1 is treated as "no such task" in both
					// name branches.
					BigDecimal count = new BigDecimal(-1);
					
					// 获取扫描得到的zip文件对应requestID在记录表中的记录数
					if (!"".equals(requestID)) {
						try {
							if ("IMEI".equalsIgnoreCase(type)) {
								count = (BigDecimal) requestInfoDao.getIMEICountByRequestID(requestID);
							}else{
								count = (BigDecimal) requestInfoDao.getCountByRequestID(requestID);
							}
							
						} catch (Exception e) {
							log.error(e.getMessage());
							log.error("数据库异常！");
							// Returning here skips the remaining files, but finally still closes
							// the FTP connection.
							return "数据库异常！";
						}
					}
					
					// zip文件名格式错误
					if (!fileName.matches(requestIDRegex)) {
						// 任务表中不存在文件名requestID对应的任务
						if (count.intValue() < 1) {
							// The name failed the full-match zip regex (String.matches, unlike the
							// find() above), and no task exists, so only a log record and the move
							// to the error folder follow.
							log.error("文件："+fileName+"zip文件名格式错误，且任务表中无该requestID对应的任务，"
									+ "不是UQS系统所请求的530返回的结果报文，将此报文移动到错误报文备份文件夹中！");
							scanTimeStr=DateUtil.formatTime(Calendar.getInstance().getTime());
							businessLogger.error("结果文件扫描失败|"+scanTimeStr+"|"+requestID);	
							if ("true".equalsIgnoreCase(needFTP)) {
								ftp.moveFile(response, error + filePathSuffix, fileName);
							} else {
								fileUtils.moveFile(sourceFile, errorTargetFile);
							}
							
						} else {
							// The name is malformed but a task exists, so the task is marked
							// FAILALL before the file is moved to the error folder.
							log.error("文件："+fileName+"zip文件名格式错误，但文件名中存在requestID对应的任务，"
									+ "修改任务状态为失败，并将此报文移动到错误报文备份文件夹中！");
							scanTimeStr=DateUtil.formatTime(Calendar.getInstance().getTime());
							businessLogger.error("结果文件扫描失败|"+scanTimeStr+"|"+requestID);
							// Values are positional and must follow the column array order
							// TASK_STATE, TASK_DETAIL.
							List<Object> errorUpdateTaskParam = new ArrayList<Object>();
							errorUpdateTaskParam.add(TaskStateEnum.FAILALL.getCode());
							errorUpdateTaskParam.add("zip文件格式错误，结果解析失败！");
							if ("IMEI".equalsIgnoreCase(type)) {
								requestInfoDao.updateIMEIByRequestID(requestID, new String[] { "TASK_STATE", "TASK_DETAIL"}, 
										errorUpdateTaskParam);
							}else{
								requestInfoDao.updateTaskByRequestID(requestID, new String[] { "TASK_STATE", "TASK_DETAIL"}, 
									errorUpdateTaskParam);
							}
							
							// For Tianjin, sets TimeTasked to now on query-log rows whose
							// RequestID matches and whose Type is "0".
							if ("天津".equals(CITY_NAME)) {
								Map<String , Object> updateParams = new HashMap<String, Object>();
								updateParams.put("TimeTasked", new Date());
								Map<String , Object> conditionParams = new HashMap<String, Object>();
								conditionParams.put("RequestID", requestID);
								conditionParams.put("Type", "0");
								requestInfoDao.updateQueryLog(updateParams, conditionParams);
								
							}
							if ("true".equalsIgnoreCase(needFTP)) {
								ftp.moveFile(response, error + filePathSuffix, fileName);
							} else {
								fileUtils.moveFile(sourceFile, errorTargetFile);
							}
						}
					} else {
						// zip文件名格式正确
						
						// 任务表中不存在文件名requestID对应的任务
						if (count.intValue() < 1) {
							// The name is well-formed but no task matches it, so the file is
							// treated as foreign and moved to the error folder without any task
							// update.
							log.error("文件："+fileName+"任务表中无该requestID对应的任务，"
									+ "不是UQS系统所请求的530返回的结果报文，将此报文移动到错误报文备份文件夹中！");
							scanTimeStr=DateUtil.formatTime(Calendar.getInstance().getTime());
							businessLogger.error("结果文件扫描失败|"+scanTimeStr+"|"+requestID);
							if ("true".equalsIgnoreCase(needFTP)) {
								ftp.moveFile(response, error + filePathSuffix, fileName);
							} else {
								fileUtils.moveFile(sourceFile, errorTargetFile);
							}
							
							
						} else {
							// 任务表中存在文件名requestID对应的任务

							loggerMessage=LoggerUtil.getMsgString(requestID);
							// The success scan record is written before parsing, so a zip that
							// later fails to parse still has a success line in the business log.
							businessLogger.info("结果文件扫描成功|"+loggerMessage);
							
							InputStream is = null;

							//使用ftp或本地文件获取zip文件
							if ("true".equalsIgnoreCase(needFTP)) {
								is = ftp.getFtpClient().getFileStream(response + "/" + fileName);
							} else {
								is = new BufferedInputStream(new FileInputStream(response
										+ File.separator + fileName));
							}

							// A null stream skips every move, so the file stays in the response
							// directory and is picked up again on the next scan.
							if (is != null) {
								// 解析zip文件结果
								HashMap<String, Object> zipMap = getResponseFileMap(is);
								// An empty map means the zip yielded no entries; that case marks
								// the task FAILALL further down.
								if (zipMap.size() > 0) {
									String resultJson = handleResponseFile(requestID, zipMap);			
									
									// handleResponseFile uses "000" only on its success path; any
									// other code (200, 299 or 399) sends the file to the error
									// folder and overwrites the task with FAILALL and the returned
									// text.
									if ("000".equals(JSON.parseObject(resultJson).get("returnCode").toString())) {
										if ("true".equalsIgnoreCase(needFTP)) {
											ftp.moveFile(response, back + filePathSuffix, fileName);
										} else {
											fileUtils.moveFile(sourceFile, backTargetFile);
										}
									}else{
										log.error("处理530返回结果报文：" + fileName + "失败，原因是：" + 
												JSON.parseObject(resultJson).get("returnStr").toString());
										// In this failure path the file is moved before the task
										// update; if the update throws, the zip is already in the
										// error folder.
										if ("true".equalsIgnoreCase(needFTP)) {
											ftp.moveFile(response, error + filePathSuffix, fileName);
										} else {
											fileUtils.moveFile(sourceFile, errorTargetFile);
										}
										
										List<Object> errorUpdateTaskParam = new ArrayList<Object>();
										errorUpdateTaskParam.add(TaskStateEnum.FAILALL.getCode());
										errorUpdateTaskParam.add(JSON.parseObject(resultJson).get("returnStr").toString());
										
										if ("IMEI".equalsIgnoreCase(type)) {
											requestInfoDao.updateIMEIByRequestID(requestID, new String[] { "TASK_STATE", "TASK_DETAIL"}, 
													errorUpdateTaskParam);
										}else{
											requestInfoDao.updateTaskByRequestID(requestID, new String[] { "TASK_STATE", "TASK_DETAIL"}, 
												errorUpdateTaskParam);
										}
										
										
									}
									
									// Runs whether handleResponseFile succeeded or failed, as long
									// as the zip held at least one entry.
									if ("天津".equals(CITY_NAME)) {
										Map<String , Object> updateParams = new HashMap<String, Object>();
										updateParams.put("TimeTasked", new Date());
										Map<String , Object> conditionParams = new HashMap<String, Object>();
										conditionParams.put("RequestID", requestID);
										conditionParams.put("Type", "0");
										requestInfoDao.updateQueryLog(updateParams, conditionParams);
										
									}
								} else {
									// Same handling as the malformed-name case, with a detail that
									// says the zip had no usable XML.
									log.error("处理530返回结果报文：" + fileName + "失败，zip文件中无有效报文！，修改任务状态为失败，"
											+ "并将此报文移动到错误报文备份文件夹中！");
									List<Object> errorUpdateTaskParam = new ArrayList<Object>();
									errorUpdateTaskParam.add(TaskStateEnum.FAILALL.getCode());
									errorUpdateTaskParam.add("zip文件中无有效报文，结果解析失败！");
									if ("IMEI".equalsIgnoreCase(type)) {
										requestInfoDao.updateIMEIByRequestID(requestID, new String[] { "TASK_STATE", "TASK_DETAIL"}, 
												errorUpdateTaskParam);
									}else{
										requestInfoDao.updateTaskByRequestID(requestID, new String[] { "TASK_STATE", "TASK_DETAIL"}, 
											errorUpdateTaskParam);
									}
								
									if ("天津".equals(CITY_NAME)) {
										Map<String , Object> updateParams = new HashMap<String, Object>();
										updateParams.put("TimeTasked", new Date());
										Map<String , Object> conditionParams = new HashMap<String, Object>();
										conditionParams.put("RequestID", requestID);
										conditionParams.put("Type", "0");
										requestInfoDao.updateQueryLog(updateParams, conditionParams);
										
									}
									
									if ("true".equalsIgnoreCase(needFTP)) {
										ftp.moveFile(response, error + filePathSuffix, fileName);
									} else {
										fileUtils.moveFile(sourceFile, errorTargetFile);
									}
								}
							}
						}
					}
				}
			}
		} catch (IOException e) {
			log.error("ftp读取zip文件IO操作失败！" + e.getMessage());
			e.printStackTrace();
			return "ftp读取zip文件IO操作失败！";
		} catch (FtpProtocolException e) {
			log.error("ftp读取zip文件操作失败！" + e.getMessage());
			e.printStackTrace();
			return "ftp读取zip文件操作失败！";
		} finally {
			if ("true".equalsIgnoreCase(needFTP)) {
				//关闭ftp连接
				ftp.closeFTP();
			}
		}
		// "SUCCESS" means the scan finished; files routed to the error folder do not change this
		// value.
		return "SUCCESS";
	}

	/*
	 * 处理530返回结果的流程，手动导入530返回结果zip
	 * 
	 * @see com.wellaria.service.result.ResponseHandleInterface#
	 * handleResponseProcess(java.lang.String, java.io.File)
	 */
	public String handleResponseProcess(String requestID, File zip) {
		// 将zip文件进行解压并转换成Map对象
		HashMap<String, Object> zipMap = getResponseFileMap(zip);
		// The manual import moves no files and updates no task on its own; the caller gets
		// handleResponseFile's JSON, or a plain message when the zip is empty.
		if (zipMap.size() > 0) {
			String resultString = handleResponseFile(requestID, zipMap);
			if (resultString == null) {
				return "处理530返回结果失败，返回结果为null！";
			} else {
				return resultString;
			}
		} else {
			return "530返回结果为空！";
		}
	}

	/*
	 * 验证530返回报文，当前未做校验，直接返回null
	 * 
	 * @see com.wellaria.service.result.ResponseHandleInterface#
	 * verifyResponseFileFormat(java.util.Map)
	 */
	@Override
	public String verifyResponseFileFormat(Map<String, Object> responseFile) {
		// Always returns null; no caller in this class uses it.
		return null;
	}

	/*
	 * 对530返回结果进行处理，调用dao层的方法写入数据库
	 * 
	 * @see com.wellaria.service.result.ResponseHandleInterface#
	 * handleResponseFile(java.lang.String, java.util.Map)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public String handleResponseFile(String requestID, Map<String, Object> responseFile) {
		// 任务类别
		String type = requestID.split("_")[0];
		// Each config entry maps one result column: "column" is the table column, "target" is the
		// XML field, and "type" is the Java type name passed to convertValue.
		@SuppressWarnings("rawtypes")
		List<HashMap<String, Object>> config = new ArrayList();
		HashMap<String, String> cof = null;
		try {
			// If reading fails, the error is logged and cof stays null; it is dereferenced later
			// when the config name and data target are looked up.
			cof = PropertiesUtils.readProperties("commons.properties");
		} catch (IOException e1) {
			log.error(e1.getMessage());
		}
		// xml中的requestID
		StringBuffer xmlInRequestID = new StringBuffer("");
		// 已处理的xml文件数，仅从第一个xml中读取返回状态
		int i = 0;
		// 返回状态
		String status = "";
		// 返回状态描述
		String sd = "";
		// The first pass only validates and returns JSON on the first problem; rows are built in
		// the second pass, so a bad XML anywhere in the zip means nothing is inserted.
		for (Map.Entry<String, Object> rf : responseFile.entrySet()) {
			// xml文件名
			String xmlName = rf.getKey();

			// 530返回结果zip包包名对应xml包名规则正则表达式
			String requestIDRegex = PropertiesUtils.getProperty("reponseResultZipXMLFileNameRegex");
			// The XML name must fully match reponseResultZipXMLFileNameRegex; any XML that does
			// not match stops processing with 399.
			if (xmlName.matches(requestIDRegex)) {
				if (i == 0) {
					// Status is read only from the first valid XML; a non-SUCCESS status returns
					// straight away, so every later XML is handled as SUCCESS.
					status = (String) XmlUtil.getMapValueByKey(rf.getValue(), "Status");
				}
				// 如果返回值不等于success，则终止流程，将状态和状态描述放入返回信息中
				if (!"SUCCESS".equals(status)) {
					// 将该次循环的状态描述赋给结果
					String resultString = (String) XmlUtil.getMapValueByKey(rf.getValue(),
							"StatusDes");
					// A failed status with a StatusDes returns 200 with that text; without
					// StatusDes it returns 399 with a format message.
					String returnCode = "200";
					// 如果状态值不为success，状态描述字段也没有返回，则提示“530返回结果报文格式错误，无错误原因字段！”
					if (resultString == null) {
						resultString = "530返回结果报文格式错误，无错误原因字段！";
						returnCode = "399";
					}

					return com.wellaria.util.Tools.getReturnJsonString(returnCode, resultString);

					// 如果该次返回的状态是SUCCESS，状态描述赋给sd
				} else {
					// When several XMLs are present, sd ends up holding the last one's StatusDes,
					// which becomes the task detail.
					sd = (String) XmlUtil.getMapValueByKey(rf.getValue(), "StatusDes");
				}

				// zip文件中xml文件的requestID
				xmlInRequestID.delete(0, xmlInRequestID.length());
				// The buffer is reset above for each XML; after the loop it holds the last XML's
				// requestID, which the check below forces to equal the argument.
				xmlInRequestID.append((String) XmlUtil.getMapValueByKey(rf.getValue(), "requestID"));

				// 对xml与zip的requestID进行验证，如果不一致，停止后续操作，提示xml文件格式有误
				if (requestID == null || "".equals(requestID.trim()) || xmlName == null
						|| "".equals(xmlName.trim())
						|| !xmlName.startsWith("Result_" + requestID.trim())
						|| xmlInRequestID == null || "".equals(xmlInRequestID.toString().trim())
						|| !xmlInRequestID.toString().equals(requestID.trim())) {
					// For requestID "IMEI_abc", the XML name must start with "Result_IMEI_abc" and
					// its inner requestID must be exactly "IMEI_abc"; any mismatch returns 200.
					log.error("requestid不一致：\nzip的requestID：" + requestID + "\nxml文件的名称为："
							+ xmlName + "\nxml文件中的RequestID为：" + xmlInRequestID);
					String resultString = "验证zip名字和xml名字及内容中requestID不符合要求！";
					String returnCode = "200";
					return com.wellaria.util.Tools.getReturnJsonString(returnCode, resultString);
				} else {
					// i is only incremented after a fully validated XML, so the Status read above
					// happens just once.
					i++;
				}

			} else {
				// 如果xml名不符合规范，停止后续操作，提示xml名称不符合规范
				log.error("xml文件名：【" + xmlName + "】不符合规范!");
				// A misnamed XML rejects the whole zip, even when other entries are valid.
				String resultString = "zip包中的xml文件名称不符合规范！";
				String returnCode = "399";
				return com.wellaria.util.Tools.getReturnJsonString(returnCode, resultString);
			}

		}

		StringBuffer statusDes = new StringBuffer(sd);

		if (requestID == null || "".equals(requestID.trim())) {
			if (requestID == null) {
				// Only a null requestID returns here; a blank one falls through to the length
				// check below.
				String resultString = "requestID【" + requestID + "】错误，或requestid的长度不符合要求！";
				log.info(resultString);
				String returnCode = "399";
				return com.wellaria.util.Tools.getReturnJsonString(returnCode, resultString);
			}
		}

		// Any ID shorter than 17 characters is rejected with 399; a 16-character ID fails and a
		// 17-character one passes.
		if (requestID.length() < 17) {
			String resultString = "requestID【" + requestID + "】错误，或requestid的长度不符合要求！";
			log.info(resultString);
			String returnCode = "399";
			return com.wellaria.util.Tools.getReturnJsonString(returnCode, resultString);
		}

		// An ID that starts with "_" gives an empty type and is rejected here.
		if (type == null || type.trim().length() < 1) {
			String resultString = "查询结果中的requestid为：【" + requestID + "】格式错误！无法根据requestid获取查询类型！";
			log.info(resultString);
			String returnCode = "399";
			return com.wellaria.util.Tools.getReturnJsonString(returnCode, resultString);
		}
		// 结果表名
		String tableName = type;
		
		// IMEI results are stored in table DCCX; every other type uses its own prefix as the table
		// name.
		if ("IMEI".equalsIgnoreCase(type)) {
			tableName = "DCCX";
		}

		String configName = "";
		// Only a Tianjin city with type DCCX uses "TJ" + type + "ResultTableConfigName", such as
		// TJDCCXResultTableConfigName; all other cases, IMEI included, use
		// DCCXResultTableConfigName.
		if (CITY_NAME != null && !"".equals(CITY_NAME) 
				&& "天津".equals(CITY_NAME) && "DCCX".equalsIgnoreCase(type)) {
			configName = "TJ" + type + "ResultTableConfigName";
		}else{
			configName = "DCCXResultTableConfigName";
		}
		// The property value names the column config that Tools.readConfig loads; its order sets
		// the order of the row values.
		config = Tools.readConfig(cof.get(configName).toString());
		List<Object[]> params = new ArrayList<Object[]>();
		// The second pass turns every record in every XML into one row in config order.
		for (Map.Entry<String, Object> rf : responseFile.entrySet()) {
			@SuppressWarnings("rawtypes")
			HashMap hm = (HashMap) rf.getValue();
			List<HashMap<String, Object>> list = null;
			//获取XML中运营商标志（中文）
			Object sp = XmlUtil.getMapValueByKey(hm, "sp");
			Map<String, String> operatorNet = OperatorNetEnum.getEnumsMap();
			for(Map.Entry<String, String> entry : operatorNet.entrySet()) {
				if (sp != null && sp.toString().trim().equalsIgnoreCase(entry.getKey())) {
					//将运营商标志替换为枚举中对应的值
					sp = entry.getValue();
					break;
				}
			}
			// 如果XML中的结果的字段为单个HashMap，将它放入ArrayList中，整体处理时统一处理
			Object records = XmlUtil.getMapValueByKey(hm, cof.get(type + "_DATA_TARGET"));
			// A single record parses as one HashMap and is wrapped in a list; a missing node gives
			// no rows; anything else is cast to a list.
			if (records instanceof HashMap) {
				list = new ArrayList<HashMap<String, Object>>();
				list.add((HashMap<String, Object>) records);
			} else {
				list = records == null ? new ArrayList<HashMap<String, Object>>()
						: (ArrayList<HashMap<String, Object>>) records;
			}

			for (HashMap<String, Object> data : list) {
				@SuppressWarnings("rawtypes")
				List param = new ArrayList();
				for (HashMap<String, Object> hashMap : config) {
					try {
						// sp and PrivoderCode come from the XML header instead of the record;
						// CAPTURE_TIME filled from BeginTime is stored as epoch milliseconds.
						if ("sp".equals(hashMap.get("target"))) {
							param.add(ResponseInfoDaoImpl.convertValue(hashMap.get("type"), sp));
						} else if ("PrivoderCode".equals(hashMap.get("target"))) {
							//PrivoderCode从xml头中获得，和数据部分无关
							param.add(ResponseInfoDaoImpl.convertValue(hashMap.get("type"),
									XmlUtil.getMapValueByKey(hm, "PrivoderCode")));
						} else if ("CAPTURE_TIME".equals(hashMap.get("column")) && "BeginTime".equals(hashMap.get("target"))) {
							// CAPTURE_TIME保存为时间戳
							param.add(((Date) ResponseInfoDaoImpl.convertValue(hashMap.get("type"), data.get(hashMap.get("target")))).getTime());
						} else {
							param.add(ResponseInfoDaoImpl.convertValue(hashMap.get("type"), data.get(hashMap.get("target"))));
						}
					} catch (ClassNotFoundException e) {
						log.error(e.getMessage());
						String resultString = "配置文件中的类配置错误【"
								+ hashMap.get("type") + "】！";
						log.error(resultString);
						String returnCode = "299";
						return com.wellaria.util.Tools.getReturnJsonString(returnCode, resultString);
					} catch (ParseException e) {
						log.error(e.getMessage());
						String resultString = "日期字符串转换成日期类型错误！"
								+ hashMap.get("type") + "  " + hashMap.get("target") + "  " + hashMap.get("column");
						log.error(resultString);
						String returnCode = "299";
						return com.wellaria.util.Tools.getReturnJsonString(returnCode, resultString);
					} catch (Exception e) {
						log.error(e.getMessage());
						String resultString = "字符串转换成JAVA类型出错！"
								+ hashMap.get("type") + "  " + hashMap.get("target") + "  " + hashMap.get("column");
						log.error(resultString);
						String returnCode = "299";
						return com.wellaria.util.Tools.getReturnJsonString(returnCode, resultString);
					}
				}
				// UPDATE_DATE
				param.add(0, new Date());
				// The StringBuffer itself, not a String copy, is placed in the row as the
				// REQUEST_ID value.
				param.add(0, xmlInRequestID);
				// A random UUID with its hyphens removed gives a 32-character MD_ID.
				param.add(0, UUID.randomUUID().toString().replaceAll("-", ""));
				params.add(param.toArray());
			}
		}

		List<String> columns = new ArrayList<String>();
		// Columns are built the same way as the row values: config columns first, then MD_ID,
		// REQUEST_ID and UPDATE_DATE inserted at the front.
		for (HashMap<String, Object> hashMap : config) {
			columns.add(hashMap.get("column").toString());
		}
		columns.add(0, "UPDATE_DATE");
		columns.add(0, "REQUEST_ID");
		columns.add(0, "MD_ID"); // MD_ID字段保存UUID

		TransactionTemplate tt = new TransactionTemplate((PlatformTransactionManager) UtilBean
				.getBean("TransactionManager"));
		// A final copy is needed because the anonymous callback below reads it.
		final String table = tableName;
		try {
			// The rows and the task update commit together, or neither does.
			tt.execute(new TransactionCallback<Object>() {
				@Override
				public Object doInTransaction(TransactionStatus transactionStatus) {
					log.info("开始插入数据到表"+table+"===========================================");
					new ResponseInfoDaoImpl().saveInfo(columns, params, table);
					log.info("插入数据到表"+table+"结束===========================================");
					List<Object> taskValues = new ArrayList<Object>();
					taskValues.add(TaskStateEnum.EXECUTEFINISH.getCode());
					taskValues.add(statusDes.toString());
					// RESULT_ROW counts the rows from all XMLs together, not from one XML.
					taskValues.add(new BigDecimal(params.size()));
					if ("IMEI".equalsIgnoreCase(type)) {
						requestInfoDao.updateIMEIByRequestID(requestID, new String[] { "TASK_STATE", "TASK_DETAIL", "RESULT_ROW" }, taskValues);
					}else{
						// Only non-IMEI tasks record the table name, which goes in front so the
						// values line up with MIDTABLE_NAME first.
						taskValues.add(0, table);
						requestInfoDao.updateTaskByRequestID(requestID, new String[] { "MIDTABLE_NAME", 
							"TASK_STATE", "TASK_DETAIL", "RESULT_ROW" }, taskValues);
					}
					return null;
				}
			});

			// The result push runs after the commit; if it fails, the error is only logged and the
			// call still returns "000".
			String resultString = "成功！";
			String returnCode = "000";
			if ("天津".equals(CITY_NAME)) {
				try {
					// 调用结果接口，返回结果
					List<String> xmlList = new RequestHandle().handleResponseMsg(requestID);
					String serviceUrl = PropertiesUtils.getProperty("serviceUrl");
					String serviceMethod = PropertiesUtils.getProperty("serviceMeathod");
					log.info("任务id"+requestID+"结果返回===========================================");
					ServiceUtil.servicesResponse(serviceUrl, serviceMethod,
							new Object[] { requestID, xmlList });
					log.info("任务id"+requestID+"结果返回成功=========================================");
				} catch (Exception ee) {
					log.info("任务id"+requestID+"结果返回失败===========================================");
					log.error(ee.getMessage());
				}
			}
			return com.wellaria.util.Tools.getReturnJsonString(returnCode, resultString);
		} catch (Exception e) {
			// Any failure inside the transaction returns 299; the scan then moves the zip to the
			// error folder and marks the task FAILALL.
			log.info("插入数据到表"+tableName+"异常===========================================");
			log.error(e.getMessage());
			String resultString = "保存结果到数据库异常！";
			log.error(resultString);
			String returnCode = "299";
			return com.wellaria.util.Tools.getReturnJsonString(returnCode, resultString);
		}
	}

	/*
	 * 将zip文件进行解析
	 * 
	 * @see com.wellaria.service.result.ResponseHandleInterface#
	 * getResponseFileMap(java.io.File)
	 */
	@Override
	public HashMap<String, Object> getResponseFileMap(File zipFile) {
		// java压缩包操作工具类解压返回值的zip文件
		return ZIPTools.ziptomap(zipFile);
	}

	/*
	 * 将zip文件的InputStream进行解析
	 * 
	 * @see com.wellaria.service.result.ResponseHandleInterface#
	 * getResponseFileMap(java.io.InputStream)
	 */
	@Override
	public HashMap<String, Object> getResponseFileMap(InputStream is) {
		// Parses the stream that handleResponseProcess opened from FTP or from the local file.
		return ZIPTools.ziptomap(is);
	}
}
