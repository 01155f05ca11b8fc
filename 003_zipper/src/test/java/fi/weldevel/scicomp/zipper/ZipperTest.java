/*
 * Tests the zipper's MainVerticle, which serves a zip archive over HTTP at localhost port 8888,
 * and a Zipper that pipes a list of files into an archive. Each test gets its own Vertx, closed
 * afterwards. The served archive must hold two resource files, renamed Output1.csv and
 * Output2.test, with their bytes unchanged. One test copies the compiled classes to a folder with
 * a space in its name and loads MainVerticle from there. Another counts open descriptors under
 * /proc/self/fd, so it only works where that folder exists, as on Linux.
 */
package fi.weldevel.scicomp.zipper;

import static org.junit.jupiter.api.Assertions.*;

import io.vertx.core.Verticle;
import io.vertx.core.Vertx;
import io.vertx.core.file.OpenOptions;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipperTest {
	Vertx vertx;

	@BeforeEach
	void setUp() {
		vertx = Vertx.vertx();
	}

	@AfterEach
	void tearDown() throws Exception {
		vertx.close().toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
	}

	@Test
	void serverStreamsArchiveOfBothResources() throws Exception {
		vertx.deployVerticle(new MainVerticle()).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
		assertServesBothResources();
		// Each source file is closed once read.
		long deadline = System.currentTimeMillis() + 5000;
		while (openDataFiles() > 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertEquals(0, openDataFiles());
	}

	@Test
	void serverRunsFromAFolderWithASpace(@TempDir Path dir) throws Exception {
		// The folder holding the compiled classes and resources, copied next under a name with a
		// space.
		Path classes = Path.of(MainVerticle.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path copy = dir.resolve("with space");
		try (Stream<Path> files = Files.walk(classes)) {
			// Files.walk yields each directory before its contents, so every folder exists before
			// files are copied into it.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, copy.resolve(classes.relativize(file).toString()));
			}
		}
		// Loads the verticle and its resources from the copy first.
		ClassLoader loader = new URLClassLoader(new URL[] {copy.toUri().toURL()}, getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				Class<?> loaded = findLoadedClass(name);
				// findLoadedClass keeps the class from being defined twice when it is asked for
				// again.
				return loaded != null ? loaded : name.equals(MainVerticle.class.getName()) ? findClass(name) : super.loadClass(name, resolve);
			}

			@Override
			public URL getResource(String name) {
				// Resources are looked up in the copy first, so the verticle reads them from the
				// path containing a space.
				URL url = findResource(name);
				return url != null ? url : super.getResource(name);
			}
		};
		Verticle verticle = (Verticle) loader.loadClass(MainVerticle.class.getName()).getDeclaredConstructor().newInstance();
		vertx.deployVerticle(verticle).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
		assertServesBothResources();
	}

	private void assertServesBothResources() throws Exception {
		HttpResponse<byte[]> response = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create("http://localhost:8888/")).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, response.statusCode());
		Map<String, byte[]> entries = new HashMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.body()))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				// readAllBytes on a ZipInputStream reads only up to the end of the current entry.
				entries.put(entry.getName(), zip.readAllBytes());
			}
		}
		assertEquals(2, entries.size());
		assertArrayEquals(resource("DataFile1.txt"), entries.get("Output1.csv"));
		assertArrayEquals(resource("DataFile2.JPG"), entries.get("Output2.test"));
	}

	@Test
	void missingFileFailsThePipe(@TempDir Path dir) throws Exception {
		// The descriptor points at a path in the temporary folder that was never created.
		List<FileDescriptor> files = List.of(new FileDescriptorImpl(dir.resolve("missing.txt").toString(), "a.txt"));
		Zipper zipper = new Zipper(vertx, files.iterator());
		ExecutionException failure = assertThrows(ExecutionException.class, () -> vertx.fileSystem()
				.open(dir.resolve("out.zip").toString(), new OpenOptions())
				.compose(zipper::pipeTo)
				.toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS));
		// The failure reaches the piped future, and its message names the missing file.
		assertTrue(failure.getCause().getMessage().contains("missing.txt"));
	}

	private long openDataFiles() throws Exception {
		// Each entry in /proc/self/fd is a link to what that descriptor has open.
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().contains("DataFile");
				} catch (Exception gone) {
					return false;
				}
			}).count();
		}
	}

	private byte[] resource(String name) throws Exception {
		// The expected bytes come from the same resources on the test's class path.
		return Files.readAllBytes(Path.of(getClass().getClassLoader().getResource(name).toURI()));
	}
}
