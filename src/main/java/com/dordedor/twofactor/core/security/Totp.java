/*
 * Makes and checks six-digit time-based one-time numbers. generateBase32Secret draws a random
 * Base32 secret. validateCurrentNumber recomputes the HMAC-SHA1 number for times around now and
 * compares it with the one given. qrImageUrl puts the secret into an otpauth URI and renders it as
 * a Base64-encoded QR image. All three read the step, label and key size set through build or the
 * setters.
 */
package com.dordedor.twofactor.core.security;

import com.dordedor.twofactor.core.model.QRCodeGenerator;
import com.dordedor.twofactor.core.utils.StringUsefulUtils;
import com.google.common.io.BaseEncoding;
import com.google.zxing.WriterException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Totp {
    /**
     * Step in seconds; a value of 0 makes generation and checking fall back to 30.
     */
    private long timeStep;
    private String label;
    /**
     * Secret length in characters, with five random bits in each, so 16 gives 80 bits.
     */
    private int keySize;
    private final int DUO_MILLIS = 30000;

    public static Totp build(long timeStep, String label, int keySize) {
        return new Totp(timeStep, label, keySize);
    }
    private Totp(long timeStep, String label, int keySize){
        this.timeStep = timeStep;
        this.label = label;
        this.keySize = keySize;
    }

    public void setTimeStep(long timeStep) { this.timeStep = timeStep; }
    public void setLabel(String label) { this.label = label; }
    public void setKeySize(int keySize) { this.keySize = keySize; }


    public String generateBase32Secret(){
        return generateBase32Secret(keySize);
    }

    /**
     * Each draw of 0–25 maps to 'A'–'Z' and each draw of 26–31 maps to '2'–'7', so 27 gives '3';
     * this is the alphabet the decoder in generateNumber expects.
     */
    public String generateBase32Secret(int qty) {
        StringBuilder sb =  new StringBuilder(qty);
        Random rnd =  new SecureRandom();
        for (int i = 0; i < qty; i++) {
            int val = rnd.nextInt(32);
            if(val < 26){
                sb.append((char)('A' + val ));
            }else{
                sb.append((char)('2' + (val - 26)));
            }
        }
        return sb.toString();
    }

    /**
     * The check is repeated 30000 ms earlier only when isDuo is set and the check at now fails,
     * whatever timeStep is.
     */
    public boolean validateCurrentNumber(String base32Secret, int authNumber, int window, boolean isDuo) throws GeneralSecurityException {
        boolean isValid = validateCurrentNumber(base32Secret, authNumber, window, System.currentTimeMillis(), this.timeStep);
        if(isDuo && !isValid) {
            isValid = validateCurrentNumber(base32Secret, authNumber, window, System.currentTimeMillis() - DUO_MILLIS, this.timeStep);
        }
        return isValid;
    }

    /**
     * window is milliseconds on either side of time, not a count of steps, and 0 or less checks
     * time alone; window 30000 with a 30-second step tests three instants: time−30000, time and
     * time+30000.
     */
    private boolean validateCurrentNumber(String base32Secret, int authNumber, int window, long time, long timeStep) throws GeneralSecurityException {
        long from = time;
        long to = time;
        if(window > 0) {
            from -= window;
            to += window;
        }

        // convert time step to milliseconds:
        long timeStepMillis = (timeStep != 0 ? timeStep : 30) * 1000;
        for(long l = from; l <= to; l+= timeStepMillis) {
            long compare = generateNumber(base32Secret, l, timeStep);
            // generateNumber drops leading zeros, so a displayed 012345 matches when authNumber is
            // 12345.
            if(compare == authNumber) return true;
        }

        return false;
    }


    //generate number returns rfc6238 TOTP
    private long generateNumber(String base32Secret, long timeMs, long timeStep) throws GeneralSecurityException {
        byte[] key = BaseEncoding.base32().decode(base32Secret);
        byte[] data = new byte[8];
        long value;
        if(timeStep!= 0){
            // Whole steps since the epoch, so timeMs 90000 with step 30 gives 3.
            value = timeMs / 1000 / timeStep;
        }else{
            value = timeMs / 1000 / 30;
        }

        // The counter goes big-endian into the tail of the eight bytes, so counter 3 leaves 00 00
        // 00 00 00 00 00 03.
        for (int i = 7; value > 0; i--) {
            data[i] = (byte) (value & 0xFF);
            value >>= 8;
        }

        SecretKeySpec signKey = new SecretKeySpec(key, "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signKey);
        byte[] hash = mac.doFinal(data);
        // The low four bits of the last byte choose an offset of 0–15, so the four bytes read end
        // at index 18 at most of the 20-byte SHA-1 result.
        int offset = hash[hash.length - 1] & 0xF;

        long truncatedHash = 0;
        for (int i = offset; i < offset + 4; ++i) {
            truncatedHash <<= 8;
            truncatedHash |= (hash[i] & 0xFF);
        }

        // Clearing the sign bit leaves 31 bits, and modulo one million then keeps six decimal
        // digits.
        truncatedHash &= 0x7FFFFFFF;
        truncatedHash %= 1000000;

        return truncatedHash;
    }



    /**
     * Returns Base64 text of a 250 by 250 QR image, not a link.
     */
    public String qrImageUrl(String secret, String email) throws IOException, WriterException {
        String text = getOtpAuthPart(secret, email);
        return Base64.getEncoder().encodeToString(QRCodeGenerator.getQRCodeImage(text, 250, 250));
    }


    /**
     * Only the label is URL-encoded, and secret and email go in as given. The label serves as both
     * the prefix and the issuer, and period is this.timeStep.
     */
    private String getOtpAuthPart(String secret, String email) {
        String label = StringUsefulUtils.encodeUrl(this.label);
        return "otpauth://totp/" +
                label +
                ":" +
                email +
                "?secret=" +
                secret +
                "&issuer=" +
                label +
                "&period="+this.timeStep;
    }
}
