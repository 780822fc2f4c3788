/*
 * Spring creates this bean with the STOMP SimpMessagingTemplate and stores it in a static field so
 * static code can send messages. getMessagingTemplate returns null until the bean has been built.
 */
package com.welrozo.ppdrconference.ws;

import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Component;

/**
 * MessagingHelper: hands the application's STOMP messaging template to the static helpers
 */
@Component
public class MessagingHelper {

    private static SimpMessagingTemplate messagingTemplate;

    public MessagingHelper(SimpMessagingTemplate template) {
        setMessagingTemplate(template);
    }

    private static void setMessagingTemplate(SimpMessagingTemplate template) {
        messagingTemplate = template;
    }

    public static SimpMessagingTemplate getMessagingTemplate() {
        return messagingTemplate;
    }
}
