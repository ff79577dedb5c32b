package migration.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jettison.json.JSONObject;

/**
 * Counts the errors of a run per key, with the ids of the jobs they happened to
 *
 */
public class PrettyStatistics {

	private Map<String, Integer> counts = new TreeMap<>();
	private Map<String, List<String>> jobIds = new TreeMap<>();

	/**
	 * Counts one error against the API's "job" object, or against no job when it is null.
	 */
	public void plusOneError(String key, JSONObject job) {
		plusOneErrorWithJobIdOnly(key, job == null ? null : job.optString("jobId", null));
	}

	/**
	 * Counts one error against the job id, if any, and logs the count at once, so that it is kept
	 * even when the run stops right after.
	 */
	public void plusOneErrorWithJobIdOnly(String key, String jobId) {
		counts.merge(key, 1, Integer::sum);
		jobIds.computeIfAbsent(key, k -> new ArrayList<>());
		if (jobId != null) {
			jobIds.get(key).add(jobId);
		}
		Log.print(key + ": " + counts.get(key) + " " + jobIds.get(key));
	}

	/**
	 * One line per key: the key, its count and its job ids.
	 */
	@Override
	public String toString() {
		StringBuilder output = new StringBuilder("Errors:");
		for (String key : counts.keySet()) {
			output.append(System.lineSeparator()).append(key).append(": ").append(counts.get(key)).append(" ")
					.append(jobIds.get(key));
		}
		return output.toString();
	}
}
