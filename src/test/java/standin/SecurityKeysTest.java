/*
 * Exercises security-key second factors over HTTP with a software authenticator. WebAuthn keys are
 * registered, listed, used for login and deleted, and bad input is refused. Legacy U2F devices are
 * put straight into the device service and then used for login and deleted. SoftKey holds one EC
 * key pair on secp256r1 and a random 16-byte id, and builds registration responses, WebAuthn
 * assertions and U2F sign responses from the options the server returns, so each response answers
 * the challenge of the same session. The static byte helpers assemble those messages, at adds the
 * atl_token, and enable2fa makes a user owe the second factor on the next login.
 */
package standin;

import com.atlassian.sal.api.user.UserManager;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.dordedor.twofactor.core.services.entities.LoggerActionService;
import com.dordedor.twofactor.core.services.entities.U2FDeviceService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.yubico.u2f.data.DeviceRegistration;
import com.yubico.u2f.data.messages.SignResponse;
import net.java.ao.Query;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J11 (WebAuthn keys) and J12 (legacy U2F devices), driven by a software authenticator. */
class SecurityKeysTest {
    /**
     * One shared mapper parses the server's JSON and writes the authenticator's responses.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    static final String WEBAUTH = "/rest/authpluginresources/1.0/webauth_resources/";
    static final String U2F = "/rest/authpluginresources/1.0/u2f_resources/";

    @Test
    void webAuthnKeyIsRegisteredListedUsedForLoginAndDeleted() throws Exception {
        try (TestHost host = new TestHost()) {
            SoftKey key = new SoftKey();
            TestHost.Client alice = host.client().login("alice");
            String token = alice.token();
            // The registration options come back as JSON; the relying-party id must be localhost,
            // and attest hashes it into authData.
            JsonNode options = JSON.readTree(alice.postJson(at(WEBAUTH + "init_registration", token), "{\"name\":\"desk key\"}").body());
            assertEquals("localhost", options.at("/rp/id").asText());
            // attest answers the challenge from these options, using the origin derived from the
            // base URL.
            assertEquals(200, alice.postJson(at(WEBAUTH + "finish_registration", token), key.attest(options, origin(host))).statusCode());
            JsonNode listed = JSON.readTree(alice.get(at(WEBAUTH + "user_credentials", token)).body());
            assertEquals("desk key", listed.at("/0/name").asText());
            // The delete path is built now from the listed id and used after the next login.
            String delete = WEBAUTH + "delete_credential?deviceId=" + listed.at("/0/id").asText();
            // enable2fa makes the next login owe the second factor, so the fresh client below is
            // sent to authlogin.
            enable2fa(host, "alice");

            TestHost.Client again = host.client().login("alice");
            assertTrue(again.get("/").headers().firstValue("Location").orElse("").contains("authlogin"));
            token = again.token();
            // init_assertion takes no body; the challenge in its reply is what the assertion
            // signs.
            JsonNode request = JSON.readTree(again.postJson(at(WEBAUTH + "init_assertion", token), null).body());
            assertEquals(200, again.postJson(at(WEBAUTH + "finish_login", token), login(key.assertion(request, origin(host), false))).statusCode());
            assertTrue(again.get("/").body().contains("Logged in as alice"));
            // A GET on the delete path is answered 405 and the key stays listed; only the POST
            // removes it.
            assertEquals(405, again.get(at(delete, token)).statusCode());
            assertEquals("desk key", JSON.readTree(again.get(at(WEBAUTH + "user_credentials", token)).body()).at("/0/name").asText());
            assertEquals(200, again.postJson(at(delete, token), null).statusCode());
            assertEquals("[]", again.get(at(WEBAUTH + "user_credentials", token)).body());
        }
    }

    @Test
    void webAuthnRefusesBadNamesDeletionWithoutSecondFactorAndTamperedAssertions() throws Exception {
        try (TestHost host = new TestHost()) {
            SoftKey key = new SoftKey();
            TestHost.Client alice = host.client().login("alice");
            String token = alice.token();
            // A name made only of whitespace is refused with 400.
            HttpResponse<String> blank = alice.postJson(at(WEBAUTH + "init_registration", token), "{\"name\":\" \"}");
            assertEquals(400, blank.statusCode());
            assertTrue(blank.body().contains("Enter a name for the security key."));
            JsonNode options = JSON.readTree(alice.postJson(at(WEBAUTH + "init_registration", token), "{\"name\":\"desk key\"}").body());
            alice.postJson(at(WEBAUTH + "finish_registration", token), key.attest(options, origin(host)));
            // A second key under an existing name is refused already at init_registration.
            HttpResponse<String> duplicate = alice.postJson(at(WEBAUTH + "init_registration", token), "{\"name\":\"desk key\"}");
            assertEquals(400, duplicate.statusCode());
            assertTrue(duplicate.body().contains("You already have a security key with this name."));
            // Deleting before the second factor has been enabled and passed is refused with a
            // permission message.
            HttpResponse<String> delete = alice.postJson(at(WEBAUTH + "delete_credential?deviceId=1", token), null);
            assertEquals(400, delete.statusCode());
            assertTrue(delete.body().contains("You do not have permission to do this."));

            enable2fa(host, "alice");
            TestHost.Client again = host.client().login("alice");
            token = again.token();
            JsonNode request = JSON.readTree(again.postJson(at(WEBAUTH + "init_assertion", token), null).body());
            // A tampered assertion fails with 400 and is logged as a failure under UNKNOWN, not
            // alice, and the session still owes the second factor.
            assertEquals(400, again.postJson(at(WEBAUTH + "finish_login", token), login(key.assertion(request, origin(host), true))).statusCode());
            assertEquals(1, logged(host, "UNKNOWN"));
            assertTrue(again.get("/").headers().firstValue("Location").orElse("").contains("authlogin"));
        }
    }

    @Test
    void legacyU2fDeviceIsListedUsedForLoginAndDeletedButNotRegistered() throws Exception {
        try (TestHost host = new TestHost()) {
            SoftKey key = new SoftKey();
            // The legacy device is stored directly through the service, because registration over
            // U2F is refused below; the registration is built from the key's id and public point,
            // both URL-safe Base64.
            host.bean(U2FDeviceService.class).add("alice", "old key", new Date(),
                    new DeviceRegistration(b64(key.id), b64(key.point()), null, 0, false).toJson());
            enable2fa(host, "alice");
            TestHost.Client alice = host.client().login("alice");
            String token = alice.token();
            // init_login returns the sign requests, and u2fSign answers the first one.
            JsonNode request = JSON.readTree(alice.postJson(at(U2F + "init_login", token), null).body());
            // A corrupted signature is refused and logged once under alice.
            assertEquals(400, alice.postJson(at(U2F + "login", token), login(key.u2fSign(request, true))).statusCode());
            assertEquals(1, logged(host, "alice"));
            assertEquals(200, alice.postJson(at(U2F + "login", token), login(key.u2fSign(request, false))).statusCode());
            assertTrue(alice.get("/").body().contains("Logged in as alice"));
            assertEquals(400, alice.postJson(at(U2F + "login", token), login(key.u2fSign(request, false))).statusCode(), "a used challenge is spent");
            JsonNode devices = JSON.readTree(alice.get(U2F + "get_remote_user_devices").body());
            assertEquals("old key", devices.at("/0/name").asText());
            // Registering new U2F devices is refused at both steps.
            assertEquals(400, alice.postJson(at(U2F + "init_register", token), null).statusCode());
            assertEquals(400, alice.postJson(at(U2F + "register", token), "{}").statusCode());
            // Deleting the only device answers with the now empty list.
            assertEquals("[]", alice.postJson(at(U2F + "delete_device?deviceId=" + devices.at("/0/id").asText(), token), null).body());
            // With U2F switched off, even init_login is refused with a Bad Request body.
            host.bean(ConfigurationService.class).setAuthU2FEnable(false);
            HttpResponse<String> off = alice.postJson(at(U2F + "init_login", token), null);
            assertEquals(400, off.statusCode());
            assertTrue(off.body().contains("Bad Request"), off.body());
        }
    }

    static String at(String path, String token) {
        // Adds atl_token with & when the path already has a query, otherwise with ?;
        // delete_credential?deviceId=1 becomes delete_credential?deviceId=1&atl_token= followed by
        // the token.
        return path + (path.contains("?") ? "&" : "?") + "atl_token=" + token;
    }

    static String origin(TestHost host) {
        return host.host.baseUrl.replaceFirst("(//[^/]+).*", "$1");
    }

    static void enable2fa(TestHost host, String user) {
        // Stores an active TOTP record with a fixed secret and then finishes its registration, so
        // the user owes the second factor without enrolling over HTTP.
        host.bean(Auth2FAService.class).add(user, "JBSWY3DPEHPK3PXP", true);
        host.bean(Auth2FAService.class).finishRegistration(host.bean(UserManager.class).getUserProfile(user));
    }

    /** Failed second-factor logins in the audit log under the given name. */
    static long logged(TestHost host, String user) {
        // The action type is matched by its literal name, here the failed second-factor login.
        return host.bean(LoggerActionService.class).getByQuery(Query.select().where("USERNAME = ? AND ACTIONTYPE = ?", user, "PASS_2FA_FAILED")).size();
    }

    static String login(String tokenResponse) throws Exception {
        // Wraps a serialized response as tokenResponse, always with rememberMe true.
        return JSON.writeValueAsString(Map.of("tokenResponse", tokenResponse, "rememberMe", true));
    }

    static String b64(byte[] bytes) {
        // URL-safe Base64 without padding, so the 16 id bytes become 22 characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A software authenticator: one P-256 key signing WebAuthn and U2F messages. */
    static class SoftKey {
        /**
         * The key pair whose public point is registered and whose private key signs every
         * response.
         */
        final KeyPair pair;
        /**
         * 16 random bytes used as both the WebAuthn credential id and the U2F key handle.
         */
        final byte[] id = new byte[16];

        SoftKey() throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            // The key is on secp256r1, so each affine coordinate fits in 32 bytes and point() is
            // 65 bytes long.
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            pair = generator.generateKeyPair();
            new SecureRandom().nextBytes(id);
        }

        /** A registration response with attestation format "none". */
        String attest(JsonNode options, String origin) throws Exception {
            // The client data carries the server's challenge and the origin and is sent as is;
            // nothing is signed at registration.
            byte[] clientData = clientData("webauthn.create", options.get("challenge").asText(), origin);
            byte[] point = point();
            // The x and y coordinates, bytes 1 to 33 and 33 to 65 of the point, are placed between
            // fixed prefixes to form the credential public key, 77 bytes in all.
            byte[] cose = cat(hex("a5010203262001215820"), slice(point, 1, 33), hex("225820"), slice(point, 33, 65));
            // authData is the 32-byte hash of the rp id, five fixed bytes, sixteen zero bytes, the
            // id length as two bytes (0 and 16), the id and the key: 32+5+16+2+16+77 = 148 bytes.
            byte[] authData = cat(sha256(options.at("/rp/id").asText().getBytes()), new byte[]{0x45, 0, 0, 0, 0}, new byte[16],
                    new byte[]{0, (byte) id.length}, id, cose);
            // The authData length is written as a single byte after the fixed prefix, so it must
            // stay below 256; 148 fits.
            byte[] attestation = cat(hex("a363666d74646e6f6e656761747453746d74a068617574684461746158"), new byte[]{(byte) authData.length}, authData);
            return credential(Map.of("clientDataJSON", b64(clientData), "attestationObject", b64(attestation)));
        }

        /** An assertion for the server's request; tampered ones change the signed data after signing. */
        String assertion(JsonNode request, String origin, boolean tampered) throws Exception {
            JsonNode options = request.get("publicKeyCredentialRequestOptions");
            byte[] clientData = clientData("webauthn.get", options.get("challenge").asText(), origin);
            // The login authData is only the rp-id hash plus five bytes, 37 in all.
            byte[] authData = cat(sha256(options.get("rpId").asText().getBytes()), new byte[]{0x05, 0, 0, 0, 1});
            // The signature covers authData followed by the hash of the client data.
            byte[] signature = sign(authData, sha256(clientData));
            // Index 36 is the last of the five bytes after the hash; changing it after signing
            // leaves the signature over data the server no longer receives.
            authData[36] += tampered ? 1 : 0;
            return credential(Map.of("clientDataJSON", b64(clientData), "authenticatorData", b64(authData), "signature", b64(signature)));
        }

        /** A U2F sign response to the first sign request. */
        String u2fSign(JsonNode request, boolean wrong) throws Exception {
            JsonNode sign = request.at("/signRequests/0");
            // The client data JSON echoes the sign request's challenge and uses its appId as the
            // origin.
            String clientData = JSON.writeValueAsString(Map.of("typ", "navigator.id.getAssertion",
                    "challenge", sign.get("challenge").asText(), "origin", sign.get("appId").asText()));
            byte[] counter = {1, 0, 0, 0, 1};
            // The signature covers the hash of the appId, the counter bytes and the hash of the
            // client data, in that order.
            byte[] signature = sign(sha256(sign.get("appId").asText().getBytes()), counter, sha256(clientData.getBytes(StandardCharsets.UTF_8)));
            // Adding 1 to the last signature byte breaks the signature while keeping its length.
            signature[signature.length - 1] += wrong ? 1 : 0;
            // The counter bytes are sent in front of the signature, and the id names the key.
            return new SignResponse(b64(clientData.getBytes(StandardCharsets.UTF_8)), b64(cat(counter, signature)), b64(id)).toJson();
        }

        String credential(Map<String, String> response) throws Exception {
            // id and rawId are both the encoded id, the same one attest put into authData.
            return JSON.writeValueAsString(Map.of("id", b64(id), "rawId", b64(id), "type", "public-key",
                    "response", response, "clientExtensionResults", Map.of()));
        }

        byte[] clientData(String type, String challenge, String origin) throws Exception {
            return JSON.writeValueAsBytes(Map.of("type", type, "challenge", challenge, "origin", origin));
        }

        /**
         * Updating with each part in turn signs their concatenation, so callers pass fields
         * without joining them first.
         */
        byte[] sign(byte[]... parts) throws Exception {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(pair.getPrivate());
            for (byte[] part : parts) {
                signature.update(part);
            }
            return signature.sign();
        }

        /** The public key as an uncompressed point: 04 || x || y. */
        byte[] point() {
            ECPublicKey publicKey = (ECPublicKey) pair.getPublic();
            // fixed pads or trims each coordinate to exactly 32 bytes.
            return cat(new byte[]{4}, fixed(publicKey.getW().getAffineX()), fixed(publicKey.getW().getAffineY()));
        }
    }

    static byte[] fixed(BigInteger value) {
        // toByteArray is two's complement, so a coordinate with its top bit set comes back as 33
        // bytes with a leading zero, and a small one as fewer than 32 bytes.
        byte[] bytes = value.toByteArray();
        byte[] result = new byte[32];
        int length = Math.min(32, bytes.length);
        // The low-order bytes are copied right-aligned: 33 bytes lose the leading zero, and 31
        // bytes land at offset 1 behind a zero.
        System.arraycopy(bytes, bytes.length - length, result, 32 - length, length);
        return result;
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    static byte[] hex(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    static byte[] slice(byte[] bytes, int from, int to) {
        return Arrays.copyOfRange(bytes, from, to);
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
