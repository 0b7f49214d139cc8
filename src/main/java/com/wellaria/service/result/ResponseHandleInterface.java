package com.wellaria.service.result;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The two getResponseFileMap overloads read from a File or from a stream. Only the stream form
 * declares a HashMap return type.
 */
public interface ResponseHandleInterface {
	
    /**
     * 返回file里的内容
     * 
     * @param file
     * @return
     */
    Map<String, Object> getResponseFileMap(File file);

    HashMap<String, Object> getResponseFileMap(InputStream inputStream);
    
    /**
     * 返回文件合法性
     * 
     * @param responseFile
     * @return
     */
    String verifyResponseFileFormat(Map<String, Object> responseFile);

    /**
     * 处理响应文件
     * 
     * @param requestID
     * @param responseFile
     * @return
     */
    String handleResponseFile(String requestID, Map<String, Object> responseFile);

}
