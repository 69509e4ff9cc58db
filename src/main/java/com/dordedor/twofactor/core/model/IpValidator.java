/*
 * Parses one whitelist entry once into raw address bytes and a prefix length, then tests candidate
 * addresses by comparing their leading prefix bits with those bytes. The constructor throws
 * ParseIPException on any malformed entry, and validateAddress reuses it for form checks. The
 * public matches narrows the request's candidate addresses by their header and hands each one to
 * the private bit-wise comparison.
 */
package com.dordedor.twofactor.core.model;

import com.dordedor.twofactor.core.dtolayer.dtos.IpRepresentation;
import com.dordedor.twofactor.core.model.exceptions.ParseIPException;
import com.google.common.net.InetAddresses;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * One whitelist entry: a single IPv4/IPv6 address or a CIDR block such as 10.0.0.0/8.
 */
public class IpValidator {

    /**
     * Header name IpFilterServiceImpl gives the request's own remote address.
     */
    private static final String REMOTE_ADDRESS_HEADER = "REQ_REMOTE_ADDR";

    /**
     * Raw bytes of the entry's address, as returned by Guava's InetAddresses; the candidate must
     * have the same length to match.
     */
    private final byte[] network;
    /**
     * Count of leading bits that must match; when the entry has no slash part it is the full
     * width, 32 for IPv4 and 128 for IPv6.
     */
    private final int prefix;

    public IpValidator(String config) throws ParseIPException {
        if (StringUtils.isBlank(config)) {
            throw new ParseIPException("Empty ip address");
        }
        String[] parts = config.trim().split("/", -1);
        if (parts.length > 2) {
            throw new ParseIPException("Wrong ip address: " + config);
        }
        this.network = parseAddress(parts[0]);
        int bits = network.length * 8;
        this.prefix = parts.length == 2 ? parsePrefix(parts[1], bits) : bits;
    }

    /**
     * Blank input returns false and a valid entry returns true; a malformed entry does not return
     * false but propagates the constructor's ParseIPException.
     */
    public static boolean validateAddress(String address) throws ParseIPException {
        if (StringUtils.isBlank(address)) {
            return false;
        }
        new IpValidator(address);
        return true;
    }

    /**
     * A local entry is checked against the request's own remote address only; any other entry
     * against every candidate, proxy headers included.
     */
    public boolean matches(List<IpRepresentation> ips, boolean localIp) {
        // An empty list gives false, as does a local entry when no candidate carries the
        // remote-address header.
        return ips.stream()
                .filter(ip -> !localIp || REMOTE_ADDRESS_HEADER.equals(ip.getHeader()))
                .anyMatch(ip -> matches(ip.getIp()));
    }

    private boolean matches(String ip) {
        // Null text, unparsable text and host names give false rather than an exception, because
        // only numeric literals pass isInetAddress.
        if (Objects.isNull(ip) || !InetAddresses.isInetAddress(ip.trim())) {
            return false;
        }
        byte[] address = InetAddresses.forString(ip.trim()).getAddress();
        // An IPv4 candidate never matches an IPv6 entry, or the reverse, because the byte lengths
        // differ.
        if (address.length != network.length) {
            return false;
        }
        // Whole bytes covered by the prefix are compared directly; for /20 these are bytes 0 and
        // 1.
        int fullBytes = prefix / 8;
        for (int i = 0; i < fullBytes; i++) {
            if (address[i] != network[i]) {
                return false;
            }
        }
        // With a full-width prefix, restBits is 0 and the method returns here, so fullBytes is
        // never used as an index past the end of the array.
        int restBits = prefix % 8;
        if (restBits == 0) {
            return true;
        }
        // For /20, restBits is 4, so 0xFF << 4 is 0xFF0 and the & 0xFF keeps 0xF0, the top four
        // bits of byte 2.
        int mask = (0xFF << (8 - restBits)) & 0xFF;
        // Masking also discards the sign extension of the promoted bytes, so both sides compare as
        // values from 0 to 255.
        return (address[fullBytes] & mask) == (network[fullBytes] & mask);
    }

    private static byte[] parseAddress(String address) throws ParseIPException {
        if (!InetAddresses.isInetAddress(address)) {
            throw new ParseIPException("Wrong ip address: " + address);
        }
        return InetAddresses.forString(address).getAddress();
    }

    /**
     * Accepts 0 through bits; prefix 0 compares no bits, so every address of the same family
     * matches. Non-numeric text is rethrown as ParseIPException with the original exception
     * attached as its cause.
     */
    private static int parsePrefix(String prefix, int bits) throws ParseIPException {
        try {
            int value = Integer.parseInt(prefix);
            if (value < 0 || value > bits) {
                throw new ParseIPException("Wrong prefix length: " + prefix);
            }
            return value;
        } catch (NumberFormatException e) {
            throw new ParseIPException("Wrong prefix length: " + prefix, e);
        }
    }
}
