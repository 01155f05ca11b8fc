package fi.weldevel.scicomp.gitFs;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lfs.InstallBuiltinLfsCommand;
import org.eclipse.jgit.lfs.Lfs;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TreeFormatter;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Wraps one git directory and a separate work tree; the constructor runs init() right away, so a
 * non-directory gitFolder leaves repo and gitInstance null, which close() allows.
 */
public class GitWorkTreeFS {
	
	private final static Logger log = LogManager.getLogger(RepoHandler.class.getName());
    File gitFolder;
    File workingTreeFolder;
    Git gitInstance;
    Lfs lfs;
    Repository repo;

    public GitWorkTreeFS(File gitfolder, File workingTreeFolder){
        this.gitFolder=gitfolder;
        this.workingTreeFolder=workingTreeFolder;
        init();
    }

    public void close(){
        if (this.repo != null) {
            this.repo.close();
        }
        if (this.gitInstance != null) {
            this.gitInstance.close();
        }


    }


    /*
     * Receive a new request for the git repo in json object and return a result json object
     */
    public synchronized JsonObject handleRequest(JsonObject body){
        JsonObject result=null;
        // The file name is read for every command, but only GET_COMMAND uses it.
        String file=body.getString(gitProviderVerticle.FILENAMEFIELD);
        switch(body.getInteger(gitProviderVerticle.COMMANDFIELD)) {
            case gitProviderVerticle.INIT_COMMAND:
                result=init();
                break;
            case gitProviderVerticle.GET_COMMAND:
                result=getSource(file);
                break;


            case gitProviderVerticle.LIST_FILES_COMMAND:
                result=listFiles();
                break;
            default:
                result=new JsonObject().put("success", false).put("Error", "Unknown command");
                break;
        }
        if (result.getBoolean("success")) {
            log.debug("Request Successfull for " + body.getInteger(gitProviderVerticle.COMMANDFIELD));
           
            return result;
        } else { 
        	log.error("Request Unsuccessfull for " + body.getInteger(gitProviderVerticle.COMMANDFIELD));
        	log.error(result.encodePrettily());
        	log.error(result.getString("Trace"));
        }
        return result;
    }

    
    
    private JsonObject listFiles() {
    	try {
    		// Lists the work tree, not the git folder that writeMain writes into, unless both
    		// point at the same directory.
    		JsonArray result = getFileList(repo.getWorkTree().listFiles());

            return new JsonObject().put("success", true).put(gitProviderVerticle.DATAFIELD, result);
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			return ResponseBuilder.errorResponse(e);
		}
    }



    /**
     * Directories become a single-key object of name to nested array; files become plain name
     * strings. For a/b.txt plus c.txt the result is [{"a":["b.txt"]},"c.txt"].
     */
    private JsonArray getFileList(File[] directoryContents) {
    	JsonArray fileList= new JsonArray();
    	// listFiles() returns null for an unreadable directory, and the loop then throws.
    	for (File current: directoryContents) {
    		if (current.isDirectory()) {
    			fileList.add(new JsonObject().put(current.getName(), getFileList(current.listFiles())));
    		} else {
    			fileList.add(current.getName());
    		}
    	}
    	
    	return fileList;
	}
    
    /*
     * Init function for manual request. Will instantiate a git with username SystemGit and email 
     * None@given.yet
     */
    private JsonObject init() {
        return init("SystemGit","None@given.yet");
    }
    
    /*
     * Init function to either create a new git at the given location or opening an already existing one,
     * depending on if a .git exists in the location directory
     */
    private JsonObject init(String username, String email){
        if (!gitFolder.isDirectory()) {
            return  new JsonObject().put("success", false).put("Error", "Folder is a File not a directory");
        } else {
            try {
                // An init after the first one reopens, so the previous handles are closed first.
                close();
                // Only the presence of a .git entry inside gitFolder is checked; whether gitFolder
                // is itself a repository is not.
                if (new File (gitFolder.getAbsolutePath()+File.separator+".git").exists()) {
                    //Git exists, we use those
                    gitInstance = Git.open(gitFolder);
                	// As on creation, the repo handle uses the opened .git with workingTreeFolder as its
                	// work tree.
                	repo = new FileRepositoryBuilder().setGitDir(this.gitInstance.getRepository().getDirectory()).readEnvironment().setWorkTree(workingTreeFolder).build();
                } else {
                    //no it does not exist, we have to create a new git
                    gitInstance=Git.init().setDirectory(gitFolder.getAbsoluteFile()).call();
                    //Adding LFS to this Git, for large files 
                    InstallBuiltinLfsCommand lfsInstall = new InstallBuiltinLfsCommand();
                    lfsInstall.setRepository(gitInstance.getRepository());
                    lfsInstall.call();
                    // The initial commit is made with nothing staged, so it gives the branch a
                    // head that write() can resolve as a parent.
                    PersonIdent initIdent=new PersonIdent(username, email);
                    gitInstance.commit().setAuthor(initIdent).setCommitter(initIdent).setMessage("initial Commit").call();
                    // With no old name set, the current branch is renamed, so the first branch
                    // becomes "main", which writeMain and write expect.
                    gitInstance.branchRename().setNewName("main").call();
                    repo = new FileRepositoryBuilder().setGitDir(this.gitInstance.getRepository().getDirectory()).readEnvironment().setWorkTree(workingTreeFolder).build();
                    
                }
            }catch( IOException | InterruptedException |  GitAPIException e){
            	log.debug(e.getMessage(), e);
                return ResponseBuilder.errorResponse(e);
            }
        }
        return new JsonObject().put("success", true);
    }
    
    

    /*
     * Function to write a new data object to the git. 
     */
    private JsonObject write(String data, String branch, String fileName, boolean isFile){
        return write(data, branch, fileName,null,null, isFile);
    }
    
    /*
     * Write to main is a special case: the file is written into the git folder,
     * then added and committed with the porcelain commands of the git instance.
     * See write method for the other branches.
     */
    private JsonObject writeMain(String data, String filename, String username, String email,boolean isFile) {
    	
    	try {
    		// The path is resolved under gitFolder, and isInsideFolder rejects names such as
    		// "../x" that normalize outside it.
    		File newFile=new File(gitFolder.getAbsolutePath()+File.separator+filename);
    		 if (!isInsideFolder(gitFolder, newFile)) {
    			 throw new FileNotFoundException(filename);
    		 }
    		 if (!newFile.getParentFile().exists()) {
    			 newFile.getParentFile().mkdirs();
    		 }
             if (isFile) {
                 // When isFile is true, data is a source path to copy from, not the content
                 // itself.
                 Path toCopy = Paths.get(data);
                 Path target = Paths.get(gitFolder.getAbsolutePath()+File.separator+filename);
                 Files.copy(toCopy, target, StandardCopyOption.REPLACE_EXISTING);
             } else {
                 try (BufferedWriter bw=new BufferedWriter(new FileWriter(new File(gitFolder.getAbsolutePath()+File.separator+filename), StandardCharsets.UTF_8))) {
                     bw.write(data);
                 }
             }
		} catch(Exception e) {
			return ResponseBuilder.errorResponse(e);
		}
        
    	try {
    		// The file pattern is the caller's relative name, so it must match the path used when
    		// writing the file above.
    		gitInstance.add().addFilepattern(filename).call();
            PersonIdent repositoryUser;
            // A null username makes the identity come from the repository configuration, and email
            // is then ignored.
            if (username==null) {
                repositoryUser=new PersonIdent(repo);
            } else {
                repositoryUser=new PersonIdent(username,email);
            }
            gitInstance.commit().setMessage("New Template Version").setAuthor(repositoryUser).setCommitter(repositoryUser).call();
            
            // The id returned is the committed blob for the file, looked up again through main's
            // tree after the commit.
            ObjectId branchHead = repo.resolve("refs/heads/main^{tree}");

            TreeWalk treeWalk = TreeWalk.forPath(repo, filename, branchHead);
            
            if (treeWalk != null) {
                ObjectId blobId = treeWalk.getObjectId(0);
                treeWalk.close();
                return new JsonObject().put("success", true).put(gitProviderVerticle.OBJECTHASHFIELD, ObjectId.toString(blobId));
            }else {
                return new JsonObject().put("success", false).put("Error", "Could not obtain objectID");
            }
    	} catch (Exception e) {
    		return ResponseBuilder.errorResponse(e);
    	}
	}



	/*
     * Write provided data object to the git on the given branch.
     * We are using a custom writer, using the Jgit api: a blob is inserted, a new tree containing it is built
     * and a new commit on top of the branch head is created, after which the branch ref is moved.
     */
    private JsonObject write(String data, String branchName, String fileName, String commitUserName, String commitUserEmail, boolean isFile) {
        // Only main goes through the porcelain add and commit. Every other branch is written
        // directly as objects without touching any work tree.
        if ("main".equals(branchName)) {
            return writeMain(data, fileName, commitUserName,commitUserEmail,  isFile);
        }
        ObjectId blobId=null;
        RevCommit lastCommitId=null;
        ObjectInserter objectInserter = repo.newObjectInserter();
        Git cGit= new Git(repo);
       
        //First step is create blob with given data as content
        try {
            //step1: obtain latest Git commit on Branch
            lastCommitId=cGit.log().setMaxCount(1).add(repo.resolve("refs/heads/" + branchName)).call().iterator().next();       
            byte[] bytes;
            
            if (isFile) {
            	FileInputStream fr = new FileInputStream(new File(data));
            	bytes = fr.readAllBytes();
            	fr.close();
            } else {
            	// Text content is stored as UTF-8 bytes.
            	bytes = data.getBytes("utf-8");
            }
            blobId = objectInserter.insert(Constants.OBJ_BLOB, bytes);
            // The blob must be flushed before the tree that points to it is written.
            objectInserter.flush();
            objectInserter.close();
        } catch (Exception e) {
            log.error(e);
            objectInserter.close();
            return ResponseBuilder.errorResponse(e);
        } finally {
        	
        	cGit.close();
        	
        }


        objectInserter =repo.newObjectInserter();
        TreeFormatter treeFormatter= new TreeFormatter();
        ObjectId treeId=null;
        ObjectId commit=null;
        try {		
        	// This rebuilds the whole tree of the branch head, with the new blob substituted or
        	// added. It fills treeFormatter, which becomes the root.
        	insertEntryInTree(repo, lastCommitId, treeFormatter, fileName, blobId);
            
            treeId=objectInserter.insert(treeFormatter);
            objectInserter.close();
        } catch (IOException e) {
            log.error(e);
            objectInserter.close();
            return ResponseBuilder.errorResponse(e);
        }
         
        //Utilizing the new treeFormatter, write in new commit and move the branch head.
        try{
            objectInserter=repo.newObjectInserter(); 
            CommitBuilder commitBuilder = new CommitBuilder();
            // There is exactly one parent, the previous head, so the branch moves forward
            // linearly.
            commitBuilder.setParentId(lastCommitId); 
            PersonIdent repositoryUser=new PersonIdent(repo);
            commitBuilder.setTreeId(treeId);
            commitBuilder.setAuthor(repositoryUser);
            commitBuilder.setCommitter(repositoryUser);
            commitBuilder.setMessage("New Version");
            commit = objectInserter.insert(commitBuilder);

            objectInserter.flush();

            RefUpdate refUpdate = repo.updateRef("refs/heads/" + branchName);
            refUpdate.setNewObjectId(commit);
            RepoHandler.updateRef(refUpdate);
            objectInserter.close();
        } catch (IOException e) {
        	objectInserter.close();
            return ResponseBuilder.errorResponse(e);
        }
      
        return new JsonObject().put("success", true).put(gitProviderVerticle.OBJECTHASHFIELD, ObjectId.toString(blobId));
    }




    


    /*
     * Function to locate a file in the work tree
     * As WorkTree operation we are nearly doing this in the java standard way and return the absolute path
     */
    private JsonObject getSource(String fileName) { 
        // The lookup is done on the work tree, not on a branch. Paths that normalize outside the
        // work tree count as not found.
        File targetFile=new File(repo.getWorkTree().getPath()+File.separator+fileName);
        try {
            if (isInsideFolder(repo.getWorkTree(), targetFile) && Files.exists(targetFile.toPath())) {
                return new JsonObject().put("success", true).put(gitProviderVerticle.DATAFIELD, targetFile.getAbsolutePath());
            }
            else {
                throw(new FileNotFoundException(fileName));
            }
        } catch (FileNotFoundException e) {
            return ResponseBuilder.errorResponse(e);
        }
    }

   
    
    /*
     * Functions for manual treewalk
     * Instead of modifying the existing tree, the walk collects all nodes of the last commit's tree and
     * builds new trees with all nodes, inserting a tree every time a subtree is left (post order traversal).
     * The updated file either replaces its existing entry or is inserted into the matching folder,
     * creating new subfolders if needed.
     */
    
    private void insertEntryInTree(Repository repo, ObjectId lastCommitId, TreeFormatter treeFormatter, String updatedFile, ObjectId updatedId ) throws IOException {
    	RevWalk revWalk = new RevWalk(repo);
        RevCommit commit = revWalk.parseCommit(lastCommitId);
        RevTree tree = commit.getTree();
        
        
        String updateFolder = getFolder(updatedFile);
        String updateFile = getFileName(updatedFile);
       

        boolean updated=false;
             
        TreeWalk treeWalk = new TreeWalk(repo);
        treeWalk.addTree(tree);
        treeWalk.setRecursive(false);
        treeWalk.setPostOrderTraversal(true);	

        ObjectInserter objectInserter = repo.newObjectInserter();
        
        String currentFolder="";
        HashMap<String, TreeFormatter> parentFolder= new HashMap<String, TreeFormatter>();
        HashMap<String, String> parentFolderName= new HashMap<String, String>();
        TreeFormatter currentFormatter=treeFormatter;
        
        log.debug("Trying to insert File " + updatedFile + " into existing tree");
        
        // With post-order traversal each subtree shows up twice. The first visit enters it, and
        // the second, after its children, closes it. parentFolder tells the two visits apart.
        while (treeWalk.next()) {
        	// A new file goes before the first entry of its folder that sorts after it.
        	String folderPrefix = currentFolder.equals("") ? "" : currentFolder + "/";
        	if (!updated && !parentFolder.containsKey(treeWalk.getPathString()) && RepoHandler.sortsBefore(treeWalk, folderPrefix, updatedFile)) {
        		insertTreeForFile(repo, updatedId, updatedFile.substring(folderPrefix.length()), currentFormatter);
        		updated = true;
        	}
        	if (treeWalk.isSubtree()) {
        		
           		String pathName=treeWalk.getPathString();
           		log.debug("Walking " + pathName);
          		if(parentFolder.containsKey(pathName)) {
          			// leaving the subtree: finish its formatter and append it to the parent
          			if (!updated && (updateFolder.equals(currentFolder) || updateFolder.startsWith(currentFolder + File.separator))) {
               			//inserting file here
               			if (updateFolder.equals(currentFolder)) {
               				//insert file in tree, no new subfolders
               				log.debug("Inserting file in tree without new subfolder");
          					
               				currentFormatter.append(updateFile, FileMode.REGULAR_FILE, updatedId);
          					
               			} else {
               				//insert new subfolder with new file in tree
               				log.debug("Inserting file in tree with new subfolder");
               				// This strips the current folder prefix. For updatedFile "a/b/c.txt"
               				// at currentFolder "a", the result is "b/c.txt".
               				String subFile=updatedFile.substring(currentFolder.length() + 1);
          					
               				insertTreeForFile(repo, updatedId, subFile, currentFormatter);
          					
               			}
               			updated=true;
               		}
          			 
               		
               		// The finished subtree is written, and the parent formatter is restored before
               		// it gets this subtree's entry.
               		ObjectId currentId = objectInserter.insert(currentFormatter);
               		currentFormatter=parentFolder.get(pathName);
              		currentFormatter.append(treeWalk.getNameString() , FileMode.TREE, currentId);
          			currentFolder=parentFolderName.get(pathName);
          		} else {
          			// entering the subtree: remember the parent formatter and folder
          			parentFolder.put(pathName, currentFormatter);
              		parentFolderName.put(pathName,currentFolder);
              		currentFolder=pathName;
               		currentFormatter= new TreeFormatter();
               		treeWalk.enterSubtree();
          		}

           	} else { 		
           		String fileName= treeWalk.getNameString();
          		log.debug("Found " + fileName);
          		
          		
          		// Paths are rebuilt with the platform separator, while git paths use '/', so on
          		// Windows nested matches depend on how updatedFile is given.
          		String current =currentFolder.equals("")?  fileName : currentFolder + File.separator + fileName;
          		if  (current.equals(updatedFile)) {
           			//append new file to the tree
          			log.debug("updating File");
                    // Replacing the entry keeps the existing file mode.
                    currentFormatter.append(updateFile , treeWalk.getFileMode(0), updatedId);
                    updated=true;
          		} else {
                    currentFormatter.append(treeWalk.getNameString() ,treeWalk.getFileMode(0), treeWalk.getObjectId(0));
          		}
           	}
        }
        treeWalk.close();
        revWalk.close();
        objectInserter.close();
        
        // If no existing folder took the file, it goes under the root, and any folders it needs
        // are created.
        if (!updated) {
   			insertTreeForFile(repo, updatedId, updatedFile, treeFormatter);
        }
    }

	private void insertTreeForFile(Repository repo, ObjectId datablob, String filename, TreeFormatter origFormatter) throws IOException{
		 ObjectInserter objectInserter = repo.newObjectInserter();
		 // Both '/' and '\' split the path. For "x/y/z.txt" the chain of trees is built bottom-up:
		 // y holds z.txt, x holds y, and x is appended to origFormatter.
		 String[] FolderStruct= filename.split("\\\\|/");
         if (FolderStruct.length==1) {
       		 
         	origFormatter.append(filename, FileMode.REGULAR_FILE, datablob);
         	log.debug("Appending original File: " + filename);
         } else {
         	TreeFormatter subtreeFormatter= new TreeFormatter();
   	     	subtreeFormatter.append(FolderStruct[FolderStruct.length-1], FileMode.REGULAR_FILE, datablob);
   	     	
   	     	log.debug("Appending File to subfolder " + FolderStruct[FolderStruct.length-1]);
   	     	
   	     	ObjectId subtreeId = objectInserter.insert(subtreeFormatter);
     		if (FolderStruct.length>2) {
     			 // Index 0 is skipped because that top folder is appended directly to
     			 // origFormatter below.
     			 for (int i=FolderStruct.length-2; i>0; i--) {
     				 subtreeFormatter= new TreeFormatter();
     				 subtreeFormatter.append(FolderStruct[i], FileMode.TREE, subtreeId);
     				 subtreeId = objectInserter.insert(subtreeFormatter);
     				 System.out.println("Appending subfolder Tree to folder " + FolderStruct[i]);
     			 }
     		}
     		log.debug("Appending subfolder Tree to folder " + FolderStruct[0]);
     		origFormatter.append(FolderStruct[0], FileMode.TREE, subtreeId);
         }
		 objectInserter.close();
		
	}

	private static boolean isInsideFolder(File folder, File target) {
		Path base = folder.toPath().toAbsolutePath().normalize();
		Path resolved = target.toPath().toAbsolutePath().normalize();
		return resolved.startsWith(base);
	}

	private String getFolder(String FileName) {
		int lastindex = FileName.lastIndexOf(File.separator);
		// A separator at index 0 counts as none, so "/f" gives folder "" and file name "/f".
		if (lastindex>0) {
			return FileName.substring(0, FileName.lastIndexOf(File.separator));
		} else {
			return "";
		}
	}

	private String getFileName(String FileName) {
		int lastindex = FileName.lastIndexOf(File.separator);
		if (lastindex>0) {
			return FileName.substring(FileName.lastIndexOf(File.separator)+1);
		} else {
			return FileName;
		}
	}
}
