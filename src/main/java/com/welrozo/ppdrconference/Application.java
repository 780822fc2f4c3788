/*
 * Boots a Spring Boot server after loading its settings into the static fields of Constants. main
 * reads the classpath properties file for the active profile to find the path of an INI file, and
 * reads app.port and app.portSSL from application.properties to use as fallback ports.
 * readProperties then copies the INI file's CLUSTER and PPDR-CONFERENCE sections into Constants,
 * replaces zero or blank values with defaults, and derives the dial string and session-control
 * script name. The static default fields are shared between main and readProperties. Only after
 * SpringApplication.run returns does logProperties write the resulting settings to the log.
 */
package com.welrozo.ppdrconference;

import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.helper.Constants.EVENT;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Ini;
import org.ini4j.IniPreferences;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.util.StringUtils;

@SpringBootApplication
@EnableScheduling
public class Application {
	private static final Logger logger = LogManager.getLogger(Application.class);
	/**
	 * Name of the INI section that holds the server settings; the CLUSTER section is read under
	 * its literal name instead.
	 */
	private static String configurationHead = "PPDR-CONFERENCE";
	/**
	 * Stays 0 until main parses app.port; readProperties uses it as the fallback listener port.
	 */
	private static Integer defaultListener = 0;
	private static Integer defaultListenerSSL = 0;
	private static Integer defaultLogLevel = 4;
	private static long defaultDisconnectDuration = 5;
	private static long defaultMaxPTTDuration = 60;
	private static int defaultMaxCalls = 32;
	private static int defaultMaxWaitHealthPacket = 6;
	/**
	 * Path of the INI file read by readProperties; main replaces it with default.config from the
	 * profile properties.
	 */
	private static String clusterConfiguration = "/etc/default/coral";

	public static void main(String[] args) {
		try {
			// The JVM system property wins over the environment variable; both may be absent,
			// leaving a null profile that selects plain application.properties.
			String activeProfile = System.getProperty("spring.profiles.active",
					System.getenv("SPRING_PROFILES_ACTIVE"));
			logger.info("EventId={} Active profiles={}", EVENT.APP_SERVER_STARTING, activeProfile);
			Properties properties = loadPropertiesForProfile(activeProfile);
			// If the profile file lacks default.config or failed to load, the path keeps the same
			// value it started with.
			clusterConfiguration = properties.getProperty("default.config", "/etc/default/coral");
			Resource resource = new ClassPathResource("application.properties");
			Properties props = PropertiesLoaderUtils.loadProperties(resource);
			// The ports always come from the base application.properties, whichever profile is
			// active.
			defaultListener = Integer.parseInt(props.getProperty("app.port"));
			defaultListenerSSL = Integer.parseInt(props.getProperty("app.portSSL"));
		} catch (IOException e) {
			// Startup continues after this failure, so the default fields keep whatever main set
			// before the exception, and readProperties still runs.
			logger.error("EventId={} Unable to read property file", EVENT.APP_SERVER_STARTING, e);
		}
		// Runs before the Spring context starts, so Constants already hold their final values
		// while beans are being created.
		readProperties();
		SpringApplication.run(Application.class, args);
		logProperties();
	}

	/**
	 * Reads the INI file through ini4j's IniPreferences, where each section is a preference node
	 * and a missing key yields the given default. An exception stops reading part way through,
	 * leaving the fields not yet read as they were; the fallback block after the catch runs in
	 * every case.
	 */
	private static void readProperties() {
		try {
			// Read properties from configuration file
			Ini ini = new Ini(new File(clusterConfiguration));
			Preferences prefs = new IniPreferences(ini);
			// A missing or unreadable file throws before any field is set, so every value then
			// comes from the fallback block below.
			Constants.ENABLE_LOCALHOST = prefs.node("CLUSTER").getBoolean("ENABLE-LOCALHOST", false);
			Constants.DOMAIN = prefs.node("CLUSTER").get("DOMAIN", "");
			Constants.CLUSTER_KEY = prefs.node("CLUSTER").get("CLUSTER-KEY", "");
			Constants.LISTENER_IP = prefs.node(configurationHead).get("LISTEN-IP", "0.0.0.0");
			// getInt returns the default when the key is missing or not a number, but returns 0
			// for an explicit 0, which the fallback block later replaces.
			Constants.LISTENER_PORT = prefs.node(configurationHead).getInt("LISTEN-PORT", defaultListener);
			Constants.LISTENER_SSL_PORT = prefs.node(configurationHead).getInt("LISTEN-SSL-PORT", defaultListenerSSL);
			Constants.SIP_LOG_LEVEL = prefs.node(configurationHead).getInt("SIP-LOG-LEVEL", defaultLogLevel);
			Constants.LAN_RTCP_LISTEN_IP = prefs.node(configurationHead).get("RTCP-LISTEN-IP", Constants.LISTENER_IP);
			Constants.WAN_RTCP_LISTEN_IP = prefs.node(configurationHead).get("WAN-RTCP-LISTEN-IP", "0.0.0.0");
			Constants.RTCP_LISTEN_PORT = prefs.node(configurationHead).getInt("RTCP-LISTEN-PORT", 8976);
			Constants.CONFERENCE_PROVIDER = prefs.node(configurationHead).getInt("CONFERENCE-PROVIDER", 1);
			Constants.DISCONNECT_DURATION = prefs.node(configurationHead).getLong("DISCONNECT-DURATION",
					defaultDisconnectDuration);
			Constants.MAX_PTT_DURATION = prefs.node(configurationHead).getLong("MAX-PTT-DURATION",
					defaultMaxPTTDuration);
			Constants.ENABLE_SIMULATION = prefs.node(configurationHead).getBoolean("ENABLE-SIMULATION", false);
			Constants.CONFERENCE_THREADS = prefs.node(configurationHead).getInt("CONFERENCE-THREADS", 1);
			Constants.MAX_CALLS = prefs.node(configurationHead).getInt("MAX-CALLS", defaultMaxCalls);
			Constants.MAX_WAIT_HEALTH_PACKET = prefs.node(configurationHead).getInt("MAX-WAIT-HEALTH-PACKET",
					defaultMaxWaitHealthPacket);
			Constants.ENFORCE_HEALTH_PACKET_TIMER = prefs.node(configurationHead).getBoolean(
					"ENFORCE-HEALTH-PACKET-TIMER", false);
			Constants.MEDIA_MUX_SERVER_IP = prefs.node(configurationHead).get("MEDIA-MUX-SERVER-IP", "");
			Constants.MEDIA_MUX_SERVER_PORT = prefs.node(configurationHead).get("MEDIA-MUX-SERVER-PORT", "");
			Constants.MEDIA_MUX_SERVER_CODEC = prefs.node(configurationHead).get("MEDIA-MUX-SERVER-CODEC", "");
			Constants.MEDIA_MUX_SERVER_PROFILE = prefs.node(configurationHead).get("MEDIA-MUX-SERVER-PROFILE", "");
			Constants.MEDIA_MUX_SERVER_CONFERENCE_PROFILE = prefs.node(configurationHead).get(
					"MEDIA-MUX-SERVER-CONFERENCE-PROFILE", "");
			Constants.ENABLE_MUTE_CONTROL = prefs.node(configurationHead).getBoolean("ENABLE-MUTE-CONTROL", false);
			Constants.MEDIA_MUX_SERVER_TRANSPORT = prefs.node(configurationHead)
					.get("MEDIA-MUX-SERVER-TRANSPORT", "");
			Constants.DISCONNECT_WHEN_IDLE = prefs.node(configurationHead).getBoolean("DISCONNECT-WHEN-IDLE", false);
			Constants.ENABLE_MCX_SIGNALING = prefs.node(configurationHead).getBoolean("ENABLE-MCX-SIGNALING", false);
			Constants.ENABLE_INVITE_FROM_SERVER = prefs.node(configurationHead).getBoolean(
					"ENABLE-INVITE-FROM-SERVER", false);
			Constants.RECORDING_SERVER_URL_STRING = prefs.node(configurationHead).get("RECORDING-SERVER-URL", "");
		} catch (IOException e) {
			logger.error("Unable to read property file", e);
		} catch (Exception e) {
			logger.error("Unable to read properties from the configuration file", e);
		}
		/*
		 * Default values
		 */
		Constants.NODE_IP_LIST.put("127.0.0.1", "127.0.0.1");
		Constants.NODE_IP_LIST.put("0:0:0:0:0:0:0:1", "0:0:0:0:0:0:0:1");
		// These checks make an explicit 0 or blank value in the file, or a field left unset by a
		// failed read, fall back to the same default as a missing key.
		if (Constants.LISTENER_IP == null || Constants.LISTENER_IP.isEmpty()) {
			Constants.LISTENER_IP = "0.0.0.0";
		}
		if (Constants.WAN_RTCP_LISTEN_IP == null || Constants.WAN_RTCP_LISTEN_IP.isEmpty()) {
			Constants.WAN_RTCP_LISTEN_IP = "0.0.0.0";
		}
		// If main could not parse app.port, defaultListener is still 0 and LISTENER_PORT stays 0
		// here.
		if (Constants.LISTENER_PORT == 0) {
			Constants.LISTENER_PORT = defaultListener;
		}
		if (Constants.LISTENER_SSL_PORT == 0) {
			Constants.LISTENER_SSL_PORT = defaultListenerSSL;
		}
		if (Constants.SIP_LOG_LEVEL == 0) {
			Constants.SIP_LOG_LEVEL = defaultLogLevel;
		}
		if (Constants.LAN_RTCP_LISTEN_IP == null || Constants.LAN_RTCP_LISTEN_IP.isEmpty()) {
			Constants.LAN_RTCP_LISTEN_IP = "0.0.0.0";
		}
		if (Constants.RTCP_LISTEN_PORT == 0) {
			Constants.RTCP_LISTEN_PORT = 8976;
		}
		if (Constants.CONFERENCE_PROVIDER == 0) {
			Constants.CONFERENCE_PROVIDER = 1;
		}
		if (Constants.DISCONNECT_DURATION == 0) {
			Constants.DISCONNECT_DURATION = defaultDisconnectDuration;
		}
		if (Constants.MAX_PTT_DURATION == 0) {
			Constants.MAX_PTT_DURATION = defaultMaxPTTDuration;
		}
		if (Constants.CONFERENCE_THREADS == 0) {
			Constants.CONFERENCE_THREADS = 1;
		}
		if (Constants.MAX_CALLS == 0) {
			Constants.MAX_CALLS = defaultMaxCalls;
		}
		if (Constants.MAX_WAIT_HEALTH_PACKET == 0) {
			Constants.MAX_WAIT_HEALTH_PACKET = defaultMaxWaitHealthPacket;
		}
		if (Constants.MEDIA_MUX_SERVER_IP != null && !Constants.MEDIA_MUX_SERVER_IP.isEmpty()) {
			Constants.DIAL_STRING = "sofia/" + Constants.MEDIA_MUX_SERVER_PROFILE + "/#participantId@"
					+ Constants.MEDIA_MUX_SERVER_IP + ":" + Constants.MEDIA_MUX_SERVER_PORT
					+ (Constants.MEDIA_MUX_SERVER_TRANSPORT.isEmpty() ? "" : ";transport="
							+ Constants.MEDIA_MUX_SERVER_TRANSPORT);
		} else {
			// Without a media mux server address the dial string uses the "user/" form with the
			// same #participantId text.
			Constants.DIAL_STRING = "user/#participantId";
		}
		// Boolean.TRUE.equals yields false for a null value as well as for false, so either picks
		// the script without invite.
		if (Boolean.TRUE.equals(Constants.ENABLE_INVITE_FROM_SERVER)) {
			Constants.PPDR_SESSION_CONTROL_FILE = "renegotiatemedia.lua";
		} else {
			Constants.PPDR_SESSION_CONTROL_FILE = "renegotiatemedia_without_invite.lua";
		}
	}

	/**
	 * Writes one log line per setting under the APP_SERVER_CONFIG event id, showing the values
	 * after the fallbacks and derived fields from readProperties.
	 */
	private static void logProperties() {
		logger.info("EventId={} Starting PPDR Conference Server", EVENT.APP_SERVER_CONFIG);
		logger.info("============================ Starting with Properties ============================");
		// Settings from the CLUSTER section are labelled with that literal name; all later lines
		// use configurationHead.
		logger.info("EventId={} ConfigurationHead={} => DOMAIN={}", EVENT.APP_SERVER_CONFIG, "CLUSTER",
				Constants.DOMAIN);
		logger.info("EventId={} ConfigurationHead={} => ENABLE-LOCALHOST={}", EVENT.APP_SERVER_CONFIG, "CLUSTER",
				Constants.ENABLE_LOCALHOST);
		// Reports the JVM's java.library.path system property, which does not come from the INI
		// file.
		logger.info("EventId={} System => Library Path={}", EVENT.APP_SERVER_CONFIG,
				System.getProperty("java.library.path"));
		logger.info("EventId={} ConfigurationHead={} => LISTEN-IP={}", EVENT.APP_SERVER_CONFIG, configurationHead,
				Constants.LISTENER_IP);
		// The label WAN-LISTEN-IP differs from the INI key WAN-RTCP-LISTEN-IP that this value is
		// read from.
		logger.info("EventId={} ConfigurationHead={} => WAN-LISTEN-IP={}", EVENT.APP_SERVER_CONFIG, configurationHead,
				Constants.WAN_RTCP_LISTEN_IP);
		logger.info("EventId={} ConfigurationHead={} => LISTEN-PORT={}", EVENT.APP_SERVER_CONFIG, configurationHead,
				Constants.LISTENER_PORT);
		logger.info("EventId={} ConfigurationHead={} => LISTEN-SSL-PORT={}", EVENT.APP_SERVER_CONFIG, configurationHead,
				Constants.LISTENER_SSL_PORT);
		logger.info("EventId={} ConfigurationHead={} => SIP-LOG-LEVEL={}", EVENT.APP_SERVER_CONFIG, configurationHead,
				Constants.SIP_LOG_LEVEL);
		logger.info("EventId={} ConfigurationHead={} => RTCP-LISTEN-IP={}", EVENT.APP_SERVER_CONFIG, configurationHead,
				Constants.LAN_RTCP_LISTEN_IP);
		logger.info("EventId={} ConfigurationHead={} => RTCP-LISTEN-PORT={}", EVENT.APP_SERVER_CONFIG,
				configurationHead, Constants.RTCP_LISTEN_PORT);
		logger.info("EventId={} ConfigurationHead={} => CONFERENCE-PROVIDER={}", EVENT.APP_SERVER_CONFIG,
				configurationHead, Constants.CONFERENCE_PROVIDER);
		// The cluster key is masked: eight asterisks when it has text, an empty string otherwise,
		// so its value is not written to the log.
		logger.info("EventId={} ConfigurationHead={} => CLUSTER-KEY={}", EVENT.APP_SERVER_CONFIG, configurationHead,
				StringUtils.hasText(Constants.CLUSTER_KEY) ? "********" : "");
		logger.info("EventId={} ConfigurationHead={} => ENABLE-SIMULATION={}", EVENT.APP_SERVER_CONFIG,
				configurationHead, Constants.ENABLE_SIMULATION);
		logger.info("EventId={} ConfigurationHead={} => DISCONNECT-DURATION={}", EVENT.APP_SERVER_CONFIG,
				configurationHead, Constants.DISCONNECT_DURATION);
		logger.info("EventId={} ConfigurationHead={} => MAX-PTT-DURATION={}", EVENT.APP_SERVER_CONFIG, configurationHead,
				Constants.MAX_PTT_DURATION);
		logger.info("EventId={} ConfigurationHead={} => CONFERENCE-THREADS={}", EVENT.APP_SERVER_CONFIG,
				configurationHead, Constants.CONFERENCE_THREADS);
		logger.info("EventId={} ConfigurationHead={} => MAX-CALLS={}", EVENT.APP_SERVER_CONFIG, configurationHead,
				Constants.MAX_CALLS);
		logger.info("EventId={} ConfigurationHead={} => MAX-WAIT-HEALTH-PACKET={}", EVENT.APP_SERVER_CONFIG,
				configurationHead, Constants.MAX_WAIT_HEALTH_PACKET);
		logger.info("EventId={} ConfigurationHead={} => ENFORCE-HEALTH-PACKET-TIMER={}", EVENT.APP_SERVER_CONFIG,
				configurationHead, Constants.ENFORCE_HEALTH_PACKET_TIMER);
		logger.info("EventId={} ConfigurationHead={} => MEDIA-MUX-SERVER-IP={}", EVENT.APP_SERVER_CONFIG,
				configurationHead, Constants.MEDIA_MUX_SERVER_IP);
		logger.info("EventId={} ConfigurationHead={} => MEDIA-MUX-SERVER-PORT={}", EVENT.APP_SERVER_CONFIG,
				configurationHead, Constants.MEDIA_MUX_SERVER_PORT);
		logger.info("EventId={} ConfigurationHead={} => MEDIA-MUX-SERVER-CODEC={}", EVENT.APP_SERVER_CONFIG,
				configurationHead, Constants.MEDIA_MUX_SERVER_CODEC);
		logger.info("EventId={} ConfigurationHead={} => MEDIA-MUX-SERVER-PROFILE={}", EVENT.APP_SERVER_CONFIG,
				configurationHead, Constants.MEDIA_MUX_SERVER_PROFILE);
		logger.info("EventId={} ConfigurationHead={} => MEDIA-MUX-SERVER-TRANSPORT={}", EVENT.APP_SERVER_CONFIG,
				configurationHead, Constants.MEDIA_MUX_SERVER_TRANSPORT);
		logger.info("EventId={} ConfigurationHead={} => MEDIA-MUX-SERVER-CONFERENCE-PROFILE={}",
				EVENT.APP_SERVER_CONFIG, configurationHead, Constants.MEDIA_MUX_SERVER_CONFERENCE_PROFILE);
		// DIAL-STRING is not read from the file; it shows the value derived in readProperties from
		// the media mux settings.
		logger.info("EventId={} ConfigurationHead={} => DIAL-STRING={}", EVENT.APP_SERVER_CONFIG, configurationHead,
				Constants.DIAL_STRING);
		logger.info("EventId={} ConfigurationHead={} => ENABLE-MUTE-CONTROL={}", EVENT.APP_SERVER_CONFIG,
				configurationHead, Constants.ENABLE_MUTE_CONTROL);
		logger.info("EventId={} ConfigurationHead={} => DISCONNECT-WHEN-IDLE={}", EVENT.APP_SERVER_CONFIG,
				configurationHead, Constants.DISCONNECT_WHEN_IDLE);
		logger.info("EventId={} ConfigurationHead={} => ENABLE-MCX-SIGNALING={}", EVENT.APP_SERVER_CONFIG,
				configurationHead, Constants.ENABLE_MCX_SIGNALING);
		logger.info("EventId={} ConfigurationHead={} => ENABLE-INVITE-FROM-SERVER={}", EVENT.APP_SERVER_CONFIG,
				configurationHead, Constants.ENABLE_INVITE_FROM_SERVER);
		// Likewise derived, from ENABLE-INVITE-FROM-SERVER, rather than read from a key of its
		// own.
		logger.info("EventId={} ConfigurationHead={} => PPDR-SESSION-CONTROL-FILE={}", EVENT.APP_SERVER_CONFIG,
				configurationHead, Constants.PPDR_SESSION_CONTROL_FILE);
		logger.info("EventId={} ConfigurationHead={} => RECORDING-SERVER-URL={}", EVENT.APP_SERVER_CONFIG,
				configurationHead, Constants.RECORDING_SERVER_URL_STRING);
		logger.info("=================================================================================");
	}

	/**
	 * Maps a profile such as "dev" to application-dev.properties, and a null or blank profile to
	 * application.properties. A file that is missing or fails to load is logged here and an empty
	 * Properties is returned, so the caller's catch never sees it and its getProperty defaults
	 * apply.
	 */
	private static Properties loadPropertiesForProfile(String profile) {
		Properties properties = new Properties();
		String fileName = StringUtils.hasText(profile) ? "application-" + profile + ".properties"
				: "application.properties";
		// try-with-resources closes the classpath stream whether or not loading succeeds.
		try (InputStream stream = new ClassPathResource(fileName).getInputStream()) {
			properties.load(stream);
		} catch (IOException e) {
			logger.error("Could not load properties file: {}", fileName, e);
		}
		return properties;
	}
}
