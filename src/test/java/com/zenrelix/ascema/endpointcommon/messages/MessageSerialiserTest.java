/*
 * Checks that MessageSerialiser writes a message as JSON text encrypted for a public key, so that
 * its contents cannot be read from the text, and that only the matching private key reads it back.
 * One key pair is made once for the class and used by both cases, while a second pair made inside
 * a case plays the part of a different recipient.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenrelix.ascema.endpointcommon.domain.AgentDiagnosticsStaticData;
import com.zenrelix.ascema.endpointcommon.domain.DeviceDetails;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.jms.KeyException;
import com.zenrelix.ascema.endpointcommon.jms.MessageEncryptor;

import java.security.KeyPair;

import org.junit.jupiter.api.Test;

class MessageSerialiserTest {

    /**
     * Static, so both cases encrypt and decrypt with the same pair.
     */
    private static final KeyPair SERVER = new MessageEncryptor().createKeys();

    @Test
    void registerEncryptedForServerKeyReadsBackWithItsPrivateKey() throws KeyException {
        DeviceDetails details = new DeviceDetails();
        details.setDeviceId("dev-1");
        details.setHostname("host-a");
        details.setDeviceType(DeviceType.ENDPOINT);
        AgentDiagnosticsStaticData stat = new AgentDiagnosticsStaticData();
        stat.setNumProcessors("4");
        details.setStaticData(stat);

        String text = MessageSerialiser.toJson(new RegisterMessage("dev-1", details), SERVER.getPublic());
        // The hostname must not appear in the text, which shows the details were encrypted rather
        // than written as plain JSON.
        assertFalse(text.contains("host-a"));

        // fromJson returns an Optional, so orElseThrow makes an empty result fail the case, and
        // the cast checks that the concrete message type came back.
        RegisterMessage back = (RegisterMessage) MessageSerialiser.fromJson(text, SERVER.getPrivate()).orElseThrow();
        assertEquals(MessageType.REGISTER, back.getType());
        assertEquals("host-a", back.getDetails().getHostname());
        assertEquals(DeviceType.ENDPOINT, back.getDetails().getDeviceType());
        // The nested static data is compared too, so the nested objects are carried through as
        // well as the top level.
        assertEquals("4", back.getDetails().getStaticData().getNumProcessors());
    }

    @Test
    void otherPrivateKeyCannotRead() throws KeyException {
        String text = MessageSerialiser.toJson(new PingMessage("dev-1"), SERVER.getPublic());
        KeyPair other = new MessageEncryptor().createKeys();
        // A private key from an unrelated pair must make fromJson throw KeyException; returning
        // any result fails the case.
        assertThrows(KeyException.class, () -> MessageSerialiser.fromJson(text, other.getPrivate()));
    }
}
