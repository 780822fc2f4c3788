-- Tables of the conference server, created at start where they are missing (spring.sql.init.mode=always)
CREATE SCHEMA IF NOT EXISTS pbx;

CREATE TABLE IF NOT EXISTS mcx_conference (
    conference_no varchar(64) PRIMARY KEY,
    conference_status varchar(64),
    control_with varchar(64),
    participants text,
    control_access_level integer,
    access_type varchar(64),
    enable_simulation boolean,
    assign_simulated_floor_to varchar(64),
    nextpttepoch bigint,
    call_started_epoch bigint,
    floor_taken_epoch bigint,
    floor_taken_heart_beat_epoch bigint,
    floor_release_epoch bigint,
    is_dispatcher_in_call boolean,
    dispatcher_join_epoch bigint,
    dispatcher_participant_id varchar(64),
    session_id varchar(64),
    video_stream_epoch bigint,
    video_stream_status varchar(64),
    video_stream_id varchar(128),
    video_stream_by varchar(64),
    video_stream_session_id varchar(64),
    video_stream_control_with varchar(64),
    video_stream_control_epoch bigint
);

CREATE TABLE IF NOT EXISTS mcx_participant (
    participant_no varchar(64) PRIMARY KEY,
    connected_ip_address varchar(64),
    port integer,
    join_conference varchar(64),
    mode varchar(16),
    keep_alive_epoch bigint,
    access_level integer,
    conference_member_id integer,
    connection_interface integer,
    participant_type varchar(32),
    is_in_call boolean,
    last_call_join_epoch bigint,
    last_call_disconnect_epoch bigint,
    channel_id varchar(64)
);

CREATE TABLE IF NOT EXISTS mcx_dispatcher (
    extension_number varchar(64) PRIMARY KEY,
    user_type varchar(32)
);

CREATE TABLE IF NOT EXISTS mcx_floor_control_history (
    id bigserial PRIMARY KEY,
    record_type varchar(32),
    stream_type varchar(32),
    conference_no varchar(64),
    participant_no varchar(64),
    designation varchar(128),
    floor_taken_epoch bigint,
    floor_release_epoch bigint,
    session_id varchar(64) UNIQUE
);

CREATE TABLE IF NOT EXISTS active_channel (
    channel_id varchar(64) PRIMARY KEY,
    participant_no varchar(64),
    conference_no varchar(64)
);

-- The media server's own tables, which it fills: its live channels and its registrations
CREATE TABLE IF NOT EXISTS channels (
    uuid varchar(256) PRIMARY KEY,
    cid_name varchar(1024),
    cid_num varchar(256),
    created_epoch bigint,
    dest varchar(1024),
    initial_cid_num varchar(256),
    initial_dest varchar(1024),
    application varchar(128),
    application_data varchar(4096)
);

CREATE TABLE IF NOT EXISTS registrations (
    reg_user varchar(256),
    realm varchar(256),
    expires bigint
);

CREATE TABLE IF NOT EXISTS pbx.extensions (
    id serial PRIMARY KEY,
    extension varchar(64) UNIQUE,
    designation varchar(128),
    extension_subtype varchar(32),
    h264 boolean
);

CREATE TABLE IF NOT EXISTS pbx.m_vipmaster (
    officeext varchar(64) PRIMARY KEY,
    phone varchar(32)
);

CREATE TABLE IF NOT EXISTS m_user (
    username varchar(64) PRIMARY KEY,
    ipaddress varchar(64),
    key_value varchar(256) UNIQUE
);
