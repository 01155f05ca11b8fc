/*
 * Tests a gitProviderVerticle that answers JSON requests on the event bus, with its repositories
 * kept under a temporary folder. Before each test a fresh Vertx deploys the verticle and creates
 * repository r1, so every test starts from one existing, empty-handed repository. The helpers
 * build requests with the verticle's static command builders and field names, then return either
 * the reply body or the ReplyException failure code. The tests cover validation, branch reads and
 * writes, deletion and history, renames and tags, push and pull through a bare remote, and
 * redeployment. Two tests also run the git command line, which must be on the path.
 */
package fi.weldevel.scicomp.gitFs;

import static fi.weldevel.scicomp.gitFs.gitProviderVerticle.*;
import static org.junit.jupiter.api.Assertions.*;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitProviderVerticleTest {
	static final String ADDRESS = "gitFs";
	@TempDir
	Path dir;
	Vertx vertx;
	String folder;

	@BeforeEach
	void deploy() throws Exception {
		vertx = Vertx.vertx();
		folder = dir.resolve("repos").toString();
		// Deployment is awaited before the first request, so the address already has a handler
		// when the init request is sent.
		await(vertx.deployVerticle(new gitProviderVerticle(ADDRESS, folder)));
		// Every test relies on r1 existing already; initExistAndInvalidRequests expects a second
		// init of r1 to fail for that reason.
		send(createInitCommand("r1"));
	}

	@AfterEach
	void close() throws Exception {
		await(vertx.close());
	}

	static <T> T await(Future<T> future) throws Exception {
		// The 20 second bound makes a reply that never arrives fail the test instead of hanging
		// it.
		return future.toCompletionStage().toCompletableFuture().get(20, TimeUnit.SECONDS);
	}

	JsonObject send(JsonObject request) throws Exception {
		// The cast holds for every command these tests send, since each reply is read as an object
		// with DATAFIELD, VERSIONFIELD or "success".
		return (JsonObject) await(vertx.eventBus().request(ADDRESS, request)).body();
	}

	int failure(JsonObject request) {
		// A failed reply completes the future exceptionally, so get throws ExecutionException
		// wrapping the ReplyException that carries the verticle's error code.
		ExecutionException e = assertThrows(ExecutionException.class, () -> send(request));
		return ((ReplyException) e.getCause()).failureCode();
	}

	/**
	 * Changes the given command in place and returns it, marking VERSIONFIELD as a branch name
	 * rather than a commit hash.
	 */
	static JsonObject onBranch(JsonObject command, String branch) {
		return command.put(VERSIONFIELD, branch).put(VERSIONISBRANCHFIELD, true);
	}

	static JsonObject command(int command, String repo) {
		return createCommandForRepo(repo).put(COMMANDFIELD, command);
	}

	JsonObject write(String branch, String file, String data) throws Exception {
		return send(onBranch(createWriteCommand("r1", branch, data, file), branch));
	}

	JsonObject tree(String version, boolean isBranch) throws Exception {
		// The reply's data is a nested object: each folder maps to an object and each file name
		// maps to its text, as the expected trees below show.
		return send(command(GET_VERSION_COMMAND, "r1").put(VERSIONFIELD, version).put(VERSIONISBRANCHFIELD, isBranch)).getJsonObject(DATAFIELD);
	}

	JsonArray tags() throws Exception {
		return send(command(LIST_TAGS_COMMAND, "r1")).getJsonArray(DATAFIELD);
	}

	/** git's own check of r1, which refuses trees whose entries are not sorted. */
	int fsck() throws Exception {
		// inheritIO lets git's own output appear in the test log; an exit code of 0 means the
		// check found nothing wrong.
		return new ProcessBuilder("git", "-C", new File(folder, "r1").getPath(), "fsck").inheritIO().start().waitFor();
	}

	@Test
	void initExistAndInvalidRequests() throws Exception {
		assertEquals(REPO_ALREADY_EXISTS, failure(createInitCommand("r1")));
		assertTrue(send(createExistRepoCommand("r1")).getBoolean(DATAFIELD));
		assertFalse(send(createExistRepoCommand("nothere")).getBoolean(DATAFIELD));
		assertEquals(INVALID_REQUEST, failure(new JsonObject().put(COMMANDFIELD, INIT_COMMAND)));
		// The folder is dir/repos, so "../outside" would land at dir/outside; the next checks
		// confirm the request is refused and that nothing was created there.
		assertEquals(INVALID_REQUEST, failure(createInitCommand("../outside")));
		assertEquals(REPO_DOES_NOT_EXIST, failure(command(LIST_TAGS_COMMAND, "nothere")));
		assertFalse(new File(dir.toFile(), "outside").exists());
		// Requests that fail inside the handler still get an answer.
		assertEquals(GIT_ERROR, failure(command(GET_COMMAND, "r1").put(OBJECTHASHFIELD, "nothex")));
		assertEquals(GIT_ERROR, failure(createWriteCommand("r1", "nothere", "x", "f.txt")));
	}

	@Test
	void writeAndReadOnMainAndBranch() throws Exception {
		// The fifth argument becomes a tag, and its space comes back as an underscore in the label
		// refs/tags/v1_first.
		JsonObject written = send(onBranch(createWriteCommand("r1", "main", "one", "a/b/c.txt", "v1 first"), "main"));
		String version = written.getString(VERSIONFIELD);
		// The same content is read twice, once by the object hash the write returned and once by
		// version and file name.
		assertEquals("one", send(command(GET_COMMAND, "r1").put(OBJECTHASHFIELD, written.getString(OBJECTHASHFIELD))).getString(DATAFIELD));
		assertEquals("one", send(createGetCommand("r1", version, "a/b/c.txt")).getString(DATAFIELD));
		assertEquals("refs/tags/v1_first", tags().getJsonObject(0).getString("Label"));

		assertTrue(send(onBranch(command(CREATE_BRANCH_COMMAND, "r1"), "dev")).getBoolean("success"));
		write("dev", "a/b/d.txt", "two");
		write("dev", "a/0.txt", "zero");
		// Folder names with a space and parentheses, next to entries such as 0.txt and b, give a
		// tree whose entry order git fsck later checks.
		write("dev", "y (1)/b.txt", "five");
		write("dev", "y (1)/c/d.txt", "six");
		String devVersion = write("dev", "x/y/z.txt", "three").getString(VERSIONFIELD);
		write("main", "top.txt", "four");
		// A dev.lock file in refs/heads blocks updates to the dev ref, so the next write to dev
		// must fail with GIT_ERROR; the lock is deleted right after, so the later writes succeed.
		File lock = new File(folder, "r1/.git/refs/heads/dev.lock");
		assertTrue(lock.createNewFile());
		assertEquals(GIT_ERROR, failure(onBranch(createWriteCommand("r1", "dev", "locked", "l.txt"), "dev")));
		assertTrue(lock.delete());
		JsonObject expected = new JsonObject("{\"a\":{\"0.txt\":\"zero\",\"b\":{\"c.txt\":\"one\",\"d.txt\":\"two\"}},"
				+ "\"x\":{\"y\":{\"z.txt\":\"three\"}},\"y (1)\":{\"b.txt\":\"five\",\"c\":{\"d.txt\":\"six\"}}}");
		// dev holds its own files plus a/b/c.txt, which was written to main before the branch was
		// made; top.txt, written to main afterwards, is absent.
		assertEquals(expected, tree("dev", true));
		assertEquals(0, fsck());
		// The same tree is read by commit hash, because the failed locked write added no commit
		// after devVersion.
		assertEquals(expected, tree(devVersion, false));
		assertEquals(new JsonObject("{\"a\":{\"b\":{\"c.txt\":\"one\"}},\"top.txt\":\"four\"}"), tree("main", true));
		assertEquals("two", send(onBranch(createGetCommand("r1", "dev", "a/b/d.txt"), "dev")).getString(DATAFIELD));

		// a/b/d.txt was written only on dev, so main reports it missing.
		assertEquals(FILE_DOES_NOT_EXIST_FOR_VERSION, failure(onBranch(createGetCommand("r1", "main", "a/b/d.txt"), "main")));
		assertEquals(BRANCH_DOES_NOT_EXIST, failure(onBranch(createGetCommand("r1", "nobranch", "top.txt"), "nobranch")));
		JsonObject exist = onBranch(createCommandForFileInRepoAtVersion("r1", "main", "top.txt"), "main").put(COMMANDFIELD, EXIST_COMMAND);
		assertTrue(send(exist).getBoolean(DATAFIELD));
		// The same request object is changed, so this asks about a/b/d.txt on main, which exists
		// only on dev.
		assertFalse(send(exist.put(FILENAMEFIELD, "a/b/d.txt")).getBoolean(DATAFIELD));

		// The listing is an array of nodes with "label" and "children"; entry 1 is folder x, whose
		// only path leads through y to z.txt.
		JsonArray files = send(onBranch(command(LIST_FILES_COMMAND, "r1"), "dev")).getJsonArray(DATAFIELD);
		assertEquals("a", files.getJsonObject(0).getString("label"));
		assertEquals("z.txt", files.getJsonObject(1).getJsonArray("children").getJsonObject(0).getJsonArray("children").getJsonObject(0).getString("label"));

		assertTrue(send(onBranch(command(CREATE_BRANCH_COMMAND, "r1"), "tmp")).getBoolean("success"));
		assertTrue(send(onBranch(command(DELETE_BRANCH_COMMAND, "r1"), "tmp")).getBoolean("success"));
		// After the delete, reading from tmp fails as it would for a branch that was never made.
		assertEquals(BRANCH_DOES_NOT_EXIST, failure(onBranch(createGetCommand("r1", "tmp", "top.txt"), "tmp")));
	}

	@Test
	void deleteHistoryAndDeleteRepo() throws Exception {
		String first = write("main", "a/one.txt", "1").getString(VERSIONFIELD);
		write("main", "a/two.txt", "2");
		JsonObject delete = onBranch(createCommandForFileInRepoAtVersion("r1", "main", "a/one.txt"), "main").put(COMMANDFIELD, DELETE_FILE_COMMAND);
		String deleted = send(delete).getString(VERSIONFIELD);
		write("main", "b.txt", "3");
		assertEquals(new JsonObject("{\"a\":{\"two.txt\":\"2\"},\"b.txt\":\"3\"}"), tree("main", true));
		// History starts at the delete commit and runs newest first: delete, a/two.txt, a/one.txt,
		// then one commit older than the first write; b.txt is later, so it is not listed.
		JsonArray history = send(command(GET_HISTORY_COMMAND, "r1").put(VERSIONFIELD, deleted)).getJsonArray(DATAFIELD);
		assertEquals(4, history.size());
		assertEquals(deleted, history.getString(0));
		assertEquals(first, history.getString(2));
		// A name that resolves to no commit reports VERSION_DOES_NOT_EXIST rather than a branch
		// error.
		assertEquals(VERSION_DOES_NOT_EXIST, failure(command(GET_HISTORY_COMMAND, "r1").put(VERSIONFIELD, "nobranch")));

		assertTrue(send(command(DELETE_REPO_COMMAND, "r1")).getBoolean(DATAFIELD));
		assertFalse(new File(folder, "r1").exists());
		// A second delete of the same repository finds nothing to delete.
		assertEquals(REPO_DOES_NOT_EXIST, failure(command(DELETE_REPO_COMMAND, "r1")));
	}

	JsonObject rename(String version, boolean isBranch, String from, String to) throws Exception {
		// FILENAMEFIELD holds the current path and DATAFIELD the new one.
		return send(command(RENAME_COMMAND, "r1").put(VERSIONFIELD, version).put(VERSIONISBRANCHFIELD, isBranch).put(FILENAMEFIELD, from).put(DATAFIELD, to));
	}

	@Test
	void renameMovesOneFileAndTagsTheCommit() throws Exception {
		// Each file's content is its own starting path, so the final tree shows where every file
		// came from.
		for (String file : new String[] {"a.txt", "m/k.txt", "n/x.txt", "z.txt"}) {
			write("main", file, file);
		}
		rename("main", true, "a.txt", "b.txt");
		rename("main", true, "z.txt", "n/z.txt");
		rename("main", true, "b.txt", "n/b.txt");
		rename("main", true, "n/x.txt", "n/q/r/x.txt");
		// Moving k.txt out empties m, and the expected tree has no m folder at all.
		rename("main", true, "m/k.txt", "k.txt");
		// n/z.txt comes after the folder n/q in the walk.
		rename("main", true, "n/z.txt", "n/y.txt");
		String expected = "{\"k.txt\":\"m/k.txt\",\"n\":{\"b.txt\":\"a.txt\",\"q\":{\"r\":{\"x.txt\":\"n/x.txt\"}},\"y.txt\":\"z.txt\"}}";
		assertEquals(new JsonObject(expected), tree("main", true));

		// The rename also carries a tag; the tag name "r 1" appears as r_1 and must point at the
		// returned commit.
		String tagged = send(command(RENAME_COMMAND, "r1").put(VERSIONFIELD, "main").put(VERSIONISBRANCHFIELD, true)
				.put(FILENAMEFIELD, "k.txt").put(DATAFIELD, "n/k.txt").put(TAGFIELD, "r 1")).getString(VERSIONFIELD);
		assertEquals("m/k.txt", tree("main", true).getJsonObject("n").getString("k.txt"));
		JsonObject tag = tags().getJsonObject(0);
		assertEquals("refs/tags/r_1", tag.getString("Label"));
		try (Git git = Git.open(new File(folder, "r1"))) {
			assertEquals(tagged, git.getRepository().getRefDatabase().peel(git.getRepository().exactRef("refs/tags/r_1")).getPeeledObjectId().getName());
		}

		// Renaming by commit hash instead of branch makes a new commit; the history check that
		// follows shows main still starts at the tagged commit.
		String byCommit = rename(tagged, false, "n/k.txt", "k.txt").getString(VERSIONFIELD);
		assertEquals(new JsonObject(expected), tree(byCommit, false));
		assertEquals(tagged, send(command(GET_HISTORY_COMMAND, "r1").put(VERSIONFIELD, "main")).getJsonArray(DATAFIELD).getString(0));

		send(onBranch(command(CREATE_BRANCH_COMMAND, "r1"), "dev"));
		send(onBranch(createWriteCommand("r1", "dev", "d", "d.txt", "v1 first"), "dev"));
		// The tag made by this write is listed second, after r_1.
		assertEquals("refs/tags/v1_first", tags().getJsonObject(1).getString("Label"));
		assertEquals("d", tree("dev", true).getString("d.txt"));
		assertEquals(0, fsck());
	}

	@Test
	void pushAndPullThroughABareRemote() throws Exception {
		File bare = dir.resolve("bare.git").toFile();
		Git.init().setBare(true).setDirectory(bare).call().close();
		JsonObject push = command(PUSH_COMMAND, "r1").put(VERSIONFIELD, "main");
		// Pushing before any remote is set up fails.
		assertEquals(GIT_ERROR, failure(push));
		assertTrue(send(command(SETUP_REMOTE_COMMAND, "r1").put(REMOTEFIELD, bare.getPath())).getBoolean("success"));
		write("main", "a/shared.txt", "pushed");
		assertTrue(send(push).getBoolean("success"));
		try (Git remote = Git.open(bare)) {
			// forPath returns null when the path is absent, so a non-null result proves the pushed
			// tree reached the remote's main.
			assertNotNull(TreeWalk.forPath(remote.getRepository(), "a/shared.txt", remote.getRepository().resolve("refs/heads/main^{tree}")));
		}

		send(createInitCommand("r2"));
		send(command(SETUP_REMOTE_COMMAND, "r2").put(REMOTEFIELD, bare.getPath()));
		assertTrue(send(command(PULL_COMMAND, "r2")).getBoolean("success"));
		assertEquals("pushed", send(onBranch(createGetCommand("r2", "main", "a/shared.txt"), "main")).getString(DATAFIELD));
		send(onBranch(createWriteCommand("r2", "main", "from r2", "b.txt"), "main"));
		// A copy is changed to r2, so push still targets r1 afterwards.
		assertTrue(send(push.copy().put(REPOFIELD, "r2")).getBoolean("success"));
		// r1 has not pulled r2's commit, so the remote refuses its push.
		write("main", "c.txt", "from r1");
		assertEquals(GIT_ERROR, failure(push));
	}

	@Test
	void redeployServesExistingRepositoriesAndClaimsTheFolder() throws Exception {
		write("main", "kept.txt", "kept");
		// A second verticle on the same folder is refused while the first is still deployed.
		assertThrows(ExecutionException.class, () -> await(vertx.deployVerticle(new gitProviderVerticle("other", folder))));
		await(vertx.close());
		vertx = Vertx.vertx();
		// Once the old Vertx is closed, a new deployment on the same folder succeeds and serves
		// the repository written before.
		await(vertx.deployVerticle(new gitProviderVerticle(ADDRESS, folder)));
		assertEquals("kept", tree("main", true).getString("kept.txt"));
	}
}
