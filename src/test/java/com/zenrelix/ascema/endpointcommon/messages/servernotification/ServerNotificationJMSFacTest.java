/*
 * Checks that a cancel-job notification signed into an ActiveMQ map message is refused, with an
 * empty result from fromJMSMessageValidate, when the signed text was altered after signing or when
 * it is checked with a public key from another pair.
 */
package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.endpointcommon.jms.MessageEncryptor;

import jakarta.jms.JMSException;

import java.security.KeyPair;

import org.apache.activemq.command.ActiveMQMapMessage;
import org.junit.jupiter.api.Test;

class ServerNotificationJMSFacTest {

    private static final KeyPair SERVER = new MessageEncryptor().createKeys();

    /**
     * Builds a fresh map message each call, holding a cancel-job notification for the given id and
     * signed with the shared server private key.
     */
    private static ActiveMQMapMessage signed(String instanceId) throws JMSException {
        ActiveMQMapMessage m = new ActiveMQMapMessage();
        ServerNotificationJMSFac.toJMSMessageWithSignature(new CancelJobServerMessage(instanceId), m, SERVER.getPrivate());
        return m;
    }

    @Test
    void tamperedOrForeignNotificationIsRefused() throws JMSException {
        ActiveMQMapMessage m = signed("task-1");
        // Entry "1" holds text containing the id, so swapping task-1 for task-2 after signing must
        // break the signature.
        m.setString("1", m.getString("1").replace("task-1", "task-2"));
        assertTrue(ServerNotificationJMSFac.fromJMSMessageValidate(m, SERVER.getPublic()).isEmpty());

        KeyPair other = new MessageEncryptor().createKeys();
        assertTrue(ServerNotificationJMSFac.fromJMSMessageValidate(signed("task-1"), other.getPublic()).isEmpty());
    }
}
