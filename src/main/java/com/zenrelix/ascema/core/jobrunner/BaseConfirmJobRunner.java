/*
 * Base for jobs that check whether matches reported earlier for a file have since been redacted.
 * It takes the ConfirmCommand from the job, unwrapping it from a deferred action command when
 * needed. Each reported pattern is run again over a file's parsed text, its name and its metadata
 * strings, and fresh matches are compared with the reported ones by pattern name and matching-text
 * digest. Statuses are written back onto the command's own match results, and respond sends them
 * as a ConfirmResult and marks the job done.
 */
package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.core.events.AlertEvent;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.domainmodelpublic.IPatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.IMatchTextEncryptor;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.MatchingTextEncryptor;
import com.zenrelix.ascema.endpointcommon.domain.AlertMsg;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmResult;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.DeferredActionCommand;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.patternmatching.Matcher;
import com.zenrelix.ascema.patternmatching.internal.PatternCheckCollection;
import com.google.common.eventbus.EventBus;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseConfirmJobRunner extends BaseJobRunner {
    private static final Logger LOG = Logger.getLogger(BaseConfirmJobRunner.class.getName());

    protected final ConfirmCommand command;
    /**
     * Built from the job's device id unless the settings give an override. Digests set here are
     * compared with the command's digests, so this key decides whether equal text can match.
     */
    private final IMatchTextEncryptor enc;
    /**
     * True only when the settings mark this device as an endpoint; it changes the status given to
     * unredacted results and whether an alert is posted.
     */
    private final boolean onEndpoint;
    
    public BaseConfirmJobRunner(WorkPackage wp)  {
        super(wp);
        if (wp.job().command() instanceof DeferredActionCommand) {
            DeferredActionCommand deferredActionCommand = (DeferredActionCommand) wp.job().command();
            this.command = deferredActionCommand.getConfirmCommand();
        } else {
            this.command = (ConfirmCommand) super.job.command();
        }
        String matchDecryptOverride = SettingsFile.getInstance().getMatchDecryptOverride();
        if (matchDecryptOverride.isEmpty()) {
            this.enc = new MatchingTextEncryptor(job.getDeviceId());
        } else {
            this.enc = new MatchingTextEncryptor(matchDecryptOverride);
        }
        this.onEndpoint = SettingsFile.getInstance().getDeviceType().equals(DeviceType.ENDPOINT);
    }
    
    @Override
    public void stopJob(StopReason reason, String s) {
    }

    /**
     * Returns false straight away for any result that has classification patterns. Each pass
     * is combined into OK, so any failed result makes the returned outcome false.
     */
    public boolean checkParsed(String filename, ParseResult res, boolean okSoFar) {
        boolean OK = true;
        // has the parse worked and are the files now redacted?
        FileInfoSubPart subPart = new FileInfoSubPart(filename, res.getMetadata(), res.getText());
        // Statuses set for results handled before an early return through a classification pattern
        // stay as set.
        for (IPatternMatchResult pm : command.getResults()) {
            PatternCheckCollection pc = new PatternCheckCollection(pm);
            if (!pc.getClassificationPattens().isEmpty()) {
                return false;
            }
            // Each reported result is checked against the parsed text, then the file name, then
            // every metadata string, including the Name and extension entries that FileInfoSubPart
            // adds.
            List<PatternMatchResult> raw = Matcher.getResult(filename, "", res.getText(), pc);
            raw.addAll(Matcher.getResult(filename, "", filename, new PatternCheckCollection(pm)));
            for (Map.Entry<String, String> entry : subPart.getMetadataStrings().entrySet()) {
                final String partName = entry.getKey();
                final String partValue = entry.getValue();
                raw.addAll(Matcher.getResult(filename, partName, partValue, new PatternCheckCollection(pm)));
            }
                
            // A result is marked CONFIRMED_RESOLVED only when it has no fresh match and the
            // caller's okSoFar is true.
            OK &= checkPatternsForConfirm(raw, pm, okSoFar);
        }
        return OK;
    }
    
    // marks the result as not redacted if any freshly generated match still equals the one sent from the manager
    private boolean checkPatternsForConfirm(List<PatternMatchResult> raw, IPatternMatchResult pm, boolean okSoFar) {
        boolean ret = true;
        boolean thisOneOk = true;
        for (PatternMatchResult pmr: raw) {
            if (compare(pmr, pm, raw.size() > 1)) {
                ret = false;
                thisOneOk = false;
                if (!onEndpoint && pm.getStatus().equals(ResultStatus.FOUND)) {
                    // on server leave as unresolved on status as failed
                    SearchResult.setStatusOnPatternMatch(pm, ResultStatus.FOUND, ResultStatusReason.NOT_REDACTED, "");
                } else {
                    SearchResult.setStatusOnPatternMatch(pm, ResultStatus.ALERTED, ResultStatusReason.NOT_REDACTED, "");
                }
                // One equal match is enough to mark the result not redacted, so the remaining
                // matches are not compared.
                break;
            }
        }
        // When there is no match but okSoFar is false, the status is left unchanged and true is
        // still returned.
        if (thisOneOk && okSoFar) {
            SearchResult.setStatusOnPatternMatch(pm, ResultStatus.CONFIRMED_RESOLVED, ResultStatusReason.REDACTED, "");
        }
        return ret;
    }
    
    private boolean compare(PatternMatchResult justGenerated, IPatternMatchResult sentFromManager, boolean multiple) {
        boolean tooFarAway = false;
        // The fresh match gets its digest in place before comparing; both the pattern name and the
        // digest must be equal.
        enc.setDigestAndEncryptMatchingText(justGenerated);  
        return (!tooFarAway && 
                sentFromManager.getName().equals(justGenerated.getName()) &&
                sentFromManager.getMatchingTextDigest().equals(justGenerated.getMatchingTextDigest()));
    }    
    
    /**
     * On an endpoint, an alert carrying only the file name is posted when UI details are present;
     * a path that cannot be parsed is shown whole. A response is sent either way.
     */
    public void notOK() {
        if (onEndpoint) {
            EventBus bus = com.zenrelix.ascema.core.events.EventBus.eventBus;
            String filename = "";
            try {
                Path p = Paths.get(command.getFilePath());
                if (p.getFileName() != null) {
                    filename = p.getFileName().toString();
                }
            } catch (InvalidPathException e) {
                filename = command.getFilePath();
            }
            final AlertMsg msg = new AlertMsg("Still not redacted", filename);
            if (workPack.uidetails().isPresent()) {
                bus.post(new AlertEvent(msg, workPack.uidetails().get())); // is on endpoint
            }
        }
        LOG.log(Level.INFO, "Set status not ok for {0}", command.getFilePath());
        respond();
    }

    protected void respondFromConfirmResultType(ConfirmResultType ok) {
        switch(ok) {
            case ALL_FAILED_RESULTS_NOT_CHANGED:
                setNoneRedactedAndReturnNotOK();
                break;
            case ALL_OK:
                returnOK();
                break;
            case ALL_OK_RESULTS_NOT_CHANGED:
                setAllRedactedAndReturnOK();
                break;
            case SOME_FAILED:
                notOK();
                break;
            // Only logs; no response is sent and notifyDone is not called on this path.
            case CHECK_FLAG:     
                LOG.log(Level.WARNING, "check flag for {0}", command.getFilePath());
                break;
        }
    }
    
    /**
     * Every result gets the same not-redacted status rule as in checkPatternsForConfirm before the
     * not-OK response.
     */
    protected void setNoneRedactedAndReturnNotOK() {
        for (IPatternMatchResult pm : command.getResults()) {
            if (!onEndpoint && pm.getStatus().equals(ResultStatus.FOUND)) {
                // on server leave as unresolved on status as failed
                SearchResult.setStatusOnPatternMatch(pm, ResultStatus.FOUND, ResultStatusReason.NOT_REDACTED, "");
            } else {
                SearchResult.setStatusOnPatternMatch(pm, ResultStatus.ALERTED, ResultStatusReason.NOT_REDACTED, "");
            }
        }
        notOK();
    }

    protected void setAllRedacted() {
        for (IPatternMatchResult pm : command.getResults()) {
            SearchResult.setStatusOnPatternMatch(pm, ResultStatus.CONFIRMED_RESOLVED, ResultStatusReason.REDACTED, "");
        }
    }
    
    public void setAllRedactedAndReturnOK() {
        setAllRedacted();
        returnOK();
    }    
    
    /**
     * Sends the statuses as they stand, so on the ALL_OK path they are whatever earlier checks
     * set.
     */
    protected void returnOK() {
        LOG.log(Level.INFO, "Set status ok for {0}", command.getFilePath());
        respond();
    }
    
    /**
     * The command's results carry the statuses set above. When no client is available nothing is
     * sent, but notifyDone is still called.
     */
    private void respond() {
        ConfirmResult res = new ConfirmResult(job, command,
                command.getDeviceId(), 
                command.getResults());
        Optional<IEndpointClient> client = con.getClientOrWait();
        if (client.isPresent()) {
            boolean ok = client.get().sendResult(res);
            if (!ok) {
                LOG.log(Level.WARNING, "add result failed");
            }
        }
        notifyDone(null);
    }

}
