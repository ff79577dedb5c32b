-- Tables that migration.dao.JobDAO writes the migrated jobs into.
CREATE SEQUENCE jobs_seq;
CREATE SEQUENCE job_algorithms_seq;
CREATE SEQUENCE job_algo_params_seq;
CREATE SEQUENCE job_param_values_seq;
CREATE SEQUENCE job_status_history_seq;

CREATE TABLE jobs (
	id integer PRIMARY KEY,
	grid_job_id varchar NOT NULL,
	grid_session_id varchar,
	user_id varchar,
	submission_time timestamp,
	machine_id varchar,
	end_time timestamp,
	attempts integer,
	description varchar,
	priority integer,
	exit_status varchar,
	wallclock_time integer,
	last_update timestamp,
	scheduled_by_csb boolean,
	evicted boolean,
	job_type varchar,
	submitted boolean,
	version_id integer,
	creator_id integer,
	group_id varchar,
	exit_code integer,
	flow_raw bytea,
	flow_guilty_node_id integer,
	flow_name varchar
);

CREATE TABLE job_algorithms (
	id integer PRIMARY KEY,
	algorithm_id varchar,
	algorithm_label varchar,
	algorithm_version varchar,
	flow_node_id integer,
	job_id integer NOT NULL REFERENCES jobs (id),
	flow_node_exit_code integer
);

CREATE TABLE job_algo_params (
	id integer PRIMARY KEY,
	param_label varchar,
	param_id varchar,
	param_type varchar,
	fk_job_algorithm_param_id integer NOT NULL REFERENCES job_algorithms (id)
);

CREATE TABLE job_param_values (
	id integer PRIMARY KEY,
	fk_job_algo_params_id integer NOT NULL REFERENCES job_algo_params (id),
	param_value varchar
);

CREATE TABLE job_status_history (
	id integer PRIMARY KEY,
	status varchar,
	timestamp timestamp,
	job_id integer NOT NULL REFERENCES jobs (id)
);
