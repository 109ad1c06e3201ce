/*
 * Drives the workspace "/jars" REST endpoints to list, look up, read, delete and upload jar files.
 * Each overload without a URL builds the workspace URL plus "/jars" from EnvConfigMgr and
 * delegates to the overload that takes the base URL. Jar ids are not returned as a field:
 * getJarIdByName and putJarOperation both cut them out of the "content" path. putJarOperation also
 * records each uploaded id in jarIdMap. The plain getters and deleteJar return the raw response
 * unchecked, so callers must inspect the status and read the body.
 */
package com.wellato.test.util;

import com.wellato.creational.factory.ILogger;
import com.wellato.creational.factory.LoggerManager;
import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.enums.LogLevel;
import com.wellato.mbaas.test.util.AuthUtil;
import com.wellato.mbaas.test.util.RequestUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class JarUtils {
    /**
     * Default file that putJar(String) uploads under the given name.
     */
    public final static String JAR_PATH = "src/test/resources/javaservice4PaaS.jar";
    public final static String URL = "";
    static ILogger logger = LoggerManager.getLoggerFactory().getLogger(JarUtils.class.getName());
    /**
     * Id-to-file-name entries are added only by putJarOperation. The map is static, so it is
     * shared by all callers for the life of the class.
     */
    static Map<String, String> jarIdMap = new HashMap<>();



    public static HttpResponse getAllJars() throws Exception {
        return getAllJars(EnvConfigMgr.getEnvDetails().getWorkSpaceUrl()+ "/jars");
    }

    /**
     * Lists all jars and returns the id of the first entry whose name matches exactly. The list
     * status code is only logged; a body that is not a JSON array throws from the JSONArray
     * constructor.
     */
    public static String getJarIdByName(String jarName) throws Exception {
        HttpResponse httpResponse=getAllJars();
        String response=IOUtils.toString(httpResponse.getEntity().getContent());
        logger.logMessage(LogLevel.INFO,"response for jar get:"+response);
        logger.logMessage(LogLevel.INFO,"response status for jar get:"+httpResponse.getStatusLine().getStatusCode());

        JSONArray jarList=new JSONArray(response);
        for(int i=0;i<jarList.length();i++) {
            JSONObject jarDetails = jarList.getJSONObject(i);
            if (jarDetails.getString("name").equals(jarName)) {
                String content = jarDetails.getString("content");
                // Drops the last path segment, then takes the one before it. For example,
                // "/jars/ab12/content" becomes "/jars/ab12" and then "ab12". A content value
                // without '/' throws StringIndexOutOfBoundsException.
                content=content.substring(0,content.lastIndexOf('/'));
                String jarId = content.substring(content.lastIndexOf('/') + 1);
                return jarId;
            }
        }
        logger.logMessage(LogLevel.INFO,"jar not found with jar name "+jarName);
        // Null means no jar with that name; callers must check for it.
        return null;

    }

    public static HttpResponse getAllJars(String url) throws Exception {
        // A new client is built on every call. The response is returned with its entity unread and
        // its status unchecked.
        HttpClient client = HttpClientBuilder.create().build();
        HttpGet request = new HttpGet(url);
        request.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
        HttpResponse response = null;
        response = client.execute(request);
        return response;
    }

    public static HttpResponse getJarDetails(String jarId) throws Exception{
        return getJarDetails(EnvConfigMgr.getEnvDetails().getWorkSpaceUrl() + "/jars", jarId);
    }
    
    public static HttpResponse getJarDetails(String url, String jarId) throws Exception{
        HttpClient client = HttpClientBuilder.create().build();
        HttpGet request = new HttpGet(url+"/"+jarId);
        request.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
        HttpResponse response = null;
        response = client.execute(request);
        return response;
    }
    
    public static HttpResponse deleteJar(String jarId) throws Exception{
        return deleteJar(EnvConfigMgr.getEnvDetails().getWorkSpaceUrl() + "/jars", jarId);
    }
    
    public static HttpResponse deleteJar(String url, String jarId) throws Exception{
        HttpClient client = HttpClientBuilder.create().build();
        HttpDelete request = new HttpDelete(url+"/"+jarId);
        request.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
        HttpResponse response = null;
        response = client.execute(request);
        return response;
    }
    
    public static HttpResponse getJarContent(String jarId) throws Exception{
        return getJarContent(EnvConfigMgr.getEnvDetails().getWorkSpaceUrl() + "/jars", jarId);
    }

    public static HttpResponse getJarContent(String url, String jarId) throws Exception{
        HttpClient client = HttpClientBuilder.create().build();
        HttpGet request = new HttpGet(url+"/"+jarId+"/"+"content");
        request.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
        HttpResponse response = null;
        response = client.execute(request);
        return response;
    }

    public static String putJarOperation(String jarFilePath) throws  Exception {
        // Text after the last '/'. For "src/test/resources/a.jar" this gives "a.jar", and a path
        // with no '/' is used whole, since lastIndexOf returns -1.
        String jarFileName=jarFilePath.substring(jarFilePath.lastIndexOf('/')+1);
        HttpResponse httpResonse = putJar(EnvConfigMgr.getEnvDetails().getWorkSpaceUrl()+ "/jars",jarFileName,jarFilePath);
        // The body is read before the status check so that the failure message can include it.
        String response=IOUtils.toString(httpResonse.getEntity().getContent());
        logger.logMessage(LogLevel.INFO," resp for java upload: " + response);
        if(httpResonse.getStatusLine().getStatusCode()!=200){
            throw new Exception("Failed to upload jar with: " + response + " status: " + httpResonse.getStatusLine().getStatusCode());
        }

        JSONObject responseObject = new JSONObject(response);
        String content = responseObject.getString("content");
        // Same id extraction as getJarIdByName.
        content=content.substring(0,content.lastIndexOf('/'));
        String jarId = content.substring(content.lastIndexOf('/') + 1);
        jarIdMap.put(jarId, jarFileName);
        return jarId;
    }

    public  static  HttpResponse putJar(String jarName) throws  Exception {
        return putJar(EnvConfigMgr.getEnvDetails().getWorkSpaceUrl() + "/jars", jarName, JAR_PATH);
    }
    
    public  static  HttpResponse putJar(String url, String jarName, String path) throws  Exception{
        HttpPut request = new HttpPut(url);
                logger.logMessage(LogLevel.INFO, " jar upload: " + url );
        request.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
        MultipartEntity entity = new MultipartEntity();
        // With a file path, the file is sent as the "content" part. With null, an empty string
        // part is sent instead, and the "name" part is the same in both cases.
        if(path != null){
            File file = new File(path);
            entity.addPart("content",new FileBody(file, "application/octect-stream"));
            entity.addPart("name",new StringBody(jarName));
        }
        else{
            entity.addPart("content",new StringBody(""));
            entity.addPart("name",new StringBody(jarName));
        }
        request.setEntity(entity);
        HttpResponse response = null;
        // Unlike the other calls, this one goes through RequestUtils.getHttpResponse instead of a
        // fresh HttpClient.
        response = RequestUtils.getHttpResponse(request);
        return response;
    }

}
