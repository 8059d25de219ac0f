/*
 * Runs ServiceApplication in a separate JVM, using this JVM's java binary and classpath, with
 * output and errors merged into a temporary file. It then waits up to 120 seconds and expects exit
 * status 1 and the licence failure message in that output. A separate process is needed, since an
 * exit with status 1 would otherwise end the test JVM.
 */
package cn.com.torlario.udp.example.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Starts the example service in a child JVM: the licence check refuses and ends it with status 1.
 */
class LicenceCheckTest {

	@Test
	void startStopsAtTheLicenceCheck() throws Exception {
		File out = File.createTempFile("service", ".log");
		// Port 0 keeps the child from clashing with any port already in use.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), ServiceApplication.class.getName(), "--server.port=0")
				.redirectErrorStream(true).redirectOutput(out).start();
		// waitFor returns false when the process outlives the 120 seconds, which fails the test
		// here.
		assertThat(process.waitFor(120, TimeUnit.SECONDS)).isTrue();
		assertThat(process.exitValue()).isEqualTo(1);
		assertThat(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8))
				.contains("udp-cloud license check failure");
	}
}
