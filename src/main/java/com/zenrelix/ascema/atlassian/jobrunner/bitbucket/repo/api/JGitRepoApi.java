/*
 * Keeps local clones of Bitbucket repositories under the configured repository folder and reads
 * branches, commits, tags, changed files and file dates from them through JGit. The constructor
 * loads cloud credentials from the settings singleton and throws when host, user, token or
 * repository folder is missing. cloneRepoLocally either clones a repository or fetches into an
 * existing clone. The read methods open the clone by name with getGitRepoRef and close it with
 * try-with-resources. getBranches records the main branch name in mainBranchSuffix, and
 * getCommitsInBranch uses it to trim non-main histories, so branches should be listed before
 * commits are read on the same instance.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.IFileBlobCallback;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.DiffProcessor;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BranchInfo;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BranchInfoCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.CommitInfo;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.Tag;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffConfig;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.RevisionSyntaxException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.FollowFilter;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.util.io.DisabledOutputStream;

public class JGitRepoApi implements IRepoApi{
   /**
    * Both credential fields hold empty strings when no cloud credentials are configured.
    */
   private final String apiToken;
   private final String userName;
   protected  Path gitRepoBaseDirPath;
   /**
    * Main branch name relative to refs/remotes/origin/, such as "main". Each getBranches call
    * rewrites it, and it stays empty until the first one.
    */
   private String mainBranchSuffix="";
   
   Optional<CloudCredentials> optCloudCredentials;

   private final SettingsFile settings = SettingsFile.getInstance();
    private static final Logger LOG = Logger.getLogger(JGitRepoApi.class.getName());

   public JGitRepoApi() throws RepoException {
       // Comes from the same SettingsFile singleton as the settings field, so both reflect one
       // configuration.
       optCloudCredentials= SettingsFile.getInstance().getCloudCredentials();
        if(optCloudCredentials.isPresent()){
        this.userName = optCloudCredentials.get().getUser();
        this.apiToken = optCloudCredentials.get().getPwd();}
        else
        {
            LOG.warning("no credentials for jgit");
           // The empty fallbacks keep the final fields assigned. allCredentialsSet then fails
           // below, so the constructor still throws.
           this.userName = "";
        this.apiToken = "";
        
        
        }
        gitRepoBaseDirPath = Paths.get(settings.getRepositoryFolder());
           
        // A partly configured instance is never returned; callers get a RepoException instead.
        if (!allCredentialsSet()) {
            LOG.log(Level.WARNING, "BitBucket credentials (host,user name,api-token) not configured correctly!");
            throw new RepoException("BitBucket credentials (host,user name,api-token) not configured correctly!");
        }
   }

   

    /**
     * return "git"
     *
     * @return repository type
     */
    @Override
    public String getRepositoryType() {
        return "git";
    }

    /**
     * Builds a new provider on every call, passing the API token as the password.
     */
    private CredentialsProvider getGitCredentialProvider() {
        CredentialsProvider userPasswdCredPrvdr
                = new UsernamePasswordCredentialsProvider(userName, apiToken);
        return userPasswdCredPrvdr;
    }

    /**
     * True only when credentials exist and host, user, password and repository folder are all
     * non-null and non-empty. It reads the credential object directly rather than the userName and
     * apiToken fields.
     */
    private boolean allCredentialsSet() {
        if(optCloudCredentials.isEmpty())
            return false;
        var cc=optCloudCredentials.get();
        return !Strings.isNullOrEmpty(cc.getHost())
                && !Strings.isNullOrEmpty(cc.getUser())
                && !Strings.isNullOrEmpty(cc.getPwd())
                && !Strings.isNullOrEmpty(settings.getRepositoryFolder());
    }

    /**
     * Opens the clone at baseDir/repoName. An IOException is logged and rethrown as a
     * RepoException that names the repo. Callers own the returned Git and must close it.
     */
    protected Git getGitRepoRef(String repoName) throws RepoException {
        try {
            Path path = getFullPathToRepoDirectory(repoName).toPath();
            return Git.open(path.toFile());

        } catch (IOException ex) {
            LOG.log(Level.WARNING, null, ex);
            throw new RepoException("Repo " + repoName + " not available");
        }
    }

    protected boolean repositoryExists(File directory) {
        //a repository counts as existing once it has at least one ref pointing to an object
        FileRepositoryBuilder repositoryBuilder = new FileRepositoryBuilder();
        // findGitDir searches the directory and then its parents for a .git directory; getGitDir
        // stays null when none is found.
        repositoryBuilder.findGitDir(directory);
        if (repositoryBuilder.getGitDir() != null) {
            try (var repo = repositoryBuilder.build()) {
                for (Ref ref : repo.getRefDatabase().getRefs()) {
                    // A ref without an object id, such as an unborn HEAD in an empty clone, does
                    // not prove the repository has content.
                    if (ref.getObjectId() == null) {
                        continue; // skip this one
                    }
                    LOG.log(Level.INFO, "Repo exists {0}", directory);
                    return true;
                }
            } catch (IOException ex) {
                LOG.log(Level.WARNING, null, ex.getMessage());
            }
        }
        LOG.log(Level.INFO, "repo does not exist {0}", directory);
        return false;
    }

    @Override
    public boolean cloneRepoLocally(BitbucketRepository repo, AtlassianSearchConfiguration config) throws RepoException {
        boolean status = false;

        try {
            String gitRepoName = repo.getRepoNameForLocalFilesystem();
            Path path = getFullPathToRepoDirectory(gitRepoName).toPath();
            // An existing clone with refs is only fetched; anything else, including an empty or
            // broken folder, goes through a fresh clone.
            if (repositoryExists(path.toFile())) {
                try (Git git = getGitRepoRef(gitRepoName)) {
                    status = fetchRepoLocallyUsingJGit(git, getGitCredentialProvider(), path);
                }
            } else {
                // The clone URL is taken from the repository's "clone" link entry.
                String repoUrl = repo.getLinks().get("clone");
                status = cloneRepoLocallyUsingJGit(gitRepoName, repoUrl, getGitCredentialProvider());
            }
        } catch (RepoException | GitAPIException e) {
            LOG.log(Level.WARNING, "cloning failed for path: " + repo.getRepositoryPath(), e);
            throw new RepoException("cloning failed for path: " + repo.getRepositoryPath(), e);
        }
        return status;
    }

    private boolean cloneRepoLocallyUsingJGit(String gitRepoName, String gitRepoURL, CredentialsProvider userPasswdCredPrvdr) throws GitAPIException {

        // JGit refuses to clone into a non-empty directory, so leftovers are removed first. A
        // failed cleanup is only logged, and the clone is still attempted.
        File fhlocalRepoDir = getFullPathToRepoDirectory(gitRepoName);
        if (fhlocalRepoDir.exists()) {
            // first check if the directory is empty
            String[] all = fhlocalRepoDir.list();
            // list() returns null when the path is not a readable directory, which is treated as
            // empty here.
            boolean isEmpty = all == null || all.length == 0;
            if (!isEmpty) {
                try {
                    // clear leftover files before cloning into the folder
                    FileUtils.cleanDirectory(fhlocalRepoDir);
                } catch (IOException ex) {
                    LOG.log(Level.WARNING, null, ex);
                }
            }
        }

        Git currGit = Git.cloneRepository()
                .setURI(gitRepoURL)
                .setDirectory(fhlocalRepoDir)
                .setCredentialsProvider(userPasswdCredPrvdr)
                .call();
        // The handle is closed right away; later reads reopen the clone by name.
        if (currGit != null) {
            currGit.close();
        }
        // True whenever call() returns, since a failed clone surfaces as a GitAPIException.
        boolean status = (currGit != null);
        return status;
    }

    private boolean fetchRepoLocallyUsingJGit(Git currGit, CredentialsProvider userPasswdCredPrvdr, Path path) throws RepoException {
        String gitDirPath = null;
        try {
            // A fetch updates the remote-tracking refs under refs/remotes/origin/, which
            // getBranches and getCommitsInBranch read; no working tree is touched.
            currGit.fetch()
                    .setCredentialsProvider(userPasswdCredPrvdr)
                    .call();
            return true;
        } catch (GitAPIException e) {
            // The path only feeds the error message; a null path shows as "null".
            if (path != null) {
                gitDirPath = path.toAbsolutePath().toString();
            }
            LOG.log(Level.WARNING, "git pull failed for git repo path: " + gitDirPath, e);
            throw new RepoException("git pull failed for git repo path: " + gitDirPath, e);
        }
    }

    @Override
    public boolean deleteLocalRepo(String repoName) throws RepoException {
        try {

            String gitRepoPath = getFullPathToRepoDirectory(repoName).toString();
            File file = new File(gitRepoPath);

            // Returns false when there is nothing to delete and true after a recursive delete. An
            // IOException becomes a RepoException.
            if (!file.exists()) {
                return false;
            }
            // Deletes the same folder whose existence was checked above.
            File repoDir = new File(gitRepoPath);
            FileUtils.deleteDirectory(repoDir);
        } catch (IOException ioe) {
            LOG.log(Level.WARNING, "deleting failed for repo  " + repoName, ioe);
            throw new RepoException("deleting failed for repo " + repoName, ioe);
        }
        return true;
    }

    /**
     * Get all remote branches under "refs/remotes/origin/", leaving out
     * "refs/remotes/origin/HEAD".
     *
     * @param gitRepoName repository name
     * @return collection of the remote branches
     */
    @Override
    public BranchInfoCollection getBranches(String gitRepoName) {
        List<BranchInfo> branchList = new ArrayList<BranchInfo>();
        try (Git currGit = getGitRepoRef(gitRepoName)) {
            List<Ref> refs = currGit.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
            // Collecting into a Set removes duplicate names, but it also leaves the iteration
            // order, and so the order of branchList, unspecified.
            Set<String> branchPathList = refs.stream().map(Ref::getName).collect(Collectors.toSet());
            Optional<Ref> optRef = refs.stream()
                    .filter(r -> r.getName().equals("refs/remotes/origin/HEAD"))
                    .findFirst();

            //get the main branch 
            mainBranchSuffix = "";
            if (optRef.isPresent()) {
                // The symbolic origin HEAD points at the default branch. For example,
                // refs/remotes/origin/develop becomes "develop".
                mainBranchSuffix = optRef.get().getTarget().getName()
                        .replace("refs/remotes/origin/", "");
            }
            if (mainBranchSuffix.isEmpty()) {
                // Without an origin HEAD, the name falls back to "main" when a local
                // refs/heads/main exists, and to "master" otherwise.
                mainBranchSuffix = branchPathList.contains("refs/heads/main")
                        ? "main" : "master";
            }
            branchPathList.forEach(path -> {

                // Only remote-tracking branches are returned; local heads serve only for the
                // main-branch fallback above.
                if ((path.startsWith("refs/remotes/origin/") && !path.equals("refs/remotes/origin/HEAD"))) {

                    branchList.add(new BranchInfo(path, mainBranchSuffix));
                }
            });

        } catch (GitAPIException | RepoException e) {
            // Failures are only logged, and whatever branches were gathered, possibly none, are
            // still returned.
            LOG.log(Level.WARNING, "couldnt get branch list for repo: " + gitRepoName, e);
        }
        return  new BranchInfoCollection(filterActiveBranches(gitRepoName, mainBranchSuffix, branchList));
    }
    
    
    /**
     * we are not doing real filtering.
     * @param gitRepoName name of local git repo
     * @param mainBranch main branch
     * @param branches branches to filter
     * @return passed in argument. 
     */
    @Override
    public List<BranchInfo> filterActiveBranches(String gitRepoName, String mainBranch, List<BranchInfo> branches) {
        return branches;
    }

    @Override
    public List<CommitInfo> getCommitsInBranch(String repoName, BranchInfo branch) {

        List<CommitInfo> ret = new ArrayList<CommitInfo>();
        try (Git git = getGitRepoRef(repoName)) {
            String branchToResolve = branch.getPath();
            // Only refs without "heads" in their path are walked, that is remote-tracking
            // branches. A local refs/heads path returns an empty list.
            if (!branch.getPath().contains("heads")) {
                Iterable<RevCommit> logs;
                // Only the remote-tracking ref of the main branch gets its full history.
                if (branch.getPath().equals("refs/remotes/origin/" + mainBranchSuffix)) {
                    // Each walk is capped at 10000 commits reachable from the ref.
                    logs = git.log()
                            .add(git.getRepository().resolve(branchToResolve)).setMaxCount(10000)
                            .call();
                } else {
                    // Excludes everything reachable from the main branch. For example, a feature
                    // branch three commits ahead of main yields just those three commits.
                    logs = git.log()
                            .not(git.getRepository().resolve("refs/remotes/origin/" + mainBranchSuffix))
                            .add(git.getRepository().resolve(branchToResolve)).setMaxCount(10000)
                            .call();
                }

                logs.forEach((revCommit) -> {
                    CommitInfo commitInfo = new CommitInfo(
                            revCommit.getName(),
                            revCommit.getAuthorIdent().getEmailAddress(),
                            revCommit.getCommitterIdent().getEmailAddress(),
                            revCommit.getFullMessage(),
                            revCommit.getShortMessage(),
                            Instant.ofEpochSecond(revCommit.getCommitTime())
                    );
                    // Every commit is tagged with the branch it was listed for, so a commit shared
                    // by two walks appears once per branch.
                    commitInfo.setBranchName(branch.getName());
                    ret.add(commitInfo);
                });
            }
        } catch (IncorrectObjectTypeException | RepoException | NullPointerException ex) {
            LOG.log(Level.WARNING, "couldn''t get commits for repo {0} branchName: {1} ,due to exception {2}  ",
                    new Object[]{repoName, branch.getPath(), ex.getMessage()});
        } catch (RevisionSyntaxException | IOException | GitAPIException ex) {
            LOG.log(Level.WARNING, "couldn''t get commits for repo {0} branchName: {1} ,due to exception {2} ",
                    new Object[]{repoName, branch.getPath(), ex.getMessage()});
        }
        // Sorted by the reverse of CommitInfo's natural ordering.
        Collections.sort(ret, Collections.reverseOrder());
        return ret;

    }

    @Override
    public void visitFilesInCommit(String repoName, String commitHash, boolean fullSearch, IFileBlobCallback callback, boolean inParallel) {

        try (Git currGit = getGitRepoRef(repoName)) {
            Repository repository = currGit.getRepository();
            try (RevWalk rw = new RevWalk(repository)) {
                // resolve accepts any revision string, not only a full hash.
                RevCommit commit = rw.parseCommit(repository.resolve(commitHash));

                final DiffFormatter df = new DiffFormatter(DisabledOutputStream.INSTANCE);
                df.setRepository(repository);
                df.setDiffComparator(RawTextComparator.DEFAULT);

                // With rename detection on, a moved file shows up as one RENAME entry rather than
                // a DELETE plus an ADD.
                df.setDetectRenames(true);

                //an initial commit has no parent, and a full search compares against an empty tree
                AbstractTreeIterator parentTree;
                // Only the first parent is used, so a merge commit is compared with its first
                // parent alone.
                if (commit.getParentCount() > 0 && !fullSearch) {
                    RevCommit parent = rw.parseCommit(commit.getParent(0).getId());
                    parentTree = new CanonicalTreeParser(null, rw.getObjectReader(), parent.getTree());
                } else {

                    if (commit.getParentCount() == 0) {
                        LOG.log(Level.INFO, "No parent for {0}", commit.name());
                    }
                    // Against an empty tree every file in the commit appears as an ADD. This is
                    // how a full search and a root commit list the whole tree.
                    parentTree = new EmptyTreeIterator();
                }

                // For example, a full search of a commit holding a.txt and b.txt yields two ADD
                // entries.
                List<DiffEntry> diffs = df.scan(parentTree, new CanonicalTreeParser(null, rw.getObjectReader(), commit.getTree()));
                if (diffs != null) {
                    // In parallel mode the callback runs on the common fork-join pool and must
                    // tolerate concurrent calls.
                    if (inParallel) {
                        diffs.parallelStream().forEach(de -> DiffProcessor.processDiffEntry(repoName, de, repository, !fullSearch, callback));
                    } else {
                        diffs.stream().forEach(de -> DiffProcessor.processDiffEntry(repoName, de, repository, !fullSearch, callback));
                    }
                }
            }
        } catch (RevisionSyntaxException | IOException | RepoException ex) {
            LOG.log(Level.WARNING, "couldn''t get files in commit {0} for repo {1}", new Object[]{commitHash, repoName});
        }
    }

    protected File getFullPathToRepoDirectory(String repoName) {
        // For example, base /data/repos and name proj gives /data/repos/proj.
        return gitRepoBaseDirPath.resolve(repoName).toFile();
    }

    @Override
    public List<Tag> getTags(String repoName) throws RepoException {
        try (Git git = getGitRepoRef(repoName)) {

            List<Tag> tagList = new ArrayList<Tag>();
            // Lists the refs under refs/tags/.
            List<Ref> refList = git.tagList().call();

            refList.forEach(tagRef -> {
                try (RevWalk revWalk = new RevWalk(git.getRepository())) {

                    RevObject revObj = revWalk.parseAny(tagRef.getObjectId());
                    // Only annotated tags parse to a RevTag; lightweight tags point straight at
                    // commits and are skipped.
                    if (revObj instanceof RevTag revTag) {

                        // The tagger is optional in an annotated tag; without it, both email and
                        // name become "unknown".
                        PersonIdent ident = revTag.getTaggerIdent();
                        if (ident != null) {
                            // getId().getName() and getName() both give the tag object's hex id.
                            Tag tag = new Tag(revTag.getId().getName(), revTag.getName(),
                                    revTag.getTagName(), revTag.getShortMessage(), revTag.getFullMessage(),
                                    ident.getEmailAddress(), ident.getName());
                            tagList.add(tag);
                        } else {
                            Tag tag = new Tag(revTag.getId().getName(), revTag.getName(),
                                    revTag.getTagName(), revTag.getShortMessage(), revTag.getFullMessage(),
                                    "unknown", "unknown");
                            tagList.add(tag);
                        }

                    }
                } catch (IncorrectObjectTypeException ex) {
                    LOG.log(Level.WARNING, "couldn't convert " + tagRef.getName() + " to tag for repo: " + repoName, ex);
                } catch (IOException ex) {
                    LOG.log(Level.WARNING, "couldn't convert " + tagRef.getName() + " to tag for repo: " + repoName, ex);
                }
            });

            return tagList;
        } catch (GitAPIException ge) {
            LOG.log(Level.WARNING, "couldn't get tag list for repo: " + repoName, ge);
            throw new RepoException("couldn't get tag list for repo: " + repoName);
        }

    }

    @Override
    public Optional<FileDateInfo> getDateAdded(String repoName, BranchInfo branch, String filepath) {

        try (Git git = getGitRepoRef(repoName)) {
            Repository repo = git.getRepository();
            // Turns an absolute path into a repo-relative one with forward slashes. For example,
            // /data/repos/proj/src/A.java becomes src/A.java.
            String relPath = filepath.replace(gitRepoBaseDirPath.toString() + File.separator + repoName + File.separator, "").replace("\\", "/");

            Config config = repo.getConfig();
            // This changes only the loaded config in memory, and nothing here saves it. It lets
            // FollowFilter track the file across renames.
            config.setBoolean("diff", null, "renames", true);
            try (RevWalk rw = new RevWalk(repo)) {
                DiffConfig dc = config.get(DiffConfig.KEY);
                FollowFilter followFilter = FollowFilter.create(relPath, dc);
                rw.setTreeFilter(followFilter);
                // A branch that does not resolve gives a null id, and the result is then empty.
                ObjectId oid = repo.resolve(branch.getPath());
                if (oid != null) {
                    RevCommit rcommit = rw.parseCommit(oid);
                    rw.markStart(rcommit);
                    TreeSet<Instant> retList = new TreeSet<>();
                    String lastModified = "";
                    String author = "";
                    // The walk starts at the branch tip and visits commits touching the file. The
                    // first one seen sets lastModified, and author keeps being overwritten, so it
                    // ends at the last commit visited.
                    for (RevCommit c : rw) {
                        if (lastModified.isEmpty()) {
                            lastModified = c.getCommitterIdent().getEmailAddress();
                        }
                        author = c.getAuthorIdent().getEmailAddress();
                        retList.add(Instant.ofEpochSecond(c.getCommitTime()));
                    }
                    // The TreeSet sorts ascending, so first() is the earliest time and last() the
                    // latest. For example, times 300, 100 and 200 give 100 and 300.
                    if (!retList.isEmpty()) {
                        FileDates fd = new FileDates(retList.first(), retList.last(), null);
                        FileDateInfo ret = new FileDateInfo(fd, lastModified, author);
                        return Optional.of(ret);
                    }
                }
            }
        } catch (IncorrectObjectTypeException ex) {
            LOG.log(Level.WARNING, null, ex);
        } catch (RevisionSyntaxException | IOException | RepoException ex) {
            LOG.log(Level.WARNING, null, ex);
        }
        // Empty when no commit touched the path, the branch did not resolve, or an error was
        // logged.
        return Optional.empty();

    }
}
