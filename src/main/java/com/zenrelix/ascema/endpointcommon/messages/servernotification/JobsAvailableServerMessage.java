/*
 * Server notification of type JOB_AVAILABLE that bundles a list of Job entries with the
 * ServerUIDetails. The typed constructor sets both along with the type and a fresh message id;
 * Jackson uses the no-argument constructor and fills jobs and uidetails from the JSON, and the
 * setters let either be replaced. The list is kept as the reference given, without a copy.
 */
package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenrelix.ascema.endpointcommon.domain.Job;

import java.util.List;

//Tells the client which jobs are available, along with the server UI details
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class JobsAvailableServerMessage extends ServerNotificationBase{
    private static final long serialVersionUID = 1L;

    @JsonProperty
    private List<Job> jobs;

    @JsonProperty
    private ServerUIDetails uidetails;

    public JobsAvailableServerMessage(){
    }

    public JobsAvailableServerMessage(List<Job> jobs, ServerUIDetails uidetails){
        super(NotificationType.JOB_AVAILABLE);
        this.jobs = jobs;
        this.uidetails = uidetails;
    }

    public void setJobs(List<Job> jobs) {
        this.jobs = jobs;
    }

    public void setUidetails(ServerUIDetails uidetails) {
        this.uidetails = uidetails;
    }

    public ServerUIDetails getUidetails() {
        return uidetails;
    }

    public List<Job> getJobs() {
        return jobs;
    }
}
