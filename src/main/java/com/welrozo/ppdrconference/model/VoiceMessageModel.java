/*
 * Holds a voice message's id, recipient numbers, broadcast details and message file, with Lombok
 * generating getters, setters and toString.
 */
package com.welrozo.ppdrconference.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class VoiceMessageModel {
    private String messageId;
    private String[] recipients;
    private String broadcastSourceNumber;
    private String broadcastUUID;
    private String broadcastType;
    private String broadcastDialNumber;
    private String messageFile;
}
