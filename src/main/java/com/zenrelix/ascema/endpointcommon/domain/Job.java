/*
 * Job is an immutable queue entry that pairs a target device with a command held as serialised
 * bytes, along with the task instance, template, creator, priority and action settings that travel
 * with it. Callers either pass bytes that are already serialised to the public constructor, or
 * hand a BaseCommand to the private one, which serialises it through CommandSerialiser. command()
 * turns the bytes back into a command when asked. equals and hashCode rest on device id, command
 * bytes and task instance id only.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionIgnorePaths;
import com.zenrelix.ascema.endpointcommon.domain.serialiisation.CommandSerialiser;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

public class Job implements Serializable 
{
    private static final long serialVersionUID = 42L;
    
    private final String   managerUUID;         // identifier for which instance put this job into the queue 
    private final String   deviceId;            // device id
    /**
     * Only the serialised form of the command is stored; command() rebuilds the BaseCommand from
     * these bytes.
     */
    private final byte[]   commandBytes;        // serialised command
    private final String   taskInstanceId;          // id of task instance that created this job
    private final JobPriority priority;
    private final String   displayName;         // human readable name for this job
    private final boolean  performActionAutomatically; // true if the action should be performed automatically
    private final ActionIgnorePaths actionIgnorePaths; // list of paths to ignore when performing action
    private final String   createdBy;           // who created this job
    private final String   taskTemplateId;      // id of the task template that this job was created from
    
    /**
     * Parameters come in a different order from the fields: taskId is stored as taskTemplateId and
     * autoAction as performActionAutomatically. The byte array is stored as given, not copied.
     */
    public Job( String deviceId, byte[] commandBytes, String taskInstanceId, String displayName, 
                JobPriority priority, boolean autoAction, ActionIgnorePaths actionIgnorePaths, String createdBy, 
                String taskId, String managerUUID)
    {
        this.deviceId               = deviceId;
        this.commandBytes           = commandBytes;
        this.taskInstanceId         = taskInstanceId;
        this.displayName            = displayName;
        this.priority               = priority;
        this.createdBy              = createdBy;
        this.performActionAutomatically = autoAction;
        this.taskTemplateId         = taskId;
        this.managerUUID            = managerUUID;
        this.actionIgnorePaths      = actionIgnorePaths;
    }
    
    /**
     * Test factory that sets every field except the command to fixed strings, with LOWEST
     * priority, automatic action on and no ignore paths.
     */
    public static Job createForUnitTests( BaseCommand command ) 
    {
        return new Job( "deviceId", command, "taskInstanceId", "name", JobPriority.LOWEST, true, null, "createdBy", "taskId", "manageruid" );
    }
    
    /**
     * planUuid becomes the task instance id and parentId becomes the task template id.
     */
    public static Job createForUnitTests( BaseCommand command, String planUuid, String parentId ) 
    {
        return new Job( "deviceId", command, planUuid, "name", JobPriority.LOWEST, true, null, "createdBy", parentId, "manageruid" );
    }
    
    /**
     * Create a job with an empty command from a search result
     */
    public static Job createFromSearchResult( SearchResult sr ) 
    {
        // The search result's job id is stored as the task instance id. Because the command bytes
        // are a zero-length array, this job equals another only if that one also has a zero-length
        // command.
        Job ret = new Job(
            sr.getDeviceId(),
            new byte[0],
            sr.getJobId(),
            "",
            JobPriority.LOWEST,
            false,
            null,
            sr.getCreatedBy(),
            "",
            sr.getManagerUUID()
        );
        
        return ret;
    }
    
    private Job(
        String deviceId, 
        BaseCommand command, 
        String taskInstanceId, 
        String displayName, 
        JobPriority priority, 
        boolean autoAction,
        ActionIgnorePaths actionIgnorePaths, 
        String createdBy, 
        String taskId, 
        String managerUUID )
    {
        this.deviceId               = deviceId;
        // The command is serialised here once, and only the resulting bytes are kept on the job.
        this.commandBytes           = CommandSerialiser.toByteArray( command );
        this.taskInstanceId         = taskInstanceId;
        this.displayName            = displayName;
        this.priority               = priority;
        this.createdBy              = createdBy;
        this.performActionAutomatically = autoAction;
        this.actionIgnorePaths      = actionIgnorePaths;
        this.taskTemplateId         = taskId;
        this.managerUUID            = managerUUID;
    }

    /**
     * For serialization code
     */
    public Job() 
    {
        // commandBytes stays null here, unlike createFromSearchResult, which uses an empty array.
        // Arrays.hashCode gives 0 for null, and Arrays.equals treats two nulls as equal.
        deviceId            = "";
        commandBytes        = null;
        taskInstanceId      = "";
        priority            = JobPriority.MEDIUM;
        performActionAutomatically = false;
        createdBy           = "";
        displayName         = "";
        taskTemplateId      = "";
        managerUUID         = "";
        actionIgnorePaths   = null;
    }

    public String getDeviceId() 
    {
        return deviceId;
    }

    public JobPriority getPriority() 
    {
        return priority;
    }

    /**
     * Returns the stored array itself, so writing into it changes what equals and hashCode see.
     */
    public byte[] getCommandBytes() {
        return commandBytes;
    }

    public boolean isPerformActionAutomatically() {
        return performActionAutomatically;
    }

    public ActionIgnorePaths getActionIgnorePaths() {
        return actionIgnorePaths;
    }
    
    @JsonIgnore
    public Optional<ActionIgnorePaths> getActionIgnorePathsOpt() {
        if ( actionIgnorePaths == null ) {
            return Optional.empty();
        }
        return Optional.of( actionIgnorePaths );
    }
    
    public String getCreatedBy() {
        return createdBy;
    }

    @JsonIgnore
    public BaseCommand command() 
    {
        return CommandSerialiser.fromByteArray(commandBytes);
    }

    public String getTaskInstanceId() 
    {
        return taskInstanceId;
    }

    public String getTaskTemplateId() 
    {
        return taskTemplateId;
    }

    public String getManagerUUID() 
    {
        return managerUUID;
    }

    @Override
    public String toString() 
    {
        // Leaves out commandBytes and actionIgnorePaths.
        return "Job{" + "managerUUID=" + managerUUID + ", deviceId=" + deviceId + 
               ", taskInstanceId=" + taskInstanceId + ", priority=" + priority + 
               ", displayName=" + displayName + ", performActionAutomatically=" + performActionAutomatically + 
               ", createdBy=" + createdBy + ", taskTemplateId=" + taskTemplateId + '}';
    }

    public String getDisplayName() {
      return displayName;
    }

    @Override
    public int hashCode() 
    {
        // Uses the same three fields as equals, so equal jobs hash alike. The result is 59 * (59 *
        // (59 * 3 + h(deviceId)) + h(commandBytes)) + h(taskInstanceId), where a null field hashes
        // to 0.
        int hash = 3;
        hash = 59 * hash + Objects.hashCode(this.deviceId);
        hash = 59 * hash + Arrays.hashCode(this.commandBytes);
        hash = 59 * hash + Objects.hashCode(this.taskInstanceId);
        return hash;
    }

    @Override
    public boolean equals(Object obj) 
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so an instance of a subclass never equals a plain Job.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Job other = (Job) obj;
        if (!Objects.equals(this.deviceId, other.deviceId)) {
            return false;
        }
        if (!Objects.equals(this.taskInstanceId, other.taskInstanceId)) {
            return false;
        }
        
        // Priority, display name, creator, template id, manager id and action settings play no
        // part, so two jobs that differ only in those are equal.
        return Arrays.equals(commandBytes, other.commandBytes);
    }
}
