package com.alvedex.video;

import com.alvedex.video.thread.ReceiverThread;

/**
 * Este programa permite realizar uma captura de video a partir de um stream multicast.
 */
public class TVideoProbe {

    public TVideoProbe() {
        // The non-daemon receiver thread keeps the JVM alive after main returns.
        new Thread(new ReceiverThread()).start();
    }

    public static void main(String[] args) {
        new TVideoProbe();
    }

}
