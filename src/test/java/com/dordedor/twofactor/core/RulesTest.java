/*
 * Checks Totp against codes computed independently here, and checks CIDR matching and address
 * parsing in IpValidator.
 */
package com.dordedor.twofactor.core;

import com.dordedor.twofactor.core.dtolayer.dtos.IpRepresentation;
import com.dordedor.twofactor.core.model.IpValidator;
import com.dordedor.twofactor.core.model.exceptions.ParseIPException;
import com.dordedor.twofactor.core.security.Totp;
import com.google.common.io.BaseEncoding;
import org.junit.jupiter.api.Test;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.ByteBuffer;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RulesTest {

    /** RFC 6238 code for the secret at the given time, computed apart from Totp. */
    public static int code(String secret, long millis) throws Exception {
        // The counter is the time divided by the 30-second step, as an 8-byte big-endian long. The
        // low nibble of the last of the 20 digest bytes picks a 4-byte window, whose sign bit is
        // masked off before reducing to six digits.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(BaseEncoding.base32().decode(secret), "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 30000).array());
        int offset = hash[19] & 0xF;
        return (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF) % 1000000;
    }

    @Test
    void totpAcceptsTheCurrentCodeOnly() throws Exception {
        // The secret comes from the same Totp that validates it. With the third argument 0, a code
        // five steps old is rejected while the current one passes.
        Totp totp = Totp.build(30, "Wiki", 16);
        String secret = totp.generateBase32Secret();
        assertTrue(totp.validateCurrentNumber(secret, code(secret, System.currentTimeMillis()), 0, false));
        assertFalse(totp.validateCurrentNumber(secret, code(secret, System.currentTimeMillis() - 5 * 30000), 0, false));
    }

    @Test
    void ipValidatorMatchesCidrBlocks() throws Exception {
        // A /16 block matches any address sharing its first two octets and rejects one that
        // differs in the second. An IPv6 prefix matches the same way, and an octet over 255 fails
        // in the constructor.
        IpValidator block = new IpValidator("10.1.0.0/16");
        assertTrue(block.matches(List.of(new IpRepresentation("10.1.200.7", "REQ_REMOTE_ADDR")), false));
        assertFalse(block.matches(List.of(new IpRepresentation("10.2.0.1", "REQ_REMOTE_ADDR")), false));
        assertTrue(new IpValidator("2001:db8::/32").matches(List.of(new IpRepresentation("2001:db8::1", "X-Forwarded-For")), false));
        assertThrows(ParseIPException.class, () -> new IpValidator("10.1.0.300"));
    }
}
