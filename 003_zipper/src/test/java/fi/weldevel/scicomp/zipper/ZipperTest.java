package fi.weldevel.scicomp.zipper;

import static org.junit.jupiter.api.Assertions.*;

import io.vertx.core.Vertx;
import io.vertx.core.file.OpenOptions;

import java.io.ByteArrayInputStream;
import java.net.URI;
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
		HttpResponse<byte[]> response = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create("http://localhost:8888/")).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, response.statusCode());
		Map<String, byte[]> entries = new HashMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.body()))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				entries.put(entry.getName(), zip.readAllBytes());
			}
		}
		assertEquals(2, entries.size());
		assertArrayEquals(resource("DataFile1.txt"), entries.get("Output1.csv"));
		assertArrayEquals(resource("DataFile2.JPG"), entries.get("Output2.test"));
	}

	@Test
	void missingFileFailsThePipe(@TempDir Path dir) throws Exception {
		List<FileDescriptor> files = List.of(new FileDescriptorImpl(dir.resolve("missing.txt").toString(), "a.txt"));
		Zipper zipper = new Zipper(vertx, files.iterator());
		ExecutionException failure = assertThrows(ExecutionException.class, () -> vertx.fileSystem()
				.open(dir.resolve("out.zip").toString(), new OpenOptions())
				.compose(zipper::pipeTo)
				.toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS));
		assertTrue(failure.getCause().getMessage().contains("missing.txt"));
	}

	private byte[] resource(String name) throws Exception {
		return Files.readAllBytes(Path.of(getClass().getClassLoader().getResource(name).toURI()));
	}
}
