package com.wellato.test.util;

import com.wellato.creational.factory.ILogger;
import com.wellato.creational.factory.LoggerManager;
import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.enums.LogLevel;
import com.wellato.mbaas.test.util.AuthUtil;
import com.wellato.mbaas.test.util.RequestUtils;
import com.wellato.test.helper.ExportHelperVar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Utility class to hold all common methods required for export import
 * scenarios.
 *
 */
public class AppExportImportUtils {

	public static ILogger logger = LoggerManager.getLoggerFactory().getLogger(AppExportImportUtils.class.getName());

	public final static String appPath = System.getProperty("LOG_LOCATION");
	public static final String APP_ZIP = "appZip";
	public static final String separator = "/";
    static Properties props;
	static HttpClient client = HttpClientBuilder.create().build();

	public static HashMap<String,String> allArtifacts = new HashMap<String,String>();
	public static ArrayList<String> identity = new ArrayList<String>();
	public static ArrayList<String> integration = new ArrayList<String>();
	public static ArrayList<String> orchestration = new ArrayList<String>();
	public static ArrayList<String> operations = new ArrayList<String>();
	public static ArrayList<String> exportedApps = new ArrayList<String>();
	public static ArrayList<String> dependentJars = new ArrayList<String>();
	public static int integCount = 0;
	public static int idPCount = 0;
	public static int orchCount = 0;
	
	/**
	 * Method to get apps controller URL
	 * 
	 * @return the url 
	 */

	private static String getAppsUrl() {
		return getAppsUrl(null);
	}

	/**
	 * Method to get apps controller URL
	 * 
	 * @param url
	 *            workspace url
	 * @return the url
	 */
	private static String getAppsUrl(String url) {
		// A blank url falls back to the configured workspace URL. The result always ends in
		// "/apps/" so callers append only the action, e.g. "export?appName=X".
		return (StringUtils.isBlank(url) ? EnvConfigMgr.getEnvDetails().getWorkSpaceUrl() : url) + "/apps/";
	}

	/**
	 * Get export response for require app name
	 * 
	 * @param appNametoExport
	 * @return export Response
	 * @throws Exception
	 */
	public static HttpResponse exportApp(String appNametoExport) throws Exception {
		String geturl = getAppsUrl() + "export?appName=" + appNametoExport;
		logger.logMessage(LogLevel.INFO, "Hitting export url: "  + geturl);
		HttpGet request = new HttpGet(geturl);
		request.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
		HttpResponse response = null;
		response = client.execute(request);
		// Any status other than 200 fails the export. The response is returned with its body still
		// unread, ready for createZipfile.
		if(response.getStatusLine().getStatusCode() != 200){
			logger.logMessage(LogLevel.FATAL, "failed to export app with name: " + appNametoExport + " url: "+ geturl + " with status code: " + response.getStatusLine().getStatusCode());
			EntityUtils.consumeQuietly(response.getEntity());
			throw new Exception("failed to export app with name: " + appNametoExport + " url: "+ geturl + " with status code: " + response.getStatusLine().getStatusCode());
		}
		return response;
	}
	
	
	/**
	* Method to import an app
	 * 
	 * @param filePath
	 * 			Zipped file location as filepath
	 * @param appNametoExport
	 * 				name of the app to be imported
	 * @return Apps Id
	 * @throws Exception
	 */
	public static String importApp(String filePath,String appNametoExport) throws Exception{
	
			return importApp(filePath, appNametoExport, null);
		
	}
	

	/**
	 * Method to import an app
	 * 
	 * @param filePath
	 * 			Zipped file location as filepath
	 * @param appNametoExport
	 * 				name of the app to be imported
	 * @param existingAppName
	 * 			can be empty or already existing name. if provided existing app will be overwritten from zip content
	 * @return Apps Id
	 * @throws Exception
	 */
	public static String importApp(String filePath,String appNametoExport, String existingAppName) throws Exception{
	
			return importApp(filePath, appNametoExport, existingAppName, null);
		
	}
	/**
	 * Method to import an app
	 * 
	 * @param filePath
	 * 			Zipped file location as filepath
	 * @param appNametoExport
	 * 				name of the app to be imported
	 * @param existingAppName
	 * 			can be empty or already existing name. if provided existing app will be overwritten from zip content
	 * @param url
	 * 			 workspace url
	 * @return Apps Id
	 * @throws Exception
	 */
	public static String importApp(String filePath,String appNametoExport, String existingAppName, String url) throws Exception{
	
			return importApp(filePath, appNametoExport, existingAppName, url, false);
		
	}
	

	/**
	 * Method to import an app
	 * @param filePath
	 * 			Zipped file location as filepath
	 * @param appNametoExport
	 * 				name of the app to be imported
	 * @param existingAppName
	 * 			can be empty or already existing name. if provided existing app will be overwritten from zip content
	 * @param url
	 * 			 workspace url
	 * @param suppressWarnings
	 * 			suppress import warnings
	 * @return Apps Id
	 * @throws Exception
	 */
	public static String importApp(String filePath,String appNametoExport, String existingAppName, String url, boolean suppressWarnings) throws Exception{
		
		url = getAppsUrl(url);
		String postUrl = url + "import?suppressWarnings=" + suppressWarnings;
		// Without a non-blank existingAppName the request carries no appName and the zip is
		// imported as a new app.
		if(!StringUtils.isBlank(existingAppName)){
			postUrl += "&appName=" + existingAppName;
		}
		logger.logMessage(LogLevel.INFO, "Hitting import url: "  + postUrl);
		HttpPost request = new HttpPost(postUrl);
		request.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
		HttpResponse response = null;
		// The zip is looked up as "<filePath>/<appNametoExport>.zip", the same name that
		// createZipfile writes.
		String zipPath = filePath + "/" + appNametoExport + ".zip";
		MultipartEntity entity = new MultipartEntity();
		if (zipPath != null) {
			File file = new File(zipPath);
			entity.addPart(APP_ZIP, new FileBody(file, ContentType.MULTIPART_FORM_DATA));
		}
		request.setEntity(entity);
		response = client.execute(request);
		if(response.getStatusLine().getStatusCode() != 200){
			// The body is read here before throwing so the server's error text appears in both the
			// log and the exception.
			String resp = IOUtils.toString(response.getEntity().getContent());
			logger.logMessage(LogLevel.FATAL, "failed to import app with name: " + appNametoExport + " url: "+ postUrl + " with status code: " + response.getStatusLine().getStatusCode()+ "response: " + resp);
			throw new Exception("failed to import app with name: " + appNametoExport + " url: "+ postUrl + " with status code: " + response.getStatusLine().getStatusCode()+ "response: " + resp);
		}
		JSONObject resp = new JSONObject(IOUtils.toString(response.getEntity().getContent()));
		String id = resp.getString("id");
		// When an existing app is overwritten, the server must report the imported name as the
		// app's name, or the import counts as failed. Only ids of newly created apps are added to
		// RequestUtils.appIdList.
		if(!StringUtils.isBlank(existingAppName)){
			String updatedAppNameafterImport = resp.getString("name");
			if(!appNametoExport.equals(updatedAppNameafterImport)){
				throw new Exception("Failed to import to existing app with response: " + resp.toString() + " and failed to update name of the app during import");
			}
		}
		else{
			RequestUtils.appIdList.add(id);
		}
		return id;
	}
	

	/**
	 * Method to create zip file of file
	 * @param path
	 * 				path where zip file needs to be placed
	 * @param response
	 * 			response of export which contains body as file
	 * @param appName
	 * 			name of app for which zip file to be created
	 * @throws Exception
	 */
	public static void createZipfile(String path, HttpResponse response,String appName) throws Exception{
		// Trailing slashes are stripped first so the joined path has exactly one separator, e.g.
		// "out/" and "MyApp" give "out/MyApp.zip".
		path = StringUtils.stripEnd(path, "/");
		String filePath = path + "/" + appName +  ".zip";
		File f = new File(filePath);
		// A file is recorded in exportedApps only when this call creates it, so exporting the same
		// name twice adds one entry and a file that was already there is never listed for
		// deletion.
		if (!f.exists()) {
			f.createNewFile();
			exportedApps.add(filePath);
		}
		// On a non-200 response the file is left as it was, and a newly created file stays empty.
		if(response.getStatusLine().getStatusCode() == 200){
			FileOutputStream appFile = new FileOutputStream(f);
			appFile.write(IOUtils.toByteArray(response.getEntity().getContent()));
			appFile.close();
		}
	}
	
	
	/**
	 * Method to delete all exported apps
	 * @throws Exception
	 */
	public static void deleteExportedApp(ArrayList<String> appFilePath) throws Exception{
		// Stops at the first file that cannot be deleted and throws, so later paths in the list
		// are left on disk.
		for(int i = 0 ; i < appFilePath.size() ;i++){
			deleteExportedApp(appFilePath.get(i));
		}
	}
	
		/**
	 * @param filePath
	 * 				path of the file to be deleted
	 * @throws Exception
	 */
	private static void deleteExportedApp(String filePath) throws Exception{
		File f = new File(filePath);
		// File.delete returns false both for a missing file and for a failed delete, and both
		// throw here.
		if(!f.delete()){
			throw new Exception("failed to delete the exported app at location: " +filePath );
		}
	}
	
		/**
		* Method to reset all global variables when using with enum
	 */
	
	public static void resetAllHelpers(){
		//add all existing artifact to allArtifact helper
		AppExportImportUtils.addAllArtifacts();
		ExportHelperVar.hasIcon = false;
		ExportHelperVar.hasMsgIphoneProd = false;
		ExportHelperVar.hasMsgIphoneDev = false;
		ExportHelperVar.hasMsgIpadProd = false;
		ExportHelperVar.hasMsgIpadDev = false;
		ExportHelperVar.hasAndroidKey = false;
		ExportHelperVar.hasBB = false;
		ExportHelperVar.hasDepJar = false;
		ExportHelperVar.hasMsg = false;
		ExportHelperVar.hasIdentity = false;
		ExportHelperVar.hasIntegration = false;
		ExportHelperVar.hasOrchestration = false;
		ExportHelperVar.hasSync = false;
		ExportHelperVar.hasObjectSvcs = false;
		ExportHelperVar.hasJcJar = false;
		ExportHelperVar.hasJar = false;
		ExportHelperVar.hasObjectSvcs = false;
		ExportHelperVar.hasSync = false;
		ExportHelperVar.hasClientAssets = false;
		ExportHelperVar.hasAndroidPhone = false;
		ExportHelperVar.hasAndroidTab = false;
		ExportHelperVar.hasIOSPhone = false;
		ExportHelperVar.hasIOSTab = false;
		ExportHelperVar.hasWindowsPhone = false;
		ExportHelperVar.hasWebPhone = false;
		identity.clear();
		integration.clear();
		operations.clear();
		orchestration.clear();
		dependentJars.clear();
	}

	
	/**
	 * The counters are static and never reset, so keys keep growing across calls, e.g. two
	 * integrations per run give integration0, integration1, then integration2, integration3, and
	 * earlier entries are never overwritten.
	 */
	private static void addAllArtifacts(){
		int index = 0;
		for(index = 0; index < integration.size(); index++ ){
			allArtifacts.put("integration" + integCount,integration.get(index));
			integCount++;
		}
		
		for(index = 0; index < identity.size(); index++ ){
			allArtifacts.put("identity"+idPCount,identity.get(index));
			idPCount++;
		}
		for(index = 0; index < orchestration.size(); index++ ){
			allArtifacts.put("orchestration"+orchCount,orchestration.get(index));
			orchCount++;
		}
	}
	
	
    
    /**
     * Lines are trimmed and joined with no separator, so line breaks and indentation are lost.
     * This suits compact JSON but changes multi-line text.
     */
    public static String inputStreamToString(InputStream inputStream) throws Exception{
    		InputStreamReader isr = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isr);
            StringBuilder sb=new StringBuilder();
            String line;
            while ((line = br.readLine()) != null){
                sb.append(line.trim());
            }
            return sb.toString();
    }

}
