/*
 * Performs the final step of shutdown. It closes the listening, client and outgoing channel
 * groups, waits two seconds for the closes to proceed, and exits with status 0.
 */
package cz.fenvenia.proxy.impl;

import java.util.TimerTask;

import org.jboss.netty.channel.group.ChannelGroup;

/**
 * Pocka nejakou dobu na korektni shutdown a zavre vsechna spojeni.
 *
 *
 */
public class ProxyShutdownTimerTask extends TimerTask {

    private ChannelGroup allListening;

    private ChannelGroup all;

    private ChannelGroup allOutgoing;

    public ProxyShutdownTimerTask(ChannelGroup allListening, ChannelGroup all, ChannelGroup allOutgoing) {
        this.allListening = allListening;
        this.all = all;
        this.allOutgoing = allOutgoing;
    }

    @Override
    public void run() {
        System.err.println("Forcing connection close");
        // Listening channels are closed first so that no new connections are accepted while
        // existing ones are being closed.
        allListening.close();
        all.close();
        allOutgoing.close();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {}
        System.exit(0);
    }

}
