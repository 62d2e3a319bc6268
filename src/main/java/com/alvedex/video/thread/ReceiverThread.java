/*
 * Joins an IPv4 multicast group on one network interface, receives UDP datagrams on port 5001 and
 * copies each datagram's bytes to standard output. The group and interface come from the system
 * properties tvideoprobe.group and tvideoprobe.interface, with built-in defaults. A non-blocking
 * channel is polled through a selector in an endless loop, and any I/O error is logged and ends
 * the loop before the selector and channel are closed.
 */
package com.alvedex.video.thread;

import com.alvedex.video.TVideoProbe;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReceiverThread implements Runnable {

    @Override
    public void run() {
        ByteBuffer buffer;
        DatagramChannel receiveChannel = null;
        Selector selector = null;

        try {
            InetAddress mcastGroup = InetAddress.getByName(System.getProperty("tvideoprobe.group", "239.232.31.11"));

            NetworkInterface networkInterface = NetworkInterface.getByName(System.getProperty("tvideoprobe.interface", "eth0"));
            receiveChannel = DatagramChannel.open(StandardProtocolFamily.INET);
            // SO_REUSEADDR is set before bind so that other sockets can also bind port 5001.
            receiveChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true)
                    .bind(new InetSocketAddress(5001))
                    .setOption(StandardSocketOptions.IP_MULTICAST_IF, networkInterface);
            receiveChannel.configureBlocking(false);

            receiveChannel.join(mcastGroup, networkInterface);
            selector = Selector.open();
            receiveChannel.register(selector, SelectionKey.OP_READ);
            buffer = ByteBuffer.allocate(2048);            
            while (true) {
                // Waits at most 200 ms; on timeout it returns 0 and the loop just polls again.
                int ret = selector.select(200L);
                if (ret > 0) {
                    // The selector never removes keys from its selected set itself, so clearing it
                    // lets the next select report the channel as ready again.
                    selector.selectedKeys().clear();
                    // Each call reads one datagram, and bytes beyond the 2048-byte buffer are
                    // dropped.
                    receiveChannel.receive(buffer);
                    // After flip, remaining() equals the datagram length, so a 1316-byte datagram
                    // yields a 1316-byte array.
                    buffer.flip();
                    byte[] arrBuffer = new byte[buffer.remaining()];
                    buffer.get(arrBuffer, 0, arrBuffer.length);
                    System.out.write(arrBuffer, 0, arrBuffer.length);
                    // Resets position and limit so the next datagram fills the buffer from its
                    // start.
                    buffer.clear();
                }
            }
        } catch (UnknownHostException ex) {
            Logger.getLogger(TVideoProbe.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SocketException ex) {
            Logger.getLogger(TVideoProbe.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(TVideoProbe.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                // Either object may still be null if an earlier step threw before it was assigned.
                if (selector != null) {
                    selector.close();
                }
                if (receiveChannel != null) {
                    receiveChannel.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(TVideoProbe.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
