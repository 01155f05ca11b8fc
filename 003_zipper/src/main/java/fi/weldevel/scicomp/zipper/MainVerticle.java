package fi.weldevel.scicomp.zipper;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServerRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Serves one zip archive of two bundled resource files on every request, whatever the path or
 * method.
 */
public class MainVerticle extends AbstractVerticle {

  @Override
  public void start(Promise<Void> startPromise) throws Exception {
	  // The map and list are rebuilt per request, so each response gets its own iterator over the
	  // files.
	  vertx.createHttpServer().requestHandler((HttpServerRequest req) -> {
			LinkedList<FileDescriptor> files = new LinkedList<FileDescriptor>();
			HashMap<String, String> fileNamesToZipEntries = new HashMap<String, String>();
			//Populate the key(Zip entry name), value(file path)
			// Vert.x opens a relative path that is not on disk from the classpath, also from a jar.
			fileNamesToZipEntries.put(
					"Output1.csv",
					"DataFile1.txt"
			);
			fileNamesToZipEntries.put(
					"Output2.test",
					"DataFile2.JPG"
			);
			//Populate file paths with file names into a LinkedList
			FileDescriptorImpl f1 = new FileDescriptorImpl(fileNamesToZipEntries.get("Output1.csv"), "Output1.csv");
			FileDescriptorImpl f2 = new FileDescriptorImpl(fileNamesToZipEntries.get("Output2.test"), "Output2.test");
			files.add(f1);
			files.add(f2);
			System.out.println("Files Set up");
			//Set up file zipping
			try {
				// The iterator is consumed while streaming, so it cannot be shared between
				// responses.
				Zipper gen = new Zipper(vertx, files.iterator());
				gen.exceptionHandler(err -> System.out.println(err));
				//Pipe it to the HTTP response
				req.response()
				.putHeader("content-type", "application/zip")
				.putHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"archive.zip\"")
				.setStatusCode(200)
				.setChunked(true);
				System.out.println("Starting to pipe");
				// The response is left open on failure: once earlier chunks have sent the headers,
				// the connection is reset so the client sees the failure.
				gen.pipe().endOnFailure(false).to(req.response()).onSuccess(success -> System.out.println("Writing suceeded")).onFailure(err -> {
					System.out.println("Writing failed because of:");
					err.printStackTrace(System.out);
					if (req.response().headWritten()) {
						req.response().reset();
						return;
					}
					//Inform about the error to the user
					req.response().putHeader("content-type", "text/plain").setStatusCode(400).end("Failed because of: "+err.getMessage());
				});
			} catch (IOException e) {
				//Inform about the error to the user
				req.response().putHeader("content-type", "text/plain").setStatusCode(400).end("Failed because of: "+e.getMessage());
			}
	  }).listen(8888, http -> {
	    // Start completes only once the port is bound; a bind failure fails deployment.
	    if (http.succeeded()) {
	      startPromise.complete();
	      System.out.println("HTTP server started on port 8888");
	    } else {
	      startPromise.fail(http.cause());
	    }
	  });
  }
}
