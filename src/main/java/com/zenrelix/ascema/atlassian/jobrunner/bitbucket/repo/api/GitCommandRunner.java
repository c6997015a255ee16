package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api;

import com.zenrelix.ascema.core.processes.ArgumentListBuilder;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the native git client in one working folder.
 */
public class GitCommandRunner {

    private static final Logger LOG = Logger.getLogger(GitCommandRunner.class.getName());
    private static final String PASSWORD_ENV = "AGENT_GIT_PASSWORD";
    private static final Pattern VERSION = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:\\.(\\d+))?");

    private final Path gitPath;
    private final File workDir;
    private final Map<String, String> env;
    /**
     * The remote URL with credentials, kept apart so that it is never logged.
     */
    private String privateUrl;
    private String publicUrl;
    private int[] version;

    /**
     * @param gitPath the git executable
     * @param workDir the folder the commands run in
     * @param env extra environment variables
     */
    public GitCommandRunner(Path gitPath, File workDir, Map<String, String> env) {
        this.gitPath = gitPath;
        this.workDir = workDir;
        this.env = env;
    }

    /**
     * True when the client's version, from "git --version", is at least the one given.
     */
    public boolean isAtLeastVersion(int major, int minor, int rev, int bugfix) throws InterruptedException, RepoException {
        if (version == null) {
            ArgumentListBuilder args = new ArgumentListBuilder();
            args.add("--version");
            version = parseVersion(launchCommandWithOutput(args));
        }
        int[] wanted = {major, minor, rev, bugfix};
        for (int i = 0; i < wanted.length; i++) {
            if (version[i] != wanted[i]) {
                return version[i] > wanted[i];
            }
        }
        return true;
    }

    /**
     * The four numbers of "git version 2.39.5" or "git version 2.39.2.windows.1"; missing ones are 0.
     */
    static int[] parseVersion(String out) {
        int[] ret = new int[4];
        Matcher m = VERSION.matcher(out);
        if (m.find()) {
            for (int i = 0; i < 4; i++) {
                String g = m.group(i + 1);
                ret[i] = g == null ? 0 : Integer.parseInt(g);
            }
        }
        return ret;
    }

    /**
     * Adds the remote URL to the arguments. Only http(s), ssh, git and file URLs are taken, so a
     * URL can't be read as an option. An http(s) URL that carries no password gets the user the
     * clone link names (the account's user name) or else the stored user; the token of the stored
     * credentials reaches git through a credential helper (see run), never in the URL.
     */
    public void addCheckedRemoteUrl(ArgumentListBuilder args, String url) throws RepoException {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException ex) {
            throw new RepoException("Invalid remote url", ex);
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (!List.of("http", "https", "ssh", "git", "file").contains(scheme)) {
            throw new RepoException("Remote url scheme not allowed: " + scheme);
        }
        String withCreds = url;
        if ((scheme.equals("http") || scheme.equals("https")) && (uri.getRawUserInfo() == null || !uri.getRawUserInfo().contains(":"))) {
            Optional<CloudCredentials> cc = SettingsFile.getInstance().getCloudCredentials();
            if (cc.isPresent() && cc.get().getUser() != null && !cc.get().getUser().isEmpty()) {
                String authority = uri.getRawAuthority();
                String user = uri.getRawUserInfo() != null ? uri.getRawUserInfo() : URLEncoder.encode(cc.get().getUser(), StandardCharsets.UTF_8);
                withCreds = scheme + "://" + user + "@" + authority.substring(authority.indexOf('@') + 1) + url.substring(scheme.length() + 3 + authority.length());
            }
        }
        this.privateUrl = withCreds;
        this.publicUrl = url.replaceAll("//[^/@]*@", "//");
        args.add(withCreds);
    }

    /**
     * Runs git with the arguments and waits at most the given number of minutes.
     *
     * @return true when git ended with exit code 0
     */
    public boolean launchCommand(ArgumentListBuilder args, int timeoutMinutes) throws InterruptedException, RepoException {
        Result res = run(args, timeoutMinutes);
        if (res.exitCode != 0) {
            LOG.log(Level.WARNING, "git {0} failed ({1}): {2}", new Object[]{mask(args), res.exitCode, res.output});
        }
        return res.exitCode == 0;
    }

    /**
     * Runs git with the arguments and returns what it wrote.
     *
     * @throws RepoException when git ends with an error
     */
    public String launchCommandWithOutput(ArgumentListBuilder args) throws InterruptedException, RepoException {
        Result res = run(args, 10);
        if (res.exitCode != 0) {
            throw new RepoException("git " + mask(args) + " failed (" + res.exitCode + "): " + res.output);
        }
        return res.output;
    }

    private record Result(int exitCode, String output) {
    }

    private Result run(ArgumentListBuilder args, int timeoutMinutes) throws InterruptedException, RepoException {
        List<String> cmd = new ArrayList<>();
        cmd.add(gitPath.toString());
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true);
        pb.environment().putAll(env);
        // the stored token is handed over in the environment, which only this user can read, and
        // not on the command line or in a remote URL that clone keeps in .git/config
        String password = SettingsFile.getInstance().getCloudCredentials().map(CloudCredentials::getPwd).orElse("");
        if (!password.isEmpty()) {
            cmd.add("-c");
            cmd.add("credential.helper=!f() { test \"$1\" = get && echo \"password=$" + PASSWORD_ENV + "\"; }; f");
            pb.environment().put(PASSWORD_ENV, password);
        }
        cmd.addAll(args.toList());
        // fail instead of waiting for a password on the terminal
        pb.environment().put("GIT_TERMINAL_PROMPT", "0");
        LOG.log(Level.FINE, "git {0} in {1}", new Object[]{mask(args), workDir});
        Process p;
        try {
            p = pb.start();
        } catch (IOException ex) {
            throw new RepoException("Could not start git", ex);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try (InputStream in = p.getInputStream()) {
                in.transferTo(out);
            } catch (IOException ex) {
                LOG.log(Level.FINE, null, ex);
            }
        });
        reader.start();
        if (!p.waitFor(timeoutMinutes, TimeUnit.MINUTES)) {
            p.destroyForcibly();
            reader.join(1000);
            throw new RepoException("git " + mask(args) + " timed out after " + timeoutMinutes + " minutes");
        }
        reader.join();
        return new Result(p.exitValue(), out.toString(StandardCharsets.UTF_8));
    }

    private String mask(ArgumentListBuilder args) {
        String s = args.toString();
        if (privateUrl != null) {
            s = s.replace(privateUrl, publicUrl);
        }
        return s;
    }
}
