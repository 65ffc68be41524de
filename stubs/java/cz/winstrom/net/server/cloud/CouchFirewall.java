package cz.winstrom.net.server.cloud;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import cz.fenvenia.proxy.impl.FirewallResult;

import java.util.List;

import org.ektorp.support.CouchDbDocument;

/**
 * Stand-in for the maker's firewall, the document firewall of the CouchDB database central: rules
 * in order, each a client IP prefix and what to do with a client that matches it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CouchFirewall extends CouchDbDocument {

    private static final long serialVersionUID = 1L;

    @JsonProperty
    private List<Rule> rules;

    public List<Rule> getRules() {
        return rules;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Rule {

        @JsonProperty
        private String address;

        @JsonProperty
        private FirewallResult result;

        public String getAddress() {
            return address;
        }

        public FirewallResult getResult() {
            return result;
        }
    }
}
