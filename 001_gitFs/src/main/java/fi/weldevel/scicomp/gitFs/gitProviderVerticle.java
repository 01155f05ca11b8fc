package fi.weldevel.scicomp.gitFs;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class gitProviderVerticle extends AbstractVerticle 
{
	private String eventBusAddress;
	private String repositoryFolder;
	private HashMap<String, RepoHandler> repositoryHandlers;
	private MessageConsumer<Object> consumer;
	private static final Logger log = LogManager.getLogger(gitProviderVerticle.class.getName());
	
	//CONSTANTS
	public static final String BASEBRANCH = "main";
	/**
	 * Static and shared by every instance in the JVM; holds absolute repository folder paths
	 * claimed by running verticles.
	 */
	public static HashSet<String> initializedPathes = new HashSet<String>();
	
	//JSON Message Keywords
	public static String COMMANDFIELD = "Command";
	public static String REPOFIELD = "Repo";
	public static String REMOTEFIELD = "Remote";
	public static String DATAFIELD = "Data";
	public static String VERSIONISBRANCHFIELD = "isBranch";
	public static String FILENAMEFIELD = "File";
	public static String VERSIONFIELD = "Version";
	public static String OBJECTHASHFIELD = "ObjectHash";
	public static String USERNAMEFIELD = "Username";
	public static String EMAILFIELD = "Email";
	public static String PASSWORDFIELD = "Password";
	public static String TAGFIELD = "Tag";
	
	//Commands
	public static final int INIT_COMMAND = 1;
	public static final int GET_COMMAND = 2;
	public static final int GET_VERSION_COMMAND = 3;
	public static final int WRITE_COMMAND = 4;	
	public static final int RENAME_COMMAND = 5;
	public static final int CREATE_BRANCH_COMMAND = 6; 
	public static final int DELETE_BRANCH_COMMAND = 7;
	public static final int LIST_FILES_COMMAND = 8;    
	public static final int SETUP_REMOTE_COMMAND = 9;
	public static final int PUSH_COMMAND = 10;
	public static final int PULL_COMMAND = 11;
	public static final int LIST_TAGS_COMMAND = 12;
	public static final int EXIST_COMMAND = 13;
	public static final int DELETE_REPO_COMMAND = 14;
	public static final int DELETE_FILE_COMMAND = 15;
	public static final int GET_HISTORY_COMMAND = 16;
	
	//Error Codes
	public static final int NO_VERSION = 1;
	public static final int INVALID_REQUEST = 2;
	
	public static final int BRANCH_DOES_NOT_EXIST = 10;
	public static final int FILE_DOES_NOT_EXIST_FOR_VERSION = 11;
	public static final int REPO_DOES_NOT_EXIST = 12;
	public static final int REPO_ALREADY_EXISTS = 13;
	public static final int VERSION_DOES_NOT_EXIST = 14;
	public static final int GIT_ERROR = 100;
	public static final int FOLDER_NOT_DIRECTORY = 101;
	public static final int REPO_NOT_DELETED = 102;
    
	public gitProviderVerticle(String address, String repositoryFolder) 
	{
		this.eventBusAddress = address;
		this.repositoryFolder = repositoryFolder;
		log.info("Git Provider Verticle Created");
	}
	
	public gitProviderVerticle(String address, String repositoryFolder, Level logLevel){
		this(address, repositoryFolder);
		Configurator.setLevel(gitProviderVerticle.class.getName(), logLevel);
	}
	
	public void start(Promise<Void> startPromise) 
	{
		//Basic essential setup
		log.info("Starting git Provider Verticle");
		this.repositoryHandlers = new HashMap<>();
		
		//Make sure only one isntance per path is ever created
		log.debug("Registering gitProvider for path: "+ this.repositoryFolder );
        // The path is claimed before the scan, so a second verticle on the same folder opens no
        // repositories.
        if (!registerPath(this.repositoryFolder)) {
        	log.error("A Verticle is already registered for this git path");
            startPromise.fail("A Verticle is already registered for this verticles path");
            return;
        }
        
		File f = new File(this.repositoryFolder);
		if (!f.exists()){
			log.error("Creating folders for "+this.repositoryFolder);
			f.mkdirs();
		}
		
		//Setup already existing repositories
		for (File folder: f.listFiles(File::isDirectory)) {
			log.debug("Setting up repo @ "+folder.getAbsolutePath());
			RepoHandler handler = new RepoHandler( folder, vertx, log.getLevel());
			repositoryHandlers.put(folder.getName(), handler);
			handler.handleRequest(new JsonObject().put(COMMANDFIELD, INIT_COMMAND));
		}
		
        //Start listening on the event bus
        this.consumer = vertx.eventBus().consumer(eventBusAddress, request -> handleRequest(request));
        log.info("Git provider successfully registered as consumer for "+eventBusAddress);
        
        startPromise.complete();
    }	
	
	public void stop(Promise<Void> stopPromise)
	{
		//If the verticle gets undeployed, free the path pointer
		//TODO: serialize all processes and shut down 
		log.debug("Undeploying gitProviderVerticle");
		for ( RepoHandler repo: this.repositoryHandlers.values() ) {
			repo.close();
		}
		// The consumer from start is unregistered, and the path is only released once that
		// completes.
		this.consumer
				.unregister()
				.onComplete( res->{
					if (res.succeeded()) {
						log.debug("Unregistering gitProvider for path: "+ this.repositoryFolder );
						unregisterPath(this.repositoryFolder);
						stopPromise.complete();
					} else {
						stopPromise.fail("Couldn't unregister");
					}
				});
	}
	
	/**
	 * Every error path fails the message with one of the error code constants; successful replies
	 * carry "success" true.
	 */
	private void handleRequest(Message<Object> request) 
	{
		//This function handles the big command operations
		if (! (request.body() instanceof JsonObject) ) {
			//The request must be a JsonObject containing valid commands!
			handleError(request, INVALID_REQUEST, new Exception("Invalid body for request"));
		} else {
			try 
			{	
				JsonObject body = (JsonObject) request.body();
				log.debug("Got a request: "+body.encodePrettily() );
				//Division into the respective Repositories, by the normalized name of their folder
				String repo = body.getString(REPOFIELD) == null ? null : Path.of(body.getString(REPOFIELD)).normalize().toString();
				Integer command = body.getInteger(COMMANDFIELD);
				
				//Reject all requests which do not indicate a repository
				if (repo == null) {
					handleError(request, INVALID_REQUEST, new Exception("Invalid request need at least a repository!"));
					return;
				}
				if (command == null) {
					handleError(request, INVALID_REQUEST, new Exception("Invalid request need a command!"));
					return;
				}
				
				//Reject all requests whose repository would lie outside of the repository folder
				if (!isWithinRepositoryFolder(repo)) {
					handleError(request, INVALID_REQUEST, new Exception("Invalid repository name"));
					return;
				}
				
				//For the init command, set up a new RepoHandler
				if( command.equals(INIT_COMMAND) ) {
					// Only handlers known in memory count; a folder on disk without a handler is
					// adopted and reused.
					if ( this.repositoryHandlers.containsKey(repo) ) {
						handleError(request, REPO_ALREADY_EXISTS, new Exception("Requested Repository already exists"));
						return;
					}
					File f = new File(this.repositoryFolder + File.separator + repo);
					if (!f.exists()){
						log.debug("Creating folders for "+this.repositoryFolder + File.separator + repo);
						vertx.fileSystem().mkdirsBlocking(f.getAbsolutePath());
					}
					// Unlike start, no log level is passed, and after registering, the request
					// falls through so the handler also receives the INIT command.
					RepoHandler handler =  new RepoHandler( f, vertx );
					this.repositoryHandlers.put(repo, handler);
				} 
				RepoHandler handler = this.repositoryHandlers.get(repo);
				if ( command.equals(DELETE_REPO_COMMAND) ) {
					File f = new File(this.repositoryFolder + File.separator + repo);
					// Both the folder and a registered handler must exist; either alone is
					// reported as REPO_DOES_NOT_EXIST.
					if ( f.exists() && handler != null ) {
						//TODO: shut down running input/output of git and file stream correctly
						File repoFolder = new File(this.repositoryFolder + File.separator + repo);
						vertx.fileSystem().deleteRecursive(repoFolder.getAbsolutePath(), true)
							.onSuccess( unused -> {
								log.debug("Files deleted successfully. Replying with "+ new JsonObject()
										.put("success", true ).put( DATAFIELD, true ) );
								this.repositoryHandlers.remove(repo);
								handler.close();
								request.reply( new JsonObject()
										.put("success", true )
										.put( DATAFIELD, true ) );
							})
							.onFailure( err -> handleError(request, REPO_NOT_DELETED, new Exception("Could not delete folders")) );
					} else {
						handleError(request, REPO_DOES_NOT_EXIST, new Exception("Repository "+repo+" does not exist") );
					}
					return;
				}
				
				try {
					log.debug("Handle Request: \n" + body.encodePrettily() );
					// For an unknown repository handler is null and this call throws the
					// NullPointerException caught below.
					handler.handleRequest(body)
						.onSuccess(result->{
							log.debug("Handle Request: \n" + result.encodePrettily() );
							// A result lacking "success" unboxes null and throws inside the
							// callback, so no reply is sent.
							if (result.getBoolean("success")) {
								request.reply(result);
							} else {
								handleError(request, result.getInteger("ErrorCode"), new Exception(result.getString("Error")));
							}
						})
						.onFailure( fail -> handleError(request, GIT_ERROR, fail, null) );
				} catch (NullPointerException e) {
					//If null pointers happen because not existing repositories were requested, send approbriate error messages
					if (command.equals(EXIST_COMMAND) ) {
						// The exist check answers false for unknown repositories instead of
						// failing; this reply has no "success" field.
						request.reply( new JsonObject().put(DATAFIELD, false ) );
					} else {
						handleError(request, REPO_DOES_NOT_EXIST, e, "Repository "+repo+" does not exist.");
					}
				}
			} catch (Exception err) {
				//Make sure to log any unhandled errors
				handleError(request, GIT_ERROR, err);
			}
		}
	}
	
	private boolean isWithinRepositoryFolder(String repo) {
		Path base = new File(this.repositoryFolder).toPath().toAbsolutePath().normalize();
		Path target = new File(this.repositoryFolder + File.separator + repo).toPath().toAbsolutePath().normalize();
		// Compares normalized absolute paths, so "a/../b" resolves to b, still inside the folder.
		return target.startsWith(base) && !target.equals(base);
	}
	
	/**
	 * Synchronized on the class because the set is static and verticles may start on different
	 * threads.
	 */
	private static synchronized boolean registerPath(String path) {
        //This way a gitProvider verticle can check if an asset- \
    	//directory is already claimed and will not register if that is the case
		log.debug("Registering path");
		File f = new File(path);
		String absPath = f.getAbsolutePath();
        if (initializedPathes.contains(absPath)) {
            return false;
        }
        initializedPathes.add(absPath);
        return true;
    }
	
	private void handleError(Message request, int errorcode, Throwable error)
	{
		handleError(request, errorcode, error, null);
	}
	
	private void handleError(Message request, int errorcode, Throwable error, String message)
	{
		if ( message == null ) {
			message = error.getMessage();
		}
		// A missing file at a version is an expected outcome and is not logged as an error.
		if (errorcode != FILE_DOES_NOT_EXIST_FOR_VERSION) {
			log.error(error, error);
		}
		request.fail(errorcode, message);
	}
    
	/**Frees a path claimed by registerPath
     */
    public static synchronized void unregisterPath(String path) {
        File f = new File(path);
		String absPath = f.getAbsolutePath();
		initializedPathes.remove(absPath);
    }
    
    /** uses createCommandForFileInRepoAtVersion, sets COMMANDFIELD to WRITE_COMMAND and DATAFIELD to data
	 */
	public static JsonObject createWriteCommand(String Repo, String Version, String data, String FileName)
	{
		return createCommandForFileInRepoAtVersion(Repo, Version, FileName)
				.put(DATAFIELD, data)
				.put(COMMANDFIELD, WRITE_COMMAND);
	}
    
	public static JsonObject createWriteCommand(String Repo, String Version, String data, String FileName, String TagName)
	{
		return createWriteCommand(Repo, Version, data, FileName)
				.put(TAGFIELD, TagName);
	}
	
    /** uses createCommandForRepoAtVersion and adds a FILENAMEFIELD 
	 */
	public static JsonObject createCommandForFileInRepoAtVersion(String Repo, String Version, String FileName)
	{
		return createCommandForRepoAtVersion(Repo, Version).put(FILENAMEFIELD, FileName);
	}
    
	/** uses createCommandForFileInRepoAtVersion sets command to GET_VERSION_COMMAND
	 */
	public static JsonObject createGetCommand(String Repo, String Version, String FileName)
	{
		return createCommandForFileInRepoAtVersion(Repo, Version, FileName).put(COMMANDFIELD, GET_VERSION_COMMAND);
	}
	
	/**Creates a JsonObject containing the minimum information to describe a request for functions which work on the scale of a Repository
	 * Sets the given version and marks it as not being a branch (isBranch set false)
	 */
	public static JsonObject createCommandForRepoAtVersion(String Repo, String version)
	{
		// Versions built here are always marked as commits, never branches.
		return createCommandForRepo(Repo).put(VERSIONFIELD, version).put(VERSIONISBRANCHFIELD, false);
	}
	
	public static JsonObject createExistRepoCommand(String Repo)
	{
		return createCommandForRepo(Repo).put(COMMANDFIELD, EXIST_COMMAND);
	}
	/**Creates a JsonObject containing the minimum information to describe a request for functions which work on a repository
	 */
	public static JsonObject createCommandForRepo(String Repo)
	{
		return new JsonObject().put(REPOFIELD, Repo);
	}
	
	/** Initialize a repo
	 */
	public static JsonObject createInitCommand(String Repo)
	{
		return createCommandForRepo(Repo).put(COMMANDFIELD, INIT_COMMAND);
	}
	
}
