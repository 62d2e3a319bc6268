/*
 * Exercises the multicast probe end to end. System properties pick the interface and group, a
 * sender channel multicasts datagrams over loopback, and standard output is swapped for an
 * in-memory buffer so the bytes the receiver writes can be compared. A second test runs the
 * receiver on the test thread to check that a bad group ends it with a log record or an exception,
 * leaving no descriptors open.
 */
package com.alvedex.video;

import com.alvedex.video.thread.ReceiverThread;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The separate-thread timeout bounds the polling loops below, which would otherwise spin forever
 * if the receiver never writes.
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class TVideoProbeTest {

    @Test
    public void capturesEachDatagramToStandardOutput() throws Exception {
        System.setProperty("tvideoprobe.interface", "lo");
        System.setProperty("tvideoprobe.group", "239.255.42.1");
        InetSocketAddress group = new InetSocketAddress("239.255.42.1", 5001);
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(captured, true));
        try (DatagramChannel sender = DatagramChannel.open(StandardProtocolFamily.INET)
                .setOption(StandardSocketOptions.IP_MULTICAST_IF, NetworkInterface.getByName("lo"))) {
            new TVideoProbe();
            // Ping until the receiver is ready.
            byte ping = 0;
            // Pings sent before the group is joined can be lost, so only when the newest ping is
            // the last byte on stdout is the receiver known to be live; the reset afterwards drops
            // the ping bytes.
            do {
                sender.send(ByteBuffer.wrap(new byte[] {++ping}), group);
                Thread.sleep(50);
            } while (captured.size() == 0 || captured.toByteArray()[captured.size() - 1] != ping);
            captured.reset();

            byte[] small = "first datagram".getBytes();
            byte[] large = new byte[3000];
            Arrays.fill(large, 2048, large.length, (byte) 7);
            sender.send(ByteBuffer.wrap(small), group);
            sender.send(ByteBuffer.wrap(large), group);
            // The target is 14 + 2048 = 2062 bytes, and the assertion expects the 3000-byte
            // datagram cut to its first 2048 bytes, which are all zero, so the bytes of 7 never
            // appear.
            while (captured.size() < small.length + 2048) {
                Thread.sleep(20);
            }
            assertArrayEquals(Arrays.copyOf(small, small.length + 2048), captured.toByteArray());
        } finally {
            System.setOut(stdout);
        }
    }

    @Test
    public void invalidGroupIsLoggedAndEndsTheReceiver() {
        System.setProperty("tvideoprobe.group", "[::1");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        Logger.getLogger(TVideoProbe.class.getName()).addHandler(handler);
        // run() is called directly on the test thread, so it must return after logging the
        // UnknownHostException rather than loop.
        new ReceiverThread().run();
        handler.flush();
        assertTrue(log.toString().contains("SEVERE: null\njava.net.UnknownHostException"));

        System.setProperty("tvideoprobe.interface", "lo");
        System.setProperty("tvideoprobe.group", "127.0.0.1");
        // Counting entries in /proc/self/fd (Linux only) before and after shows that a
        // non-multicast group throws without leaving a channel open.
        int fds = new File("/proc/self/fd").list().length;
        assertThrows(IllegalArgumentException.class, new ReceiverThread()::run);
        assertEquals(fds, new File("/proc/self/fd").list().length);
    }
}
