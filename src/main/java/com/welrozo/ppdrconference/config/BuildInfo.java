/*
 * Loads build metadata from git.properties on the classpath into the Spring environment and writes
 * it to the log once, when the bean is initialised. Each getter reads one key and falls back to a
 * fixed placeholder text when that key is absent.
 */
package com.welrozo.ppdrconference.config;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;

/**
 * BuildInfo Class
 */
@Configuration
@PropertySource(value={"classpath:git.properties"})
public class BuildInfo {

	 private static final Logger logger = LogManager.getLogger(BuildInfo.class);

	@Autowired
	private Environment env;

	/**
	 * getCommitId() method
	 */
    public String getCommitId() {
        // Returns the abbreviated commit hash, or the placeholder text if the key is not in the
        // loaded properties.
        return env.getProperty("git.commit.id.abbrev", "Release id not available");
    }

	/**
	 * getBranch() method
	 */
	public String getBranch() {
		return env.getProperty("git.branch", "Release id not available");
	}

	/**
	 * getVersion() method
	 */
	public String getVersion() {
		// Falls back to the same release id placeholder text as the commit and branch getters.
		return env.getProperty("git.build.version","Release id not available");
	}

	/**
	 * getBuildDateTime() method
	 */
	public String getBuildDateTime() {
		return env.getProperty("git.build.time", "Release time not available");
	}

    /**
     * Init method to log the build info
     */
    @PostConstruct
	public void init() {
		// This runs after env is injected, because @PostConstruct fires after autowiring, so the
		// getters below can read the properties.
		logger.info("============================ Build Info - Start ============================");
		logger.info("Build Branch : {}", getBranch());
		logger.info("Build ID : {}", getCommitId());
		logger.info("Build Time : {}", getBuildDateTime());
		logger.info("Build Version : {}", getVersion());
		logger.info("============================ Build Info - End   ============================");
    }

}
