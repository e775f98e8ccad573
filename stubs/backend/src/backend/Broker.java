package backend;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The MQTT broker of the backend replacement: Debian's mosquitto on a free loopback port, from
 * a temporary configuration (anonymous clients, nothing kept on disk), stopped by its process.
 * Logins hand out its address as mqtt_ip.
 */
public class Broker {

	private static final long START_TIMEOUT_MS = 10000;

	private final int port;
	private final File config;
	private Process process;

	Broker() throws IOException, InterruptedException {
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		port = free.getLocalPort();
		free.close();
		config = File.createTempFile("mosquitto", ".conf");
		config.deleteOnExit();
		Files.write(config.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous true\n"
				+ "persistence false\n").getBytes(StandardCharsets.UTF_8));
		start();
	}

	/** "host:port", the form of the login reply's mqtt_ip. */
	public String address() {
		return "127.0.0.1:" + port;
	}

	/**
	 * Operator: stops the broker and starts it again on its port. Every connection drops and the
	 * broker forgets its sessions, as after a network failure on the server's side.
	 */
	public void restart() throws IOException, InterruptedException {
		stop();
		start();
	}

	/** Operator: stops the broker; every connection drops, and none is taken until start. */
	public void stop() {
		process.destroy();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Operator: starts mosquitto on its port and waits until it takes connections. */
	public void start() throws IOException, InterruptedException {
		process = new ProcessBuilder("mosquitto", "-c", config.getPath())
				.redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
		long end = System.currentTimeMillis() + START_TIMEOUT_MS;
		while (true) {
			try {
				new Socket(InetAddress.getLoopbackAddress(), port).close();
				return;
			} catch (IOException notYet) {
				if (System.currentTimeMillis() > end || !process.isAlive()) {
					throw notYet;
				}
				Thread.sleep(20);
			}
		}
	}
}
