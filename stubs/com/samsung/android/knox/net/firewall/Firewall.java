// Stand-in for the Samsung Knox SDK's Firewall (not served by any registry): keeps the domain filter
// rules and whether the firewall is on.
package com.samsung.android.knox.net.firewall;

import java.util.ArrayList;
import java.util.List;

public class Firewall {
    private final List<DomainFilterRule> domainFilterRules = new ArrayList<>();
    private boolean enabled;

    public FirewallResponse[] addDomainFilterRules(List<DomainFilterRule> rules) {
        domainFilterRules.addAll(rules);
        FirewallResponse[] responses = new FirewallResponse[rules.size()];
        for (int i = 0; i < responses.length; i++) {
            responses[i] = new FirewallResponse(FirewallResponse.Result.SUCCESS, "Rule added");
        }
        return responses;
    }

    public FirewallResponse[] removeDomainFilterRules(List<DomainFilterRule> rules) {
        if (rules == DomainFilterRule.CLEAR_ALL) {
            domainFilterRules.clear();
        } else {
            domainFilterRules.removeAll(rules);
        }
        return new FirewallResponse[]{new FirewallResponse(FirewallResponse.Result.SUCCESS, "Rules removed")};
    }

    public FirewallResponse enableFirewall(boolean enable) {
        enabled = enable;
        return new FirewallResponse(FirewallResponse.Result.SUCCESS, enable ? "Firewall enabled" : "Firewall disabled");
    }

    public boolean isFirewallEnabled() {
        return enabled;
    }
}
