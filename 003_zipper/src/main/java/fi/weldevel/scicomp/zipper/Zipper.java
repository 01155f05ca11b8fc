/*
 * Streams a zip archive, built on the fly from a sequence of files, as Vert.x buffers. Setting a
 * data handler starts the chain. Each file is opened asynchronously, and its entry header and
 * bytes go into a ZipOutputStream backed by an in-memory byte stream. doFlush then hands what has
 * gathered there to the data handler. Closing an entry triggers the next file, so files are
 * handled one at a time; an empty iterator finishes the archive and runs the end handler. The
 * shared state field decides whether bytes go out at once or wait in the buffer.
 */
package fi.weldevel.scicomp.zipper;

import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.file.AsyncFile;
import io.vertx.core.file.OpenOptions;
import io.vertx.core.streams.ReadStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Zipper implements ReadStream<Buffer> {
	/**
	 * pause and resume switch between ACTIVE and PAUSED; only endStream sets CLOSED, after which
	 * both report an IllegalStateException instead.
	 */
	public int state = ACTIVE;
    static int ACTIVE = 1;
    static int PAUSED = 2;
    static int CLOSED = 3;
	ZipOutputStream zos;
	ByteArrayOutputStream bos;
	Iterator<FileDescriptor> files;
	Vertx vertx;
	Handler<Buffer> dataHandler;
	Handler<Throwable> exHandler;
	Handler<Void> endHandler;
	AsyncFile currentFile;
	
	final static Logger LOGGER = LogManager.getLogger(Zipper.class);

	public Zipper(Vertx vertx, Iterator<FileDescriptor> inputFiles) throws IOException {
		this.vertx = vertx;
		this.files = inputFiles;
		bos = new ByteArrayOutputStream();
		zos = new ZipOutputStream(bos);
	}

	@Override
	public Zipper exceptionHandler(Handler<Throwable> handler) {
		exHandler = handler;
		return this;
	}

	/**
	 * Called again from each file's end handler, so at most one source file is open and entries
	 * never interleave.
	 */
	private void readNextFile() {
		if (files.hasNext()) {
			final FileDescriptor cFile = files.next();
			vertx.fileSystem().open(cFile.getFilePath(), new OpenOptions().setRead(true).setWrite(false).setCreate(false)).onSuccess(file -> {
				this.currentFile = file;
				// The header is written in a blocking task, and the file's handlers are attached
				// only after it succeeds, so the header always precedes the content.
				vertx.executeBlocking(promise -> {
					try {
						// A pause that came before currentFile was set did not reach this file, so
						// it is paused here.
						if (this.state == PAUSED) {
							file.pause();
						}
						
						LOGGER.debug("Putting next entry: " + cFile.getFileName());
						this.zos.putNextEntry(new ZipEntry(cFile.getFileName()));
						
						this.zos.flush();
										
						if (this.state == ACTIVE) {
							doFlush();
						}
						
						promise.complete();
					} catch (IOException e) {
						file.close();
						promise.fail(e);
						exHandler.handle(e);
					}
				}, result -> {
					if (result.succeeded()) {
						// The file's end closes its entry and then starts the next file from the
						// same blocking task.
						file.endHandler(v -> {
							file.close();
							vertx.executeBlocking(promise -> {
								try {
									this.zos.closeEntry();
									
									LOGGER.debug("Closing entry ");
									
									if (this.state == ACTIVE) {
										doFlush();
									}
									
									currentFile = null;
									readNextFile();
								} catch (IOException e) {
									e.printStackTrace(System.out);
									exHandler.handle(e);
								}
							});
						}).handler(buff -> {
							try {
								this.zos.write(buff.getBytes());
								
								this.zos.flush();
								
								// While paused the bytes stay in bos and go out with the next flush.
								if (this.state == ACTIVE) {
									doFlush();
								}
							} catch (IOException e) {
								e.printStackTrace(System.out);
								exHandler.handle(e);
							}
						});
					}
				});
			}).onFailure(err -> {
				exHandler.handle(err);
			});
		} else {
			try {
				LOGGER.debug("Finishing up");
				
				// finish completes the archive; endStream then sends the rest of bos even while
				// paused.
				this.zos.finish();
				this.zos.close();
				
				endStream();
			} catch (IOException e) {
				e.printStackTrace(System.out);
				exHandler.handle(e);
			}
			
			// Runs after the archive has been finished, even if finishing threw and exHandler was
			// called.
			if (endHandler != null) {
				endHandler.handle((Void) Future.succeededFuture().result());
			}
		}
	}

	@Override
	public Zipper handler(Handler<Buffer> handler) {
		dataHandler = handler;
		// Reading starts only when a non-null handler is set.
		if (dataHandler != null) {
			readNextFile();
		}
		return this;
	}

	private void endStream() {
		// bos is not reset here, because no more writes follow and the state becomes CLOSED.
		byte[] toWrite = bos.toByteArray();
		if (toWrite.length > 0) {	
			dataHandler.handle(Buffer.buffer(toWrite));
		}

		this.state = CLOSED;
	}
	
	private void doFlush() {
		// The buffer is copied and cleared before the handler runs, so each byte is emitted once;
		// an empty buffer causes no call.
		byte[] toWrite = bos.toByteArray();
		bos.reset();
		if (toWrite.length > 0) {			
			dataHandler.handle(Buffer.buffer(toWrite));
		}
	}

	@Override
	public Zipper pause() {
		if (this.state != CLOSED) {
			this.state = PAUSED;
			if (this.currentFile != null) {
				// Stops the open file from delivering more data.
				this.currentFile.pause();
			}
			return this;
		} else {
			exHandler.handle(new IllegalStateException("Trying to pause a closed Stream"));
			return this;
		}
	}

	@Override
	public Zipper resume() {
		if (this.state != CLOSED) {
			this.state = ACTIVE;
			if (this.currentFile != null) {
				this.currentFile.resume();
			}
			return this;
		} else {
			exHandler.handle(new IllegalStateException("Trying to resume a closed Stream"));
			return this;
		}
	}

	@Override
	public Zipper fetch(long amount) {
		return this;
	}

	@Override
	public Zipper endHandler(Handler<Void> endHandler) {
		this.endHandler = endHandler;
		return this;
	}

}
