/*
 * Starts the gateway as a Spring Boot application, either from main or as a servlet deployment via
 * SpringBootServletInitializer, with Mongo and servlet security auto-configuration turned off.
 */
package us.pelsator.sis.gateway.controller;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.ComponentScan;

@SpringBootApplication
@EnableAutoConfiguration(exclude = { MongoAutoConfiguration.class, SecurityAutoConfiguration.class })
@ComponentScan(basePackages = {"us.pelsator.sis.gateway.security", "us.pelsator.sis.gateway.controller"})
public class SISGatewayApplication extends SpringBootServletInitializer{
	public static void main(String[] args) {
		SpringApplication.run(SISGatewayApplication.class, args);
	}
}
