/*
 * Tests two work-tree classes. GitWorkTreeFS answers requests directly for an existing folder of
 * files, and GitWorkTreeProvider checks out one commit of a repository into a folder and reports
 * back through callbacks.
 */
package fi.weldevel.scicomp.gitFs;

import static org.junit.jupiter.api.Assertions.*;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitWorkTreeTest {
	@TempDir
	Path dir;

	/**
	 * The file name may be null for commands that do not use one.
	 */
	static JsonObject command(int command, String file) {
		return new JsonObject().put(gitProviderVerticle.COMMANDFIELD, command).put(gitProviderVerticle.FILENAMEFIELD, file);
	}

	@Test
	void workTreeFSListsServesAndReopens() throws Exception {
		File gitFolder = Files.createDirectories(dir.resolve("git")).toFile();
		// getParent makes the work tree dir/work, so secret.txt, written to dir, lies outside it.
		File workTree = Files.createDirectories(dir.resolve("work/sub")).getParent().toFile();
		Files.writeString(dir.resolve("work/sub/f.txt"), "f");
		Files.writeString(dir.resolve("secret.txt"), "s");
		GitWorkTreeFS fs = new GitWorkTreeFS(gitFolder, workTree);
		JsonArray listing = fs.handleRequest(command(gitProviderVerticle.LIST_FILES_COMMAND, null)).getJsonArray(gitProviderVerticle.DATAFIELD);
		assertEquals(new JsonArray("[{\"sub\":[\"f.txt\"]}]"), listing);
		// GET returns the file's absolute path, not its content.
		assertEquals(dir.resolve("work/sub/f.txt").toString(), fs.handleRequest(command(gitProviderVerticle.GET_COMMAND, "sub/f.txt")).getString(gitProviderVerticle.DATAFIELD));
		// A path that leaves the work tree is refused with success false.
		assertFalse(fs.handleRequest(command(gitProviderVerticle.GET_COMMAND, "../secret.txt")).getBoolean("success"));
		fs.close();

		GitWorkTreeFS reopened = new GitWorkTreeFS(gitFolder, workTree);
		assertTrue(reopened.handleRequest(command(gitProviderVerticle.INIT_COMMAND, null)).getBoolean("success"));
		assertEquals(listing, reopened.handleRequest(command(gitProviderVerticle.LIST_FILES_COMMAND, null)).getJsonArray(gitProviderVerticle.DATAFIELD));
		// After init on the reopened folder, the git folder holds only .git, and the listing is
		// unchanged.
		assertArrayEquals(new String[] {".git"}, gitFolder.list());
		assertFalse(reopened.handleRequest(command(gitProviderVerticle.WRITE_COMMAND, "sub/f.txt")).getBoolean("success"));
		reopened.close();
	}

	static int status(CompletableFuture<Future<Integer>> handed) throws Exception {
		// The callback first hands over a Future, and that Future then yields the integer status,
		// which is 0 on success.
		return handed.get(20, TimeUnit.SECONDS).toCompletionStage().toCompletableFuture().get(20, TimeUnit.SECONDS);
	}

	@Test
	void workTreeProviderChecksOutAndRemovesACommit() throws Exception {
		File source = dir.resolve("source").toFile();
		String hash;
		try (Git git = Git.init().setDirectory(source).call()) {
			Files.writeString(dir.resolve("source/a.txt"), "first");
			git.add().addFilepattern("a.txt").call();
			hash = git.commit().setMessage("first").call().getName();
		}
		// The source work tree is changed after the commit, so the checkout must show the
		// committed "first", not the working copy.
		Files.writeString(dir.resolve("source/a.txt"), "changed");
		File base = dir.resolve("trees").toFile();
		Vertx vertx = Vertx.vertx();
		GitWorkTreeProvider provider = new GitWorkTreeProvider(base, new File(source, ".git"), hash, vertx);
		// A branch name is refused by a thrown exception rather than through the callback.
		assertThrows(IllegalArgumentException.class, () -> provider.init("main", h -> {}));
		CompletableFuture<Future<Integer>> added = new CompletableFuture<>();
		provider.init(hash, added::complete);
		assertEquals(0, status(added));
		assertEquals("first", Files.readString(base.toPath().resolve(hash + "/a.txt")));

		CompletableFuture<Future<Integer>> again = new CompletableFuture<>();
		provider.init(hash, again::complete);
		// A second init of the same commit also reports 0.
		assertEquals(0, status(again));

		CompletableFuture<Future<Integer>> removed = new CompletableFuture<>();
		provider.close(removed::complete);
		assertEquals(0, status(removed));
		// close removes the folder that init created for the commit.
		assertFalse(new File(base, hash).exists());
		// A hash containing "../" is refused in the constructor.
		assertThrows(IllegalArgumentException.class, () -> new GitWorkTreeProvider(base, source, "../" + hash, vertx));
		vertx.close();
	}
}
