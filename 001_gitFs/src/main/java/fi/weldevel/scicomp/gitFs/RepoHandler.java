/*
 * Serves JSON commands against one Git repository in a folder, using JGit. handleRequest hands
 * each request body to handle on a Vert.x worker thread. handle reads the fields, dispatches on
 * the command number and completes the future with a result object carrying "success" and, on
 * failure, "ErrorCode" and "Error". init runs from the constructor and from the INIT command; it
 * opens or creates the repository and sets git and repo, which the other commands use. Writes to
 * the main branch go through the working directory, the index and a normal commit, while other
 * writes, and all deletes and renames, build blobs, trees and commits straight into the object
 * database and then move the branch ref. The tree-walking methods share one scheme: a
 * non-recursive post-order TreeWalk sees each folder twice, and maps from folder path to the
 * enclosing node let the second visit step back to the parent.
 */
package fi.weldevel.scicomp.gitFs;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.DeleteBranchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.lib.TreeFormatter;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.util.Paths;

public class RepoHandler {

    private static final Logger log =  LogManager.getLogger(RepoHandler.class.getName());
    /**
     * Working directory of the repository; init refuses it unless it is an existing directory, and
     * writes to main place files below it.
     */
    File gitFolder;
    Vertx vertx;

    /**
     * Set by init and replaced on each re-init; stays null if the first init returns before
     * opening a repository, such as when gitFolder is not a directory.
     */
    Git git;

    /**
     * The repository behind git, set by init alongside it; the object-level write, delete, rename
     * and read paths go through this field.
     */
    Repository repo;
    /**
     * Number of requests inside handle, used only in the debug log.
     */
    private  int currentlyHandled = 0;
    /**
     * Opens or creates the repository at once through init; the result object init returns is
     * dropped, so a failed init is not reported to the caller of the constructor.
     */
    public RepoHandler(File gitfolder, Vertx vertx) {
        this.gitFolder = gitfolder;
        this.vertx = vertx;
        init();
    }

    /**
     * The level is set after this(...) has already run init, so messages logged during that first
     * init still use the level configured before.
     */
    public RepoHandler(File gitfolder, Vertx vertx, Level level) {
        this(gitfolder, vertx);
        Configurator.setLevel(RepoHandler.class.getName(), level);
    }

    /**
     * Does nothing while git is null; init calls it first so a re-init releases the previous Git
     * instance.
     */
    public void close(){
        log.debug("Closing down " + this);
        if (this.git != null) {
            this.git.close();
        }
    }
    /**
     * Returns at once; the JGit work blocks, so it runs on a Vert.x worker thread rather than on
     * the caller's thread.
     */
    public Future<JsonObject> handleRequest(JsonObject body){
        Promise<JsonObject> resultPromise = Promise.promise();
        // blockingPromise is never completed. The result reaches the caller only through
        // resultPromise, which handle completes, or which fails if handle throws.
        vertx.executeBlocking(blockingPromise ->{
            handle(body,resultPromise);
        }).onFailure(resultPromise::tryFail);
        return resultPromise.future();

    }

    /**
     * Synchronized on the instance, so requests to the same handler run one after another over
     * git, repo and the working directory.
     */
    private synchronized void handle(JsonObject body, Promise<JsonObject> resultPromise){
        log.debug("Currently handled: " + currentlyHandled + " by " + this );
        this.currentlyHandled ++;

        JsonObject result = null;
        String remote = body.getString(gitProviderVerticle.REMOTEFIELD);
        String data = body.getString(gitProviderVerticle.DATAFIELD);
        // A missing flag means version is treated as a revision string, such as a hash or tag,
        // rather than as a branch name.
        Boolean isBranch = body.getBoolean(gitProviderVerticle.VERSIONISBRANCHFIELD);
        if (isBranch == null){
            isBranch = false;
        }

        String file = body.getString(gitProviderVerticle.FILENAMEFIELD);
        String version = body.getString(gitProviderVerticle.VERSIONFIELD);
        String username = body.getString(gitProviderVerticle.USERNAMEFIELD);
        String password = body.getString(gitProviderVerticle.PASSWORDFIELD);
        String tag = body.getString(gitProviderVerticle.TAGFIELD);

        log.debug(this + " handling request for " + body.getInteger(gitProviderVerticle.COMMANDFIELD) );
        // The command is unboxed here, so a body without a command number throws; executeBlocking
        // then fails the future through tryFail instead of an error object being returned.
        switch (body.getInteger(gitProviderVerticle.COMMANDFIELD)){
            case gitProviderVerticle.INIT_COMMAND:
                // Re-running init closes git and replaces it and repo with a freshly opened
                // instance.
                result = init();
                break;
            case gitProviderVerticle.GET_COMMAND:
                // The hash a write returned under OBJECTHASHFIELD, or given as the version.
                result = get(body.getString(gitProviderVerticle.OBJECTHASHFIELD, version));
                break;
            // Without a file name the whole tree of the version is returned as a nested object;
            // with one, only that file's text.
            case gitProviderVerticle.GET_VERSION_COMMAND:
                if (file == null){
                    result = getVersion(version, isBranch);
                } else {
                    result = getVersion(file, version, isBranch);
                }
                break;
            case gitProviderVerticle.WRITE_COMMAND:
                result = write(data,file,version,isBranch, tag);
                break;
            case gitProviderVerticle.RENAME_COMMAND:
                result = rename(file,data,version,isBranch, tag);
                break;
            case gitProviderVerticle.CREATE_BRANCH_COMMAND:
                result = createBranch(version);
                break;
            case gitProviderVerticle.DELETE_BRANCH_COMMAND:
                result = deleteBranch(version);
                break;
            case gitProviderVerticle.LIST_FILES_COMMAND:
                result = listFiles(version, isBranch);
                break;
            case gitProviderVerticle.SETUP_REMOTE_COMMAND:
                result = setupRemote(remote);
                break;
            case gitProviderVerticle.PUSH_COMMAND:
                result = push(version, username, password);
                break;
            case gitProviderVerticle.PULL_COMMAND:
                result = pull(username,password);
                break;
            case gitProviderVerticle.LIST_TAGS_COMMAND:
                result = listTags();
                break;
            case gitProviderVerticle.EXIST_COMMAND:
                result = exist(file, version, isBranch);
                break;
            case gitProviderVerticle.DELETE_FILE_COMMAND:
                result = delete(file,version,isBranch, tag);
                break;
            case gitProviderVerticle.GET_HISTORY_COMMAND:
                result = history(version);
                break;
            // An unknown command number still completes normally, with INVALID_REQUEST as the
            // error code.
            default:
                log.error(body.getInteger(gitProviderVerticle.COMMANDFIELD));
                result = new JsonObject()
                        .put("success", false)
                        .put("ErrorCode", gitProviderVerticle.INVALID_REQUEST)
                        .put("Error", "Unknown command " + body.getInteger(gitProviderVerticle.COMMANDFIELD));

        }

        // Both branches complete normally. Failures are reported through the "success" and
        // "ErrorCode" fields; only an exception thrown above fails the future.
        if (result.getBoolean("success")){
            resultPromise.complete(result);
        } else {
            resultPromise.complete(result);
        }
        this.currentlyHandled--;
    }

    /**
     * Identity used only for the initial commit when a new repository has to be created.
     */
    private JsonObject init(){
        return init("SystemGit", "None@given.yet");
    }

    /**
     * If gitFolder already holds a .git folder, the repository is opened and the tip of main
     * returned; otherwise a repository is created with main as its initial branch and given an
     * empty first commit, so main exists for createBranch to start from and for later reads to
     * resolve.
     */
    private JsonObject init(String username, String email) {

        if (!gitFolder.isDirectory()) {
            return new JsonObject()
                    .put("success", false)
                    .put("ErrorCode", gitProviderVerticle.FOLDER_NOT_DIRECTORY)
                    .put("Error", "Folder is a File not a directory");
        }
        try {
            // Releases the previous Git instance before git and repo are reassigned below.
            close();
            if (new File(this.gitFolder.getAbsolutePath() + File.separator +".git").exists()){
              this.git = Git.open(gitFolder);
              repo = this.git.getRepository();

              // Peels main to its commit; that hash is returned as the current version.
              ObjectId head = repo.resolve("refs/heads/main^{commit}");
              return new JsonObject()
                      .put("success", true)
                      .put(gitProviderVerticle.VERSIONFIELD, ObjectId.toString(head));
            } else {
                this.git = Git.init().setInitialBranch("main").setDirectory(gitFolder.getAbsoluteFile()).call();
                PersonIdent initIdent = new PersonIdent(username,email);
                // Commits the still-empty index, giving main its first commit.
                RevCommit initCommit = this.git.commit().setAuthor(initIdent) .setCommitter(initIdent).setMessage("initial Commit").call();
                repo = this.git.getRepository();
                return new JsonObject()
                        .put("success", true)
                        .put(gitProviderVerticle.VERSIONFIELD, ObjectId.toString(initCommit));
            }

        } catch (IOException | GitAPIException  e) {
            log.debug(e.getMessage(),e);
            return new JsonObject()
                    .put("success", false)
                    .put("ErrorCode", gitProviderVerticle.GIT_ERROR)
                    .put("Error", e.getMessage());
        }
    }

    /**
     * Not forced, so JGit refuses a branch that is not merged and refuses the branch HEAD points
     * to; both come back as GIT_ERROR.
     */
    private JsonObject deleteBranch(String branch) {
        DeleteBranchCommand bd = this.git.branchDelete();
        try {
            bd.setBranchNames(branch).call();
            return new JsonObject()
                    .put("success", true);
        } catch (Exception e) {
            log.debug(e.getMessage(),e);
            return new JsonObject()
                    .put("success", false)
                    .put("ErrorCode", gitProviderVerticle.GIT_ERROR)
                    .put("Error", e.getMessage());
        }
    }

    private JsonObject createBranch(String branch) {
        CreateBranchCommand bc = this.git.branchCreate();
        try {
            // New branches always start at the tip of main, whichever branch the caller works on;
            // an existing name makes JGit throw, reported as GIT_ERROR.
            bc.setName(branch).setStartPoint("refs/heads/main").call();
            return new JsonObject()
                    .put("success", true);

        } catch (Exception e) {
            log.debug(e.getMessage(),e);
            return new JsonObject()
                    .put("success", false)
                    .put("ErrorCode", gitProviderVerticle.GIT_ERROR)
                    .put("Error", e.getMessage());
        }
    }


    /**
     * Lists the commit hashes from version back to the root commit, newest first, following only
     * the first parent of each commit. Example: for main with commits A, then B, then C, version
     * "main" gives [C, B, A]; the second parent of a merge is left out unless reached through a
     * first parent.
     */
    private JsonObject history(String version){
        JsonArray parentcommits = new JsonArray();

        try (RevWalk revWalk = new RevWalk(this.repo)){
            System.out.println(version);
            // Any resolvable revision is accepted: branch, tag, hash or expression; one that does
            // not resolve gives VERSION_DOES_NOT_EXIST.
            ObjectId commitId = this.repo.resolve(version);
            if (commitId == null){
                return  new JsonObject()
                        .put("success",false)
                        .put("ErrorCode",gitProviderVerticle.VERSION_DOES_NOT_EXIST)
                        .put("Error","Version does not exist in repo");
            }

            RevCommit currentCommit = revWalk.parseCommit(commitId);
            while (currentCommit != null){
                parentcommits.add(currentCommit.getName());
                System.out.println("Added parent: " + currentCommit.getName());
                // The parent object from getParent may be unparsed, so it is parsed through
                // revWalk before its own parents are read on the next round.
                currentCommit =
                        currentCommit.getParentCount() > 0 ?
                        revWalk.parseCommit(this.repo.resolve(currentCommit.getParent(0).getName())) : null;
            }
        } catch (IOException e){
            return new JsonObject()
                    .put("success",false)
                    .put("ErrorCode",gitProviderVerticle.GIT_ERROR)
                    .put("Error",e.getMessage());
        }
        return new JsonObject()
                .put("success",true)
                .put(gitProviderVerticle.DATAFIELD, parentcommits);
    }

    /**
     * Builds a folder tree of labels for the version, files as {label} and folders as {label,
     * children}, and returns the children of a synthetic root. Example: a.txt and d/b.txt give
     * [{label:a.txt}, {label:d, children:[{label:b.txt}]}].
     */
    private JsonObject listFiles(String commitOrBranch, boolean versionIsBranch){
        try {
            ObjectId headId;
            if (versionIsBranch){
                log.debug("Git request for Listing of branch " + commitOrBranch);
                // exactRef returns null for an unknown branch; the NullPointerException that
                // follows is caught below and reported as GIT_ERROR.
                headId = this.repo.exactRef("refs/heads/" +commitOrBranch).getObjectId();
            } else {
                headId = this.repo.resolve( commitOrBranch);
            }

            RevWalk walk = new RevWalk(this.repo);
            RevCommit commit = walk.parseCommit(headId);
            RevTree tree = commit.getTree();
            TreeWalk treeWalk = new TreeWalk(this.repo);
             treeWalk.addTree(tree);
             treeWalk.setRecursive(false);
             treeWalk.setPostOrderTraversal(true);

            JsonObject currentDir = getObjectForElement("root", true);
            JsonArray sourceDir = currentDir.getJsonArray("children");

            // Post-order makes each folder appear twice: first before its entries, when it is
            // entered, and again after them. This map holds, per folder path, the node that was
            // current before entering, so the second visit steps back up.
            HashMap<String,JsonObject> parentFolder = new HashMap<>();

            while(treeWalk.next()){
                if (treeWalk.isSubtree()){
                    String pathName = treeWalk.getPathString();
                    if (parentFolder.containsKey(pathName)){
                        currentDir = parentFolder.get(pathName);
                    } else {
                        parentFolder.put(pathName,currentDir);
                        // The node is added before entering the folder, so the folder's files land
                        // in its own children array.
                        currentDir = addAndCreateChild(currentDir, treeWalk.getNameString(),true);

                        treeWalk.enterSubtree();
                    }
                } else {
                    currentDir.getJsonArray("children").add(getObjectForElement(treeWalk.getNameString(), false));
                }
            }

            treeWalk.close();
            walk.close();
            log.debug("Successfully created the tree");
            log.debug(sourceDir.encodePrettily());

            return new JsonObject()
                    .put("success", true)
                    .put(gitProviderVerticle.DATAFIELD, sourceDir);



        } catch (Exception e) {
            log.debug(e.getMessage(),e);
            return new JsonObject()
                    .put("success", false)
                    .put("ErrorCode", gitProviderVerticle.GIT_ERROR)
                    .put("Error", e.getMessage());
        }
    }

    /**
     * Label is the full ref name, such as refs/tags/name. Tags made by this class carry a message,
     * so they are annotated and ObjectId is the tag object's id rather than the tagged commit's.
     */
    private JsonObject listTags(){
        try {
            JsonArray refs = new JsonArray();
            List<Ref> tags = this.git.tagList().call();
            for (Ref r:tags){
                refs.add(new JsonObject().put("Label",r.getName()).put("ObjectId",ObjectId.toString(r.getObjectId())));
            }

            return new JsonObject()
                    .put("success", true)
                    .put(gitProviderVerticle.DATAFIELD, refs);
        } catch (GitAPIException e){
            return new JsonObject()
                    .put("success", false)
                    .put("ErrorCode", gitProviderVerticle.GIT_ERROR)
                    .put("Error", e.getMessage());

        }

    }

    /**
     * Only swaps the data and file-name order and passes no user, so commits off main use the
     * repository's configured identity.
     */
    private JsonObject write(String data, String fileName, String versionOrBranch, boolean versionIsBranch, String tag){
        return write(fileName, data, versionOrBranch,versionIsBranch,null,null, tag);
    }

    /**
     * Writes data as fileName on a branch or on top of any commit: a blob is stored, a new root
     * tree is built from the parent's tree with the file inserted or replaced, and a commit is
     * created with that parent. Only a branch is moved to the new commit; for a plain version the
     * commit is reachable only through the returned hash or the tag.
     */
    private JsonObject write(String fileName, String data, String commitOrBranch, boolean versionIsBranch, String username, String email, String tag){
        // The main branch is written through the working directory and committed normally.

        if (versionIsBranch && "main".equals(commitOrBranch)){
            return writeMain(data,fileName, username, email, tag);
        }

        ObjectId blobId = null;
        ObjectId lastCommitId = null;

        ObjectInserter objectInserter = this.repo.newObjectInserter();

        try {
            if (versionIsBranch){
                // The newest commit in the log from the branch tip, which is the tip itself.
                lastCommitId = new Git(this.repo)
                        .log()
                        .setMaxCount(1)
                        .add(this.repo.resolve("refs/heads/" +commitOrBranch))
                        .call()
                        .iterator()
                        .next();
            } else {
                // An unknown version stops here, before anything is stored.
                lastCommitId = this.repo.resolve(commitOrBranch);
                if (lastCommitId == null) {
                    throw new IOException("Version " + commitOrBranch + " does not exist in repo");
                }
            }

            // The text is stored as UTF-8 bytes; a null data value fails here and is reported as
            // GIT_ERROR.
            byte[] bytes = data.getBytes("utf-8");
            blobId = objectInserter.insert(Constants.OBJ_BLOB, bytes);
            objectInserter.flush();
            objectInserter.close();

        } catch (Exception e){
            log.error(e,e);
            objectInserter.close();
            return new JsonObject()
                    .put("success",false)
                    .put("ErrorCode",gitProviderVerticle.GIT_ERROR)
                    .put("Error",e.getMessage());

        }

        // A fresh inserter, since the first one was closed after the blob was stored.
        objectInserter = this.repo.newObjectInserter();
        TreeFormatter treeFormatter = new TreeFormatter();

        ObjectId treeId = null;
        ObjectId commit;

        try {
            // Fills treeFormatter with the entries of the parent's root tree, with subtrees
            // rebuilt where the file lands.
            insertEntryInTree(this.repo, lastCommitId, treeFormatter, fileName, blobId);

            treeId = objectInserter.insert(treeFormatter);
            objectInserter.close();
        } catch (IOException e) {
            log.error(e,e);
            objectInserter.close();
            return new JsonObject()
                    .put("success",false)
                    .put("ErrorCode",gitProviderVerticle.GIT_ERROR)
                    .put("Error",e.getMessage());
        }

        try {

            objectInserter = this.repo.newObjectInserter();
            CommitBuilder commitBuilder = new CommitBuilder();
            commitBuilder.setParentId(lastCommitId);
            // Identity from the repository's user.name and user.email settings.
            PersonIdent repositoryUser = new PersonIdent(this.repo);
            commitBuilder.setTreeId(treeId);
            commitBuilder.setAuthor(repositoryUser);
            commitBuilder.setCommitter(repositoryUser);
            commitBuilder.setMessage("New Version");

            commit = objectInserter.insert(commitBuilder);
            objectInserter.flush();

            if (versionIsBranch) {
                RefUpdate refUpdate = this.repo.updateRef("refs/heads/" + commitOrBranch);
                refUpdate.setNewObjectId(commit);
                updateRef(refUpdate);
            }
            objectInserter.close();

        } catch (IOException e) {
            log.debug(e,e);
            objectInserter.close();
            return new JsonObject()
                    .put("success",false)
                    .put("ErrorCode",gitProviderVerticle.GIT_ERROR)
                    .put("Error",e.getMessage());
        }

        // By now the commit exists and the branch has moved, so a failed tag leaves them in place
        // while the result reports failure.
        if (tag != null) {
            try {
                createTagForVersion(cleanUpTagName(tag), commit.getName(), tag);
            } catch (Exception e){
                log.debug(e,e);
                objectInserter.close();
                return new JsonObject()
                        .put("success",false)
                        .put("ErrorCode",gitProviderVerticle.GIT_ERROR)
                        .put("Error",e.getMessage());

            }
        }


        // The blob hash can be passed back to GET as OBJECTHASHFIELD; the commit hash is the new
        // version.
        return createObjectAndCommitResult(blobId, commit);
    }

    /**
     * Writes the file into the working directory, stages just that path and commits it, optionally
     * tagging the commit.
     */
    private JsonObject writeMain(String data, String filename, String username, String email, String tag){
        RevCommit commit;
        try {

            Path basePath = this.gitFolder.getAbsoluteFile().toPath().normalize();
            Path targetPath = new File(this.gitFolder.getAbsolutePath() + File.separator +filename).toPath().normalize();
            // Both paths are normalized, so ".." segments are resolved before Path.startsWith,
            // which compares whole name elements. Example: "../x.txt" ends up outside the base and
            // is rejected, as is an empty name or ".", which equals the base.
            if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)){
                throw new IOException("File name " + filename + " is not located inside the repository");
            }
            File newFile = targetPath.toFile();

            // Missing folders on the path are created before the file is written.
            if (!newFile.getParentFile().exists()){
                newFile.getParentFile().mkdirs();
            }
            // Written as UTF-8, like the other write path.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(newFile, StandardCharsets.UTF_8))) {
                bw.write(data);
            }
        } catch (Exception e){
            log.debug(e,e);
            return  new JsonObject()
                    .put("success",false)
                    .put("ErrorCode",gitProviderVerticle.GIT_ERROR)
                    .put("Error",e.getMessage());
        }
        try {

            // The index entry is looked up by the raw filename, so it must match the path git add
            // stored; otherwise getEntry returns null and error 100 follows.
            // Delete and rename move main without its index, so the index first takes main's tree.
            this.git.reset().call();
            DirCache addResult = this.git.add().addFilepattern(filename).call();
            ObjectId blobId = addResult.getEntry(filename).getObjectId();
            PersonIdent repositoryUser;
            // Calls coming through the five-argument write pass no user, so they commit with the
            // repository's configured identity.
            if (username == null) {
                repositoryUser = new PersonIdent(this.repo);
            } else {
                repositoryUser = new PersonIdent(username, email);
            }
            // After the reset only the added path differs from HEAD in the index, so other changed
            // files in the working directory are not part of this commit.
            commit = this.git.commit().setMessage("New Template Version").setAuthor(repositoryUser).setCommitter(repositoryUser).call();
            if (tag != null) {
                createTagForVersion(cleanUpTagName(tag), commit.getId().getName(), tag);
            }

            return createObjectAndCommitResult(blobId,commit.getId());

        } catch (Exception e) {
            log.debug(e,e);

            return new JsonObject()
                    .put("success",false)
                    .put("ErrorCode",gitProviderVerticle.GIT_ERROR)
                    .put("Error",e.getMessage());
        }

    }


    private JsonObject delete(String fileName, String versionOrBranch, boolean versionIsBranch, String tag){
        return delete(fileName, versionOrBranch, versionIsBranch,null,null, tag);
    }

    /**
     * Builds a new root tree without fileName, commits it on top of the branch tip or version, and
     * moves the branch if one was given. Folders left empty by the removal are dropped. Example:
     * if d holds only x.txt, deleting d/x.txt leaves d out of the new tree.
     */
    private JsonObject delete(String fileName, String commitOrBranch, boolean versionIsBranch, String username, String email, String tag) {

        try {
            ObjectId headId;
            if (versionIsBranch) {
                log.info("Git request for ddletion of file " + fileName + " for branch " + commitOrBranch);
                headId = this.repo.exactRef("refs/heads/" + commitOrBranch).getObjectId();
            } else {
                headId = this.repo.resolve(commitOrBranch);
            }

            RevWalk walk = new RevWalk(this.repo);
            RevCommit commit = walk.parseCommit(headId);
            RevTree tree = commit.getTree();

            walk.close();

            // Rebuild the tree from every entry except the deleted file. Folders are only
            // written into their parent if they still contain at least one file.

            TreeFormatter currentFormatter = new TreeFormatter();
            TreeFormatter sourceFormatter = currentFormatter;

            ObjectId newCommit = null;

            // One inserter stores the folder trees, the root tree and the commit, and is flushed
            // once the commit is in.
            try (ObjectInserter inserter = this.repo.newObjectInserter()) {
                try (TreeWalk treeWalk = new TreeWalk(this.repo)) {
                    treeWalk.addTree(tree);
                    treeWalk.setRecursive(false);
                    treeWalk.setPostOrderTraversal(true);

                    treeWalk.setFilter(PathFilter.create(fileName).negate());

                    // Each folder gets its own TreeFormatter. parentFolder maps a folder path to
                    // its parent's formatter for the second post-order visit, parentFormatters
                    // links formatters upward, and foldersWithChildren holds each formatter that
                    // received an entry, directly or further down.
                    HashMap<String, TreeFormatter> parentFolder = new HashMap<>();
                    HashMap<TreeFormatter,TreeFormatter> parentFormatters = new HashMap<>();
                    HashSet<TreeFormatter> foldersWithChildren = new HashSet<>();

                    while (treeWalk.next()) {
                        if (treeWalk.isSubtree()) {
                            String pathName = treeWalk.getPathString();
                            if (parentFolder.containsKey(pathName)) {
                                if (foldersWithChildren.contains(currentFormatter)) {
                                    // there is at least one file that was not filtered out.
                                    ObjectId newFolderID = inserter.insert(currentFormatter);
                                    // Appending at the second visit puts the folder after its
                                    // preceding siblings and before the following ones, keeping
                                    // the parent's entries in walk order; TreeFormatter writes
                                    // entries in the order they are appended.
                                    parentFolder.get(pathName).append(treeWalk.getNameString(), FileMode.TREE, newFolderID);
                                }

                                currentFormatter = parentFolder.get(pathName);
                            } else {
                                parentFolder.put(pathName, currentFormatter);
                                TreeFormatter subTreeFormatter = new TreeFormatter();
                                parentFormatters.put(subTreeFormatter,currentFormatter);
                                currentFormatter = subTreeFormatter;

                                treeWalk.enterSubtree();
                            }
                        } else {
                            currentFormatter.append(treeWalk.getNameString(), treeWalk.getFileMode(), treeWalk.getObjectId(0));
                            // Marks this folder and all folders above it as non-empty.
                            addParentFolders(foldersWithChildren, parentFormatters, currentFormatter);
                        }
                    }
                }


                // The root tree is written even when nothing is left in it.
                ObjectId newTreeId = inserter.insert(sourceFormatter);


                log.debug("Creating commit Builder");

                CommitBuilder commitBuilder = new CommitBuilder();
                log.debug("Commit Builder created");
                // The new commit's parent is the commit that was read, so the branch update is a
                // fast-forward when the branch has not moved since.
                commitBuilder.setParentId(headId);
                PersonIdent repositoryUser = new PersonIdent(this.repo);
                log.debug("setting up more");
                commitBuilder.setTreeId(newTreeId);
                commitBuilder.setAuthor(repositoryUser);
                commitBuilder.setCommitter(repositoryUser);
                commitBuilder.setMessage("New Version");

                newCommit = inserter.insert(commitBuilder);
                inserter.flush();

                if (versionIsBranch) {
                    log.debug("Updating branch");

                    RefUpdate refUpdate = this.repo.updateRef("refs/heads/" + commitOrBranch);
                    refUpdate.setNewObjectId(newCommit);
                    updateRef(refUpdate);
                }

            }

            log.debug("new Commit created");
            if (tag != null){
                log.debug("Setting up tag");
                try {
                    createTagForVersion(cleanUpTagName(tag), ObjectId.toString(newCommit), tag);
                } catch (Exception e){
                    log.debug(e,e);
                    return new JsonObject()
                            .put("success",false)
                            .put("ErrorCode",gitProviderVerticle.GIT_ERROR)
                            .put("Error",e.getMessage());

                }
            }

            log.debug("Finishing up");
            return new JsonObject()
                    .put("success",true)
                    .put(gitProviderVerticle.VERSIONFIELD,ObjectId.toString(newCommit));

        } catch (IOException e) {
            log.debug(e,e);
            return new JsonObject()
                    .put("success",false)
                    .put("ErrorCode",gitProviderVerticle.GIT_ERROR)
                    .put("Error",e.getMessage());
        }
    }

    /**
     * Moves the entry oldFileName to newFileName in a new commit, keeping its blob and file mode,
     * and moves the branch if one was given. The tree is copied entry by entry as in delete, with
     * the old entry skipped and the new one placed where git's name order puts it. Example: with
     * root a.txt and c.txt, renaming a.txt to b.txt skips a.txt, then at c.txt finds that b.txt
     * sorts first and appends it, giving b.txt, c.txt.
     */
    private JsonObject rename(String oldFileName, String newFileName, String commitOrBranch, boolean versionIsBranch, String tag) {
        // The folder the file moves to, "" for the root.
        Path newParent = Path.of(newFileName).getParent();
        // Example: "d/e/x.txt" gives "d/e", and "x.txt" gives "".
        String newFilePath = newParent == null ? "" : newParent.toString();
        log.debug("New File path: " + newFilePath);
        try {
            ObjectId headId;
            if (versionIsBranch) {
                log.debug("Git request for rename of file " + oldFileName + " to "+ newFileName);
                headId = this.repo.exactRef("refs/heads/" + commitOrBranch).getObjectId();
            } else {
                headId = this.repo.resolve(commitOrBranch);
            }

            RevWalk walk = new RevWalk(this.repo);
            RevCommit commit = walk.parseCommit(headId);
            RevTree tree = commit.getTree();

            walk.close();
            // The old entry is looked up first, as the walk may reach the new folder before it.
            TreeWalk oldFile = TreeWalk.forPath(this.repo, oldFileName, tree);

            TreeFormatter currentFormatter = new TreeFormatter();
            TreeFormatter sourceFormatter = currentFormatter;
            // Path of the folder the walk is in: "" at the root, and ending in "/" below it, such
            // as "d/".
            String currentFolder ="";
            ObjectId newCommit = null;
            // Blob id and mode are carried over unchanged, so only the path of the file changes.
            ObjectId targetID = oldFile.getObjectId(0);
            FileMode targetFileMode = oldFile.getFileMode(0);
            oldFile.close();
            boolean inserted = false;

            try (ObjectInserter inserter = this.repo.newObjectInserter()) {
                try (TreeWalk treeWalk = new TreeWalk(this.repo)) {
                    treeWalk.addTree(tree);
                    treeWalk.setRecursive(false);
                    treeWalk.setPostOrderTraversal(true);

                    // Same bookkeeping as in delete: formatter per folder, links to parents, and
                    // the set of folders that received entries.
                    HashMap<String, TreeFormatter> parentFolder = new HashMap<>();
                    HashSet<TreeFormatter> foldersWithChildren = new HashSet<>();
                    HashMap<TreeFormatter,TreeFormatter> parentFormatters = new HashMap<>();
                    while (treeWalk.next()) {
                        // The renamed file goes before the first entry of its new folder that sorts
                        // after it.
                        if (!inserted && !parentFolder.containsKey(treeWalk.getPathString()) && sortsBefore(treeWalk, currentFolder, newFileName)) {
                            // The path relative to the current folder; if it still contains a
                            // slash, the missing folders are created around the file.
                            insertRenamedFile(currentFormatter, newFileName.substring(currentFolder.length()), targetFileMode, targetID);
                            addParentFolders(foldersWithChildren, parentFormatters, currentFormatter);
                            inserted = true;
                        }
                        if (treeWalk.isSubtree()) {
                            String pathName = treeWalk.getPathString();
                            if (parentFolder.containsKey(pathName)) {
                                // Else the deepest existing folder on the new path takes the renamed
                                // file at its end, with any missing folders below it, and is written
                                // even if every other entry in it was removed.
                                boolean isInsertTree = !inserted && (pathName.equals(newFilePath) || newFilePath.startsWith(pathName + "/"));
                                if (isInsertTree) {
                                    log.debug("Inserting the renamed file below " + pathName);
                                    // Strips pathName and its slash. Example: pathName "d" and new
                                    // name "d/e/x.txt" give "e/x.txt", so folder e is created
                                    // inside d.
                                    insertRenamedFile(currentFormatter, newFileName.substring(pathName.length() + 1), targetFileMode, targetID);
                                    addParentFolders(foldersWithChildren, parentFormatters, currentFormatter);
                                    inserted = true;
                                }
                                // Folders with no remaining entries, such as one whose only file
                                // was renamed away, are dropped.
                                if (foldersWithChildren.contains(currentFormatter)) {
                                    log.debug("Adding folder " + treeWalk.getNameString());
                                    ObjectId newFolderID = inserter.insert(currentFormatter);
                                    parentFolder.get(pathName).append(treeWalk.getNameString(), FileMode.TREE, newFolderID);
                                }

                                currentFormatter = parentFolder.get(pathName);
                                // Back in the parent folder.
                                currentFolder = pathName.substring(0, pathName.length() - treeWalk.getNameString().length());
                            } else {
                                parentFolder.put(pathName, currentFormatter);
                                TreeFormatter subTreeFormatter = new TreeFormatter();
                                parentFormatters.put(subTreeFormatter, currentFormatter);
                                currentFormatter = subTreeFormatter;

                                treeWalk.enterSubtree();
                                // Inside the folder, so names below it are joined to this prefix.
                                currentFolder = pathName +"/";
                            }
                        } else {
                            // Built with "/" separators, so oldFileName must use "/" to match.
                            String currentFileName = currentFolder + treeWalk.getNameString();
                            log.debug("Inserting file: " +currentFileName );
                            // The old name is skipped rather than appended, which drops the entry
                            // and, together with the insert under the new name, moves it.
                            if (currentFileName.equals(oldFileName)) {
                                log.debug("Found file to rename: " + currentFileName + " // " + oldFileName);
                            } else {
                                currentFormatter.append(treeWalk.getNameString(), treeWalk.getFileMode(), treeWalk.getObjectId(0));
                                addParentFolders(foldersWithChildren, parentFormatters, currentFormatter);
                            }
                        }
                    }

                    // The file, or its first new folder, sorts after every entry of the root.
                    if (!inserted) {
                        log.debug("File was not yet inserted. Trying to insert");
                        insertRenamedFile(sourceFormatter, newFileName, targetFileMode, targetID);
                    }
                }


                // Written last, after every folder below it has been appended.
                ObjectId newTreeId = inserter.insert(sourceFormatter);


                log.debug("Creating commit Builder");
                CommitBuilder commitBuilder = new CommitBuilder();
                log.debug("Commit Builder created");
                commitBuilder.setParentId(headId);
                PersonIdent repositoryUser = new PersonIdent(this.repo);
                log.debug("setting up more");
                commitBuilder.setTreeId(newTreeId);
                commitBuilder.setAuthor(repositoryUser);
                commitBuilder.setCommitter(repositoryUser);
                commitBuilder.setMessage("New Version");

                newCommit = inserter.insert(commitBuilder);
                inserter.flush();

                if (versionIsBranch) {
                    log.debug("Updating branch");
                    RefUpdate refUpdate = this.repo.updateRef("refs/heads/" + commitOrBranch);
                    refUpdate.setNewObjectId(newCommit);
                    updateRef(refUpdate);
                }

            }

            log.debug("new Commit created");
            if (tag != null){
                log.debug("Setting up tag");
                try {
                    createTagForVersion(cleanUpTagName(tag), ObjectId.toString(newCommit), tag);
                } catch (Exception e){
                    log.debug(e,e);
                    return new JsonObject()
                            .put("success",false)
                            .put("ErrorCode",gitProviderVerticle.GIT_ERROR)
                            .put("Error",e.getMessage());
                }
            }

            log.debug("Finishing up");
            return new JsonObject()
                    .put("success",true)
                    .put(gitProviderVerticle.VERSIONFIELD,ObjectId.toString(newCommit));

        } catch (IOException e) {
            log.debug(e,e);

            return new JsonObject()
                    .put("success",false)
                    .put("ErrorCode",gitProviderVerticle.GIT_ERROR)
                    .put("Error",e.getMessage());
        }

    }

    /**
     * Without a file name the answer is true without looking at the repository; otherwise any
     * failure of getVersion, including an unknown branch or a git error, reports false rather than
     * an error.
     */
    private JsonObject exist(String file, String version, boolean isBranch) {
        if (file == null){
            return new JsonObject()
                    .put("success", true)
                    .put(gitProviderVerticle.DATAFIELD, true);
        }

        // A file name without a version cannot be checked; this is the only case that returns
        // success false.
        if (version == null){
            return new JsonObject()
                    .put("success", false)
                    .put("ErrorCode", gitProviderVerticle.NO_VERSION)
                    .put("Error", "No Version supplied, cannot check file");
        }
        JsonObject result = getVersion(file,version, isBranch);
        if (result.getBoolean("success")){
            return new JsonObject()
                    .put("success", true)
                    .put(gitProviderVerticle.DATAFIELD, true);
        }
        return new JsonObject()
                .put("success", true)
                .put(gitProviderVerticle.DATAFIELD, false);
    }

    /**
     * Sets the URL or path as the repository's remote "origin", which push and pull use.
     */
    private JsonObject setupRemote(String remote) {
        try {
            StoredConfig config = this.repo.getConfig();
            config.setString("remote", "origin", "url", remote);
            // The usual mapping of remote branches to refs/remotes/origin; an existing origin URL
            // is overwritten.
            config.setString("remote", "origin", "fetch", "+refs/heads/*:refs/remotes/origin/*");
            // Written to the repository's config file, so it persists after close.
            config.save();
            return new JsonObject()
                    .put("success", true);
        } catch (Exception e) {
            log.debug(e.getMessage(),e);
            return new JsonObject()
                    .put("success", false)
                    .put("ErrorCode", gitProviderVerticle.GIT_ERROR)
                    .put("Error", e.getMessage());
        }
    }

    /**
     * Pushes the local branch to the branch of the same name on origin, without force. The call
     * returns even when the remote rejects a ref, so any remote update status other than OK or
     * UP_TO_DATE, such as a rejected non-fast-forward, is turned into an error here.
     */
    private JsonObject push(String branch, String username, String password) {
        try {
            for (PushResult result : this.git.push().setRemote("origin").setRefSpecs(new RefSpec("refs/heads/" + branch + ":refs/heads/" + branch))
                    .setCredentialsProvider(credentials(username, password)).call()) {
                for (RemoteRefUpdate update : result.getRemoteUpdates()) {
                    if (update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
                        throw new IOException("Push of " + update.getRemoteName() + " failed: " + update.getStatus() + " " + update.getMessage());
                    }
                }
            }
            return new JsonObject()
                    .put("success", true);
        } catch (Exception e) {
            log.debug(e.getMessage(),e);
            return new JsonObject()
                    .put("success", false)
                    .put("ErrorCode", gitProviderVerticle.GIT_ERROR)
                    .put("Error", e.getMessage());
        }
    }

    /**
     * Fetches main from the remote "origin" and merges it into main.
     */
    private JsonObject pull(String username, String password) {
        try {
            // JGit merges into the branch HEAD points to; isSuccessful is false for a failed fetch
            // or merge, such as one with conflicts.
            PullResult result = this.git.pull().setRemote("origin").setRemoteBranchName("main")
                    .setCredentialsProvider(credentials(username, password)).call();
            if (!result.isSuccessful()) {
                throw new IOException("Pull did not succeed: " + result);
            }
            return new JsonObject()
                    .put("success", true);
        } catch (Exception e) {
            log.debug(e.getMessage(),e);
            return new JsonObject()
                    .put("success", false)
                    .put("ErrorCode", gitProviderVerticle.GIT_ERROR)
                    .put("Error", e.getMessage());
        }
    }

    /**
     * A null username gives no provider, so no credentials are sent; a missing password becomes
     * empty.
     */
    private CredentialsProvider credentials(String username, String password) {
        return username == null ? null : new UsernamePasswordCredentialsProvider(username, password == null ? "" : password);
    }



    /**
     * ObjectId.fromString throws for null or for a string that is not a 40-character hex id; as
     * this is outside a try, the returned future fails rather than carrying an error object.
     */
    private JsonObject get(String objectID){
        return get(ObjectId.fromString(objectID));
    }

    /**
     * Reads the whole object into memory and decodes it as UTF-8; a missing object is reported as
     * GIT_ERROR.
     */
    private JsonObject get(ObjectId objectID) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            this.repo.getObjectDatabase().open(objectID, Constants.OBJ_BLOB)
                    .copyTo(baos);

            // The object is always returned as text; files and folders are not distinguished.
            return new JsonObject()
                    .put("success", true)
                    .put(gitProviderVerticle.DATAFIELD, new String(baos.toByteArray(), "utf-8"));

        } catch (Exception e) {
            log.debug(e);
            return new JsonObject()
                    .put("success", false)
                    .put("ErrorCode", gitProviderVerticle.GIT_ERROR)
                    .put("Error", e.getMessage());
        }
    }

    /**
     * Returns every file of the version as nested JSON: folder names map to objects, file names to
     * their UTF-8 text. Example: a.txt holding "x" and d/b.txt holding "y" give
     * {"a.txt":"x","d":{"b.txt":"y"}}.
     */
    private JsonObject getVersion(String branchOrCommit, boolean versionIsBranch) {
        try {
            ObjectId head;
            if (versionIsBranch){
                log.debug("Git request for Contents of branch " + branchOrCommit);
                head = this.repo.exactRef("refs/heads/" +branchOrCommit).getObjectId();
            } else {
                head = this.repo.resolve( branchOrCommit );
            }

            RevWalk walk = new RevWalk(this.repo);
            RevCommit commit = walk.parseCommit(head);
            RevTree tree = commit.getTree();
            TreeWalk treeWalk = new TreeWalk( this.repo );
            treeWalk.addTree(tree);
            treeWalk.setRecursive(false);
            treeWalk.setPostOrderTraversal(true);

            JsonObject currentDir = new JsonObject();
            JsonObject sourceDir = currentDir;

            // Same two-visit scheme as listFiles: the map restores the enclosing object when a
            // folder is seen the second time.
            HashMap<String,JsonObject> parentFolder = new HashMap<>();

            while(treeWalk.next()){
                if (treeWalk.isSubtree()){
                    String pathName = treeWalk.getPathString();
                    if (parentFolder.containsKey(pathName)){
                        currentDir = parentFolder.get(pathName);
                    } else {
                        parentFolder.put(pathName,currentDir);
                        JsonObject folder = new JsonObject();
                        currentDir.put(treeWalk.getNameString(), folder);
                        currentDir = folder;

                        treeWalk.enterSubtree();
                    }
                } else {
                    ObjectId objectID = treeWalk.getObjectId(0);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    String data;
                    try {
                        this.repo.getObjectDatabase().open(objectID, Constants.OBJ_BLOB)
                                .copyTo(baos);
                        data = new String(baos.toByteArray(), "utf-8");

                    } catch (IOException e) {
                        // A file that cannot be read aborts the whole result; the message includes
                        // what was read so far.
                        return new JsonObject()
                                .put("success", false)
                                .put("ErrorCode", gitProviderVerticle.GIT_ERROR)
                                .put("Error", "Error while reading File : " + treeWalk.getNameString() + " \n Read up until know: \n" + sourceDir.encodePrettily() +"\nError was:\n "+e.getMessage() );
                    }
                    currentDir.put(treeWalk.getNameString(), data);

                }
            }

            treeWalk.close();
            walk.close();
            log.debug("Successfully created the tree");
            log.debug(sourceDir.encodePrettily());

            return new JsonObject()
                    .put("success", true)
                    .put(gitProviderVerticle.DATAFIELD, sourceDir);

        } catch (Exception e) {
            log.debug(e);

            return new JsonObject()
                    .put("success", false)
                    .put("ErrorCode", gitProviderVerticle.GIT_ERROR)
                    .put("Error", e.getMessage());
        }
    }


    /**
     * Returns the text of one file, fileName being a slash-separated path from the root of the
     * version's tree.
     */
    private JsonObject getVersion(String fileName, String branchOrCommit, boolean versionIsBranch) {

        try {
            ObjectId head;
            if (versionIsBranch) {
                // "^{tree}" peels the branch or revision to the root tree of its commit, which
                // forPath searches.
                head = this.repo.resolve("refs/heads/"+branchOrCommit+"^{tree}");
            } else {
                head=this.repo.resolve(branchOrCommit+"^{tree}");
            }

            TreeWalk treeWalk = TreeWalk.forPath(git.getRepository(), fileName, head);
            // forPath returns null when no entry has that path.
            if (treeWalk == null){
                   return new JsonObject()
                            .put("success",false)
                            .put("ErrorCode",gitProviderVerticle.FILE_DOES_NOT_EXIST_FOR_VERSION)
                            .put("Error","Requested file "+ fileName+" does not exist for requested Version");
            }
            ObjectId blobId = treeWalk.getObjectId(0);
            treeWalk.close();

            return get(blobId);
        } catch (Exception e) {
            // The failure is put down to a missing branch only after checking the branch list; an
            // unknown commit falls through to GIT_ERROR.
            if (versionIsBranch) {
                boolean branchFound = false;
                try {
                    for (Ref r:this.git.branchList().call()){
                        // r.getName() is the full "refs/heads/..." name.
                        if (r.getName().equals("refs/heads/" + branchOrCommit)){
                            branchFound = true;
                            break;
                        }
                    }
                } catch (Exception newE){
                    log.debug(newE,newE);
                }

                if (!branchFound){
                        return new JsonObject()
                                .put("success", false)
                                .put("ErrorCode", gitProviderVerticle.BRANCH_DOES_NOT_EXIST)
                                .put("Error", "Requested branch does not exist");
                }
            }

            log.debug(e,e);

            return new JsonObject()
                    .put("success", false)
                    .put("ErrorCode", gitProviderVerticle.GIT_ERROR)
                    .put("Error", e.getMessage());
        }
    }



    /**
     * Copies the tree of lastCommitId into treeFormatter, replacing updatedFile's blob if the file
     * exists, or else inserting a new entry at its sorted place and creating folders as needed.
     * Entered subtrees are rebuilt and inserted; the root is left in treeFormatter for the caller
     * to insert. An existing file keeps its mode; a new one is a regular file.
     */
    private void insertEntryInTree(Repository repository, ObjectId lastCommitId, TreeFormatter treeFormatter, String updatedFile, ObjectId updatedId) throws IOException {

        RevWalk revWalk = new RevWalk(repository);
        RevCommit commit = revWalk.parseCommit(lastCommitId);
        RevTree tree = commit.getTree();

        String updateFolder = getFolder(updatedFile);
        String updateFile = getFileName(updatedFile);
        boolean updated = false;
        TreeWalk treeWalk = new TreeWalk(repository);
        treeWalk.addTree(tree);
        treeWalk.setRecursive(false);
        treeWalk.setPostOrderTraversal(true);

        ObjectInserter objectInserter = repository.newObjectInserter();

        // Path of the current folder without a trailing separator; "" at the root.
        String currentFolder = "";

        // For each entered folder, the formatter and the folder path to return to on its second
        // post-order visit.
        HashMap<String,TreeFormatter> parentFolder = new HashMap<>();
        HashMap<String,String> parentFolderName = new HashMap<>();
        TreeFormatter currentFormatter = treeFormatter;

        log.debug("Trying to insert File " + updatedFile + " into existing tree");
        while(treeWalk.next()){
            // A new file goes before the first entry of its folder that sorts after it.
            String folderPrefix = currentFolder.equals("") ? "" : currentFolder + "/";
            if (!updated && !parentFolder.containsKey(treeWalk.getPathString()) && sortsBefore(treeWalk, folderPrefix, updatedFile)) {
                insertTreeForFile(repository, updatedId, updatedFile.substring(folderPrefix.length()), currentFormatter);
                updated = true;
            }

            if (treeWalk.isSubtree()){
                String pathName = treeWalk.getPathString();
                log.debug("Walking "+pathName);
                // Second visit: the folder's entries are complete.
                if (parentFolder.containsKey(pathName)){

                    // We should only try to insert here if we go up till the same height again.
                    // this means the subtree has to be either the same as the current folder, or a subtree
                    // of it.
                    if (!updated && (updateFolder.startsWith(currentFolder+"/") || updateFolder.startsWith(currentFolder+"\\") || updateFolder.equals(currentFolder))){
                        if (updateFolder.equals(currentFolder)){
                            log.debug("Inserting file in tree without new subfolder");
                            // The file belongs directly in this folder and no entry here sorted
                            // after it, since the check above would then have placed it, so it
                            // goes last.
                            currentFormatter.append(updateFile, FileMode.REGULAR_FILE, updatedId);
                        } else {

                            // Relative to the folder being left; the folders below it are created
                            // new. Example: currentFolder "d" and file "d/e/x.txt" give "e/x.txt".
                            String subFile = updatedFile.substring(currentFolder.length() + 1);
                            insertTreeForFile(repository, updatedId, subFile, currentFormatter);
                        }

                        updated = true;
                    }
                    // Every entered folder is written back, whether or not it changed; a folder
                    // with unchanged entries keeps its id.
                    ObjectId currentId = objectInserter.insert(currentFormatter);

                    currentFormatter = parentFolder.get(pathName);

                    currentFormatter.append(treeWalk.getNameString(), FileMode.TREE, currentId);
                    // The folder path saved on entry, so deeper levels restore correctly.
                    currentFolder = parentFolderName.get(pathName);
                } else {
                    parentFolder.put(pathName,currentFormatter);
                    parentFolderName.put(pathName,currentFolder);

                    currentFolder = pathName;
                    currentFormatter = new TreeFormatter();
                    treeWalk.enterSubtree();
                }

            } else {
                String fileName = treeWalk.getNameString();

                log.debug("Found " + fileName);
                // Built with File.separator and compared with updatedFile; on a match the existing
                // entry is replaced below.
                String current = (currentFolder.equals("")) ? fileName : currentFolder + File.separator +fileName;
                if (current.equals(updatedFile)){
                    log.debug("updating File");

                    // Keeps the existing file's mode, such as executable, and only swaps the blob.
                    currentFormatter.append(updateFile, treeWalk.getFileMode(0) , updatedId);
                    updated = true;
                } else {
                    log.debug("Appending File");

                    currentFormatter.append(treeWalk.getNameString(), treeWalk.getFileMode(0), treeWalk.getObjectId(0));
                }
            }
        }
        treeWalk.close();
        revWalk.close();
        objectInserter.close();

        // The walk placed the file nowhere, so its first path segment sorts after every root entry
        // or the root is empty; it is appended at the end of the root with any folders it needs.
        if (!updated){
            insertTreeForFile(repository, updatedId, updatedFile, treeFormatter);
        }
    }

    /**
     * Appends filename to origFormatter as a regular file, building one new single-entry tree per
     * folder from the bottom up. Example: "a/b/c.txt" gives a tree {c.txt}, then a tree {b}
     * holding it, and appends folder a pointing at that. Each folder is created new, so the first
     * one must not already be in origFormatter.
     */
    private void insertTreeForFile(Repository repo, ObjectId datablob, String filename, TreeFormatter origFormatter) throws IOException {
        log.debug("Trying to insert file " + filename);
        ObjectInserter objectInserter = repo.newObjectInserter();
        // Splits on forward and backward slashes alike.
        String[] folderStruct = filename.split("\\\\|/");
        if (folderStruct.length == 1){
            // insert in the original tree and leave. Plain and simple. This should only happen at the root folder

            log.debug("Appending original File: " + filename);
            origFormatter.append(filename, FileMode.REGULAR_FILE, datablob);
        } else {
            log.debug("Creating new Subtreeformatter");
            TreeFormatter subtreeFormatter = new TreeFormatter();
            subtreeFormatter.append(folderStruct[folderStruct.length -1 ], FileMode.REGULAR_FILE, datablob);
            log.debug("Appending File to subfolder " + folderStruct[folderStruct.length -1]);

            ObjectId subtreeId  = objectInserter.insert(subtreeFormatter);

            // skip if the folderStruct has only two elements. This is safe, as a single element was handled earlier
            if (folderStruct.length > 2){
                // Wraps the tree in the middle folders from the deepest up, stopping before index
                // 0, which is appended to origFormatter below.
                for (int i = folderStruct.length-2; i > 0; i--) {
                    // Create the trees till we reach the root folder

                    subtreeFormatter = new TreeFormatter();

                    subtreeFormatter.append(folderStruct[i], FileMode.TREE, subtreeId);
                    subtreeId = objectInserter.insert(subtreeFormatter);
                }
            }

            // final folder left to append
            log.debug("Appending subfolder Tree to folder " + folderStruct[0]);
            origFormatter.append(folderStruct[0], FileMode.TREE, subtreeId);
        }
        objectInserter.close();
    }

    /**
     * Git keeps the entries of a tree sorted by name, a folder's name as if it ended in "/". True
     * if file lies below folderPrefix ("" or ending in "/"), the folder of the walk's current
     * entry, and its entry there sorts before the current one.
     */
    static boolean sortsBefore(TreeWalk treeWalk, String folderPrefix, String file) {
        if (!file.startsWith(folderPrefix)) {
            return false;
        }
        // Only the first segment of the rest is compared: the file name, or else the next folder
        // on its path, compared as a folder.
        String rest = file.substring(folderPrefix.length());
        int slash = rest.indexOf('/');
        byte[] name = Constants.encode(slash < 0 ? rest : rest.substring(0, slash));
        byte[] current = Constants.encode(treeWalk.getNameString());
        int mode = (slash < 0 ? FileMode.REGULAR_FILE : FileMode.TREE).getBits();
        // Example: folderPrefix "", file "b.txt" and a current folder entry "b": "b.txt" is
        // compared with "b/", and '.' sorts before '/', so the file goes before the folder.
        return Paths.compare(name, 0, name.length, mode, current, 0, current.length, treeWalk.getRawMode(0)) < 0;
    }

    /**
     * Moves the branch, and throws if the ref was not moved, e.g. when it is locked.
     */
    static void updateRef(RefUpdate refUpdate) throws IOException {
        RefUpdate.Result result = refUpdate.update();
        // NO_CHANGE and every rejected or failed result throw; the commits made here have the
        // previously read tip as parent, so a normal move is FAST_FORWARD.
        if (result != RefUpdate.Result.FAST_FORWARD && result != RefUpdate.Result.NEW && result != RefUpdate.Result.FORCED) {
            throw new IOException("Could not move " + refUpdate.getName() + ": " + result);
        }
    }

    /**
     * Part before the last File.separator, with a separator at index 0 counting as none. Example,
     * where the separator is "/": "d/e/x.txt" gives "d/e", and "x.txt" gives "".
     */
    private String getFolder(String fileName) {
        int lastindex =  fileName.lastIndexOf(File.separator);
        if (lastindex > 0){
            return fileName.substring(0, fileName.lastIndexOf(File.separator));

        }
        return "";
    }

    /**
     * Part after the last File.separator, the counterpart of getFolder; "d/x.txt" gives "x.txt"
     * where the separator is "/".
     */
    private String getFileName(String fileName) {
        int lastindex =  fileName.lastIndexOf(File.separator);
        if (lastindex > 0){
            return fileName.substring(fileName.lastIndexOf(File.separator)+1);

        }
        return fileName;
    }

    /**
     * Marks currentFormatter and each ancestor reached through parents; the root has no entry in
     * parents, so the loop stops there. Example: a file in d/e marks the formatters of e, d and
     * the root.
     */
    private void addParentFolders(HashSet<TreeFormatter> foldersWithChildren, HashMap<TreeFormatter, TreeFormatter> parents, TreeFormatter currentFormatter) {
        foldersWithChildren.add(currentFormatter);
        TreeFormatter current = currentFormatter;
        while (parents.containsKey(current)){
            current = parents.get(current);
            foldersWithChildren.add(current);
        }
    }

    private JsonObject createObjectAndCommitResult(ObjectId objectId, ObjectId commitId) {
        return new JsonObject()
                .put("success",true)
                .put(gitProviderVerticle.OBJECTHASHFIELD,ObjectId.toString(objectId))
                .put(gitProviderVerticle.VERSIONFIELD,ObjectId.toString(commitId));
    }



    /**
     * Files get only a label; folders also get an empty children array, which listFiles and
     * addAndCreateChild append to.
     */
    private JsonObject getObjectForElement(String name, boolean isFolder){
        JsonObject element = new JsonObject()
                .put("label", name);
        if (isFolder) {
            element.put("children", new JsonArray());
        }
        return element;
    }

    private JsonObject addAndCreateChild(JsonObject parent, String name, boolean isFolder) {
        JsonObject newObject = getObjectForElement(name, isFolder);
        parent.getJsonArray("children").add(newObject);
        return newObject;
    }
    /**
     * Appends the renamed file to formatter: directly with its mode, or below new folders.
     */
    private void insertRenamedFile(TreeFormatter formatter, String path, FileMode mode, ObjectId id) throws IOException {
        if (path.contains("/")) {
            insertTreeForFile(this.repo, id, path, formatter);
        } else {
            formatter.append(path, mode, id);
        }
    }

    /**
     * Resolves version to its commit and tags that commit.
     */
    private void createTagForVersion(String tag, String version, String comment) throws Exception {
        RevWalk walk = new RevWalk(this.repo);
        RevCommit commit = walk.parseCommit(this.repo.resolve(version));
        walk.close();
        createTagForObject(tag, commit, comment);
    }

    private void createTagForObject(String tag, RevObject version, String comment) throws Exception {

        // Creates an annotated tag carrying comment; force update moves an existing tag of the
        // same name to this commit instead of failing.
        this.git.tag().setObjectId(version).setName(tag).setForceUpdate(true).setMessage(comment).call();
    }

    private String cleanUpTagName(String tag) {
        // Every character other than letters, digits, '_' and '-' becomes '_'. Example: "v 1.0"
        // becomes "v_1_0". Distinct inputs can map to the same name, and the later tag then
        // replaces the earlier one.
        return tag.replaceAll("[^A-Z0-9a-z_-]", "_");
    }
}
