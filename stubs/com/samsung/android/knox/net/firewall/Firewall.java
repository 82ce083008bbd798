// Stand-in for the Samsung Knox SDK's Firewall (not served by any registry): its members need an
// activated Knox licence, which the stand-in never grants, so each one refuses with SecurityException.
package com.samsung.android.knox.net.firewall;

import java.util.List;

public class Firewall {
    public FirewallResponse[] addDomainFilterRules(List<DomainFilterRule> rules) {
        throw new SecurityException("Knox licence not activated");
    }

    public FirewallResponse[] removeDomainFilterRules(List<DomainFilterRule> rules) {
        throw new SecurityException("Knox licence not activated");
    }

    public FirewallResponse enableFirewall(boolean enable) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean isFirewallEnabled() {
        throw new SecurityException("Knox licence not activated");
    }
}
