/*
 * Declares the request-handling contract: check a remote path and zip file, turn a JDOM Document
 * into a String-keyed map, check that map and read a business type from it, handle it, build
 * Documents from message maps, and list Documents for a request ID.
 */
package com.wellaria.service.query;

import java.util.List;
import java.util.Map;

import org.jdom2.Document;

public interface RequestHandleInterface {
	String verifyAccessory(String remotePath, String remoteZipFile);

	Map<String, Object> getRequestFileMap(Document document);

	String verifyRequestFileFormat(Map<String, Object> requestFileMap);

	String getBusinessType(Map<String, Object> requestFileMap);

	String handleRequestFile(Map<String, Object> requestFileMap, String docString, Map<String, Object> requestMap);

	Document createRequestFile(Map<String, Object> msgMap);

	List<Document> queryByRequestID(String requestID);

	boolean isFirstRequest(Map<String, Object> msgMap);

	String handleSecondRequestMsg(Map<String, Object> msgMap);
	
}
