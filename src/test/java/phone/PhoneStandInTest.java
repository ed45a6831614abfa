package phone;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sonyericsson.sdkme.io.sstcp.Segment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** The phone's SLIP receiver, as the proxy's link writes to it. */
class PhoneStandInTest {

    @Test
    void aFrameRightAfterTheLastEndIsTaken() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        PhoneStandIn phone = new PhoneStandIn(port);
        phone.start();
        try (Socket link = new Socket("127.0.0.1", port)) {
            link.setSoTimeout(5000);
            InputStream in = link.getInputStream();
            link.getOutputStream().write("AT*ESSTCP\r".getBytes("US-ASCII"));
            StringBuilder answer = new StringBuilder();
            while (answer.indexOf("CONNECT\r\n") < 0) {
                answer.append((char) in.read());
            }
            // two pings, the second one with no END of its own before it
            Segment ping = new Segment(0, 3);
            ping.setSrcPort(5);
            ping.setDstPort(5);
            ping.setSyn(true);
            ping.setChecksum(ping.computeChecksum());
            ByteArrayOutputStream frames = new ByteArrayOutputStream();
            frames.write(0xC0);
            for (int i = 0; i < 2; i++) {
                frames.write(ping.getBuffer(), 0, ping.getLength());
                frames.write(0xC0);
            }
            link.getOutputStream().write(frames.toByteArray());
            int ends = 0;
            for (int b; ends < 4 && (b = in.read()) != -1;) {
                ends += b == 0xC0 ? 1 : 0;
            }
            assertEquals(4, ends, "two ping answers");
        } finally {
            phone.stop();
        }
    }
}
