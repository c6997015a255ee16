/*
 * Reply that holds either a string or a boolean, with type saying which of the two is meaningful.
 * Each one-argument constructor sets its value and STRING or BOOLEAN, the no-argument constructor
 * marks INVALID, and Jackson uses the three-argument constructor to restore all three fields as
 * sent. The unused value keeps its default, null or false, so callers check the type or
 * isInvalidTokenResponse before reading a value.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Reply from the server carrying either a string response or a boolean response.
 * A reply of type INVALID marks a rejected device token.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class ServerReplyMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String stringResponse;
    private boolean booleanResponse;
    private TYPE type;

    /**
     * A missing "booleanResponse" property arrives as false, the primitive default.
     */
    @JsonCreator
    public ServerReplyMessage(@JsonProperty("stringResponse") String stringResponse,
                              @JsonProperty("booleanResponse") boolean booleanResponse,
                              @JsonProperty("type") TYPE type) {
        this.stringResponse = stringResponse;
        this.booleanResponse = booleanResponse;
        this.type = type;
    }

    private enum TYPE {
        INVALID,
        STRING,
        BOOLEAN;
    }

    public ServerReplyMessage(String stringResponse){
        this.stringResponse = stringResponse;
        this.type = TYPE.STRING;
    }

    public ServerReplyMessage(boolean booleanResponse){
        this.booleanResponse = booleanResponse;
        this.type = TYPE.BOOLEAN;
    }

    public ServerReplyMessage(){
        this.type = TYPE.INVALID;
    }

    public String getStringResponse() {
        return stringResponse;
    }

    public boolean isBooleanResponse() {
        return booleanResponse;
    }

    public TYPE getType() {
        return type;
    }

	//To check if the device token was rejected by the server
    @JsonIgnore
    public boolean isInvalidTokenResponse(){
        // Only INVALID counts, so a STRING or BOOLEAN reply is treated as valid whatever its
        // value; @JsonIgnore keeps this derived flag out of the JSON.
        return type.equals(TYPE.INVALID);
    }
}
