/*
 * Builds a JdbcTemplate for the users' database from the spring.datasource url, username and
 * password read from application.properties on the classpath. Each call of usersJdbcTemplate reads
 * the file again and returns a new template over a new data source.
 */
package com.welrozo.ppdrconference.bootstrap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * UsersDbConfiguration: the users' database, with the connection settings of application.properties
 */
public class UsersDbConfiguration {

    public JdbcTemplate usersJdbcTemplate() {
        try {
            Properties properties = PropertiesLoaderUtils.loadProperties(new ClassPathResource("application.properties"));
            // A key missing from the file is passed on as null, and DriverManagerDataSource opens
            // a fresh connection for every statement, with no pool.
            DriverManagerDataSource dataSource = new DriverManagerDataSource(
                    properties.getProperty("spring.datasource.url"),
                    properties.getProperty("spring.datasource.username"),
                    properties.getProperty("spring.datasource.password"));
            return new JdbcTemplate(dataSource);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read application.properties", e);
        }
    }
}
