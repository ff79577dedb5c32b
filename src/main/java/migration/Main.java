package migration;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import migration.dao.JobDAO;
import migration.rest.APICommunication;
import migration.utils.Log;
import migration.utils.PrettyStatistics;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Copies every job of every project of the source REST API into the database
 *
 */
public class Main {

	/**
	 * Runs the migration with the settings file named by the first argument, then prints the
	 * errors counted.
	 */
	public static void main(String[] args) throws IOException, JSONException {
		Properties config = new Properties();
		try (FileInputStream in = new FileInputStream(args[0])) {
			config.load(in);
		}
		Log.print(migrate(config).toString());
	}

	/**
	 * Jobs already in the database are skipped; a job that cannot be fetched or written is counted
	 * and the run goes on with the next one.
	 */
	public static PrettyStatistics migrate(Properties config) throws JSONException {
		PrettyStatistics counting = new PrettyStatistics();
		APICommunication api = new APICommunication(counting, config);
		JobDAO jobDAO = new JobDAO(config);

		JSONArray projects = api.getProjects();
		for (int i = 0; projects != null && i < projects.length(); i++) {
			JSONArray jobsIds = api.getJobsIdsFromProject(projects.getJSONObject(i).getString("id"));
			for (int j = 0; jobsIds != null && j < jobsIds.length(); j++) {
				String jobId = jobsIds.getString(j);
				if (jobDAO.jobExists(jobId)) {
					Log.print("Job " + jobId + " already migrated");
					continue;
				}

				JSONObject fullJob = api.getFullJob(jobId);
				if (fullJob == null) {
					counting.plusOneErrorWithJobIdOnly("ERROR_job_not_fetched", jobId);
					continue;
				}

				List<JSONObject> algorithms = api.getAlgorithmsFromFullJob(fullJob);
				if (algorithms == null) {
					counting.plusOneErrorWithJobIdOnly("ERROR_algorithms_not_found", jobId);
					continue;
				}

				JSONArray nodes = fullJob.has("nodes") ? fullJob.getJSONArray("nodes") : new JSONArray();
				if (jobDAO.insertJob(fullJob.getJSONObject("job"), algorithms, nodes, fullJob.optString("flowName", null),
						fullJob.optString("flowRaw", null))) {
					Log.print("Job " + jobId + " migrated");
				} else {
					counting.plusOneErrorWithJobIdOnly("ERROR_job_not_inserted", jobId);
				}
			}
		}
		return counting;
	}
}
