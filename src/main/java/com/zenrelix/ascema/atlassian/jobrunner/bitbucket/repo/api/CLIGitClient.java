/*
 * Keeps a local copy of a Bitbucket repository up to date by running the native git executable
 * found by NativeGitClientFinder, and uses that executable to narrow a branch list to branches not
 * yet merged into the main branch. When no executable path was found, each overridden method hands
 * the call to the JGitRepoApi superclass instead. cloneRepoLocally chooses between a fresh clone
 * for a missing directory and a fetch for an existing one, and falls back to a clone if the
 * existing copy cannot be opened or fetched. Clone and fetch build their git arguments from the
 * search configuration's history type, and add some options only when GitCommandRunner reports a
 * new enough client version.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BranchInfo;
import com.zenrelix.ascema.core.processes.ArgumentListBuilder;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.URIish;

/**
 * CLI Git client for interop with the native git client.
 * Uses OS specific executable/binary
 *
 * Perform various repository operations not done by REST calls
 * to Bitbucket (OnPrem or Cloud).
 * Falls back to the JGit implementation when no native client is found.
 *
 */
public class CLIGitClient  extends JGitRepoApi {
    private static final Logger LOG = Logger.getLogger(CLIGitClient.class.getName());
    /**
     * Null when the finder located no native client; hasGit tests this, and every overridden
     * method checks hasGit before using the path.
     */
    private final Path gitPath;

    /**
     * Constructor
     * @param scmPathFinder
     * @throws RepoException repository exception
     */
    public CLIGitClient(final NativeGitClientFinder scmPathFinder) throws RepoException {
        // The path is stored unchecked, so a missing client does not fail construction; it only
        // switches the overridden methods to the JGit superclass.
        this.gitPath = scmPathFinder.getGitClientPath();
    }

    public boolean hasGit() {
        return this.gitPath != null;
    }
  
    @Override
    public boolean cloneRepoLocally(final BitbucketRepository repo, final AtlassianSearchConfiguration config) throws RepoException {
        if (!this.hasGit()) {
            // fallback to jgitRepoApi
            return super.cloneRepoLocally(repo, config);
        }
        LOG.info("Cloning using native client");
        try {
            URIish urlIsh = new URIish(repo.getRepositoryPath());
            String gitRepoName = repo.getRepoNameForLocalFilesystem();

            // Whether this directory already holds a repository decides between the clone branch
            // and the fetch branch.
            File fullPathToRepo = getFullPathToRepoDirectory(gitRepoName);
            // create the actual local folder
            if (!repositoryExists(fullPathToRepo)) {
                // does not exist
                final boolean ok = fullPathToRepo.mkdirs();
                // mkdirs also returns false when the directory already exists, so it only counts
                // as a failure if the directory is still absent afterwards.
                if (!ok && !fullPathToRepo.exists()) {
                    // no repo, no fs
                    throw new RepoException("Could not create directory '" + fullPathToRepo.getAbsolutePath() + "'");
                }
                // The runner works in the base directory rather than the repository directory,
                // because clone creates the gitRepoName folder there as its target.
                GitCommandRunner commandRunner = new GitCommandRunner(gitPath, gitRepoBaseDirPath.toFile(), new HashMap<>());
                
                return runClone(gitRepoName, commandRunner, urlIsh, true, config);
            } else {
                // exists , try to update
                GitCommandRunner isShallowcommandRunner = new GitCommandRunner(this.gitPath, fullPathToRepo, new HashMap<>());
                // The JGit handle only confirms the repository opens and is closed by
                // try-with-resources; a RepoException from opening it or from the fetch leads to a
                // fresh clone in the catch block.
                try (Git git = getGitRepoRef(gitRepoName)) {
                    LOG.info("Git ok " + git.getClass().getName());
                    GitCommandRunner commandRunner = new GitCommandRunner(gitPath, fullPathToRepo, new HashMap<>());
                    // The shallow check decides whether a fetch under the ALL history type must
                    // add --unshallow.
                    final boolean isShallow = cloneIsShallow(isShallowcommandRunner, fullPathToRepo);
                    LOG.log(Level.INFO, "is shallow {0}",isShallow);
                    return runFetch(commandRunner, true, config , isShallow);
                } catch (RepoException e) {
                    // the git dir exists but could not be opened or fetched -- attempt a clone
                    GitCommandRunner commandRunner = new GitCommandRunner(gitPath, gitRepoBaseDirPath.toFile(), new HashMap<>());
                    return runClone(gitRepoName, commandRunner, urlIsh, true, config);  
                }
                
            }
        } catch (URISyntaxException | InterruptedException ex) {
            Logger.getLogger(CLIGitClient.class.getName()).log(Level.WARNING, null, ex.getMessage());
            throw new RepoException(ex);
        }
    }   
   

    @Override
    public List<BranchInfo> filterActiveBranches(final String gitRepoName, final String mainBranch, final List<BranchInfo> branches) {
        if (!this.hasGit()) {
            // fallback to jgitRepoApi
            return super.filterActiveBranches(gitRepoName, mainBranch, branches);
        }    
        //git branch -r --no-merged main
        File fullPathToRepo = getFullPathToRepoDirectory(gitRepoName);

        // Running in the repository directory lets git branch -r see that clone's remote-tracking
        // branches.
        final GitCommandRunner commandRunner = new GitCommandRunner(gitPath, fullPathToRepo, new HashMap<>());
        ArgumentListBuilder args = new ArgumentListBuilder();
        args.add("branch");
        args.add("-r");
        args.add("--no-merged");
        args.add(mainBranch);
        
        try {
            String str = commandRunner.launchCommandWithOutput(args);
            // Empty output means no remote branch is unmerged, and the input list is returned
            // unfiltered.
            if (str.isEmpty()) {
                return branches;
            }
            //origin/develop\n  origin/uat\n
            String[] all = str.split("\n");
            Set<String> activeBranches = new HashSet<>();            
            for (String s : all) {
                // Keeps the text after the last slash, e.g. "  origin/develop" gives "develop" and
                // "origin/feature/x" gives "x".
                String name = s.substring(s.lastIndexOf("/") + 1);
                activeBranches.add(name); // ex. develop
            }
            
            // the main branch is always kept
            activeBranches.add(mainBranch);
      
            Set<BranchInfo> ret = new HashSet<>();
            
            ListIterator<BranchInfo> iter = branches.listIterator();
            while(iter.hasNext()){
                BranchInfo existing = iter.next();   
                 for (String name : activeBranches) {
                     // A branch is kept when its path ends with any active name; the test is a
                     // plain text suffix, not a whole path segment.
                     if (existing.getPath().endsWith(name)) {
                         ret.add(existing);
                         break;
                     }
                 }                
            }          
            // Collecting into a HashSet drops duplicates, but the returned list does not keep the
            // input order.
            return new ArrayList<>(ret);
        } catch (InterruptedException | RepoException ex) {
            Logger.getLogger(CLIGitClient.class.getName()).log(Level.WARNING, null, ex);
        }
        // On interruption or a git error the failure is logged and the full input list is
        // returned.
        return branches;
    }
    
    
    private boolean runInit(GitCommandRunner commandRunner, Path workspace, URIish url) throws RepoException {
        try {
            LOG.log(Level.INFO, "Init {0}",url);
            final ArgumentListBuilder args = new ArgumentListBuilder();
            // An absolute workspace path makes the init target independent of the runner's working
            // directory.
            args.add(new String[]{"init", workspace.toAbsolutePath().toString()});
            return commandRunner.launchCommand(args, 1);
        } catch (InterruptedException | RepoException ex) {
            Logger.getLogger(CLIGitClient.class.getName()).log(Level.WARNING, null, ex.getMessage());
            throw new RepoException(ex);
        }
    }
  
    
    private boolean cloneIsShallow(GitCommandRunner commandRunner, File fullPathToRepo) {
        try {
            // Clients at or above this version are asked directly through rev-parse; older ones
            // are judged by the shallow marker file.
            if (commandRunner.isAtLeastVersion(1, 9, 0, 0)) {
                ArgumentListBuilder args = new ArgumentListBuilder();
                args.add("rev-parse");
                args.add("--is-shallow-repository");                
                String s = commandRunner.launchCommandWithOutput(args);
                // Stripping non-letters turns output like "true\n" into "true"; parseBoolean
                // ignores case and reads any other text as false.
                s = s.replaceAll("[^a-zA-Z]", "");
                return Boolean.parseBoolean(s);
            } else {
                // older clients: a shallow clone has a .git/shallow file
                Path p = fullPathToRepo.toPath();
                p = p.resolve(".git");
                p = p.resolve("shallow");
                return p.toFile().exists();
            }
             
        } catch (InterruptedException | RepoException ex) {
            Logger.getLogger(CLIGitClient.class.getName()).log(Level.WARNING, null, ex);
        }
        // Any error counts as not shallow, so a fetch under ALL then leaves out --unshallow.
        return false;
    }
  

    private boolean runClone(final String gitRepoName, GitCommandRunner commandRunner, URIish url, boolean tags, AtlassianSearchConfiguration config) throws InterruptedException, RepoException {
        LOG.log(Level.INFO, "Cloning upstream changes from {0}",url);

        final ArgumentListBuilder args = new ArgumentListBuilder();
        args.add("clone");
        // --no-checkout fetches only the git objects and writes no working tree files.
        args.add("--no-checkout");

        if (LOG.isLoggable(Level.FINE)) {
            //git verbose
            args.add("--verbose");
        }
        // The callers shown here always pass true, so --no-tags is not added by them.
        if (!tags) {
            args.add("--no-tags");
        }

        if (commandRunner.isAtLeastVersion(1, 7, 1, 0)) {
            args.add("--progress");
        }    
        // history-type
        
        switch (config.getHistoryType()) {
            case CURRENT:                
                // git's --depth implies a single branch, so --no-single-branch is added to still
                // fetch every branch.
                args.add("--depth=1");
                args.add("--no-single-branch");
                break;
            case DEPTH:
                args.add("--depth=" + config.getHistoryDepth());
                args.add("--no-single-branch");
                break;
            case DATE:
                // DATE passes the configured value straight into --shallow-since and does not add
                // --no-single-branch.
                args.add("--shallow-since=" + config.getHistoryFromDateTime()); 
                break;                
             default:
                break;
        }
        
        
        // The URL goes without its password; git gets the password from a credential helper
        // (GitCommandRunner). Git 1.8 and later take the URL in ASCII form.
        if (commandRunner.isAtLeastVersion(1, 8, 0, 0)) {
            commandRunner.addCheckedRemoteUrl(args, url.toASCIIString());
        } else {
            // URL without the password
            commandRunner.addCheckedRemoteUrl(args, url.toString());
        }
        // The target folder name is resolved against the runner's working directory, which is the
        // base directory.
        args.add(gitRepoName);
        return commandRunner.launchCommand(args, 20);
    }

    private boolean runFetch(GitCommandRunner commandRunner, boolean tags, AtlassianSearchConfiguration config, boolean isShallow) throws InterruptedException, RepoException {
        LOG.log(Level.INFO, "Pulling upstream changes");

        final ArgumentListBuilder args = new ArgumentListBuilder();
        boolean unshallowing = false;
        args.add("fetch");
        if (LOG.isLoggable(Level.FINE)) {
            //git verbose
            args.add("--verbose");
        }

        // The history options match runClone's, so a fetch keeps the depth or date limit that the
        // clone used.
        switch (config.getHistoryType()) {
            case CURRENT:                
                args.add("--depth=1");                
                break;
            case DEPTH:
                args.add("--depth=" + config.getHistoryDepth());
                break;
            case DATE:           
                 args.add("--shallow-since=" + config.getHistoryFromDateTime()); 
                break;
            case ALL:
                 // if we have a shallow, switch to unshallow
                if (isShallow) {
                    // Only an existing shallow copy is unshallowed; a full copy under ALL gets a
                    // plain full fetch.
                    unshallowing = true;
                    args.add("--unshallow");
                }
                break;
             default:
                break;
        }
        // These options are added only when not unshallowing; --prune drops remote-tracking
        // branches deleted upstream, so filterActiveBranches no longer sees them.
        if (!unshallowing) {
            args.add("--all");
            args.add("--prune");
            args.add(tags ? "--tags" : "--no-tags");
        }
                
        // --progress is passed only to clients at or above this version, as in runClone.
        if (commandRunner.isAtLeastVersion(1, 7, 1, 0)) {
            args.add("--progress");
        }             
        return commandRunner.launchCommand(args, 20);
    }    
}
