package cz.winstrom.net.server.cloud;

import cz.fenvenia.proxy.impl.FirewallResult;

import java.net.InetAddress;

/**
 * Stand-in for the maker's firewall holder: checks clients against the current firewall, which
 * can be swapped while connections are checked.
 */
public class FirewallManager {

    private volatile CouchFirewall firewall;

    /**
     * A null firewall allows everyone.
     */
    public FirewallManager(CouchFirewall firewall) {
        this.firewall = firewall;
    }

    public void replaceFirewall(CouchFirewall firewall) {
        this.firewall = firewall;
    }

    /**
     * The result of the first rule whose address starts the client's IP text; rules lacking an
     * address or a result are skipped. ALLOW when none matches.
     */
    public FirewallResult check(InetAddress client) {
        CouchFirewall current = firewall;
        if (current != null && current.getRules() != null) {
            String ip = client.getHostAddress();
            for (CouchFirewall.Rule rule : current.getRules()) {
                if (rule.getAddress() != null && rule.getResult() != null && ip.startsWith(rule.getAddress())) {
                    return rule.getResult();
                }
            }
        }
        return FirewallResult.ALLOW;
    }
}
