/*
 * Starts the API server of stubs/ in its own JVM, loads config.properties and points its database
 * at the migration_test schema, then runs Main.migrate and checks the rows written. The static
 * config and connection are shared by every test. Before each test the schema is rebuilt and the
 * walltime flag is reset, so each test starts empty. Expected rows come from rows(), which joins
 * each row's columns with "|".
 */
package migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import migration.dao.JobDAO;
import migration.utils.Utils;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the migration as Main joins it, against the API stand-in of stubs/ and PostgreSQL, in a
 * schema of its own made from schema.sql
 *
 */
class MigrationTest {

	/**
	 * One row of five table sizes, in this order: jobs, algorithms, parameters, parameter values
	 * and status history.
	 */
	private static final String COUNTS = "SELECT (SELECT count(*) FROM jobs), (SELECT count(*) FROM job_algorithms), "
			+ "(SELECT count(*) FROM job_algo_params), (SELECT count(*) FROM job_param_values), "
			+ "(SELECT count(*) FROM job_status_history)";
	private static final String ALGORITHMS = "SELECT a.algorithm_id, a.algorithm_label, a.algorithm_version, "
			+ "a.flow_node_id, a.flow_node_exit_code FROM job_algorithms a JOIN jobs j ON a.job_id = j.id "
			+ "WHERE j.grid_job_id = ? ORDER BY a.flow_node_id";

	private static Process api;
	private static Properties config = new Properties();
	private static Connection connection;

	@BeforeAll
	static void startApi() throws Exception {
		// The password passed here must match the authentication_password set below, or every
		// login gets 401. Output is discarded so the child cannot block on a full pipe.
		api = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/ApiServer.java", "8089", "stubs/data", "migration", "p&ss=w+rd%1").redirectOutput(Redirect.DISCARD)
				.redirectError(Redirect.DISCARD).start();
		try (FileInputStream in = new FileInputStream("config.properties")) {
			config.load(in);
		}
		// A password that must be URL-encoded in the login form
		config.setProperty("authentication_password", "p&ss=w+rd%1");
		// currentSchema makes unqualified table names on this URL resolve in the schema that
		// createSchema rebuilds.
		config.setProperty("dbHost", "jdbc:postgresql://127.0.0.1:5432/test?currentSchema=migration_test");
		connection = DriverManager.getConnection(config.getProperty("dbHost"), "postgres", "");
		// Polls the port up to 150 times at 200 ms, about 30 s. If the port never opens, the loop
		// ends quietly and the tests then fail on their API calls.
		for (int i = 0; i < 150; i++) {
			try (Socket socket = new Socket("localhost", 8089)) {
				return;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
	}

	@AfterAll
	static void stopApi() {
		// Without this the server process would outlive the test JVM.
		api.destroy();
	}

	@BeforeEach
	void createSchema() throws Exception {
		// CASCADE drops the tables with the schema, so a second run of schema.sql does not fail on
		// existing tables.
		connection.createStatement().execute("DROP SCHEMA IF EXISTS migration_test CASCADE; CREATE SCHEMA migration_test; "
				+ Files.readString(Path.of("src/main/resources/schema.sql")));
		// endTimeFromWallclockTime turns this on; resetting it here keeps that from leaking into
		// the next test.
		config.setProperty("use_job_walltime_to_calc_endtime", "false");
	}

	/**
	 * The rows of the query, each as its columns joined by "|".
	 */
	private static List<String> rows(String sql, String... values) throws Exception {
		PreparedStatement st = connection.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			st.setString(i + 1, values[i]);
		}
		ResultSet rs = st.executeQuery();
		List<String> rows = new ArrayList<>();
		while (rs.next()) {
			List<String> columns = new ArrayList<>();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				// An SQL NULL becomes the text "null" in the joined row, and PostgreSQL booleans
				// read as t or f.
				columns.add(rs.getString(i));
			}
			rows.add(String.join("|", columns));
		}
		return rows;
	}

	@Test
	void migratesSingleAlgorithmJob() throws Exception {
		Main.migrate(config);

		assertEquals(List.of("S1|alice|2024-03-05 17:30:00|node01|2024-03-05 18:00:00|1|Análise de solo|5|success|3600|"
				+ "2024-03-05 18:00:05|t|f|simple|f|1|1|G1|0|null|null|null"), rows("SELECT grid_session_id, user_id, "
				+ "submission_time, machine_id, end_time, attempts, description, priority, exit_status, wallclock_time, "
				+ "last_update, scheduled_by_csb, evicted, job_type, submitted, version_id, creator_id, group_id, exit_code, "
				+ "flow_raw, flow_guilty_node_id, flow_name FROM jobs WHERE grid_job_id = ?", "J1"));
		assertEquals(List.of("A|Algorithm A|1.0|0|null"), rows(ALGORITHMS, "J1"));
		assertEquals(List.of("Threshold|threshold|double|0.5"), rows("SELECT p.param_label, p.param_id, p.param_type, "
				+ "v.param_value FROM job_algo_params p JOIN job_param_values v ON v.fk_job_algo_params_id = p.id "
				+ "JOIN job_algorithms a ON p.fk_job_algorithm_param_id = a.id JOIN jobs j ON a.job_id = j.id "
				+ "WHERE j.grid_job_id = ?", "J1"));
		assertEquals(List.of("submitted|2024-03-05 17:30:00", "running|2024-03-05 17:31:00", "finished|2024-03-05 18:00:00"),
				rows("SELECT s.status, s.timestamp FROM job_status_history s JOIN jobs j ON s.job_id = j.id "
						+ "WHERE j.grid_job_id = ? ORDER BY s.id", "J1"));
	}

	@Test
	void migratesFlowJob() throws Exception {
		Main.migrate(config);

		assertEquals(List.of("A|Algorithm A|1.0|1|0", "B|Algorithm B|2.0|2|1"), rows(ALGORITHMS, "J2"));
		assertEquals(List.of("2|Two steps|<flow><node id=\"1\"/><node id=\"2\"/></flow>"), rows("SELECT flow_guilty_node_id, "
				+ "flow_name, convert_from(flow_raw, 'UTF8') FROM jobs WHERE grid_job_id = ?", "J2"));
	}

	@Test
	void secondRunAddsNoRow() throws Exception {
		Main.migrate(config);
		List<String> counts = rows(COUNTS);
		Main.migrate(config);

		// Two jobs are written from the data, with three algorithms between them. J1 alone has
		// three status rows, so the fourth belongs to J2.
		assertEquals(List.of("2|3|3|3|4"), counts);
		// The second run must skip every job already in jobs.
		assertEquals(counts, rows(COUNTS));
	}

	@Test
	void endTimeFromWallclockTime() throws Exception {
		config.setProperty("use_job_walltime_to_calc_endtime", "true");
		Main.migrate(config);

		// With the flag on, end_time is submission_time plus wallclock_time: 17:30:00 + 3600 s =
		// 18:30:00, not the 18:00:00 that the flag-off run stores.
		assertEquals(List.of("2024-03-05 18:30:00"), rows("SELECT end_time FROM jobs WHERE grid_job_id = ?", "J1"));
	}

	@Test
	void countsErrorsWithTheirJobIds() throws Exception {
		// Keys come out sorted because the counts are kept in a TreeMap. An error counted against
		// J1 does not stop its rows from being written, as the other tests show.
		assertEquals(String.join(System.lineSeparator(), "Errors:",
				"ERROR_algorithms_not_found: 1 [J3]",
				"ERROR_configuration_not_found: 1 [J1]",
				"ERROR_getConfiguratorFromAlgorithm_HTTP_error_code_404: 1 [J3]",
				"ERROR_getFullJob_HTTP_error_code_404: 1 [J404]",
				"ERROR_job_not_fetched: 1 [J404]"), Main.migrate(config).toString());
	}

	@Test
	void failedJobLeavesNoRow() throws Exception {
		JSONObject job = new JSONObject(Files.readString(Path.of("stubs/data/jobs/J1.json"))).getJSONObject("job");
		List<JSONObject> algorithms = List.of(new JSONObject("{\"id\": \"A\", \"name\": \"Algorithm A\", \"version\": \"1.0\"}"),
				new JSONObject("{\"id\": \"B\", \"name\": \"Algorithm B\"}"));

		JobDAO jobDAO = new JobDAO(config);

		// Algorithm B has no version, and the whole job must fail.
		assertFalse(jobDAO.insertJob(job, algorithms, new JSONArray(), null, null));
		// A parameter without its type fails the job too
		assertFalse(jobDAO.insertJob(job, List.of(new JSONObject("{\"id\": \"A\", \"name\": \"Algorithm A\", "
				+ "\"version\": \"1.0\", \"params\": [{\"param_id\": \"threshold\", \"param_label\": \"Threshold\"}]}")),
				new JSONArray(), null, null));
		// The next job's commit must not carry rows of the failed one
		assertTrue(jobDAO.insertJob(job, algorithms.subList(0, 1), new JSONArray(), null, null));
		// Only the last insert is left: 1 job, 1 algorithm with no parameters, and J1's 3 status
		// rows.
		assertEquals(List.of("1|1|0|0|3"), rows(COUNTS));
	}

	@Test
	void readsApiDatesInTheirTimeZone() {
		String end = Utils.addSecondToTimestamp("2024-03-05T23:30:00", 3600);

		assertEquals("2024-03-06T00:30:00", end);
		// 23:30 plus 3600 s rolls over to the next day. São Paulo is at UTC-3 on that date, so
		// 00:30 local is 03:30Z.
		assertEquals(Timestamp.from(Instant.parse("2024-03-06T03:30:00Z")), Utils.parseDate(end, "America/Sao_Paulo"));
	}
}
