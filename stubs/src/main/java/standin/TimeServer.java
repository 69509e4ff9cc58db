// Stand-in time server: a small NTP responder on this machine whose clock runs at a settable offset.
package standin;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class TimeServer implements AutoCloseable {
    private final DatagramSocket socket;
    private volatile long offsetMillis;

    /** Answers on the loopback address at the port (0 = a free one). */
    public TimeServer(int port, long offsetMillis) throws IOException {
        this.socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        this.offsetMillis = offsetMillis;
        Thread thread = new Thread(this::serve, "standin-time-server");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void setOffsetMillis(long offsetMillis) {
        this.offsetMillis = offsetMillis;
    }

    private void serve() {
        while (!socket.isClosed()) {
            try {
                NtpV3Impl request = new NtpV3Impl();
                DatagramPacket received = request.getDatagramPacket();
                socket.receive(received);
                TimeStamp now = TimeStamp.getNtpTime(System.currentTimeMillis() + offsetMillis);
                NtpV3Impl reply = new NtpV3Impl();
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setVersion(NtpV3Packet.VERSION_3);
                // Replies set only mode, version, stratum and timestamps. Root delay, dispersion
                // and reference ID stay at their zero defaults, and receive and transmit times are
                // equal, where a real NTP server fills them in.
                reply.setStratum(1);
                reply.setReferenceTime(now);
                reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                reply.setReceiveTimeStamp(now);
                reply.setTransmitTime(now);
                DatagramPacket answer = reply.getDatagramPacket();
                answer.setSocketAddress(received.getSocketAddress());
                socket.send(answer);
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
