package fi.weldevel.scicomp.gitFs;

import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class GitWorkTreeProvider {
	String workTreePath;
	String gitPath;
	Vertx vertx;
	
	/**
	 * The head must be non-empty lowercase letters and digits only; it becomes the worktree folder
	 * name and a command argument, so slashes, spaces, dots and uppercase hex are all rejected
	 * here.
	 */
	public GitWorkTreeProvider(File BaseDir, File gitFolder, String workTreeHead, Vertx vertx) throws IllegalArgumentException {
		if (!workTreeHead.matches("[a-z0-9]+")){
			throw new IllegalArgumentException(workTreeHead+" is not a valid git hash!"); 
		}
		this.workTreePath = BaseDir.getAbsolutePath() + File.separator + workTreeHead;
		this.gitPath = gitFolder.getAbsolutePath();
		this.vertx = vertx;
	}
	
	/** initiate a git worktree in the folder provided by the user
	 * @param workTreeHead Hash that specifies which git commit to load from, the one given to the constructor
	 * @param IOHandler lambda, consuming a future to return the result to
	 * @throws FileNotFoundException throw if the git dir specified is wrong
	 * @throws IllegalArgumentException if workTreeHead is not the head given to the constructor
	 */
	public void init(String workTreeHead, Handler<Future<Integer>> IOHandler) throws FileNotFoundException, IOException, InterruptedException
	{
		// The worktree folder is named after the validated head, so only that head is checked out.
		if (!new File(this.workTreePath).getName().equals(workTreeHead)) {
			throw new IllegalArgumentException(workTreeHead+" is not the head of this worktree!");
		}
		// Only the git dir is checked here; a failed checkout shows up as a nonzero exit status in
		// the future, not as an exception.
		if ( ! Files.exists(new File(this.gitPath).toPath()) ){
			throw new FileNotFoundException("Indicated Git Repository "+this.gitPath+" does not exist");
		}
		// If the worktree folder already exists, no command runs and the handler gets status 0.
		if ( ! Files.exists(new File(this.workTreePath).toPath())){
			String[] gitCommand = {"git", "--git-dir", this.gitPath, "worktree", "add", "--checkout", this.workTreePath, workTreeHead};
			IOHandler.handle( vertx.getOrCreateContext().executeBlocking( promise-> this.runCommand(promise, gitCommand) ) );
		} else {
			IOHandler.handle(Future.succeededFuture(0));
		}
	}
	
	/** Close and remove the git in the specified folder
	 * @param IOHandler lambda, consuming a future to return the result to
	 */
	public void close(Handler<Future<Integer>> IOHandler) 
	{
		String[] gitCommand = {"git", "--git-dir", this.gitPath, "worktree", "remove", this.workTreePath};
		IOHandler.handle( vertx.getOrCreateContext().executeBlocking( promise-> this.runCommand(promise, gitCommand)));
	}
	
	/**
	 * Completes with the process exit status, so a failing git command still succeeds the promise;
	 * callers must check for a nonzero value. Each argument is passed as it is, and the output is
	 * discarded, so it cannot fill a pipe and block the wait.
	 */
	private void runCommand(Promise<Integer> promise, String... command)
	{
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			int status = process.waitFor();
			promise.complete(status);
		} catch (IOException e) {
			promise.fail(e);
		} catch (InterruptedException e) {
			promise.fail(e);
		}
	}
	
}
