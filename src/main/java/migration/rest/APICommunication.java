/*
 * REST client for a migration that logs in once, keeps the returned token, and sends it with each
 * later GET to endpoints built from the configuration. Callers walk projects, then the job ids of
 * a project, then each full job. A full job may gain a computed endTime. The job's parameters are
 * then matched against its algorithm's configuration. HTTP failures are counted in
 * PrettyStatistics under keys that carry the status code, and the method returns null, except a
 * failed login, which ends the process.
 */
package migration.rest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import migration.utils.Log;
import migration.utils.PrettyStatistics;
import migration.utils.Utils;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The token is fetched once in the constructor and reused by every request method; no method here
 * asks for a new one.
 */
public class APICommunication {
	private Properties config;
	private PrettyStatistics counting;

	/**
	 * Parsed login response; only its tokenType and accessToken keys are read, to build the
	 * Authorization header.
	 */
	private JSONObject token;

	public APICommunication(PrettyStatistics counting, Properties config) {
		this.config = config;
		this.counting = counting;
		
		// Get the token which is then remembered for the requests
		this.token = this.getToken();
	}

	/**
	 * Joins the base URL and the endpoint path with no separator, e.g. base "B" and path
	 * "/jobs/{{projectId}}" give "B/jobs/{{projectId}}"; a missing key becomes the text "null"
	 * through string concatenation.
	 */
	private String getEndPoint(String endpoint_key){
		return this.config.getProperty("api_base_url") + this.config.getProperty(endpoint_key);
	}
	
	/**
	 * Posts form-encoded credentials and parses the JSON body; any non-200 status, I/O error or
	 * JSON error exits the process, so callers never receive a null token.
	 */
	private JSONObject getToken() {
		JSONObject token = null;

		try {

			URL url = new URL(this.getEndPoint("authentication_endpoint"));

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			// URLEncoder escapes characters such as '&' and '=' so a credential cannot break the
			// form fields.
			String input = "login=" + URLEncoder.encode(this.config.getProperty("authentication_user"), StandardCharsets.UTF_8) + "&"
					+ "password=" + URLEncoder.encode(this.config.getProperty("authentication_password"), StandardCharsets.UTF_8);

			OutputStream os = conn.getOutputStream();
			// URLEncoder output is ASCII, so the default charset used by getBytes does not change
			// these bytes.
			os.write(input.getBytes());
			os.flush();

			// The first getResponseCode call sends the request; later calls return the same cached
			// status.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				System.out.println("Failed : HTTP error code : " + conn.getResponseCode());
				System.out.println("Failed : ERROR_getToken_HTTP_error_code : " + conn.getResponseCode());
				// The key includes the status, e.g. a 401 is counted as
				// "ERROR_getToken_HTTP_error_code_401"; null is passed because there is no job
				// context.
				this.counting.plusOneError("ERROR_getToken_HTTP_error_code_" + conn.getResponseCode(), null);
				conn.disconnect();
				System.exit(1);
			} else {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						(conn.getInputStream())));

				StringBuilder response = new StringBuilder();
				String inputLine;
				// readLine drops line breaks, so a multi-line JSON body is joined into one line,
				// which still parses because those breaks are only whitespace.
				while ((inputLine = br.readLine()) != null) {
					response.append(inputLine);
				}
				token = new JSONObject(response.toString());

				conn.disconnect();
			}

		} catch (IOException | JSONException e) {
			System.out.println("Failed : ERROR_getToken_HTTP_error");
			e.printStackTrace();
			System.exit(1);
		}

		return token;
	}
	
	/**
	 * Returns the parsed array, or null on a non-200 status or after an I/O or JSON failure;
	 * callers must check for null.
	 */
	public JSONArray getProjects()  {
		JSONArray projects = null;
		try {

			URL url = new URL(this.getEndPoint("projects_endpoint"));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The header value is tokenType followed directly by accessToken; if either key is
			// missing, getString throws JSONException, which is caught below and yields null.
			conn.setRequestProperty("Authorization", token.getString("tokenType") + token.getString("accessToken"));

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.print("URL: " + url);
				Log.print("Failed : HTTP error code : " + conn.getResponseCode());
				this.counting.plusOneError("ERROR_getProjects_HTTP_error_code_" + conn.getResponseCode(), null);
				conn.disconnect();
				return null;
			}
			
			BufferedReader br = new BufferedReader(new InputStreamReader(
					(conn.getInputStream())));

			StringBuilder response = new StringBuilder();
			String inputLine;
			while ((inputLine = br.readLine()) != null) {
				response.append(inputLine);
			}
			
			projects = new JSONArray(response.toString());

			conn.disconnect();

		} catch (JSONException | IOException e) {
			e.printStackTrace();
		}
		return projects;
	}

	/**
	 * Every "{{projectId}}" in the configured path is replaced with the id as given; the result is
	 * null on any failure, as in getProjects.
	 */
	public JSONArray getJobsIdsFromProject(String projectId)  {
		JSONArray jobsIdsJSONArray = null;
		try {
			URL url = new URL(this.getEndPoint("jobs_ids_endpoint").replace("{{projectId}}", projectId));
            System.out.println (url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Authorization", token.getString("tokenType") + token.getString("accessToken"));


			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.print("Failed : HTTP error code : " + conn.getResponseCode());
				this.counting.plusOneError("ERROR_getJobsFromProject_HTTP_error_code_" + conn.getResponseCode(), null);
				conn.disconnect();
				return null;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					(conn.getInputStream())));

			StringBuilder response = new StringBuilder();
			String inputLine;
			while ((inputLine = br.readLine()) != null) {
				response.append(inputLine);
			}

			jobsIdsJSONArray = new JSONArray(response.toString());

			conn.disconnect();

		} catch (IOException | DateTimeParseException | JSONException e) {
			e.printStackTrace();
		}
		return jobsIdsJSONArray;
	}
	
	/**
	 * Non-200 failures are counted with the job id only; a successful result then passes through
	 * testEndTime, which may add an endTime field.
	 */
	public JSONObject getFullJob(String jobId)  {
		JSONObject jobJSONObject = null;
		try {

			URL url = new URL(this.getEndPoint("job_full_endpoint").replace("{{jobId}}", jobId));
            System.out.println(url);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Authorization", token.getString("tokenType") + token.getString("accessToken"));

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.print("Failed : HTTP error code : "
						+ conn.getResponseCode());
				this.counting.plusOneErrorWithJobIdOnly("ERROR_getFullJob_HTTP_error_code_" + conn.getResponseCode(), jobId);
				conn.disconnect();
				return null;
			}
			
			BufferedReader br = new BufferedReader(new InputStreamReader(
					(conn.getInputStream())));

			StringBuilder response = new StringBuilder();
			String inputLine;
			while ((inputLine = br.readLine()) != null) {
				response.append(inputLine);
			}
			
			jobJSONObject = new JSONObject(response.toString());

			conn.disconnect();

		} catch (IOException | DateTimeParseException | JSONException e) {
			e.printStackTrace();
		}
		
		// Runs even when the fetch failed, because testEndTime checks for a null job itself.
		testEndTime(jobJSONObject);
		
		return jobJSONObject;
	}

	/**
	 * Acts only when use_job_walltime_to_calc_endtime parses as true, ignoring case. It writes
	 * job.endTime in place, overwriting any value. With both fields present it adds wallclockTime
	 * seconds to submissionTime, e.g. "3600" gives one hour later. Otherwise it copies
	 * submissionTime, and a missing submissionTime throws JSONException, which is printed.
	 */
	private void testEndTime(JSONObject fullJobJSONObj) {
		try {
			if( this.config.containsKey("use_job_walltime_to_calc_endtime") && 
					Boolean.valueOf( this.config.getProperty("use_job_walltime_to_calc_endtime") ).equals(true) && 
					fullJobJSONObj != null){
				JSONObject jobJSONObj = fullJobJSONObj.getJSONObject("job");
				if( jobJSONObj.has("submissionTime") && jobJSONObj.has("wallclockTime")){
					String submissionTime = jobJSONObj.getString("submissionTime");
					int wallclockTime = Integer.valueOf(jobJSONObj.getString("wallclockTime"));
	
					jobJSONObj.put("endTime", Utils.addSecondToTimestamp(submissionTime, wallclockTime));
				}
				else{
					jobJSONObj.put("endTime", jobJSONObj.getString("submissionTime"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A job of type "flow" holds several algorithms in its parameters object; any other type names
	 * one algorithm in its job fields. Only the single-algorithm path returns null when the
	 * configuration cannot be fetched. Missing keys throw JSONException to the caller.
	 */
	public List<JSONObject> getAlgorithmsFromFullJob(JSONObject fullJobJSONObj) throws JSONException{
		JSONObject jobJSONObj = fullJobJSONObj.getJSONObject("job");
		
		if(jobJSONObj.getString("jobType").equalsIgnoreCase("flow")){
			return buildAlgorithmsFromFlow( jobJSONObj, fullJobJSONObj.getJSONObject("parameters"));
		}
		else{
			String algorithmId = jobJSONObj.getString("algorithmId");
			String algorithmVersion = jobJSONObj.getString("algorithmVersion");
			JSONObject paramsFromAlgorithm = getConfiguratorFromAlgorithm(algorithmId,algorithmVersion, jobJSONObj);
			if(paramsFromAlgorithm == null) return null;
			return buildAlgorithmForJob(jobJSONObj, paramsFromAlgorithm, fullJobJSONObj.getJSONObject("parameters"));
		}
	}

	/**
	 * Each entry of algorithmsFromJob must have id, version and parameters, and costs one
	 * configuration GET. Only parameters that the configuration defines are kept. The "params"
	 * array is added to the entry in place, so the caller's JSON is changed. For example,
	 * parameters a and b, with only a configured, give one param, and b counts one
	 * ERROR_configuration_not_found.
	 */
	private List<JSONObject> buildAlgorithmsFromFlow(JSONObject jobJSONObj,
			JSONObject algorithmsFromJob) throws JSONException {

		List<JSONObject> output = new ArrayList<>();

		Iterator<String> keys = algorithmsFromJob.keys();
		while (keys.hasNext()) {
			// A fresh array for each algorithm keeps params from one algorithm out of the next.
			JSONArray paramsFromJob = new JSONArray();
			String key = keys.next();
			JSONObject algorithmData = algorithmsFromJob.getJSONObject(key);

			JSONObject paramsFromAlgorithm = getConfiguratorFromAlgorithm(algorithmData.getString("id"),algorithmData.getString("version"), jobJSONObj);
			// Algorithms without a configuration are skipped
			if(paramsFromAlgorithm == null) continue;

			JSONObject params = algorithmData.getJSONObject("parameters");

			Iterator<String> paramsKeys = params.keys();

			while (paramsKeys.hasNext()){
				String paramKey = paramsKeys.next();

				JSONObject configParam = getParamConfig(paramsFromAlgorithm, paramKey, jobJSONObj);

				if(configParam != null){
					JSONObject param = new JSONObject();
					param.put("param_id", paramKey);
					param.put("param_type", params.getJSONObject(paramKey).getString("type"));
					param.put("param_label", configParam.getString("label"));
					param.put("param_value", params.getJSONObject(paramKey).getString("values"));

					paramsFromJob.put(param);
				}
			}

			algorithmData.put("params", paramsFromJob);
			output.add(algorithmData);
		}
		return output;
	}
	
	/**
	 * Unlike the flow path, a new object is built from the job's algorithm fields, and the method
	 * returns a one-element list; parameter matching is the same.
	 */
	private List<JSONObject> buildAlgorithmForJob(JSONObject jobJSONObj,
			JSONObject paramsFromAlgorithm,
			JSONObject paramsFromJobDict) throws JSONException {

		String algorithmId = jobJSONObj.getString("algorithmId");
		String algorithmName = jobJSONObj.getString("algorithmName");
		String algorithmVersion = jobJSONObj.getString("algorithmVersion");

		List<JSONObject> output = new ArrayList<>();

		JSONObject algorithmData = new JSONObject();
		algorithmData.put("id", algorithmId);
		algorithmData.put("name", algorithmName);
		algorithmData.put("version", algorithmVersion);
		
		JSONArray paramsFromJob = new JSONArray();

		Iterator<String> keys = paramsFromJobDict.keys();
		while (keys.hasNext()){
			String key = keys.next();

			JSONObject configParam = getParamConfig(paramsFromAlgorithm, key, jobJSONObj);

			if(configParam != null){
				JSONObject param = new JSONObject();
				param.put("param_id", key);
				param.put("param_type", paramsFromJobDict.getJSONObject(key).getString("type"));
				param.put("param_label", configParam.getString("label"));
				param.put("param_value", paramsFromJobDict.getJSONObject(key).getString("values"));

				paramsFromJob.put(param);
			}
		}

		algorithmData.put("params", paramsFromJob);
		output.add(algorithmData);

		return output;
	}

	/**
	 * Returns null in three cases: a non-200 status, counted against the job; an empty body, not
	 * counted; or an IOException, logged only. A JSONException from the token or from parsing
	 * reaches the caller, since only IOException is caught here.
	 */
	private JSONObject getConfiguratorFromAlgorithm(String algorithmId, String algorithmVersion, JSONObject jobJSONObject) throws JSONException{
		JSONObject configFromAlgorithm = null;

		try {
			String urlString = this.getEndPoint("configuration_endpoint");

			// String.replace swaps every occurrence of each placeholder.
			urlString = urlString.replace("{{algorithmId}}", algorithmId);
			urlString = urlString.replace("{{algorithmVersion}}", algorithmVersion);

			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Authorization", token.getString("tokenType") + token.getString("accessToken"));

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));

				StringBuilder response = new StringBuilder();
				String inputLine;
				while ((inputLine = br.readLine()) != null) {
					response.append(inputLine);
				}

				// An empty 200 body is treated as no configuration rather than parsed.
				if(response.length()>0) {
					configFromAlgorithm = new JSONObject(response.toString());
				}
				
			} else {
				Log.print(algorithmId + " GET getConfiguratorFromAlgorithm FAILED : HTTP error code : " + conn.getResponseCode());
				this.counting.plusOneError("ERROR_getConfiguratorFromAlgorithm_HTTP_error_code_" + conn.getResponseCode(), jobJSONObject);
			}

			conn.disconnect();

		} catch (IOException e) {
			Log.print(e.toString());
		}

		return configFromAlgorithm;
	}
		
	/**
	 * Searches groups[i].parameters[j] in order and returns the first entry whose id equals
	 * paramKey, so each lookup scans every group in the worst case. When none matches, it counts
	 * one error against the job and returns null, and the callers then drop that parameter.
	 */
	private JSONObject getParamConfig(JSONObject configuration, String paramKey, JSONObject jobJSONObject) throws JSONException{

		JSONArray configArray = configuration.getJSONArray("groups");
		for(int i=0; i< configArray.length(); i++){
			JSONArray configGroup = configArray.getJSONObject(i).getJSONArray("parameters");
			for(int j=0; j< configGroup.length(); j++){
				if(configGroup.getJSONObject(j).getString("id").equals(paramKey)){
					return configGroup.getJSONObject(j);
				}
			}
		}
		
		this.counting.plusOneError("ERROR_configuration_not_found", jobJSONObject);

		return null;
	}
}
