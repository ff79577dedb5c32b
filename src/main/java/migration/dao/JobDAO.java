/*
 * Writes one migrated job, described as JSON, into a relational database over JDBC, reading each
 * SQL statement by key from a properties resource. insertJob draws a job id from a sequence and
 * turns autocommit off. It then inserts the job row, each algorithm, each algorithm's parameters
 * and one value per parameter, and commits all of them together only if every insert succeeds;
 * otherwise it rolls back. After that commit, status history rows are inserted and committed one
 * at a time, so a failing status row leaves the job in place. All methods share one lazily opened
 * connection, and a failure to connect, to read a sequence or to run the existence check ends the
 * process.
 */
package migration.dao;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Properties;

import migration.utils.Log;
import migration.utils.Utils;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Direct database connection to insert jobs
 *
 */
public class JobDAO {

	/**
	 * Opened on first use by getConn and reopened whenever it is found closed; the autocommit
	 * setting made by insertJob stays on it between calls.
	 */
	private Connection connection;
	/**
	 * Statement texts loaded from sql.properties and looked up by key in each insert and query.
	 */
	private Properties sql;
	/**
	 * Caller settings: dbHost is the JDBC URL, dbUser and dbPassword the credentials,
	 * timezoneAPICSBASE the zone passed to every date parse.
	 */
	private Properties config;

	public JobDAO(Properties config) {
		this.config = config;
		this.sql = Utils.getConfigPropertiesFromResource("sql.properties");
	}

	/**
	 * A connection error prints the trace and exits with status 1, so callers never have to handle
	 * one here.
	 */
	public Connection getConn() {
		try {
			if (connection == null || connection.isClosed()) {
				Log.print("Getting a new DB CONNECTION!");

				Properties connConfig = new Properties();
				connConfig.put("user", this.config.getProperty("dbUser"));
				connConfig.put("password", this.config.getProperty("dbPassword"));

				connection = DriverManager.getConnection(this.config.getProperty("dbHost"), connConfig);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			System.exit(1);
		}
		return connection;
	}

	/**
	 * Each algorithm gets its own sequence id and is linked to jobId, then its parameters are
	 * inserted under that id. The first failure returns false without a rollback of its own,
	 * leaving insertJob to roll back.
	 */
	private boolean insertJobAlgorithms(List<JSONObject> algorithms, JSONArray nodes, int jobId) {
		try {
			for (JSONObject algorithm : algorithms) {
				int jobAlgorithmId = getNextSequenceId("job_algorithms_seq");

				PreparedStatement st = getConn().prepareStatement(sql.getProperty("insert_job_algorithms"));

				st.setInt(1, jobAlgorithmId); // id
				st.setString(2, algorithm.getString("id")); // algorithm_id
				st.setString(3, algorithm.getString("name")); // algorithm_label
				st.setString(4, algorithm.getString("version")); // algorithm_version

				// Algorithms without flowNodeId are stored with node id 0 and a null exit code.
				if (algorithm.has("flowNodeId")) {
					int flowNodeId = algorithm.getInt("flowNodeId");
					st.setInt(5, flowNodeId); // flow_node_id

					// Example: flowNodeId 3 and a node {flow_node_id: 3, flow_node_exit_code: 1}
					// bind 1; a matching node without an exit code, or no matching node, binds
					// null.
					Integer flowNodeExitCode = getNodeExitCode(nodes, flowNodeId);
					if (flowNodeExitCode != null) {
						st.setInt(7, flowNodeExitCode); // flow_node_exit_code
					} else {
						st.setNull(7, java.sql.Types.INTEGER); // flow_node_exit_code
					}

				} else {
					st.setInt(5, 0); // flow_node_id
					st.setNull(7, java.sql.Types.INTEGER); // flow_node_exit_code
				}

				st.setInt(6, jobId); // job_id

				st.executeUpdate();
				st.close();

				// A failed parameter insert stops the loop, so the remaining algorithms are not
				// inserted.
				if (algorithm.has("params") && !insertJobAlgorithmParameters(algorithm, jobAlgorithmId)) {
					return false;
				}

			}
			return true;
		} catch (SQLException | JSONException e) {
			Log.print(e.toString());
			return false;
		}
	}

	/**
	 * The first node whose flow_node_id equals nodeId decides the result. A node lacking
	 * flow_node_id throws JSONException, which is logged and yields null.
	 */
	private Integer getNodeExitCode(JSONArray nodes, Integer nodeId) {
		try {
			for (int i = 0; i < nodes.length(); i++) {
				JSONObject node = nodes.getJSONObject(i);
				if (node.getInt("flow_node_id") == nodeId) {
					if (node.has("flow_node_exit_code")) {
						return node.getInt("flow_node_exit_code");
					} else {
						return null;
					}
				}
			}
			return null;
		} catch (JSONException e) {
			Log.print(e.toString());
			return null;
		}
	}

	/**
	 * Returns the flow_node_id of the first node flagged guilty true that has an id; null when no
	 * node qualifies or the JSON cannot be read.
	 */
	private Integer getGuiltyNode(JSONArray nodes) {
		try {
			for (int i = 0; i < nodes.length(); i++) {
				JSONObject node = nodes.getJSONObject(i);

				if (node.has("flow_node_is_guilty") && node.getBoolean("flow_node_is_guilty") && node.has("flow_node_id")) {
					return node.getInt("flow_node_id");
				}
			}
			return null;
		} catch (JSONException e) {
			Log.print(e.toString());
			return null;
		}
	}

	/**
	 * Every element of params becomes one parameter row with its own sequence id under
	 * jobAlgorithmId, followed by exactly one value row.
	 */
	private boolean insertJobAlgorithmParameters(JSONObject algorithm, int jobAlgorithmId) {
		try {
			JSONArray algorithmParameters = algorithm.getJSONArray("params");
			for (int i = 0; i < algorithmParameters.length(); i++) {
				JSONObject param = algorithmParameters.getJSONObject(i);

				int jobAlgoParamId = getNextSequenceId("job_algo_params_seq");
				PreparedStatement st = getConn().prepareStatement(sql.getProperty("insert_job_algo_params"));

				st.setInt(1, jobAlgoParamId); // id
				st.setString(2, param.getString("param_label"));
				st.setString(3, param.getString("param_id")); // param_id
				st.setString(4, param.getString("param_type")); // param_type
				st.setInt(5, jobAlgorithmId); // fk_job_algorithm_param_id

				st.executeUpdate();
				st.close();

				if (!insertJobAlgorithmParameterValues(param, jobAlgoParamId)) {
					return false;
				}

			}
			return true;
		} catch (SQLException | JSONException e) {
			Log.print(e.toString());
			return false;
		}
	}

	/**
	 * Binds the foreign key before the row id, the reverse of the other inserts, to match the
	 * placeholder order of insert_job_param_values.
	 */
	private boolean insertJobAlgorithmParameterValues(JSONObject param, int jobAlgoParamId) {
		try {
			PreparedStatement st = getConn().prepareStatement(sql.getProperty("insert_job_param_values"));

			int jobParamValueId = getNextSequenceId("job_param_values_seq");

			st.setInt(1, jobAlgoParamId); // fk_job_algo_params_id
			st.setInt(2, jobParamValueId); // id
			st.setString(3, param.getString("param_value")); // param_value

			st.executeUpdate();
			st.close();
			return true;
		} catch (SQLException | JSONException e) {
			Log.print(e.toString());
			return false;
		}
	}

	/**
	 * Runs only after the job is committed. A SQLException on one entry rolls back and skips just
	 * that entry, while a JSONException ends the loop and returns false.
	 */
	private boolean insertStatusHistoryFromJob(JSONObject jobData, int jobId) {
		try {
			/** Insert the job status */
			JSONArray statusListJSON = jobData.getJSONArray("statusHistory");

			for (int i = 0; i < statusListJSON.length(); i++) {
				try {
					// The sequence value is consumed even when the entry is later skipped for lack
					// of a timestamp.
					int statusId = getNextSequenceId("job_status_history_seq");

					/** Insert the status of the job */
					JSONObject status = statusListJSON.getJSONObject(i);

					// The entry's own timestamp is used if present; otherwise a status equal to
					// "finished" in any case takes the job's endTime. Any other entry without a
					// timestamp stays null and is not inserted, so {status: "Finished"} uses
					// endTime while {status: "queued"} is dropped.
					Timestamp statusTimestamp = null;
					if (status.has("timestamp")) {
						statusTimestamp = Utils.parseDate(status.getString("timestamp"),
								this.config.getProperty("timezoneAPICSBASE"));
					} else if (status.getString("status").toLowerCase().equals("finished")) {
						statusTimestamp = Utils.parseDate(jobData.getString("endTime"),
								this.config.getProperty("timezoneAPICSBASE"));
					}

					if (statusTimestamp != null) {
						PreparedStatement st = getConn().prepareStatement(sql.getProperty("insert_job_status_history"));

						st.setInt(1, statusId); // id
						st.setString(2, status.getString("status")); // status
						st.setTimestamp(3, statusTimestamp); // timestamp
						st.setInt(4, jobId); // job_id

						st.executeUpdate();
						st.close();
						getConn().commit();
					}

				} catch (SQLException e) {
					getConn().rollback();
					Log.print(e.toString());
				}
			}

			return true;
		} catch (SQLException | JSONException e) {
			Log.print(e.toString());
			return false;
		}
	}

	/**
	 * Fills the 24 placeholders of insert_job. On a SQL or JSON error it logs, rolls back and
	 * returns false. numberOfAttempts, priority and wallclockTime arrive as strings and are parsed
	 * with Integer.parseInt, whose NumberFormatException is not among the caught types.
	 */
	private boolean insertJobRow(JSONObject jobData, int jobId, Integer guiltyNodeId, String flowName, String flowRaw) {
		try {
			/** Insert the job itself */
			PreparedStatement st = getConn().prepareStatement(sql.getProperty("insert_job"));

			st.setInt(1, jobId); // id
			st.setString(2, jobData.getString("jobId")); // grid_job_id
			st.setString(3, jobData.getString("sessionId")); // grid_session_id
			st.setString(4, jobData.getString("jobOwner")); // user_id
			st.setTimestamp(5, Utils.parseDate(jobData.getString("submissionTime"),
					this.config.getProperty("timezoneAPICSBASE"))); // submission_time

			st.setString(6, jobData.getString("executionMachine")); // machine_id

			// An empty endTime string is stored as null, the same as a missing one.
			if (jobData.has("endTime") && !jobData.getString("endTime").isEmpty()) {
				st.setTimestamp(7, Utils.parseDate(jobData.getString("endTime"),
						this.config.getProperty("timezoneAPICSBASE"))); // end_time
			} else {
				st.setNull(7, java.sql.Types.TIMESTAMP); // end_time
			}

			st.setInt(8, Integer.parseInt(jobData.getString("numberOfAttempts"))); // attempts

			if (jobData.has("description") && !jobData.getString("description").isEmpty()) {
				st.setString(9, jobData.getString("description")); // description
			} else {
				st.setNull(9, java.sql.Types.VARCHAR);
			}

			st.setInt(10, Integer.parseInt(jobData.getString("priority"))); // priority

			if (jobData.has("exitStatus")) {
				st.setString(11, jobData.getString("exitStatus")); // exit_status
			} else {
				st.setNull(11, java.sql.Types.VARCHAR);
			}

			if (jobData.has("wallclockTime")) {
				st.setInt(12, Integer.parseInt(jobData.getString("wallclockTime"))); // wallclock_time
			} else {
				st.setNull(12, java.sql.Types.INTEGER); // wallclock time
			}

			st.setTimestamp(13, Utils.parseDate(jobData.getString("lastModifiedTime"),
					this.config.getProperty("timezoneAPICSBASE"))); // last_update

			st.setBoolean(14, jobData.getBoolean("automaticallyMachineSelection")); // scheduled_by_csb
			// evicted and submitted are always false, and version_id and creator_id are always 1.
			st.setBoolean(15, false); // evicted
			st.setString(16, jobData.getString("jobType")); // job_type
			st.setBoolean(17, false); // submitted
			st.setInt(18, 1); // version_id
			st.setInt(19, 1); // creator_id
			st.setString(20, jobData.getString("groupId")); // group_id

			if (jobData.has("exitCode")) {
				st.setInt(21, jobData.getInt("exitCode")); // exit_code
			} else {
				st.setNull(21, java.sql.Types.INTEGER);
			}

			if (flowRaw != null) {
				// The raw flow text is stored as UTF-8 bytes.
				st.setBytes(22, flowRaw.getBytes(StandardCharsets.UTF_8)); // flow_raw
			} else {
				st.setNull(22, java.sql.Types.BINARY);
			}

			if (guiltyNodeId != null) {
				st.setInt(23, guiltyNodeId); // flow_guilty_node_id
			} else {
				st.setNull(23, java.sql.Types.INTEGER);
			}

			// isBlank makes whitespace-only names null as well as empty ones.
			if (flowName != null && !flowName.isBlank()) {
				st.setString(24, flowName); // flow_name
			} else {
				st.setNull(24, java.sql.Types.VARCHAR);
			}

			st.executeUpdate();
			st.close();
			return true;
		} catch (SQLException | JSONException e) {
			try {
				Log.print(e.toString());
				getConn().rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Returns true once the job row and algorithms are committed, whatever happens to the status
	 * history afterwards.
	 */
	public boolean insertJob(JSONObject jobData, List<JSONObject> algorithms, JSONArray nodes, String flowName,
			String flowRaw) {
		try {
			// This id is drawn before autocommit is switched off, so it runs in whatever mode the
			// connection is in at that moment.
			int jobId = getNextSequenceId("jobs_seq");
			// Autocommit stays off after return, which is why insertStatusHistoryFromJob commits
			// each row itself.
			getConn().setAutoCommit(false);

			if (insertJobRow(jobData, jobId, getGuiltyNode(nodes), flowName, flowRaw)
					&& insertJobAlgorithms(algorithms, nodes, jobId)) {
				/** AND NOW ONLY COMMIT EVERYTHING AT ONCE */
				getConn().commit();

				// Its result is ignored, so a status history failure does not change the return
				// value.
				insertStatusHistoryFromJob(jobData, jobId);

				return true;
			} else {
				getConn().rollback();
				return false;
			}
		} catch (SQLException e) {
			try {
				Log.print(e.toString());

				getConn().rollback();
			} catch (SQLException e1) {
				Log.print(e1.toString());
			}
			return false;
		}
	}

	/**
	 * Fetches the next value of the given database sequence; exits the program on failure.
	 */
	private int getNextSequenceId(String sequenceName) {
		// Stays 0 when the query returns no row; if several rows come back, the last one wins.
		int nextSequenceNumber = 0;
		try {
			final PreparedStatement st = getConn().prepareStatement(this.sql.getProperty("query_next_sequence_number"));

			st.setString(1, sequenceName);
			final ResultSet rs = st.executeQuery();
			while (rs.next()) {
				nextSequenceNumber = rs.getInt(1);
			}

			rs.close();
			st.close();

			return nextSequenceNumber;
		} catch (SQLException e) {
			e.printStackTrace();
			System.exit(1);
			return nextSequenceNumber;
		}
	}

	/**
	 * True when check_job_exist returns at least one row for the given id; a SQL error exits the
	 * process.
	 */
	public boolean jobExists(String jobId) {
		try {
			final PreparedStatement st = getConn().prepareStatement(this.sql.getProperty("check_job_exist"));
			st.setString(1, jobId);
			final ResultSet rs = st.executeQuery();
			final boolean exists = rs.next();
			rs.close();
			st.close();

			return exists;

		} catch (SQLException e) {
			e.printStackTrace();
			System.exit(1);
			return false;
		}
	}

}
